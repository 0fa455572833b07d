/*
 * Keeps settings in memory in three maps, one per value type, so a string, an int and a boolean
 * can each be stored under the same key without clashing. putValue parses text into the map picked
 * by its type name. getValue reads back through the typed getters and returns the result as text.
 */
package cn.zalnevik.config;

import java.util.HashMap;

public class SettingsStore extends KeyConstants {

	private HashMap<String, String> stringValues = new HashMap<>();
	private HashMap<String, Integer> intValues = new HashMap<>();
	private HashMap<String, Boolean> booleanValues = new HashMap<>();
	
	public int getInt(String key, int defaultValue) {
		return intValues.containsKey(key) ? intValues.get(key) : defaultValue;
	}

	public void putString(String key, String value) {
		stringValues.put(key, value);
	}
	
	public void putValue(String key, String type, String value) {
		switch (type) {
		case "STRING":
			stringValues.put(key, value);
			break;
		case "BOOLEAN":
			booleanValues.put(key, Boolean.parseBoolean(value));
			break;
		case "INT":
			// Integer.parseInt throws NumberFormatException on non-numeric text, and the map is
			// then left unchanged.
			intValues.put(key, Integer.parseInt(value));
			break;
		// LONG, FLOAT and any unknown type name store nothing.
		case "LONG":
			break;
		case "FLOAT":
			break;
		}
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return booleanValues.containsKey(key) ? booleanValues.get(key) : defaultValue;
	}

	public String getString(String key, String defaultValue) {
		return stringValues.containsKey(key) ? stringValues.get(key) : defaultValue;
	}

	public String getValue(String key, String type, String defaultValue) {
		String value = null;
		switch (type) {
		case "STRING":
			value = getString(key, defaultValue);
			break;
		case "BOOLEAN":
			// Boolean.parseBoolean maps any default other than "true" (case ignored) to false.
			value = String.valueOf(getBoolean(key, Boolean.parseBoolean(defaultValue)));
			break;
		case "INT":
			// The default is parsed even when the key is present, so a non-numeric default throws
			// here.
			value = String.valueOf(getInt(key, Integer.parseInt(defaultValue)));
			break;
		case "LONG":
			break;
		case "FLOAT":
			break;
		}
		// Null for LONG, FLOAT and any unknown type name.
		return value;
	}
}
