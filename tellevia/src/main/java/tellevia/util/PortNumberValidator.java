package tellevia.util;

public class PortNumberValidator {
    /**
     * @return true for a port number from 1 to 65535.
     */
    public static boolean
    check(int port) {
        return 1 <= port && port <= 65535;
    }
}
