package com.meltatra.sso;

import java.security.Principal;

/**
 * Stand-in for the sign-in service's token: its id and its user.
 */
public class SSOToken {

    private final String id;
    private final String user;

    SSOToken(String id, String user) {
        this.id = id;
        this.user = user;
    }

    public String getTokenID() {
        return id;
    }

    public Principal getPrincipal() {
        return () -> user;
    }
}
