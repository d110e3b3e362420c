/*
 * Reply of getNotice in MainApi: an id, title, content and post time, with getters and no setters.
 */
package com.galtavex.sdk.data;

public class NoticeInfo {
    private long   noticeId;
    private String title;
    private String content;
    private long   postTime;

    public NoticeInfo() {
    }

    public long getNoticeId() {
        return noticeId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getPostTime() {
        return postTime;
    }
}
