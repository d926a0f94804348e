package tellevia.util;

import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * Writes log lines to standard error, from the level that tellevia.log.level sets (INFO when
 * nothing set it) up.
 */
public class LogWriter {
    private static final List<String> LEVELS = List.of("DEBUG", "INFO", "WARN", "ERROR");
    /**
     * Index into LEVELS: a line is written when its level's index is at least this one.
     */
    private static int level = LEVELS.indexOf("INFO");

    public static synchronized void
    initialize(URL propertyFile) throws FatalException {
        String value;
        try {
            // Reads its own copy of the file, so the settings in PropertyReader stay as they were.
            value = PropertyReader.load(propertyFile.openStream()).getProperty("tellevia.log.level");
        } catch (IOException e) {
            throw new FatalException("can't read [" + propertyFile + "]: " + e.getMessage());
        }
        if (value != null) {
            // Names must match exactly, upper case: "info" is rejected.
            if (! LEVELS.contains(value)) {
                throw new FatalException("unknown tellevia.log.level [" + value + "]");
            }
            level = LEVELS.indexOf(value);
        }
    }

    /**
     * Writes the level and the parts joined as one line, when the level is logged.
     */
    public static void
    qwrite(String level, Object... parts) {
        // A level name not in LEVELS has index -1, below every threshold, so it is never written.
        if (LEVELS.indexOf(level) >= LogWriter.level) {
            StringBuilder buf = new StringBuilder(level).append(": ");
            for (Object part: parts) {
                buf.append(part);
            }
            System.err.println(buf);
        }
    }
}
