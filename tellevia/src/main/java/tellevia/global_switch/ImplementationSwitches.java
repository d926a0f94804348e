/*
 * Reads three boolean switches from PropertyReader into one process-wide instance. createInstance
 * must run after PropertyReader.initialize and before instance() is used, because until then
 * instance() returns null.
 */
package tellevia.global_switch;

import tellevia.util.PropertyReader;

/**
 * The implementation switches of tellevia.properties, each "true" or "false" (false when
 * absent).
 */
public class ImplementationSwitches {
    private static ImplementationSwitches instance;

    private boolean doFullGC;
    private boolean allowConversionToLowerDimension;
    private boolean allowConversionToUpperDimension;

    private
    ImplementationSwitches() {
        this.doFullGC = get("tellevia.switch.do_full_gc");
        this.allowConversionToLowerDimension =
            get("tellevia.switch.allow_conversion_to_lower_dimension");
        this.allowConversionToUpperDimension =
            get("tellevia.switch.allow_conversion_to_upper_dimension");
    }

    private static boolean
    get(String key) {
        // Boolean.parseBoolean returns true only for "true" in any letter case, and false for
        // null, so a missing key means off.
        return Boolean.parseBoolean(PropertyReader.getProperty(key));
    }

    /**
     * Makes the one instance from PropertyReader's values.
     */
    public static synchronized void
    createInstance() {
        // Each call builds a new instance from the current properties and replaces the previous
        // one.
        instance = new ImplementationSwitches();
    }

    public static ImplementationSwitches
    instance() {
        return instance;
    }

    public boolean getDoFullGC() { return this.doFullGC; }
    public boolean getAllowConversionToLowerDimension() { return this.allowConversionToLowerDimension; }
    public boolean getAllowConversionToUpperDimension() { return this.allowConversionToUpperDimension; }
}
