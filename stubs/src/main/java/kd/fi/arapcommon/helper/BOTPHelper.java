// Replacement for the shared AR/AP library's bill-link helper. Bill links are botp_link objects of
// the data store: source (sbillentity, sbillid, sentryid) to target (tbillentity, tbillid, tentryid).
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BOTPHelper {

    /** Deletes the links between the source bills and the given target bills of the target entity. */
    public static void cleanTransferBotpRelation(String targetEntity, Set<Long> srcBillIds, Set<Long> tarBillIds) {
        QFilter filter = new QFilter("tbillentity", "=", targetEntity).and(new QFilter("tbillid", "in", tarBillIds))
                .and(new QFilter("sbillid", "in", srcBillIds));
        List<Object> ids = new ArrayList<>();
        QueryServiceHelper.query("botp_link", "id", filter.toArray()).forEach(link -> ids.add(link.get("id")));
        DataStore.delete("botp_link", ids);
    }

    /** Target bill id -> the ids of its source bills of the upstream entity. */
    public static Map<Long, List<Long>> loadNearUpBillIds(String entity, String entryKey, Long[] billIds, Long[] entryIds, String upEntity) {
        Map<Long, List<Long>> upIds = new LinkedHashMap<>();
        QFilter filter = new QFilter("tbillentity", "=", entity).and(new QFilter("tbillid", "in", billIds))
                .and(new QFilter("sbillentity", "=", upEntity));
        for (DynamicObject link : QueryServiceHelper.query("botp_link", "tbillid,tentryid,sbillid", filter.toArray())) {
            if (link.getLong("tentryid") == 0 || Arrays.asList(entryIds).contains(link.getLong("tentryid"))) {
                upIds.computeIfAbsent(link.getLong("tbillid"), k -> new ArrayList<>()).add(link.getLong("sbillid"));
            }
        }
        return upIds;
    }
}
