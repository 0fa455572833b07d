/*
 * Keeps the last pointer-down coordinates in static fields shared across the process; the setters
 * store floats and the getters truncate them to whole pixels.
 */
package cn.zalnevik.model.config;

/**
 * 最近一次按下（ACTION_DOWN）的位置，供同一手势的后续处理读取
 */
public class PointerPos {

    private static float x;
    private static float y;

    public static void setX(float value) {
        x = value;
    }

    public static void setY(float value) {
        y = value;
    }

    /**
     * 取整后的像素位置
     */
    public static int getX() {
        // The cast truncates toward zero, so 12.7 becomes 12.
        return (int) x;
    }

    public static int getY() {
        return (int) y;
    }
}
