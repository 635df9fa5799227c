// Replacement for the shared AR/AP library's transfer helper: the extension fields of a transfer
// entity are ap_transferextfield objects of the data store (entity, position, field), grouped by
// position: head, detailentry, planentity.
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApTransferHelper {

    public static Map<String, Set<String>> getTransferExtendFields(String entity) {
        Map<String, Set<String>> fields = new HashMap<>(4);
        for (String position : new String[]{"head", "detailentry", "planentity"}) {
            fields.put(position, new LinkedHashSet<>());
        }
        for (DynamicObject row : QueryServiceHelper.query("ap_transferextfield", "position,field", new QFilter[]{new QFilter("entity", "=", entity)})) {
            fields.computeIfAbsent(row.getString("position"), k -> new LinkedHashSet<>()).add(row.getString("field"));
        }
        return fields;
    }
}
