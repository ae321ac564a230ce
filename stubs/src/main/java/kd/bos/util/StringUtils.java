package kd.bos.util;

/**
 * Stand-in for the host platform's string helpers (kd.bos).
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String getEmpty() {
        return "";
    }
}
