/*
 * Exposes one open-API POST endpoint that passes a required list of source bill numbers, with the
 * entity name ap_finapbill, to CtHelper.writeOffUnAudit and returns its result unchanged.
 */
package kd.fi.ap.mservice.api;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.arapcommon.ct.helper.CtHelper;

@ApiController(value = "FinApBillUnAuditApiController", desc = "财务应付单冲销单反审核api")
public class FinApBillCTUnAuditApiController {
    @ApiPostMapping(value = "/finApWriteOffUnAudit", desc = "冲销单反审核")
    public CustomApiResult<@ApiResponseBody OperationResult> finApWriteOffUnAudit(
            @ApiParam(value = "srcBillNos", required = true) List<String> srcBillNos) {
        // This method adds no checks of its own, so an empty list is handled, or not, inside
        // CtHelper.
        return CtHelper.writeOffUnAudit(srcBillNos, "ap_finapbill");
    }
}
