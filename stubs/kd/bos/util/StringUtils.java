/*
 * Stand-in for the host platform's string helper: isNumeric accepts a plain decimal number, and an
 * empty value, as the talent-map validator expects of a divide-scale value.
 */
package kd.bos.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNumeric(String value) {
        return value == null || value.matches("-?\\d*(\\.\\d+)?");
    }
}
