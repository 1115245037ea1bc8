/*
 * Stand-in for the HR base layer's string helper.
 */
package kd.hr.hbp.common.util;

import java.util.Objects;

/**
 * Null counts as empty, and two nulls are equal.
 */
public final class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
