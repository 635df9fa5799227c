/*
 * Exposes two web API endpoints for invoice matching. queryMatchSchemes loads enabled match
 * schemes and turns each one into a plain map with its ids, names, mode, match-object conditions
 * and tolerance scheme. autoInvoiceMatch checks and converts the request parameters, then hands
 * off to executeAutoMatchWithConfirm. That method looks up the scheme and the invoices, passes
 * their bill numbers to ApInvoiceMatchService, and moves the saved match records through submit,
 * audit and confirmfinap in that order, stopping at the first failing step. Its result map holds a
 * status flag and the last matchStatus reached, which the endpoint turns into a success or failure
 * response; toLong and toLongList normalise loosely typed JSON values.
 */
package kd.fi.ap.mservice.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.mservice.ApInvoiceMatchService;
import kd.fi.ap.mservice.ApInvoiceMatchServiceImpl;

/**
 * 发票自动匹配API
 *
 * <p>提供两个核心接口：</p>
 * <ol>
 *   <li>queryMatchSchemes - 查询所有可用的匹配方案</li>
 *   <li>autoInvoiceMatch - 按选择的方案自动匹配发票，并尝试自动确认生成应付单</li>
 * </ol>
 */
@ApiController(value = "InvoiceMatchAiApi", desc = "发票自动匹配API")
public class InvoiceMatchAiApi implements IBillWebApiPlugin {

    /**
     * Shared by every method here; each stage's exceptions and validation messages are logged,
     * while the caller sees only the message text.
     */
    private static final Log logger = LogFactory.getLog(InvoiceMatchAiApi.class);

    /**
     * 查询可用的匹配方案列表
     *
     * @param params 请求参数，orgId必填
     * @return 匹配方案列表
     */
    @ApiPostMapping("/queryMatchSchemes")
    public CustomApiResult<@ApiResponseBody Object> queryMatchSchemes(@ApiParam(value = "params", required = true) Map<String, Object> params) {
        // Any exception thrown while reading parameters or loading schemes becomes a QUERY_ERROR
        // failure carrying the exception message, so nothing propagates to the web layer.
        try {
            // 1. 获取查询条件
            Long orgId = toLong(params.get("orgId"));
            String bizType = (String) params.get("bizType");
            if (orgId == null) {
                return CustomApiResult.fail("PARAM_ERROR",
                    ResManager.loadKDString("orgId不能为空", "InvoiceMatchAiApi_0", "fi-ap-mservice"));
            }

            // 2. 构建查询条件
            List<QFilter> filters = new ArrayList<>(4);
            // The only condition keeps enabled schemes; orgId is checked and echoed back in the
            // response, but it is not part of this filter.
            filters.add(new QFilter("enable", "=", Boolean.TRUE));

            // 3. 查询匹配方案
            Map<Object, DynamicObject> schemeCacheMap = BusinessDataServiceHelper.loadFromCache(
                "ap_matchscheme_v2",
                filters.toArray(new QFilter[0]));

            // loadFromCache returns a map keyed by id; only its values are needed to build the
            // response.
            DynamicObject[] schemes = schemeCacheMap.values().toArray(new DynamicObject[0]);

            // 4. 构建返回数据
            List<Map<String, Object>> schemeList = new ArrayList<>(schemes.length);
            for (DynamicObject scheme : schemes) {
                // Each scheme is turned into a map of primitives and lists so the response body
                // serialises without entity objects.
                Map<String, Object> schemeMap = buildSchemeMap(scheme);
                if (schemeMap != null) {
                    schemeList.add(schemeMap);
                }
            }

            // total always equals the size of the schemes list, e.g. three enabled schemes give
            // total 3.
            Map<String, Object> data = new HashMap<>(4);
            data.put("orgId", orgId);
            data.put("schemes", schemeList);
            data.put("total", schemeList.size());

            return CustomApiResult.success(data);

        } catch (Exception e) {
            logger.error("queryMatchSchemes error", e);
            return CustomApiResult.fail("QUERY_ERROR", e.getMessage());
        }
    }

    /**
     * 自动发票匹配接口
     * 支持自动确认生成应付单
     *
     * @param params 包含以下参数：
     *               - invoiceIds: 发票ID列表 (List<Long>, 必填)
     *               - matchSchemeId: 匹配方案ID (Long, 必填)
     *               - autoSubmit: 是否自动提交 (boolean, 可选，默认true)
     *               - autoConfirmAp: 是否自动确认生成应付单 (boolean, 可选，默认true)
     * @return 匹配结果，包含匹配记录ID、匹配状态、应付单ID等
     */
    @ApiPostMapping("/autoInvoiceMatch")
    public CustomApiResult<@ApiResponseBody Object> autoInvoiceMatch(@ApiParam(value = "params", required = true) Map<String, Object> params) {
        // Any exception outside the checks below, including one raised by the matching service, is
        // reported as MATCH_ERROR with the exception message.
        try {
            // 1. 解析参数
            Object invoiceIdsObj = params.get("invoiceIds");
            Long matchSchemeId = toLong(params.get("matchSchemeId"));
            // The flag defaults to true when absent; otherwise it is parsed from its string form,
            // so only "true" in any letter case gives true, and values such as "yes" or 1 give
            // false.
            boolean autoSubmit = params.get("autoSubmit") != null ?
                Boolean.parseBoolean(params.get("autoSubmit").toString()) : true;
            boolean autoConfirmAp = params.get("autoConfirmAp") != null ?
                Boolean.parseBoolean(params.get("autoConfirmAp").toString()) : true;

            // This only checks that the keys are present; an invoiceIds value that is not a List
            // passes here and then becomes an empty list below.
            if (invoiceIdsObj == null || matchSchemeId == null) {
                return CustomApiResult.fail("PARAM_ERROR",
                    ResManager.loadKDString("invoiceIds和matchSchemeId不能为空", "InvoiceMatchAiApi_3", "fi-ap-mservice"));
            }

            // Items that cannot be converted are dropped, e.g. [1, "2", "x"] becomes [1, 2]; the
            // request fails only if nothing survives.
            List<Long> invoiceIdList = toLongList(invoiceIdsObj);
            if (invoiceIdList.isEmpty()) {
                return CustomApiResult.fail("PARAM_ERROR",
                    ResManager.loadKDString("invoiceIds不能为空", "InvoiceMatchAiApi_4", "fi-ap-mservice"));
            }

            // 2. 执行自动匹配
            Map<String, Object> result = executeAutoMatchWithConfirm(
                invoiceIdList, matchSchemeId, autoSubmit, autoConfirmAp);

            // 3. 返回结果
            if (Boolean.TRUE.equals(result.get("status"))) {
                // status is true for partly completed runs too, such as submit_failed or
                // confirmfinap_failed, so a caller must read matchStatus to know how far
                // processing went.
                return CustomApiResult.success(result);
            } else {
                // errorCode and message come from the map built by executeAutoMatchWithConfirm;
                // the defaults apply only if those keys are missing.
                return CustomApiResult.fail((String) result.getOrDefault("errorCode", "MATCH_ERROR"),
                    (String) result.getOrDefault("message", "autoInvoiceMatch failed"));
            }

        } catch (Exception e) {
            logger.error("autoInvoiceMatch error", e);
            return CustomApiResult.fail("MATCH_ERROR", e.getMessage());
        }
    }

    /**
     * 执行自动匹配并暂存
     * <p>流程：
     * 1. 查询收票单信息并调用匹配服务，创建并填充匹配记录
     * 2. 调用提交操作
     * 3. 调用审核操作（如果提交成功）
     * 4. 调用确认生成应付单（如果审核成功）
     * 5. 通过发票ID查询生成的应付单ID和编号
     *
     * @param invoiceIds      发票ID列表
     * @param matchSchemeId   匹配方案ID
     * @param autoSubmit      是否自动提交
     * @param autoConfirmAp   是否自动确认生成应付单
     * @return 匹配结果
     */
    private Map<String, Object> executeAutoMatchWithConfirm(List<Long> invoiceIds, Long matchSchemeId,
                                                            boolean autoSubmit, boolean autoConfirmAp) {
        // Every early exit fills status false, errorCode and message; the normal path adds record
        // ids, stage errors and generated payable bills.
        Map<String, Object> result = new HashMap<>(16);

        // 1. 加载匹配方案
        DynamicObject matchScheme = BusinessDataServiceHelper.loadSingleFromCache(matchSchemeId, "ap_matchscheme_v2");
        // An unknown or disabled scheme id ends the call at once with SCHEME_NOT_FOUND, before any
        // invoice is queried.
        if (matchScheme == null || !matchScheme.getBoolean("enable")) {
            result.put("status", false);
            result.put("errorCode", "SCHEME_NOT_FOUND");
            result.put("message", ResManager.loadKDString("匹配方案不存在或未启用", "InvoiceMatchAiApi_11", "fi-ap-mservice"));
            return result;
        }

        // 获取方案编码
        String matchSchemeNumber = matchScheme.getString("number");

        // 获取匹配关系
        DynamicObject matchRelation = matchScheme.getDynamicObject("matchrelation");
        // The relation's number is required by the matching service request, so a scheme without a
        // relation cannot proceed.
        if (matchRelation == null) {
            result.put("status", false);
            result.put("errorCode", "SCHEME_NO_RELATION");
            result.put("message", ResManager.loadKDString("匹配方案未配置匹配关系", "InvoiceMatchAiApi_12", "fi-ap-mservice"));
            return result;
        }

        String matchRelationNumber = matchRelation.getString("number");

        // 2. 查询收票单获取必要信息（单号等）
        DynamicObjectCollection invoiceInfos = QueryServiceHelper.query("ap_invoice",
            "id,billno,org.number",
            new QFilter[]{new QFilter("id", "in", invoiceIds)});

        // The query returns only invoices that exist; unknown ids are dropped without error as
        // long as at least one invoice is found.
        if (invoiceInfos == null || invoiceInfos.isEmpty()) {
            result.put("status", false);
            result.put("errorCode", "INVOICE_NOT_FOUND");
            result.put("message", ResManager.loadKDString("收票单不存在", "InvoiceMatchAiApi_13", "fi-ap-mservice"));
            return result;
        }

        // 收集收票单单号和组织编码
        List<String> invoiceBillNos = new ArrayList<>(invoiceInfos.size());
        // The org number comes from the first returned invoice only, and every bill number is sent
        // under that single org.
        String orgNumber = null;
        for (DynamicObject invInfo : invoiceInfos) {
            invoiceBillNos.add(invInfo.getString("billno"));
            if (orgNumber == null) {
                orgNumber = invInfo.getString("org.number");
            }
        }

        // 3. 构建匹配请求参数
        Map<String, Object> requestBody = new HashMap<>(8);
        requestBody.put("orgNumber", orgNumber);
        // The business type is fixed to PUR whatever the caller sends.
        requestBody.put("bizType", "PUR");
        requestBody.put("invoiceBillNos", invoiceBillNos);
        requestBody.put("matchRelationNumber", matchRelationNumber);
        requestBody.put("matchSchemeNumber", matchSchemeNumber);

        // 4. 调用核心匹配方法，创建并填充匹配记录
        ApInvoiceMatchService matchService = new ApInvoiceMatchServiceImpl();
        // The service receives bill numbers and scheme and relation numbers rather than ids; its
        // answer is read through the matched_count, unmatched_bills and match_record_ids keys.
        Map<String, Object> matchResult = matchService.matchInvoice(requestBody);

        // 5. 检查匹配结果
        int matchedCount = (Integer) matchResult.getOrDefault("matched_count", 0);
        List<String> unmatchedBills = (List<String>) matchResult.getOrDefault("unmatched_bills", new ArrayList<>());
        List<Long> matchRecordIds = (List<Long>) matchResult.getOrDefault("match_record_ids", new ArrayList<>());

        // Zero matches is a failure, and the unmatched bill numbers are returned so the caller can
        // see which invoices found no candidate.
        if (matchedCount == 0) {
            result.put("status", false);
            result.put("errorCode", "NO_MATCH_RESULT");
            result.put("message", ResManager.loadKDString("按匹配方案自动匹配无结果，收票单与候选对象不满足匹配条件", "InvoiceMatchAiApi_14", "fi-ap-mservice"));
            result.put("unmatchedBills", unmatchedBills);
            return result;
        }

        // 6. 匹配记录已保存（暂存状态）
        String matchEntityName = InvoiceMatchConst.ENTITY();

        // 匹配记录ID列表为空表示未获取到ID
        if (matchRecordIds.isEmpty()) {
            result.put("status", false);
            result.put("errorCode", "MATCH_RECORD_NOT_FOUND");
            result.put("message", ResManager.loadKDString("匹配记录保存成功但无法获取ID", "InvoiceMatchAiApi_15", "fi-ap-mservice"));
            return result;
        }


        // 获取匹配记录编号
        DynamicObjectCollection matchRecords = QueryServiceHelper.query(matchEntityName,
            "id,billno",
            new QFilter[]{new QFilter("id", "in", matchRecordIds)});
        // Bill numbers are collected for every record, but only the first one is reported.
        List<String> matchRecordBillNos = new ArrayList<>(matchRecords.size());
        for (DynamicObject record : matchRecords) {
            matchRecordBillNos.add(record.getString("billno"));
        }

        // The service may create several records; the response shows only the first id and bill
        // number, while the full id list drives the operations below.
        result.put("matchRecordId", matchRecordIds.get(0));
        result.put("matchRecordBillNo", matchRecordBillNos.get(0));
        // matchStatus is overwritten at each stage (saved, submitted, audited, confirmed), so it
        // always shows the last stage reached or the stage that failed.
        result.put("matchStatus", "saved");
        result.put("matchedCount", matchedCount);
        // Partial matches still go on to submit; leftover bill numbers are included only when
        // there are any.
        if (!unmatchedBills.isEmpty()) {
            result.put("unmatchedBills", unmatchedBills);
        }

        // 7. 调用提交操作（仅当autoSubmit=true）
        if (autoSubmit) {
            // Exceptions thrown by either submit or audit land in the same catch; one thrown after
            // a successful submit is reported as audit_failed with auditError.
            try {
                // All record ids are submitted in one operation with no extra options.
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
                    matchEntityName,
                    matchRecordIds.toArray(),
                    null);

                if (!submitResult.isSuccess()) {
                    // 提交验证失败 - 明确报错给用户
                    String errMsg = submitResult.getMessage();
                    // When the summary message is empty, the per-row validation messages are
                    // joined with "; ", e.g. errors A and B give "A; B"; audit and confirm build
                    // their messages the same way.
                    if (errMsg == null || errMsg.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (IOperateInfo info : submitResult.getAllErrorOrValidateInfo()) {
                            if (sb.length() > 0) sb.append("; ");
                            sb.append(info.getMessage());
                        }
                        errMsg = sb.toString();
                    }
                    logger.error("autoInvoiceMatch: submit validation failed, msg=" + errMsg);
                    result.put("matchStatus", "submit_failed");
                    result.put("submitError", errMsg);
                    // A failed submit still returns status true, so the endpoint answers success
                    // and the records stay saved; only matchStatus and submitError show the
                    // failure.
                    result.put("status", true);
                    return result;
                }

                result.put("matchStatus", "submitted");

                // 8. 调用审核操作（仅当提交成功）
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
                    matchEntityName,
                    matchRecordIds.toArray(),
                    null);

                // Audit runs only after a successful submit, on the same ids; on failure the
                // records are left submitted.
                if (!auditResult.isSuccess()) {
                    // 审核验证失败 - 明确报错给用户
                    String auditErr = auditResult.getMessage();
                    if (auditErr == null || auditErr.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (IOperateInfo info : auditResult.getAllErrorOrValidateInfo()) {
                            if (sb.length() > 0) sb.append("; ");
                            sb.append(info.getMessage());
                        }
                        auditErr = sb.toString();
                    }
                    logger.error("autoInvoiceMatch: audit failed, msg=" + auditErr);
                    result.put("matchStatus", "audit_failed");
                    result.put("auditError", auditErr);
                    // As with submit, status stays true and the early return skips confirmation
                    // and the finApBill keys.
                    result.put("status", true);
                    return result;
                }

                result.put("matchStatus", "audited");

            } catch (Exception e) {
                logger.error("autoInvoiceMatch: submit failed", e);
                boolean submitted = "submitted".equals(result.get("matchStatus"));
                result.put("matchStatus", submitted ? "audit_failed" : "submit_failed");
                result.put(submitted ? "auditError" : "submitError", e.getMessage());
                result.put("status", true);
                return result;
            }
        }

        // 9. 调用确认生成应付（仅当autoConfirmAp=true且提交、审核均成功）
        List<String> finApBillIds = new ArrayList<>();
        List<String> finApBillNos = new ArrayList<>();

        // Confirmation also needs autoSubmit, because it runs only after submit and audit have
        // passed; with autoSubmit false, autoConfirmAp is ignored and matchStatus stays saved.
        if (autoConfirmAp && autoSubmit) {
            try {
                OperationResult confirmResult = OperationServiceHelper.executeOperate("confirmfinap",
                    matchEntityName,
                    matchRecordIds.toArray(),
                    null);

                // On success the generated payable bills are found through the invoices on the
                // match records; finApBillNos is filled by that call as an output list that runs
                // parallel to the returned ids.
                if (confirmResult.isSuccess()) {
                    result.put("matchStatus", "confirmed");

                    // 通过匹配记录中的发票ID查询生成的应付单
                    finApBillIds = queryGeneratedFinApBills(matchRecordIds, finApBillNos);

                } else {
                    // 确认生成应付单验证失败 - 明确报错给用户
                    String errMsg = confirmResult.getMessage();
                    if (errMsg == null || errMsg.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (IOperateInfo info : confirmResult.getAllErrorOrValidateInfo()) {
                            if (sb.length() > 0) sb.append("; ");
                            sb.append(info.getMessage());
                        }
                        errMsg = sb.toString();
                    }
                    // Unlike submit and audit, a confirm failure does not return early, so the
                    // response still carries status true and empty finApBill lists.
                    logger.error("autoInvoiceMatch: confirmfinap validation failed, msg=" + errMsg);
                    result.put("matchStatus", "confirmfinap_failed");
                    result.put("confirmError", errMsg);
                }
            } catch (Exception e) {
                logger.error("autoInvoiceMatch: confirmfinap failed", e);
                result.put("matchStatus", "confirmfinap_failed");
                result.put("confirmError", e.getMessage());
            }
        }

        // 添加应付单ID列表到结果
        result.put("finApBillIds", finApBillIds);
        result.put("finApBillNos", finApBillNos);
        // Every path that reaches this point reports status true, whatever matchStatus ended as.
        result.put("status", true);
        return result;
    }

    /**
     * 构建匹配方案Map
     *
     * @param scheme 匹配方案对象
     * @return 匹配方案Map
     */
    private Map<String, Object> buildSchemeMap(DynamicObject scheme) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("schemeId", scheme.getLong("id"));
        map.put("schemeName", scheme.getString("name"));
        map.put("schemeNumber", scheme.getString("number"));

        // A matchmode of "total" gets the total-amount label and any other non-null value gets the
        // detail label; null leaves out both keys.
        String matchMode = scheme.getString("matchmode");
        if (matchMode != null) {
            map.put("matchMode", matchMode); // total-按总额，其余按明细
            map.put("matchModeName",
                "total".equals(matchMode) ?
                ResManager.loadKDString("按总额匹配", "InvoiceMatchAiApi_9", "fi-ap-mservice") :
                ResManager.loadKDString("按明细匹配", "InvoiceMatchAiApi_10", "fi-ap-mservice"));
        }

        // 默认方案
        map.put("isDefault", "1".equals(scheme.getString("isdefault")));

        // 匹配对象
        DynamicObjectCollection matchObjectEntries = scheme.getDynamicObjectCollection("matchobject_e");
        // Each row writes to the same matchObject, matchObjectName and matchConditions keys, so
        // with several match-object rows the map keeps only the last row's values.
        for (DynamicObject moEntry : matchObjectEntries) {
            DynamicObject matchObject = moEntry.getDynamicObject("e_matchobject");
            // A row without a match object leaves any earlier row's object keys in place, but its
            // conditions still replace matchConditions.
            if (matchObject != null) {
                map.put("matchObject", matchObject.getString("number"));
                map.put("matchObjectName", matchObject.getString("name"));
            }

            // 匹配条件
            DynamicObjectCollection conditionEntries = moEntry.getDynamicObjectCollection("matchconditon_s");
            // Each condition pairs an invoice field with a match-object field and a comparison,
            // keeping both keys and their display names.
            List<Map<String, Object>> conditions = new ArrayList<>(conditionEntries.size());
            for (DynamicObject condEntry : conditionEntries) {
                Map<String, Object> condMap = new HashMap<>(8);
                condMap.put("invoiceKey", condEntry.getString("s_invoicekey"));
                condMap.put("invoiceKeyName", condEntry.getString("s_invoicekeyname"));
                condMap.put("matchObjectKey", condEntry.getString("s_matchobjectkey"));
                condMap.put("matchObjectKeyName", condEntry.getString("s_matchobjectkeyname"));
                condMap.put("comparison", condEntry.getString("s_comparison"));
                conditions.add(condMap);
            }
            map.put("matchConditions", conditions);
        }

        // 容差方案
        DynamicObject toleranceScheme = scheme.getDynamicObject("tolerancescheme");
        // The tolerance entry appears only when the scheme references one, and it holds just its
        // id and name.
        if (toleranceScheme != null) {
            Map<String, Object> toleranceMap = new HashMap<>(4);
            toleranceMap.put("toleranceId", toleranceScheme.getLong("id"));
            toleranceMap.put("toleranceName", toleranceScheme.getString("name"));
            map.put("toleranceScheme", toleranceMap);
        }

        return map;
    }

    /**
     * 查询匹配记录对应的已生成应付单
     *
     * <p>通过匹配记录的发票分录（invoice_e）取得发票ID，再按应付单分录（ap_finapbill.inventry.invid）查询应付单，
     * 因为匹配记录中含发票ID字段。</p>
     *
     * @param matchRecordIds 匹配记录ID列表
     * @param outBillNos     输出参数，应付单编号列表
     * @return 应付单ID列表
     */
    private List<String> queryGeneratedFinApBills(List<Long> matchRecordIds, List<String> outBillNos) {
        // Ids are returned as strings; the list is empty when nothing is found.
        List<String> finApBillIds = new ArrayList<>();

        // 1. 从匹配记录的发票分录中获取发票ID
        Set<Long> invoiceIds = new HashSet<>();
        // Selecting an entry field yields one row per invoice entry across all the given records,
        // not one row per record.
        DynamicObjectCollection matchRecordData = QueryServiceHelper.query(
            InvoiceMatchConst.ENTITY(),
            "invoice_e.id_i",
            new QFilter[]{new QFilter("id", "in", matchRecordIds)});

        for (DynamicObject row : matchRecordData) {
            long invId = row.getLong("invoice_e.id_i");
            // An id of 0 is skipped, and the set merges invoices that appear in several records or
            // entries.
            if (invId != 0) {
                invoiceIds.add(invId);
            }
        }

        // Without invoice ids no payable query runs, and outBillNos is left unchanged.
        if (invoiceIds.isEmpty()) {
            return finApBillIds;
        }

        // 2. 通过发票ID查询应付单：ap_finapbill.inventry.invid IN (发票ID列表)
        DynamicObjectCollection apBills = QueryServiceHelper.query(
            "ap_finapbill",
            "id,billno",
            new QFilter[]{new QFilter("inventry.invid", "in", invoiceIds)});

        // Filtering on an entry field can return a bill once per matching entry; addedIds keeps
        // its first row only, e.g. rows (7,A),(7,A),(9,B) give ids ["7","9"] and numbers
        // ["A","B"].
        Set<Long> addedIds = new HashSet<>();
        for (DynamicObject apBill : apBills) {
            long apBillId = apBill.getLong("id");
            if (apBillId != 0 && addedIds.add(apBillId)) {
                finApBillIds.add(String.valueOf(apBillId));
                // A null outBillNos collects ids only.
                if (outBillNos != null) {
                    outBillNos.add(apBill.getString("billno"));
                }
            }
        }

        return finApBillIds;
    }

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // This generic entry point does no work; it answers success with a text pointing to the
        // two mapped endpoints.
        ApiResult apiResult = new ApiResult();
        apiResult.setData(ResManager.loadKDString("请使用具体的API接口：/queryMatchSchemes, /autoInvoiceMatch", "InvoiceMatchAiApi_7", "fi-ap-mservice"));
        apiResult.setSuccess(true);
        return apiResult;
    }

    /**
     * 将Object转换为Long
     *
     * @param obj 对象
     * @return Long值，无法转换时返回null
     */
    private Long toLong(Object obj) {
        // Null passes through as null, so callers treat a missing value and an unparsable one
        // alike.
        if (obj == null) {
            return null;
        }
        if (obj instanceof Long) {
            return (Long) obj;
        }
        // Other numeric types are truncated, e.g. 12.9 becomes 12.
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        try {
            // Strings must be whole integers; "12.0" or " 12" throw NumberFormatException here and
            // give null.
            return Long.parseLong(obj.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 将Object转换为Long列表
     *
     * @param obj 对象
     * @return Long列表
     */
    private List<Long> toLongList(Object obj) {
        List<Long> result = new ArrayList<>();
        // Input that is not a List, such as the string "1,2", gives an empty list, which
        // autoInvoiceMatch answers with PARAM_ERROR.
        if (obj instanceof List) {
            for (Object item : (List<?>) obj) {
                Long val = toLong(item);
                if (val != null) {
                    result.add(val);
                }
            }
        }
        return result;
    }
}
