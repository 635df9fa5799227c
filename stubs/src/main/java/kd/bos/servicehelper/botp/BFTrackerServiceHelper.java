// Stand-in for the platform's bill-link tracker: the target bills of source bills, by target
// entity, from the botp_link objects of the data store.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        QFilter filter = new QFilter("sbillentity", "=", sourceEntity).and(new QFilter("sbillid", "in", sourceIds));
        for (DynamicObject link : QueryServiceHelper.query("botp_link", "tbillentity,tbillid", filter.toArray())) {
            targets.computeIfAbsent(link.getString("tbillentity"), k -> new HashSet<>()).add(link.getLong("tbillid"));
        }
        return targets;
    }
}
