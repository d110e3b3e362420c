/*
 * Plain holder for a group of error events and count events, with startId and endId bounding the
 * group; the two lists are separate so each kind keeps its own type.
 */
package com.galtavex.sdk.stat;

import java.util.List;

public class EventBatch {
    private List<ErrorEvent> errorEvents;
    private List<CountEvent> countEvents;
    private int              startId;
    private int              endId;

    /**
     * Leaves every field at its default: both lists null and both ids 0 until the setters run.
     */
    public EventBatch() {
    }

    public List<ErrorEvent> getErrorEvents() {
        return errorEvents;
    }

    public void setErrorEvents(List<ErrorEvent> errorEvents) {
        this.errorEvents = errorEvents;
    }

    public List<CountEvent> getCountEvents() {
        return countEvents;
    }

    public void setCountEvents(List<CountEvent> countEvents) {
        this.countEvents = countEvents;
    }

    public int getStartId() {
        return startId;
    }

    public void setStartId(int startId) {
        this.startId = startId;
    }

    public int getEndId() {
        return endId;
    }

    public void setEndId(int endId) {
        this.endId = endId;
    }
}
