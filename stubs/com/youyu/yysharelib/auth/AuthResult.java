/*
 * Stand-in for the maker's share and sign-in library (com.youyu.yysharelib), which can't be had here.
 */
package com.youyu.yysharelib.auth;

import java.io.Serializable;

/**
 * The account a platform sign-in answered with.
 */
public class AuthResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public String uid;
    public String token;
    public String nickName;
    public String email;

    @Override
    public String toString() {
        return "AuthResult{uid=" + uid + ", nickName=" + nickName + ", email=" + email + "}";
    }
}
