// Stand-in for the platform's business data loader: copies of whole objects from the in-memory
// data store. A condition on an entry field holds for a bill when any of its entries meets it.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * selectProperties is never read here, so every property comes back, while the platform fills
     * only the properties it names.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        List<DynamicObject> found = DataStore.load(entityName, new QFilter[]{new QFilter("id", "=", pk)});
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> found = DataStore.load(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        DataStore.load(entityName, filters).forEach(o -> byId.put(o.getPkValue(), o));
        return byId;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return DataStore.newObject(entityName);
    }
}
