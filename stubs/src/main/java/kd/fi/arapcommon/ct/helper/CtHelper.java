// Replacement for the shared AR/AP library's write-off helper: the audited write-off bills of an
// entity made from the given source bills (sourcebillno) are un-audited.
package kd.fi.arapcommon.ct.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class CtHelper {

    public static CustomApiResult<OperationResult> writeOffUnAudit(List<String> srcBillNos, String entityName) {
        if (srcBillNos == null || srcBillNos.isEmpty()) {
            return CustomApiResult.fail("PARAM_ERROR", "srcBillNos is empty.");
        }
        Object[] ids = QueryServiceHelper.query(entityName, "id", new QFilter[]{new QFilter("sourcebillno", "in", srcBillNos),
                new QFilter("billstatus", "=", "C")}).stream().map(row -> row.get("id")).toArray();
        if (ids.length == 0) {
            return CustomApiResult.fail("NOT_FOUND", "No audited write-off bill of " + srcBillNos + ".");
        }
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", entityName, ids, null);
        CustomApiResult<OperationResult> apiResult = result.isSuccess() ? CustomApiResult.success(result)
                : CustomApiResult.fail("UNAUDIT_ERROR", result.getMessage());
        apiResult.setData(result);
        return apiResult;
    }
}
