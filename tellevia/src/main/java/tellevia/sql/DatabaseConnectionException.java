package tellevia.sql;

/**
 * A database that can't be connected to.
 */
public class DatabaseConnectionException extends Exception {
    /**
     * Fixed at zero; only the message is carried, with no chained cause.
     */
    private static final long serialVersionUID = 0L;

    public
    DatabaseConnectionException(String message) {
        super(message);
    }
}
