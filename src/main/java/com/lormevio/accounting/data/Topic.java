/*
 * A read-only list entry filled by Gson: id, title, text, image and link URLs, and comment and
 * attention counts. The counts are ints, so they default to 0 when the JSON leaves them out.
 */
package com.lormevio.accounting.data;

/**
 * 话题列表的一项
 */
@JsonObject
public class Topic {
    private String id;
    private String title;
    private String content;
    private String imageUrl;
    private String url;
    private int commentCount;
    private int attentionCount;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getAttentionCount() {
        return attentionCount;
    }
}
