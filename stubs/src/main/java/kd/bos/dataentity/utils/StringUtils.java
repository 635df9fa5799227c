// Stand-in for the platform's StringUtils.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {

    public static String join(Object[] array, String separator) {
        return Arrays.stream(array).map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static String join(Object[] array, char separator) {
        return join(array, String.valueOf(separator));
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
