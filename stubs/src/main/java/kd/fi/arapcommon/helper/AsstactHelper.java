// Replacement for the shared AR/AP library's counterparty helper: a supplier or customer is an
// internal business unit when its internal_company is set in the data store.
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AsstactHelper {

    public static Map<Long, Boolean> isExistInternalBusinessUnit(String asstactType, Long[] ids) {
        Map<Long, Boolean> internal = new HashMap<>(ids.length);
        for (DynamicObject row : QueryServiceHelper.query(asstactType, "id,internal_company", new QFilter[]{new QFilter("id", "in", ids)})) {
            internal.put(row.getLong("id"), row.getLong("internal_company") != 0);
        }
        return internal;
    }
}
