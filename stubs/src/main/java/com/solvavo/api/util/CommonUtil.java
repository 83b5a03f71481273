/* Stand-in for the script runtime's value helpers. */
package com.solvavo.api.util;

public final class CommonUtil {
    private CommonUtil() {}

    /** A Boolean as it is, the strings "true" and "false" as Booleans, anything else null. */
    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.valueOf((String) value);
        }
        return null;
    }
}
