package tellevia.util;

import java.util.Objects;

public class EqualChecker {
    /**
     * @return whether the two are equal, either of them possibly null.
     */
    public static boolean
    equals(Object a, Object b) {
        // True when both are null, false when only one is.
        return Objects.equals(a, b);
    }
}
