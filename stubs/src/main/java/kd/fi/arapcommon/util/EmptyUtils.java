// Replacement for the shared AR/AP library's EmptyUtils: null, blank text, a zero decimal, empty
// arrays, collections and maps are empty.
package kd.fi.arapcommon.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class EmptyUtils {

    public static boolean isEmpty(Object o) {
        return ObjectUtils.isEmpty(o) || (o instanceof String && ((String) o).trim().isEmpty())
                || (o instanceof java.math.BigDecimal && ((java.math.BigDecimal) o).signum() == 0);
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }
}
