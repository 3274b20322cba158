package com.meltatra.sso;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import stubdata.StubData;

/**
 * Stand-in for the sign-in service: the token id comes from the request's
 * cookie "ssoToken", and its user from the line token.&lt;id&gt; of
 * stubs/stubs.properties.
 */
public class SSOTokenManager {

    public static final String COOKIE = "ssoToken";

    private static final SSOTokenManager INSTANCE = new SSOTokenManager();

    public static SSOTokenManager getInstance() {
        return INSTANCE;
    }

    /**
     * @throws SecurityException when the cookie is missing or names no token
     */
    public SSOToken createSSOToken(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(COOKIE)) {
                    String user = StubData.get("token." + cookie.getValue());
                    if (user == null) {
                        throw new SecurityException("No sign-in token " + cookie.getValue());
                    }
                    return new SSOToken(cookie.getValue(), user);
                }
            }
        }
        throw new SecurityException("No sign-in cookie " + COOKIE);
    }
}
