/*
 * Holds a user with a position and a label, and sets mine at construction by comparing the user's
 * id with the current user's id from JZApp; that id must be non-null.
 */
package com.lormevio.accounting.model;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;

/**
 * 用户项，mine 表示是否为当前用户
 */
public class UserItem {

    public final User user;
    public final int position;
    public final String label;
    public final boolean mine;

    public UserItem(User user, int position, String label) {
        this.user = user;
        this.position = position;
        this.label = label;
        this.mine = user.getUserId().equals(JZApp.loadCurrentUser().getUserId());
    }
}
