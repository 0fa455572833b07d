/*
 * Declares three protected string constants that subclasses inherit as names for settings.
 */
package cn.zalnevik.config;

public class KeyConstants {

    protected final String installUri = "INSTALL_URI";
    protected final String consoleEnabled = "CONSOLE_ENABLED";
    protected final String autoHideBottomView = "AUTO_HIDE_BOTTOM_VIEW";
    
}
