/*
 * Read-only reply of the participate-state call; Gson fills count, the avatar strings and state,
 * and an absent list stays null.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

import java.util.List;

/**
 * 活动参与情况：参与人数、部分参与者头像、当前用户的参与状态
 */
@JsonObject
public class ParticipateData {
    private List<String> avatars;
    private int count;
    private int state;

    public List<String> getAvatars() {
        return avatars;
    }

    public int getCount() {
        return count;
    }

    public int getState() {
        return state;
    }
}
