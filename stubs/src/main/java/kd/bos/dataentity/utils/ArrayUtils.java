// Stand-in for the platform's ArrayUtils: addAll keeps the component type of the first array.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {

    @SuppressWarnings("unchecked")
    public static <T> T[] addAll(T[] first, T... second) {
        T[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
