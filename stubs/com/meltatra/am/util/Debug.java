package com.meltatra.am.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

/**
 * Stand-in for the identity SDK's debug log. A log writes to the file of
 * its name in the folder that the setting com.meltatra.services.debug.directory
 * names, or to standard error where none is set. Messages are written only
 * when the setting com.meltatra.services.debug.level is "message"; errors
 * always are.
 */
public class Debug {

    private final PrintStream out;

    private Debug(PrintStream out) {
        this.out = out;
    }

    public static Debug getInstance(String name) {
        String dir = SystemProperties.get("com.meltatra.services.debug.directory");
        if (dir != null) {
            try {
                new File(dir).mkdirs();
                return new Debug(new PrintStream(
                    new FileOutputStream(new File(dir, name), true), true, "UTF-8"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new Debug(System.err);
    }

    public boolean messageEnabled() {
        return "message".equals(SystemProperties.get("com.meltatra.services.debug.level"));
    }

    public synchronized void message(String message) {
        out.println(new Date() + " " + message);
    }

    public synchronized void error(String message, Throwable t) {
        out.println(new Date() + " ERROR: " + message);
        if (t != null) {
            t.printStackTrace(out);
        }
    }
}
