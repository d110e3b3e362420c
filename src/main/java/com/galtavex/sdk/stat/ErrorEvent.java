package com.galtavex.sdk.stat;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorEvent extends Event {
    private String stackTrace;

    public ErrorEvent(long startTime, String stackTrace) {
        super(startTime);
        this.stackTrace = stackTrace;
    }

    /**
     * The crash time is now; the stack trace is the throwable's printed trace.
     */
    public ErrorEvent(Throwable e) {
        super(System.currentTimeMillis());
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        this.stackTrace = writer.toString();
    }

    public String getStackTrace() {
        return stackTrace;
    }
}
