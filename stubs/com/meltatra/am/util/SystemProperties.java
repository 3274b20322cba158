package com.meltatra.am.util;

/**
 * Stand-in for the identity SDK's settings: they are read from the JVM's
 * system properties.
 */
public class SystemProperties {

    public static String get(String key) {
        return System.getProperty(key);
    }
}
