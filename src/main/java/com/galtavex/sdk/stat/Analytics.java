/*
 * Passes each call straight to the EventEngine singleton, so callers need no instance; logEvent
 * records a plain count, and recordTimedEvent also passes a start time and a duration.
 */
package com.galtavex.sdk.stat;

/**
 * Static entry for recording statistics events through EventEngine.
 */
public final class Analytics {

    public static void logEvent(String eventId, String label) {
        EventEngine.getInstance().recordEvent(eventId, label);
    }

    public static void recordTimedEvent(String eventId, String label, long startTime, long duration) {
        EventEngine.getInstance().recordTimedEvent(eventId, label, startTime, duration);
    }
}
