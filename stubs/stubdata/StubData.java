package stubdata;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Shared by the sign-in, directory and portal stand-ins in stubs/: reads
 * their data file, stubs/stubs.properties, relative to the working folder.
 */
public final class StubData {

    private static Properties data = null;

    public static synchronized String get(String key) {
        if (data == null) {
            Properties loaded = new Properties();
            try (InputStream in = new FileInputStream("stubs/stubs.properties")) {
                loaded.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the stand-ins' data", e);
            }
            data = loaded;
        }
        return data.getProperty(key);
    }
}
