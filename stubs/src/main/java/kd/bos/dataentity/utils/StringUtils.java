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
}
