/*
 * Keeps the program's settings in one static Properties object that initialize replaces as a whole
 * and getProperty reads. load turns a stream into a new Properties, closing the stream, and
 * reports a null stream or a read failure as FatalException. Until initialize succeeds,
 * getProperty answers from an empty set.
 */
package tellevia.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * tellevia's settings, loaded once from the properties file.
 */
public class PropertyReader {
    private static final String DEFAULT_PROPERTY_FILE = "tellevia.properties";
    private static Properties properties = new Properties();

    public static String
    getDefaultPropertyFile() {
        return DEFAULT_PROPERTY_FILE;
    }

    public static synchronized void
    initialize(InputStream in) throws FatalException {
        // The field is assigned only after load returns, so a failed initialize leaves the earlier
        // settings in place.
        properties = load(in);
    }

    /**
     * @return the value of a setting, null when absent.
     */
    public static String
    getProperty(String key) {
        return properties.getProperty(key);
    }

    static Properties
    load(InputStream in) throws FatalException {
        if (in == null) {
            throw new FatalException("property file [" + DEFAULT_PROPERTY_FILE + "] not found");
        }
        Properties p = new Properties();
        // try-with-resources on the parameter closes the caller's stream whether or not loading
        // succeeds.
        try (in) {
            p.load(in);
        } catch (IOException e) {
            throw new FatalException("can't read property file [" + DEFAULT_PROPERTY_FILE
                                     + "]: " + e.getMessage());
        }
        return p;
    }
}
