// Stand-in for the platform's login string utilities.
package kd.bos.login.utils;

public class StringUtils {
    public static String getTrimedBlank(String value) {
        return value == null ? "" : value.trim();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
