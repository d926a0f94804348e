/*
 * Returns the version string, or a development snapshot name when the string begins with "@".
 */
package tellevia.server;

public class TelleviaVersion {
    private static final String versionString = "@VERSION@";

    public static String
    getVersion() {
        if (versionString.startsWith("@")) {
            return "tellevia-development-snapshot";
        } else {
            return versionString;
        }
    }
}
