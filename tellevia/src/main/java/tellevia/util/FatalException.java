package tellevia.util;

/**
 * A fatal error, such as a missing or unreadable setting.
 */
public class FatalException extends Exception {
    private static final long serialVersionUID = 0L;

    public
    FatalException(String message) {
        // Carries only the message, so callers put the setting or file name into it.
        super(message);
    }
}
