/*
 * Stores an uncaught exception as a crash event, then passes it to the default handler found at
 * construction, or exits with status 10 when there was none.
 */
package com.galtavex.sdk.stat;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler() {
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        EventEngine.getInstance().recordCrash(e);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            System.exit(10);
        }
    }

}
