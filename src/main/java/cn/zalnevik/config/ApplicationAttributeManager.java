/*
 * Process-wide singleton over SettingsStore that exposes two run-time attributes: whether the page
 * turned the console on, and the path of a file waiting to be installed.
 */
package cn.zalnevik.config;

/**
 * 应用运行期间的属性：页面经 meta.get/putApplicationAttribute 以 (键, 类型, 值) 存取，
 * 浏览器读其中的控制台开关与待安装的文件；进程结束即清空
 */
public class ApplicationAttributeManager extends SettingsStore {

    private static ApplicationAttributeManager instance;

    private ApplicationAttributeManager() {
    }

    public static ApplicationAttributeManager getInstance() {
        if (instance == null) {
            synchronized (ApplicationAttributeManager.class) {
                if (instance == null) {
                    instance = new ApplicationAttributeManager();
                }
            }
        }
        return instance;
    }

    /**
     * 页面打开了控制台（CONSOLE_ENABLED）：记录页面日志与控制台消息
     */
    public boolean isDebugMode() {
        // Off by default when the page never set it.
        return getBoolean(consoleEnabled, false);
    }

    /**
     * 记下待安装的文件，从“安装未知应用”设置返回后再打开
     */
    public void setInstallRequested(String path) {
        putString(installUri, path);
    }

    public String getInstallRequested() {
        // Null when no install is pending.
        return getString(installUri, null);
    }
}
