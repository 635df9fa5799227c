// Stand-in for the platform's ORM filter: property, operator and value, joined with and/or, tested
// against the objects of the in-memory data store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Values;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other.copy()});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other.copy()});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether a bill (with one entry row bound, or none) meets this filter. */
    public boolean test(DynamicObject bill, String boundName, DynamicObject bound) {
        boolean result = testSelf(DataStore.collect(bill, property, boundName, bound));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(bill, boundName, bound);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(List<Object> found) {
        for (Object one : found) {
            if (matches(one)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object one) {
        switch (cp) {
            case "=":
                return Values.compare(one, value) == 0;
            case "<>":
            case "!=":
                return Values.compare(one, value) != 0;
            case ">":
                return Values.compare(one, value) > 0;
            case ">=":
                return Values.compare(one, value) >= 0;
            case "<":
                return Values.compare(one, value) < 0;
            case "<=":
                return Values.compare(one, value) <= 0;
            case "in":
                return Values.elements(value).stream().anyMatch(v -> Values.compare(one, v) == 0);
            default:
                // Operators other than those listed throw an UnsupportedOperationException here,
                // while the platform's QFilter also accepts others, such as like, not in and is
                // null.
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(nest -> text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')'));
        return text.toString();
    }
}
