package com.dralatec.traceback;

/**
 * A Runnable that never lets a failure escape: whatever safeRun throws is logged.
 */
public abstract class SafeRunnable implements Runnable {

    /**
     * Final so a subclass cannot bypass the catch.
     */
    @Override
    public final void run() {
        try {
            safeRun();
        } catch (Throwable throwable) {
            LogUtils.LogError("SafeRunnable", "Task failed: " + throwable, throwable);
        }
    }

    public abstract void safeRun();
}
