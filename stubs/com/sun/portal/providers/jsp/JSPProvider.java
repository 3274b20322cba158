package com.sun.portal.providers.jsp;

import javax.servlet.http.HttpServletRequest;

import stubdata.StubData;

/**
 * Stand-in for the portal's JSP channel provider: a channel with a name and
 * the string properties channel.&lt;name&gt;.&lt;key&gt; of stubs/stubs.properties.
 */
public class JSPProvider {

    private String name;

    /**
     * The portal's call that sets up the provider for a channel and a request.
     */
    public void init(String name, HttpServletRequest request) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getStringProperty(String key) {
        return StubData.get("channel." + name + "." + key);
    }
}
