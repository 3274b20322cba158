package com.sun.im.portal.util;

/**
 * Names of the user attributes that hold the user's netlet settings.
 */
public class NetletRule {

    /**
     * The user's netlet rules, each "name|...|download|port:...|...".
     */
    public static final String NETLET_RULE = "netletRules";

    /**
     * The user's default netlet port.
     */
    public static final String NETLET_DEFAULT_PORT = "netletDefaultPort";
}
