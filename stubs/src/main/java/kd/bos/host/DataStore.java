// Part of the platform stand-in: the in-memory data store behind the ORM helpers. It holds whole
// objects per entity name, hands out copies, gives new ids on save and answers flat queries.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static Map<String, List<DynamicObject>> entities = new LinkedHashMap<>();

    private static final AtomicLong NEXT_ID = new AtomicLong(1000001L);

    /** The type of flat query rows: it has no primary key, so a reference held as such a row saves empty. */
    public static final EntityType QUERY_ROW = new EntityType("row");

    private DataStore() {
    }

    public static synchronized void clear() {
        entities = new LinkedHashMap<>();
    }

    public static synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        entities.forEach((name, list) -> {
            List<DynamicObject> objs = new ArrayList<>();
            list.forEach(o -> objs.add(o.copy()));
            copy.put(name, objs);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, List<DynamicObject>> snapshot) {
        entities = snapshot;
    }

    public static synchronized Map<String, List<DynamicObject>> all() {
        return entities;
    }

    public static synchronized List<DynamicObject> of(String entity) {
        return entities.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static long newId() {
        return NEXT_ID.getAndIncrement();
    }

    /**
     * The objects of an entity. The entity ap_stdconfig is stored in the table t_ap_stdconfig (route
     * ap) on the platform: once that database is open, its rows are objects of the entity too.
     */
    private static List<DynamicObject> objects(String entity) {
        List<DynamicObject> objs = new ArrayList<>(entities.getOrDefault(entity, new ArrayList<>()));
        if ("ap_stdconfig".equals(entity) && DB.opened().containsKey("ap")) {
            for (Map<String, Object> row : DB.rows(DB.connection("ap"), "SELECT fid, fkey, fvalue FROM t_ap_stdconfig", new Object[0])) {
                if (objs.stream().noneMatch(o -> Values.compare(o.getPkValue(), row.get("fid")) == 0)) {
                    DynamicObject config = newObject(entity);
                    config.set("id", row.get("fid"));
                    config.set("key", row.get("fkey"));
                    config.set("value", row.get("fvalue"));
                    objs.add(config);
                }
            }
        }
        return objs;
    }

    /** Copies of the objects of an entity that meet every filter. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : objects(entity)) {
            if (meets(obj, filters, null, null)) {
                found.add(obj.copy());
            }
        }
        return found;
    }

    /**
     * Gives ids to the object and its entries where they have none, a bill number to a bill without
     * one (as the coding rule would), and stores a copy of it in the place of the old one. A reference
     * held as a flat query row is stored empty, as it has no primary key to save.
     */
    public static synchronized void save(DynamicObject obj) {
        giveIds(obj);
        String entity = obj.getDataEntityType().getName();
        if (obj.containsProperty("billstatus") && (obj.getString("billno") == null || obj.getString("billno").trim().isEmpty())) {
            obj.set("billno", entity + "-" + obj.getPkValue());
        }
        List<DynamicObject> list = of(entity);
        Object id = obj.getPkValue();
        for (int i = 0; i < list.size(); i++) {
            if (Values.compare(list.get(i).getPkValue(), id) == 0) {
                list.set(i, stored(obj));
                return;
            }
        }
        list.add(stored(obj));
    }

    private static DynamicObject stored(DynamicObject obj) {
        DynamicObject copy = obj.copy();
        dropQueryRows(copy);
        return copy;
    }

    private static void dropQueryRows(DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) e.getValue()).forEach(DataStore::dropQueryRows);
            } else if (e.getValue() instanceof DynamicObject && ((DynamicObject) e.getValue()).getDataEntityType() == QUERY_ROW) {
                e.setValue(null);
            }
        }
    }

    private static void giveIds(DynamicObject obj) {
        if (Values.toLong(obj.getPkValue()) == null || Values.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", newId());
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::giveIds);
            }
        }
    }

    public static synchronized int delete(String entity, Collection<?> ids) {
        int before = of(entity).size();
        of(entity).removeIf(o -> ids.stream().anyMatch(id -> Values.compare(o.getPkValue(), id) == 0));
        return before - of(entity).size();
    }

    public static boolean meets(DynamicObject bill, QFilter[] filters, String boundName, DynamicObject bound) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(bill, boundName, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Flat rows of an entity: one row per entry row when the selectors name fields of an entry
     * (only the entry rows that meet the filters), else one row per object. A row's keys are the
     * selector text or its alias; a reference selected on its own gives its id.
     */
    public static synchronized List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> selectors = selectors(selectFields);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject bill : objects(entity)) {
            String entryName = entryName(bill, selectors);
            if (entryName == null) {
                if (meets(bill, filters, null, null)) {
                    rows.add(row(bill, selectors, null, null));
                }
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryName)) {
                if (meets(bill, filters, entryName, entry)) {
                    rows.add(row(bill, selectors, entryName, entry));
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<Map<String, Object>> by = (a, b) -> Values.compare(a.get(order[0].toLowerCase()), b.get(order[0].toLowerCase()));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? by.reversed() : by);
        }
        return top >= 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    private static List<String[]> selectors(String selectFields) {
        List<String[]> selectors = new ArrayList<>();
        for (String part : selectFields.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String alias = words.length == 3 ? words[2] : words.length == 2 ? words[1] : words[0];
            selectors.add(new String[]{words[0].toLowerCase(), alias.toLowerCase()});
        }
        return selectors;
    }

    private static String entryName(DynamicObject bill, List<String[]> selectors) {
        for (String[] selector : selectors) {
            String head = selector[0].split("\\.")[0];
            if (bill.get(head) instanceof DynamicObjectCollection) {
                return head;
            }
            if (!bill.containsProperty(head)) {
                for (Map.Entry<String, Object> e : bill.getValues().entrySet()) {
                    if (e.getValue() instanceof DynamicObjectCollection
                            && ((DynamicObjectCollection) e.getValue()).stream().anyMatch(r -> r.containsProperty(head))) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, Object> row(DynamicObject bill, List<String[]> selectors, String entryName, DynamicObject entry) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String[] selector : selectors) {
            List<Object> found = collect(bill, selector[0], entryName, entry);
            row.put(selector[1], found.isEmpty() ? null : Values.plain(found.get(0)));
        }
        return row;
    }

    /** The values a path reaches from a bill: entries give one value each, a bound entry row gives its own. */
    public static List<Object> collect(DynamicObject bill, String path, String boundName, DynamicObject bound) {
        List<Object> out = new ArrayList<>();
        String[] parts = path.toLowerCase().split("\\.");
        if (bound != null && parts[0].equals(boundName)) {
            collect(bound, parts, 1, out);
        } else if (bound != null && !bill.containsProperty(parts[0]) && bound.containsProperty(parts[0])) {
            collect(bound, parts, 0, out);
        } else {
            collect(bill, parts, 0, out);
        }
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private static void collect(DynamicObject obj, String[] parts, int i, List<Object> out) {
        if (i == parts.length) {
            out.add(obj);
            return;
        }
        String rest = String.join(".", java.util.Arrays.copyOfRange(parts, i, parts.length));
        if (obj.containsProperty(rest)) {
            out.add(obj.get(rest));
            return;
        }
        if (!obj.containsProperty(parts[i])) {
            Set<Object> seen = new HashSet<>();
            for (Object value : obj.getValues().values()) {
                if (value instanceof DynamicObjectCollection && seen.add(value)) {
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        if (row.containsProperty(parts[i])) {
                            collect(row, parts, i, out);
                        }
                    }
                }
            }
            return;
        }
        Object value = obj.get(parts[i]);
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                collect(row, parts, i + 1, out);
            }
        } else if (value instanceof DynamicObject) {
            collect((DynamicObject) value, parts, i + 1, out);
        } else if (i == parts.length - 1 || (i == parts.length - 2 && "id".equals(parts[i + 1]))) {
            out.add(value);
        }
    }
}
