package cn.zalnevik.browser.adblock;

/**
 * 一次性标志：request 方法置位，consume 方法读取并清除。
 */
public class PendingFlags {

    /**
     * Process-wide holder for one-shot requests.
     */
    private static PendingFlags instance;

    private boolean refresh;
    private boolean reload;
    private boolean sync;
    private boolean clear;
    private boolean save;
    private boolean delete;
    private boolean extraFlagH;
    private boolean extraFlagI;
    private boolean enabled;
    private boolean cancel;

    /**
     * Every flag starts cleared, so each consume call returns false until the matching request
     * call.
     */
    private PendingFlags() {
        refresh = false;
        reload = false;
        sync = false;
        clear = false;
        save = false;
        delete = false;
        extraFlagH = false;
        extraFlagI = false;
        enabled = false;
        cancel = false;
    }

    /**
     * Created lazily on the first call.
     */
    public static PendingFlags getInstance() {
        if (instance == null) {
            synchronized (PendingFlags.class) {
                if (instance == null) {
                    instance = new PendingFlags();
                }
            }
        }
        return instance;
    }

    public void setEnabled(boolean val) {
        enabled = val;
    }

    /**
     * Returns true at most once per request. Several requests before one consume collapse into a
     * single true.
     */
    public boolean consumeRefresh() {
        boolean val = false;
        if (refresh) {
            val = true;
            refresh = false;
        }
        return val;
    }

    /**
     * Repeated calls before consumeRefresh have the same effect as one call.
     */
    public void requestRefresh() {
        refresh = true;
    }

    public boolean consumeReload() {
        boolean val = false;
        if (reload) {
            val = true;
            reload = false;
        }
        return val;
    }

    public void requestReload() {
        reload = true;
    }

    public boolean consumeSync() {
        boolean val = false;
        if (sync) {
            val = true;
            sync = false;
        }
        return val;
    }

    public void requestSync() {
        sync = true;
    }

    public boolean consumeClear() {
        boolean val = false;
        if (clear) {
            val = true;
            clear = false;
        }
        return val;
    }

    public void requestClear() {
        clear = true;
    }

    public boolean consumeSave() {
        boolean val = false;
        if (save) {
            val = true;
            save = false;
        }
        return val;
    }

    public void requestSave() {
        save = true;
    }

    public boolean consumeDelete() {
        boolean val = false;
        if (delete) {
            val = true;
            delete = false;
        }
        return val;
    }

    public void requestDelete() {
        delete = true;
    }

    public boolean consumeCancel() {
        boolean val = false;
        if (cancel) {
            val = true;
            cancel = false;
        }
        return val;
    }

    public void requestCancel() {
        cancel = true;
    }
}
