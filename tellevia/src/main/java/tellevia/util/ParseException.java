package tellevia.util;

/**
 * A value that can't be parsed.
 */
public class ParseException extends Exception {
    private static final long serialVersionUID = 0L;

    public
    ParseException(String message) {
        super(message);
    }
}
