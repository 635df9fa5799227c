// Part of the platform stand-in: the value coercions that DynamicObject, Row and QFilter share.
package kd.bos.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {

    private Values() {
    }

    /** A reference compares and reads as its id. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    public static Long toLong(Object value) {
        value = plain(value);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text).longValue();
    }

    public static BigDecimal toBigDecimal(Object value) {
        value = plain(value);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public static Boolean toBoolean(Object value) {
        value = plain(value);
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static String toText(Object value) {
        value = plain(value);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value.toString();
    }

    public static Date toDate(Object value) {
        value = plain(value);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** The elements of an array or collection value, as a list. */
    public static List<Object> elements(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        List<Object> list = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /** Compares a stored value with a filter value: numbers by amount, booleans by truth, dates by time, else text. */
    public static int compare(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null && right == null) {
            return 0;
        }
        if (left == null || right == null) {
            Object other = left == null ? right : left;
            Object blank = other instanceof Number ? (Object) BigDecimal.ZERO
                    : other instanceof Boolean ? (Object) Boolean.FALSE : other instanceof Date ? null : "";
            if (blank == null) {
                return left == null ? -1 : 1;
            }
            return left == null ? compare(blank, right) : compare(left, blank);
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(toBoolean(left), toBoolean(right));
        }
        if (left instanceof Date || right instanceof Date) {
            return toDate(left).compareTo(toDate(right));
        }
        if (left instanceof Number || right instanceof Number) {
            try {
                BigDecimal l = toBigDecimal(left);
                BigDecimal r = toBigDecimal(right);
                return (l == null ? BigDecimal.ZERO : l).compareTo(r == null ? BigDecimal.ZERO : r);
            } catch (NumberFormatException e) {
                return toText(left).compareTo(toText(right));
            }
        }
        return toText(left).compareTo(toText(right));
    }
}
