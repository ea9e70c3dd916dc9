/*
 * Immutable event whose only content is the switched flag, read through isSwitched.
 */
package com.lormevio.accounting.event;

/**
 * 用户切换
 */
public class UserSwitchEvent {

    private final boolean switched;

    public UserSwitchEvent(boolean switched) {
        this.switched = switched;
    }

    public boolean isSwitched() {
        return switched;
    }
}
