/*
 * Stand-in for the HR base layer's object helper.
 */
package kd.hr.hbp.common.util;

public final class HRObjectUtils {

    private HRObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        return value == null;
    }
}
