// Replacement for the shared AR/AP library's filter-condition helper. A filter is the JSON of a
// filter setting: {"filterRow": [{"fieldName": ..., "value": [{"value": ...}], "logic": "0"|"1"}]};
// a row holds when the bill's field equals one of its values, rows join with and ("0") or or ("1").
// An empty filter holds for every bill.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;

public class BOTPConditionHelper {

    public static Collection<String> getFormulaFieldsName(String entityKey, String filterJson) {
        List<String> fields = new ArrayList<>();
        rows(filterJson).forEach(row -> fields.add(((JSONObject) row).getString("fieldName")));
        return fields;
    }

    public static boolean isMatch(DynamicObject bill, String filterJson) {
        Boolean result = null;
        String logic = "0";
        for (Object item : rows(filterJson)) {
            JSONObject row = (JSONObject) item;
            Object actual = bill.get(row.getString("fieldName"));
            boolean holds = row.getJSONArray("value").stream()
                    .anyMatch(v -> Values.compare(actual, v instanceof JSONObject ? ((JSONObject) v).get("value") : v) == 0);
            result = result == null ? holds : "1".equals(logic) ? result || holds : result && holds;
            logic = row.getString("logic");
        }
        return result == null || result;
    }

    private static JSONArray rows(String filterJson) {
        if (filterJson == null || filterJson.trim().isEmpty()) {
            return new JSONArray();
        }
        JSONArray rows = JSON.parseObject(filterJson).getJSONArray("filterRow");
        return rows == null ? new JSONArray() : rows;
    }
}
