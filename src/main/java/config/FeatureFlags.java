/*
 * Holds one process-wide switch for course access, on until setCourseAccessEnabled(false) turns it
 * off.
 */
package config;

public class FeatureFlags {

    private static boolean courseAccessEnabled = true;

    public static boolean isCourseAccessEnabled() {
        return courseAccessEnabled;
    }

    public static void setCourseAccessEnabled(boolean enabled) {
        courseAccessEnabled = enabled;
    }
}
