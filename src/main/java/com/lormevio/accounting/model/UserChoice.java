/*
 * Wraps a user and, at construction, compares its id with the current user's id from JZApp to set
 * mine; the user's id must be non-null.
 */
package com.lormevio.accounting.model;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;

/**
 * 用户选择，mine 表示是否为当前用户
 */
public class UserChoice {

    public final User user;
    public final boolean mine;

    public UserChoice(User user) {
        this.user = user;
        this.mine = user.getUserId().equals(JZApp.loadCurrentUser().getUserId());
    }
}
