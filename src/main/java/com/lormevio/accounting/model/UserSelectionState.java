/*
 * Tracks two independent flags for a user: checked is public and can be set in the constructor,
 * while selected is private.
 */
package com.lormevio.accounting.model;

import com.lormevio.accounting.db.User;

/**
 * 用于保存用户选择状态
 */
public class UserSelectionState {

    public final User user;
    public boolean checked;
    private boolean selected;

    public UserSelectionState(User user) {
        this.user = user;
    }

    public UserSelectionState(User user, boolean checked) {
        this.user = user;
        this.checked = checked;
    }

    /**
     * Returns this so the call can be chained, as in new
     * UserSelectionState(user).setSelected(true).
     */
    public UserSelectionState setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public boolean isSelected() {
        return selected;
    }
}
