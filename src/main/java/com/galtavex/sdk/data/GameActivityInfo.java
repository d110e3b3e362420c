/*
 * Holds an activity's id, title and start and end times; the times are boxed Longs, so either may
 * be null when unset.
 */
package com.galtavex.sdk.data;

public class GameActivityInfo {
    private long   id;
    private String title;
    private Long   startTime;
    private Long   endTime;

    public GameActivityInfo() {
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }
}
