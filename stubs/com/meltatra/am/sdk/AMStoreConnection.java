package com.meltatra.am.sdk;

import com.meltatra.sso.SSOToken;

/**
 * Stand-in for a connection to the identity directory, whose users are
 * the lines user.&lt;name&gt;.&lt;attribute&gt; of stubs/stubs.properties.
 */
public class AMStoreConnection {

    public AMStoreConnection(SSOToken token) {
    }

    public AMUser getUser(String name) {
        return new AMUser(name);
    }
}
