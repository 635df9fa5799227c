// Stand-in for the platform's algo Row: one result row read by column or alias name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Values;

public class Row {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(Map<String, Object> values) {
        values.forEach((k, v) -> this.values.put(k.toLowerCase(), v));
    }

    public Object get(String field) {
        return values.get(field.toLowerCase());
    }

    public String getString(String field) {
        return Values.toText(get(field));
    }

    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    public Integer getInteger(String field) {
        Long value = getLong(field);
        return value == null ? null : value.intValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }

    public Boolean getBoolean(String field) {
        return Values.toBoolean(get(field));
    }
}
