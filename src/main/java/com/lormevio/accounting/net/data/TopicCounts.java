/*
 * Read-only counters for a topic from getTopicCounts. Missing numbers read as 0, a missing liked
 * flag as false and a missing shareUrl as null.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

/**
 * 话题的评论数、关注数、点赞数，当前用户是否已点赞及分享地址
 */
@JsonObject
public class TopicCounts {
    private int commentCount;
    private int attentionCount;
    private int likeCount;
    private boolean liked;
    private String shareUrl;

    public int getCommentCount() {
        return commentCount;
    }

    public int getAttentionCount() {
        return attentionCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public String getShareUrl() {
        return shareUrl;
    }
}
