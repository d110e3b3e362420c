/*
 * A statistics event counted under an id and a label, with an optional duration added to the start
 * time that Event keeps.
 */
package com.galtavex.sdk.stat;

public class CountEvent extends Event {
    private String eventId;
    private String label;
    private long   duration;

    public CountEvent(String eventId, String label) {
        // Untimed form: the event starts now with a duration of 0.
        this(eventId, label, System.currentTimeMillis(), 0L);
    }

    public CountEvent(String eventId, String label, long startTime, long duration) {
        super(startTime);
        this.eventId = eventId;
        this.label = label;
        this.duration = duration;
    }

    public String getEventId() {
        return eventId;
    }

    public String getLabel() {
        return label;
    }

    public long getDuration() {
        return duration;
    }
}
