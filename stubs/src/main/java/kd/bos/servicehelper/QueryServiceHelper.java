// Stand-in for the platform's query helper: flat rows from the in-memory data store, one row per
// entry row when the selectors name entry fields.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = new DynamicObjectCollection(DataStore.QUERY_ROW, null);
        for (Map<String, Object> row : DataStore.query(entityName, selectFields, filters, orderBy, top)) {
            DynamicObject obj = rows.addNew();
            row.forEach(obj::set);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Map<String, Object>> rows = DataStore.query(entityName, selectFields, filters, orderBy, top);
        return DataSet.of(rows);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.load(entityName, filters).isEmpty();
    }
}
