package com.meltatra.am.sdk;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import stubdata.StubData;

/**
 * Stand-in for a user of the identity directory. An attribute's values are
 * separated by ";" in stubs/stubs.properties.
 */
public class AMUser {

    private final String name;

    AMUser(String name) {
        this.name = name;
    }

    /**
     * Returns the user's values of the attribute, or null where it has none.
     */
    public Set getAttribute(String attribute) {
        String values = getStringAttribute(attribute);
        return values == null ? null : new LinkedHashSet<>(Arrays.asList(values.split(";")));
    }

    public String getStringAttribute(String attribute) {
        return StubData.get("user." + name + "." + attribute);
    }
}
