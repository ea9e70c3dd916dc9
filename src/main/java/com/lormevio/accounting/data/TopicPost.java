/*
 * One post under a topic as Gson fills it. It holds the ids of the post, its topic and its author,
 * the author's nickname and avatar, the text, the image URLs, a time string, a like count and the
 * liked flag.
 */
package com.lormevio.accounting.data;

import java.util.List;

/**
 * 话题下的一条评论（帖子）
 */
@JsonObject
public class TopicPost {
    private String id;
    private String topicId;
    private String userId;
    private String nickName;
    private String avatar;
    private String content;
    /**
     * Null when the JSON has no images key, so callers must check before iterating.
     */
    private List<String> images;
    private String time;
    private int likeCount;
    private boolean liked;

    public String getId() {
        return id;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getContent() {
        return content;
    }

    public List<String> getImages() {
        return images;
    }

    /**
     * Kept as the string the server sent; nothing in this class parses it into a date.
     */
    public String getTime() {
        return time;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public boolean isLiked() {
        return liked;
    }
}
