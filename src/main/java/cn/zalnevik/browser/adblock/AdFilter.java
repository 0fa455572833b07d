/*
 * Parses ad-block rule text into in-memory tables and answers blocking queries against them.
 * loadRules clears the tables on a background thread, then refills them from each enabled source
 * file (downloaded and cached on first use) and from each enabled stored rule. Every line goes
 * through parseRule: "##" rules go to per-domain CSS selector sets, "==" rules go to the whitelist
 * or the third-party set, and the rest go to urlRules under a six-character key. shouldBlock and
 * matchRule scan a URL's six-character windows against those keys, and getRulesForHost serves
 * selectors for a page. A "~~" prefix undoes the rule with the same text, and saveRule persists
 * changes through AdRuleDao.
 */
package cn.zalnevik.browser.adblock;

import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.browser.tab.AdRule;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.database.AdRuleDao;
import cn.zalnevik.database.AdSourceDao;
import cn.zalnevik.settings.AdvancedSettings;
import cn.zalnevik.storage.StorageDao;
import cn.zalnevik.helper.HashHelper;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.HttpClient;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.io.UrlUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class AdFilter {

	// Concurrent, as rules load on their own thread while page requests read them
	private Map<String, Set<String>> domainRules = new ConcurrentHashMap<>();
	/**
	 * Domains from "domain==white-list" rules; isWhiteListed tests each dotted suffix of a host
	 * against this set.
	 */
	private Set<String> whiteList = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/**
	 * Domains from "domain==3p-block" rules, tested by suffix in the same way by
	 * isThirdPartyDomain.
	 */
	private Set<String> thirdPartyBlockList = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/**
	 * Maps a six-character keyword cut from a rule to the full rule text. Each key holds one rule,
	 * so extractKeyword only hands out keys that are still free.
	 */
	private Map<String, String> urlRules = new ConcurrentHashMap<>();
	/**
	 * Rule text to the regex built by toRegex; loadRules does not clear it.
	 */
	private Map<String, String> regexCache = new ConcurrentHashMap<>();
	
	/**
	 * Volatile so the double-checked lock in getInstance publishes a fully built instance.
	 */
	private static volatile AdFilter instance;
	
	/**
	 * Non-null only during a bulk load, when it gives isRuleLoaded a fast duplicate test; when it
	 * is null, isRuleLoaded falls back to scanning urlRules.
	 */
	private HashSet<String> loadedRules;
	
	/**
	 * Gives the type label stored with a rule; the keys match getFilterTypeLabels. Checks run in
	 * this order, so "~~a.com##.ad" is labelled "css-selector" and "~~a.com==3p-block" is labelled
	 * "3p-block". Only other "~~" rules reach "forbidden".
	 */
	private String getFilterType(String rule) {
		if (isExceptionRule(rule)) {
			return "exception";
		} else if (isCssSelectorRule(rule)) {
			return "css-selector";
		} else if (isWhiteListRule(rule)) {
			return "white-list";
		} else if (isThirdPartyRule(rule)) {
			return "3p-block";
		} else if (isDisabledRule(rule)) {
			return "forbidden";
		} else {
			return "url-intercepted";
		}
	}
	
	/**
	 * The first call runs the constructor, which starts loading on another thread, so the tables
	 * may still be empty or partly filled when this returns.
	 */
	public static AdFilter getInstance() {
		if (instance == null) {
			synchronized (AdFilter.class) {
				if (instance == null) {
					instance = new AdFilter();
				}
			}
		}
		return instance;
	}
	
	/**
	 * The first load on a new install first adds the default rule sources.
	 */
	private AdFilter() {
		// 首次运行：装入默认的规则来源（内置的 metalist 与 EasyList China）
		if (!AdvancedSettings.getInstance().isDefaultSourcesLoaded()) {
			AdSourceDao.getInstance().loadDefaults();
			AdvancedSettings.getInstance().setDefaultSourcesLoaded(true);
		}
		// Returns at once; the rules fill in on the loader thread.
		loadRules();
	}
	
	public void loadRules() {
		new Thread() {
			@Override
			public void run() {
				// One reload at a time, as they share loadedRules
				synchronized (AdFilter.this) {
				// The tables are emptied before refilling, so queries made during a reload see
				// only the rules parsed so far.
				domainRules.clear();
				urlRules.clear();
				thirdPartyBlockList.clear();
				whiteList.clear();
				// A fresh set lets isRuleLoaded drop duplicates across all sources in this pass;
				// loadRuleFile sees it is non-null and keeps it.
				loadedRules = new HashSet<String>();
				for (String url : AdSourceDao.getInstance().getEnabledUrls()) {
					loadRuleFile(url);
				}
				// Stored rules are parsed after the source files, so a stored "~~" rule can cancel
				// a rule that came from a file.
				for (String rule : AdRuleDao.getInstance().getEnabledRules()) {
					parseRule(rule);
				}
				// Once this is null, later single additions check for duplicates through
				// findRuleKey.
				loadedRules.clear();
				loadedRules = null;
				}
			}
		}.start();
	}

	/**
	 * The visited flag is written before HashHelper.shouldBlock runs, so each page is checked only once.
	 */
	public void handleVisitedPage(String url, String title) {
		if (StorageDao.getInstance().contains(url, "visited")) {
			return;
		}
		StorageDao.getInstance().putBoolean(url, "visited", true);
		if (HashHelper.shouldBlock(title)) {
			// The host is saved as a "3p-block" rule with the page URL as its source, so
			// isThirdPartyDomain matches it and its subdomains from then on.
			String domain = UrlUtils.getHost(url);
			blockForThirdParty(domain, url);
			ToastUtils.show(App.getAppContext(), R.string.adb_third_party_blocked);
		}
	}
	
	/**
	 * Takes a full URL, because isFilterEnabled needs an http URL; the value is then reduced to
	 * its host. Returns null when filtering is off or the host is whitelisted. Otherwise it
	 * returns the selectors of the host, its parent domains and the rules without a domain, which
	 * may be an empty set.
	 */
	public HashSet<String> getRulesForHost(String host) {
		if (!isFilterEnabled(host)) {
			return null;
		}
		host = UrlUtils.getHost(host);
		if (isWhiteListed(host)) {
			return null;
		}
		// "a.b.com" gives ["a.b.com", "b.com"]; the added "" also brings in the selectors stored
		// without a domain.
		List<String> hostParts = getDomainSuffixes(host);
		hostParts.add("");
		HashSet<String> rules = new HashSet<>();
		for (String hostPart : hostParts) {
			Set<String> ruleItem = domainRules.get(hostPart);
			if (ruleItem != null) {
				rules.addAll(ruleItem);
			}
		}
		return rules;
	}
	
	public String getDomainRulesJson(String host) {
		JSONArray array = new JSONArray();
		// A null result (filtering off or whitelisted host) becomes "[]".
		HashSet<String> rules = getRulesForHost(host);
		if (rules != null) {
			for (String rule : rules) {
				array.put(rule);
			}
		}
		return array.toString();
	}

	/**
	 * Returns the string and each shorter suffix that still contains a dot; "a.b.com" gives
	 * ["a.b.com", "b.com"]. A dotless host gives an empty list, so the whitelist and third-party
	 * checks never match it.
	 */
	private List<String> getDomainSuffixes(String str) {
		List<String> list = new ArrayList<>();
		while (true) {
			int index = str.indexOf(".");
			if (index == -1) {
				break;
			}
			list.add(str);
			str = str.substring(index + 1);
		}
		return list;
	}

	private boolean isCssSelectorRule(String rule) {
		return rule.contains("##");
	}
	
	/**
	 * Creates a concurrent selector set the first time a domain is seen.
	 */
	private void addDomainRule(String domain, String rule) {
		if (domainRules.containsKey(domain)) {
			domainRules.get(domain).add(rule);
		} else {
			Set<String> ruleList = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
			ruleList.add(rule);
			domainRules.put(domain, ruleList);
		}
	}
	
	/**
	 * Skips duplicates. A "~~" rule removes the key whose value equals the rule without its
	 * prefix, and never adds anything. A rule with no usable keyword is dropped.
	 */
	private void addUrlRule(String rule) {
		if (isRuleLoaded(rule)) {
			return;
		}
		if (isDisabledRule(rule)) {
			rule = rule.substring(2);
			String key = findRuleKey(rule);
			if (key != null) {
				urlRules.remove(key);
			}
			return;
		}
		String pattern = extractKeyword(rule);
		if (pattern == null) {
			return;
		}
		urlRules.put(pattern, rule);
	}
	
	/**
	 * Cuts options from the first "$" (unless it sits at position 0), then slides a six-character
	 * window from the end toward the start. The first window with none of * ^ : @ | $ that is not
	 * yet a key wins. Example: "/banner/ad.js$image" becomes "/banner/ad.js", and the first window
	 * tried is "/ad.js". A pattern shorter than six characters returns null.
	 */
	private String extractKeyword(String pattern) {
		int index = pattern.indexOf("$");
		if (index > 0) {
			pattern = pattern.substring(0, index);
		}
		for (int i = pattern.length() - 1; i >= 5; i--) {
			String item = pattern.substring(i - 5, i + 1);
			if (containsSpecialChars(item)) {
				continue;
			}
			if (!urlRules.containsKey(item)) {
				return item;
			}
		}
		return null;
	}
	
	private boolean containsSpecialChars(String str) {
		return str.matches(".*[\\*\\^:@|$].*");
	}
	
	/**
	 * During a bulk load this also records the rule, so the first sighting returns false and every
	 * later one returns true. Outside a load it only searches the values of urlRules.
	 */
	private boolean isRuleLoaded(String rule) {
		if (loadedRules != null) {
			if (loadedRules.contains(rule)) {
				return true;
			} else {
				loadedRules.add(rule);
				return false;
			}
		}
		String key = findRuleKey(rule);
		if (key != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Linear scan of the map values; any exception is printed and treated as not found.
	 */
	private String findRuleKey(String rule) {
		try {
			for (Map.Entry<String, String> entry : urlRules.entrySet()) {
				if (entry.getValue().equals(rule)) {
					return entry.getKey();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Worked example: "||ads.com^" has "^" replaced by a separator class, then "||" becomes
	 * "[^\?]{1,}[/\.]", giving one or more non-"?" characters, then "/" or ".", then "ads.com".
	 * ".*" is appended because the rule has no trailing "|". The raw rule is the cache key.
	 */
	private String toRegex(String rule) {
		if (regexCache.containsKey(rule)) {
			return regexCache.get(rule);
		}
		String regex = rule.replace("*", ".*")
			.replace("?", "\\?")
			.replace("^", "[^0-9A-Za-z\\-_\\.%]");
		// Options after "$" are dropped; a "$" at position 0 is kept.
		int index = regex.indexOf("$");
		if (index > 0) {
			regex = regex.substring(0, index);
		}
		if (isExceptionRule(rule)) {
			// "@@" is stripped only after the "$" cut; it sits at positions 0 and 1, so it does
			// not change that cut.
			regex = regex.substring(2);
		}
		// String.matches must cover the whole URL, so an unanchored start gets ".*" and a single
		// "|" is simply removed.
		if (regex.startsWith("||")) {
			regex = "[^\\?]{1,}[/\\.]" + regex.substring(2);
		} else if (regex.startsWith("|")) {
			regex = regex.substring(1);
		} else {
			if (!regex.startsWith(".*")) {
				regex = ".*" + regex;
			}
		}
		// A trailing "|" anchors the end; without it ".*" lets anything follow.
		if (regex.endsWith("|")) {
			regex = regex.substring(0, regex.length() - 1);
		} else {
			if (!regex.endsWith(".*")) {
				regex = regex + ".*";
			}
		}
		regexCache.put(rule, regex);
		return regex;
	}
	
	private boolean isExceptionRule(String rule) {
		return rule.startsWith("@@");
	}
	
	private boolean isDisabledRule(String rule) {
		return rule.startsWith("~~");
	}
	
	/**
	 * "a.com,b.com##.ad" adds ".ad" to both domains. Empty domain entries in a list are skipped;
	 * "##.ad" has no domain and is kept under "", which getRulesForHost adds for every host.
	 * Exception CSS rules are ignored.
	 */
	private void parseCssRule(String rule) {
		if (isExceptionRule(rule)) {
			return;
		}
		boolean isForbidden = false;
		if (isDisabledRule(rule)) {
			isForbidden = true;
			rule = rule.substring(2);
		}
		String[] sections = rule.split("##");
		// Double quotes in the selector are turned into single quotes before storing.
		String selector = sections[1].replace("\"", "'");
		String[] urls = sections[0].split(",");
		for (String url : urls) {
			if (TextUtils.isEmpty(url) && urls.length > 1) {
				continue;
			}
			if (isForbidden) {
				removeDomainRule(url, selector);
			} else {
				addDomainRule(url, selector);
			}
		}
	}
	
	private boolean domainMatches(String host, String rule) {
		if (!rule.contains("$")) {
			return true;
		}
		if (rule.matches(".*\\$domain=[0-9A-Za-z\\.]{1,}")) {
			String domain = rule.substring(rule.indexOf("$domain=") + "$domain=".length());
			return host.contains(domain);
		}
		return false;
	}
	
	/**
	 * An emptied set stays in the map, so getDomainRuleCount still counts the domain.
	 */
	private void removeDomainRule(String domain, String selector) {
		if (domainRules.containsKey(domain)) {
			Set<String> rules = domainRules.get(domain);
			rules.remove(selector);
		}
	}
	
	private boolean isType(String rule) {
		return rule.contains("==");
	}
	
	private boolean isThirdPartyRule(String rule) {
		return rule.endsWith("==3p-block");
	}
	
	private boolean isWhiteListRule(String rule) {
		return rule.endsWith("==white-list");
	}
	
	/**
	 * Lines starting with "!" and any line containing a backslash are skipped. "##" is tested
	 * before "==", so "a==b##c" is handled as a CSS rule.
	 */
	private void parseRule(String rule) {
		if (rule.startsWith("!") || rule.contains("\\")) {
			return;
		}
		if (isCssSelectorRule(rule)) {
			parseCssRule(rule);
		} else if (isType(rule)) {
			parseTypeRule(rule);
		} else {
			addUrlRule(rule);
		}
	}
	
	/**
	 * A type with no domain, such as "==white-list", is ignored, as is any type other than the two
	 * handled. Example: "~~a.com==white-list" removes "a.com" from the whitelist.
	 */
	private void parseTypeRule(String rule) {
		if (rule.startsWith("==")) {
			return;
		}
		boolean isForbidden = false;
		if (isDisabledRule(rule)) {
			isForbidden = true;
			rule = rule.substring(2);
		}
		String[] sections = rule.split("==");
		if ("3p-block".equals(sections[1])) {
			if (isForbidden) {
				thirdPartyBlockList.remove(sections[0]);
			} else {
				thirdPartyBlockList.add(sections[0]);
			}
		} else if ("white-list".equals(sections[1])) {
			if (isForbidden) {
				whiteList.remove(sections[0]);
			} else {
				whiteList.add(sections[0]);
			}
		}
	}
	
	/**
	 * Parses the opposite form of the rule: "~~x" re-adds x, and a plain x is parsed as "~~x",
	 * which removes it from memory.
	 */
	private void toggleRule(String rule) {
		if (isDisabledRule(rule)) {
			parseRule(rule.substring(2));
		} else {
			parseRule("~~" + rule);
		}
	}
	
	/**
	 * Enabling parses the text as given; disabling applies its opposite. Memory is changed before
	 * the stored flag.
	 */
	public void setRuleEnabled(String rule, boolean enabled) {
		if (enabled) {
			parseRule(rule);
		} else {
			toggleRule(rule);
		}
		AdRuleDao.getInstance().setEnabled(rule, enabled);
	}
	
	public void removeRule(String rule) {
		// The rule is undone in memory before its row is deleted.
		toggleRule(rule);
		AdRuleDao.getInstance().deleteByRule(rule);
	}

	public void removeRules(String domain, String from) {
		// Each stored rule matching domain and from is undone in memory, then the rows are deleted
		// together.
		List<AdRule> ruleList = AdRuleDao.getInstance().queryWhere(domain, from);
		for (AdRule rule : ruleList) {
			toggleRule(rule.content);
		}
		AdRuleDao.getInstance().deleteWhere(domain, from);
	}
	
	public HashMap<String, String> getFilterTypeLabels() {
		HashMap<String, String> map = new HashMap<>();
		map.put("exception", ResourceUtils.getString(R.string.adb_type_exception));
		map.put("url-intercepted", ResourceUtils.getString(R.string.adb_type_url));
		map.put("forbidden", ResourceUtils.getString(R.string.adb_type_forbidden));
		map.put("3p-block", ResourceUtils.getString(R.string.adb_type_third_party));
		map.put("css-selector", ResourceUtils.getString(R.string.adb_type_css));
		map.put("white-list", ResourceUtils.getString(R.string.adb_type_white_list));
		map.put("", ResourceUtils.getString(R.string.adb_type_other));
		return map;
	}
	
	/**
	 * Gives the domain column stored with a rule: the part before "##" or "==", or the "$domain="
	 * value, else "". "~~a.com##.ad" gives "a.com".
	 */
	private String getRuleDomain(String rule) {
		String domain = "";
		if (isCssSelectorRule(rule)) {
			domain = rule.split("##")[0];
		} else if (isType(rule)) {
			domain = rule.split("==")[0];
		} else if (rule.matches(".*\\$domain=[0-9A-Za-z\\.]{1,}")) {
			domain = rule.substring(rule.indexOf("$domain=") + "$domain=".length());
		}
		if (isDisabledRule(domain)) {
			domain = domain.substring(2);
		}
		return domain;
	}
	
	public boolean isFilterEnabled(String url) {
		return AdvancedSettings.getInstance().isAdBlockEnabled() && UrlSchemes.isHttpUrl(url);
	}
	
	/**
	 * Checks run in order: filtering on, whitelisted host, third-party host, then URL rules. The
	 * third-party block is skipped when from contains one fixed domain string, or when from's host
	 * contains host.
	 */
	public boolean shouldBlock(String host, String from) {
		if (!isFilterEnabled(from)) {
			return false;
		}
		if (isWhiteListed(host)) {
			return false;
		}
		if (isThirdPartyDomain(host) &&
			!from.contains("baidu.com") &&				// baidu.com的url不按第三方拦截
			!UrlUtils.getHost(from).contains(host)) {
			return true;
		}
		boolean block = false;
		// Each six-character window of from is looked up, from i = 0 to length - 6; a URL shorter
		// than six characters yields no windows and returns false. An exception rule ends the scan
		// with false at once, while a block match only sets the flag, so a later exception can
		// still override it. A regex error stops the scan and returns the result so far.
		int total = from.length() - 5;
		for (int i = 0; i < total; i++) {
			String key = null;
			try {
				key = from.substring(i, i + 6);
				if (urlRules.containsKey(key)) {
					String rule = urlRules.get(key);
					String reg = toRegex(rule);
					boolean isException = rule.startsWith("@@");
					if (from.matches(reg) && domainMatches(host, rule)) {
						if (isException) {
							return false;
						}
						block = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		return block;
	}
	
	/**
	 * Reaches the same decision as shouldBlock but returns the rule that decided it. That is a built
	 * "white-list" or "3p-block" rule, the matching exception, or the last matching blocking rule.
	 * Returns null when filtering is off or nothing applies.
	 */
	public String matchRule(String host, String from) {
		String matched = null;
		if (!isFilterEnabled(from)) {
			return matched;
		}
		if (isWhiteListed(host)) {
			return host + "==white-list";
		} else if (isThirdPartyDomain(host) &&
				!from.contains("baidu.com") &&
				!UrlUtils.getHost(from).contains(host)) {
				return host + "==3p-block";
		}
		int total = from.length() - 5;
		for (int i = 0; i < total; i++) {
			try {
				String key = from.substring(i, i + 6);
				if (urlRules.containsKey(key)) {
					String rule = urlRules.get(key);
					String reg = toRegex(rule);
					boolean isException = rule.startsWith("@@");
					if (from.matches(reg) && domainMatches(host, rule)) {
						if (isException) {

							return rule;
						}
						matched = rule;
					}
				}
			} catch (Exception e) {
				// A pattern that cannot be compiled stops the scan, and the rule matched so far is
				// returned.
				e.printStackTrace();
				break;
			}
		}
		return matched;
	}

	public void addUserRule(String rule) {
		saveRule(rule, null);
	}

	/**
	 * The rule goes into memory first. A "~~x" whose x is already stored only switches x off
	 * instead of storing the "~~" row. Anything else is inserted, with a null from stored as "".
	 * Example: "a.com==3p-block" is stored with type "3p-block" and domain "a.com".
	 */
	public void saveRule(String rule, String from) {
		parseRule(rule);
		String domain = getRuleDomain(rule);
		String filterType = getFilterType(rule);
		if (isDisabledRule(rule) && AdRuleDao.getInstance().exists(rule.substring(2))) {
			AdRuleDao.getInstance().setEnabled(rule.substring(2), false);
			return;
		}
		AdRuleDao.getInstance().insert(filterType, domain, rule, from == null ? "" : from);
	}
	
	public boolean isThirdPartyDomain(String host) {
		List<String> hostParts = getDomainSuffixes(host);
		for (String hostPart : hostParts) {
			if (thirdPartyBlockList.contains(hostPart)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isWhiteListed(String host) {
		List<String> hostParts = getDomainSuffixes(host);
		for (String hostPart : hostParts) {
			if (whiteList.contains(hostPart)) {
				return true;
			}
		}
		return false;
	}

	public void blockForThirdParty(String domain, String from) {
		saveRule(domain + "==3p-block", from);
	}

	public void loadRuleFile(String ruleUrl) {
		// True when called from loadRules, which owns the shared duplicate set; otherwise this
		// call makes and discards its own set.
		boolean isGlobal = loadedRules != null;
		// The cache name is the hash of the source URL; an existing file is parsed without
		// downloading again.
		String ruleFilePath = StoragePaths.adbDir + "/" + ruleUrl.hashCode();
		if (!FileUtils2.exists(ruleFilePath)) {
			if (!UrlSchemes.isHttpUrl(ruleUrl)) {
				return;
			}
			// A failed download writes no file, so the next load tries again
			byte[] data = HttpClient.download(ruleUrl);
			if (data == null) return;
			FileUtils2.writeBytes(ruleFilePath, data);
		}
		if (!isGlobal) {
			loadedRules = new HashSet<>();
		}
		try (InputStream is = FileUtils2.openFileStream(ruleFilePath)) {
			if (is == null) return;
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			BufferedReader reader = new BufferedReader(isr, 1024 * 8);
			while (true) {
				// A read error ends this file only; rules parsed before it stay loaded.
				String ruleText = reader.readLine();
				if (ruleText == null) {
					break;
				}
				parseRule(ruleText);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A file that cannot be opened leaves no set behind either
			if (!isGlobal) {
				loadedRules.clear();
				loadedRules = null;
			}
		}
	}
	
	public int getRuleCount() {
		// Counts keyword entries, one per loaded URL rule.
		return urlRules.size();
	}
	
	public int getDomainRuleCount() {
		// Counts domains, not selectors; sets emptied by "~~" rules still count.
		return domainRules.size();
	}
	
}
