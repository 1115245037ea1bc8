/*
 * Builds dotted property paths by appending .id or .number to a property name; for example, org
 * becomes org.id.
 */
package kd.tdc.oatr.common.utils;

/**
 * 属性路径工具
 */
public final class PropUtils {

    private PropUtils() {
    }

    public static String getIdDot(String prop) {
        return prop + ".id";
    }

    public static String getNumberDot(String prop) {
        return prop + ".number";
    }
}
