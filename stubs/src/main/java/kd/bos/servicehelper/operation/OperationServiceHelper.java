// Stand-in for the platform's operation service: save, submit (billstatus B), audit (C), unaudit
// (A) and delete act on the in-memory data store, each from the status it needs. Any other
// operation key belongs to another application's operation plug-in, which is not rebuilt: it
// succeeds for the bills given that exist and changes nothing.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {

    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);

    /** Operation -> {status it needs, status it sets}. */
    private static final Map<String, String[]> STATUS = Map.of("submit", new String[]{"A", "B"}, "audit", new String[]{"B", "C"},
            "unaudit", new String[]{"C", "A"}, "delete", new String[]{"A", null});

    /**
     * option is never read here, while on the platform the variables it carries reach the
     * operation's plug-ins and validators.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pksOrObjects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object item : pksOrObjects) {
            Object pk = item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item;
            if ("save".equals(operationKey) && item instanceof DynamicObject) {
                DynamicObject bill = (DynamicObject) item;
                if (bill.getString("billstatus") == null) {
                    bill.set("billstatus", "A");
                }
                DataStore.save(bill);
                result.getSuccessPkIds().add(bill.getPkValue());
                continue;
            }
            String[] status = STATUS.get(operationKey);
            List<DynamicObject> found = DataStore.load(entityNumber, new QFilter[]{new QFilter("id", "=", pk)});
            if (status == null) {
                LOG.info("operation {} of {} on {}: another application's plug-in, not run", operationKey, entityNumber, pk);
                if (found.isEmpty()) {
                    result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(pk, String.format("%s %s does not exist.", entityNumber, pk)));
                } else {
                    result.getSuccessPkIds().add(pk);
                }
                continue;
            }
            String current = found.isEmpty() ? null : found.get(0).getString("billstatus");
            if (!status[0].equals(current)) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(pk,
                        String.format("%s %s: status %s does not allow %s.", entityNumber, pk, current, operationKey)));
                continue;
            }
            if (status[1] == null) {
                DataStore.delete(entityNumber, Arrays.asList(pk));
            } else {
                found.get(0).set("billstatus", status[1]);
                DataStore.save(found.get(0));
            }
            result.getSuccessPkIds().add(pk);
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }
}
