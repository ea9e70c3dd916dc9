/*
 * Event with a fixed user and a login flag that starts false and is set afterwards through
 * setLogin.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * 登录状态变更
 */
public class LoginEvent {

    public final User user;
    private boolean login;

    public LoginEvent(User user) {
        this.user = user;
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }
}
