package com.lormevio.accounting.model;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;

/**
 * 用户项，mine 表示是否为当前用户
 */
public class UserEntry {

    /**
     * Immutable user wrapper whose mine flag is fixed at construction.
     */
    public final User user;
    public final boolean mine;
    /**
     * Screens showing the current user's data reload; set for the current user's entries.
     */
    public final boolean refresh;

    public UserEntry(User user) {
        this.user = user;
        // Needs a non-null user id and a loaded current user, or this throws.
        this.mine = user.getUserId().equals(JZApp.loadCurrentUser().getUserId());
        this.refresh = mine;
    }
}
