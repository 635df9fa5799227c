/*
 * Exposes five POST endpoints and a default handler that fetch invoices from the invoice cloud,
 * read stored ap_invoice bills, and save cloud invoice data as local bills. Each step reports
 * remark text and lengths so stored remarks can be compared with their source. Each endpoint reads
 * a loose parameter map and converts IDs through toLong. A missing required value returns
 * PARAM_ERROR; otherwise the results are flattened into lists of plain maps with a total count.
 * Every endpoint catches and logs any exception and returns a failure result instead of throwing;
 * the class keeps no state but its logger, so calls need no order.
 */
package kd.fi.ap.mservice.api;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoice.Invoice4CloudResolveService;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 发票云查询测试API
 * 提供多个接口用于测试云查询和保存功能
 */
@ApiController(value = "InvoiceCloudQueryApi", desc = "发票云发票查询测试API")
public class InvoiceCloudQueryApi implements IBillWebApiPlugin {

    /**
     * Shared by all endpoints to log the stack trace of any caught exception before it becomes a
     * failure result.
     */
    private static final Log logger = LogFactory.getLog(InvoiceCloudQueryApi.class);

    /**
     * 按流水号查询云端发票
     */
    @ApiPostMapping("/queryInvoiceBySerialNo")
    public CustomApiResult<@ApiResponseBody Object> queryInvoiceBySerialNo(
            @ApiParam(value = "params", required = true) Map<String, Object> params) {
        // Any runtime error below, including a ClassCastException when serialNos is sent as a
        // non-string, ends in a QUERY_ERROR result carrying the exception message.
        try {
            // orgId may arrive as a number or a numeric string; an unparsable value becomes null
            // and is rejected by the empty-parameter check.
            Long orgId = toLong(params.get("orgId"));
            String serialNos = (String) params.get("serialNos");
            if (orgId == null || EmptyUtils.isEmpty(serialNos)) {
                return CustomApiResult.fail("PARAM_ERROR", ResManager.loadKDString("orgId和serialNos不能为空", "InvoiceCloudQueryApi_0", "fi-ap-mservice"));
            }
            KingdeeInvoiceCloudConfig.getConfig(orgId);
            // CallCloudHelper.queryCloudInvoice takes a map from organization ID to serial
            // numbers, so this single-entry map queries one organization, with serialNos passed
            // through as the one string received.
            Map<Long, String> orgForSerialMap = new HashMap<>(2);
            orgForSerialMap.put(orgId, serialNos);
            List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
            
            // 构建返回数据，完整显示备注字段
            List<Map<String, Object>> resultList = new ArrayList<>(invoiceVOS.size());
            // Each cloud invoice becomes a flat map; remark_length is 0 for a null remark, and
            // remark_truncated carries the same remark value for side-by-side comparison with
            // saved remarks.
            for (InvoiceVO vo : invoiceVOS) {
                Map<String, Object> item = new HashMap<>(32);
                item.put("serialNo", vo.getSerialNo());
                item.put("invoiceCode", vo.getInvoiceCode());
                item.put("invoiceNo", vo.getInvoiceNo());
                item.put("invoiceType", vo.getInvoiceType());
                item.put("invoiceDate", vo.getInvoiceDate());
                // 完整显示备注字段
                item.put("remark", vo.getRemark());
                item.put("remark_length", vo.getRemark() != null ? vo.getRemark().length() : 0);
                item.put("remark_truncated", vo.getRemark()); // 原始remark，用于对比
                item.put("buyerTaxNo", vo.getBuyerTaxNo());
                item.put("buyerName", vo.getBuyerName());
                item.put("salerTaxNo", vo.getSalerTaxNo());
                item.put("salerName", vo.getSalerName());
                item.put("totalAmount", vo.getTotalAmount());
                item.put("invoiceAmount", vo.getInvoiceAmount());
                item.put("totalTaxAmount", vo.getTotalTaxAmount());
                item.put("invoiceStatus", vo.getInvoiceStatus());
                item.put("expendStatus", vo.getExpendStatus());
                resultList.add(item);
            }
            
            // The response echoes orgId and serialNos next to the results; total equals the number
            // of mapped invoices.
            Map<String, Object> data = new HashMap<>(4);
            data.put("total", resultList.size());
            data.put("invoices", resultList);
            data.put("orgId", orgId);
            data.put("serialNos", serialNos);
            
            return CustomApiResult.success(data);
        } catch (Exception e) {
            logger.error("queryInvoiceBySerialNo error", e);
            return CustomApiResult.fail("QUERY_ERROR", e.getMessage());
        }
    }

    /**
     * 按日期下载查询发票
     */
    @ApiPostMapping("/queryInvoiceByDownload")
    public CustomApiResult<@ApiResponseBody Object> queryInvoiceByDownload(
            @ApiParam(value = "params", required = true) Map<String, Object> params) {
        try {
            Long orgId = toLong(params.get("orgId"));
            String startTimeStr = (String) params.get("startTime");
            String endTimeStr = (String) params.get("endTime");
            
            // The date strings are only checked for emptiness here; their format is checked later
            // by Date.valueOf.
            if (orgId == null || EmptyUtils.isEmpty(startTimeStr) || EmptyUtils.isEmpty(endTimeStr)) {
                return CustomApiResult.fail("PARAM_ERROR", ResManager.loadKDString("orgId、startTime和endTime不能为空", "InvoiceCloudQueryApi_1", "fi-ap-mservice"));
            }
            
            // The buyer tax number for the download comes from the organization's cloud
            // configuration, not from the request.
            InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(orgId);
            String buyerTaxNo = config.getTaxRegnum();
            
            // downloadParam is the request passed to APIHelper.invDownload, and only page 1 is
            // requested on each call.
            Map<String, Object> downloadParam = new HashMap<>(16);
            downloadParam.put("buyerTaxNo", buyerTaxNo);
            downloadParam.put("pageNo", 1);
            
            // 处理pageSize参数
            int pageSize = 10;
            // pageSize is clamped to 1..50 and defaults to 10: "80" becomes 50, "0" or "-3"
            // becomes 1, and "abc" keeps 10 because the parse error is swallowed.
            if (params.get("pageSize") != null) {
                try {
                    pageSize = Integer.parseInt(params.get("pageSize").toString());
                    if (pageSize > 50) pageSize = 50;
                    if (pageSize < 1) pageSize = 1;
                } catch (NumberFormatException e) {
                    // 使用默认值
                }
            }
            downloadParam.put("pageSize", pageSize);
            
            // Date.valueOf requires the yyyy-[m]m-[d]d form; any other format throws
            // IllegalArgumentException, which the outer catch turns into QUERY_ERROR.
            downloadParam.put("startTime", Date.valueOf(startTimeStr));
            downloadParam.put("endTime", Date.valueOf(endTimeStr));
            
            String invoiceType = (String) params.get("invoiceType");
            // Empty or absent invoiceType and invoiceStatus fall back to fixed comma-separated
            // code lists, while a null salerTaxNo is sent as an empty string.
            downloadParam.put("invoiceType", EmptyUtils.isNotEmpty(invoiceType) ? invoiceType : "1,2,3,4,5");
            
            String salerTaxNo = (String) params.get("salerTaxNo");
            downloadParam.put("salerTaxNo", salerTaxNo != null ? salerTaxNo : "");
            
            String invoiceStatus = (String) params.get("invoiceStatus");
            downloadParam.put("invoiceStatus", EmptyUtils.isNotEmpty(invoiceStatus) ? invoiceStatus : "0,1,2,3,4");
            
            List<InvoiceVO> invoiceVOs = new ArrayList<>();
            // invDownload fills invoiceVOs in place rather than returning a list, so the list must
            // exist before the call.
            APIHelper.invDownload(downloadParam, invoiceVOs);
            
            // 构建返回数据
            List<Map<String, Object>> resultList = new ArrayList<>(invoiceVOs.size());
            // Same mapping as in queryInvoiceBySerialNo, except that buyerName and salerName are
            // not included.
            for (InvoiceVO vo : invoiceVOs) {
                Map<String, Object> item = new HashMap<>(32);
                item.put("serialNo", vo.getSerialNo());
                item.put("invoiceCode", vo.getInvoiceCode());
                item.put("invoiceNo", vo.getInvoiceNo());
                item.put("invoiceType", vo.getInvoiceType());
                item.put("invoiceDate", vo.getInvoiceDate());
                // 完整显示备注字段
                item.put("remark", vo.getRemark());
                item.put("remark_length", vo.getRemark() != null ? vo.getRemark().length() : 0);
                item.put("remark_truncated", vo.getRemark()); // 原始remark，用于对比
                item.put("buyerTaxNo", vo.getBuyerTaxNo());
                item.put("salerTaxNo", vo.getSalerTaxNo());
                item.put("totalAmount", vo.getTotalAmount());
                item.put("invoiceAmount", vo.getInvoiceAmount());
                item.put("totalTaxAmount", vo.getTotalTaxAmount());
                item.put("invoiceStatus", vo.getInvoiceStatus());
                item.put("expendStatus", vo.getExpendStatus());
                resultList.add(item);
            }
            
            // The response reports the buyer tax number taken from configuration, since the caller
            // never supplies it.
            Map<String, Object> data = new HashMap<>(4);
            data.put("total", resultList.size());
            data.put("invoices", resultList);
            data.put("orgId", orgId);
            data.put("buyerTaxNo", buyerTaxNo);
            
            return CustomApiResult.success(data);
        } catch (Exception e) {
            logger.error("queryInvoiceByDownload error", e);
            return CustomApiResult.fail("QUERY_ERROR", e.getMessage());
        }
    }

    /**
     * 查询本地发票数据
     */
    @ApiPostMapping("/queryLocalInvoice")
    public CustomApiResult<@ApiResponseBody Object> queryLocalInvoice(
            @ApiParam(value = "params", required = true) Map<String, Object> params) {
        try {
            String serialNo = (String) params.get("serialNo");
            String invoiceNo = (String) params.get("invoiceNo");
            
            // At least one of serialNo and invoiceNo must be non-empty; when both are given, both
            // filters are passed to the load.
            if (EmptyUtils.isEmpty(serialNo) && EmptyUtils.isEmpty(invoiceNo)) {
                return CustomApiResult.fail("PARAM_ERROR", ResManager.loadKDString("serialNo和invoiceNo至少填一个", "InvoiceCloudQueryApi_2", "fi-ap-mservice"));
            }
            
            // 处理top参数
            int top = 10;
            // top follows the same rule as pageSize in queryInvoiceByDownload: range 1..50,
            // default 10, and unparsable input keeps the default.
            if (params.get("top") != null) {
                try {
                    top = Integer.parseInt(params.get("top").toString());
                    if (top > 50) top = 50;
                    if (top < 1) top = 1;
                } catch (NumberFormatException e) {
                    // 使用默认值
                }
            }
            
            // 构建查询过滤条件
            List<QFilter> filters = new ArrayList<>(4);
            if (EmptyUtils.isNotEmpty(serialNo)) {
                filters.add(new QFilter("serialno", "=", serialNo));
            }
            if (EmptyUtils.isNotEmpty(invoiceNo)) {
                filters.add(new QFilter("invoiceno", "=", invoiceNo));
            }
            
            // 查询本地发票数据
            DynamicObject[] invs = BusinessDataServiceHelper.load("ap_invoice",
                    "id,billno,serialno,invoicecode,invoiceno,remark,buyertin,sellertin,"
                    + "entry.e_remark,entry.e_goodsname,entry.e_amount,entry.e_tax,"
                    + "org.id,org.number,org.name,createtime",
                    filters.toArray(new QFilter[0]));
            
            // 构建返回数据，完整显示备注字段
            List<Map<String, Object>> resultList = new ArrayList<>(invs.length);
            // Local bills are reported under their stored field names such as serialno, buyertin
            // and sellertin, unlike the camelCase keys of the cloud endpoints.
            for (DynamicObject inv : invs) {
                Map<String, Object> item = new HashMap<>(32);
                item.put("id", inv.getLong("id"));
                item.put("billno", inv.getString("billno"));
                item.put("serialno", inv.getString("serialno"));
                item.put("invoicecode", inv.getString("invoicecode"));
                item.put("invoiceno", inv.getString("invoiceno"));
                // 完整显示备注字段
                item.put("remark", inv.getString("remark"));
                item.put("remark_length", inv.getString("remark") != null ? inv.getString("remark").length() : 0);
                item.put("remark_truncated", inv.getString("remark")); // 原始remark，用于对比
                item.put("buyertin", inv.getString("buyertin"));
                item.put("sellertin", inv.getString("sellertin"));
                
                // 发票分录信息，完整显示备注字段
                DynamicObjectCollection entries = inv.getDynamicObjectCollection("entry");
                List<Map<String, Object>> entryList = new ArrayList<>(entries.size());
                for (DynamicObject entry : entries) {
                    Map<String, Object> entryItem = new HashMap<>(16);
                    // 完整显示分录备注字段
                    entryItem.put("e_remark", entry.getString("e_remark"));
                    entryItem.put("e_remark_length", entry.getString("e_remark") != null ? entry.getString("e_remark").length() : 0);
                    entryItem.put("e_remark_truncated", entry.getString("e_remark")); // 原始e_remark，用于对比
                    entryItem.put("e_goodsname", entry.getString("e_goodsname"));
                    entryItem.put("e_amount", entry.getBigDecimal("e_amount"));
                    entryItem.put("e_taxamount", entry.getBigDecimal("e_tax"));
                    entryList.add(entryItem);
                }
                item.put("entries", entryList);
                
                // 组织信息
                DynamicObject orgObj = inv.getDynamicObject("org");
                // org_id and org_number are added only when the bill has an organization.
                if (orgObj != null) {
                    item.put("org_id", orgObj.getLong("id"));
                    item.put("org_number", orgObj.getString("number"));
                }
                
                // 创建时间
                item.put("createtime", inv.getDate("createtime"));
                
                resultList.add(item);
                
                // 限制返回数量
                if (resultList.size() >= top) {
                    break;
                }
            }
            
            Map<String, Object> data = new HashMap<>(4);
            data.put("total", resultList.size());
            data.put("invoices", resultList);
            
            return CustomApiResult.success(data);
        } catch (Exception e) {
            logger.error("queryLocalInvoice error", e);
            return CustomApiResult.fail("QUERY_ERROR", e.getMessage());
        }
    }

    /**
     * 按日期查询云发票
     */
    @ApiPostMapping("/queryCloudInvoiceByDate")
    public CustomApiResult<@ApiResponseBody Object> queryCloudInvoiceByDate(
            @ApiParam(value = "params", required = true) Map<String, Object> params) {
        // 直接调用按日期下载查询的逻辑
        return queryInvoiceByDownload(params);
    }
    
    /**
     * 将云端查询到的发票数据保存为本地发票数据
     */
    @ApiPostMapping("/saveCloudInvoiceAsLocal")
    public CustomApiResult<@ApiResponseBody Object> saveCloudInvoiceAsLocal(
            @ApiParam(value = "params", required = true) Map<String, Object> params) {
        // Failures during conversion, resolving or saving return SAVE_ERROR, not QUERY_ERROR.
        try {
            // 参数校验
            Long orgId = toLong(params.get("orgId"));
            if (orgId == null) {
                return CustomApiResult.fail("PARAM_ERROR", ResManager.loadKDString("orgId不能为空", "InvoiceCloudQueryApi_3", "fi-ap-mservice"));
            }
            
            // 从params中获取发票数据（InvoiceVO对象）
            // 注意：需要将Map转换为InvoiceVO对象
            Object invoicesObj = params.get("invoices");
            // A missing invoices value is rejected before any conversion is tried.
            if (invoicesObj == null) {
                return CustomApiResult.fail("PARAM_ERROR", ResManager.loadKDString("invoices不能为空", "InvoiceCloudQueryApi_4", "fi-ap-mservice"));
            }
            
            // 将Object转换为List<InvoiceVO>
            String invoicesJson = SerializationUtils.toJsonString(invoicesObj);
            // The invoices value is serialized to JSON and read back as InvoiceVO objects, which
            // turns plain maps from the request into typed objects; an empty result is rejected
            // the same way as a missing one.
            List<InvoiceVO> invoiceVOs = SerializationUtils.fromJsonStringToList(invoicesJson, InvoiceVO.class);
            
            if (invoiceVOs == null || invoiceVOs.isEmpty()) {
                return CustomApiResult.fail("PARAM_ERROR", ResManager.loadKDString("invoices不能为空", "InvoiceCloudQueryApi_4", "fi-ap-mservice"));
            }
            
            // 获取用于覆盖的备注
            String remark = (String) params.get("remark");
            
            // 记录处理前的备注信息
            List<Map<String, Object>> voRemarkInfoList = new ArrayList<>(invoiceVOs.size());
            // Original remarks and their lengths are recorded before any override, because the
            // override below changes the remark on the same VO objects that are then saved.
            for (InvoiceVO vo : invoiceVOs) {
                Map<String, Object> voRemarkInfo = new HashMap<>(8);
                voRemarkInfo.put("serialNo", vo.getSerialNo());
                voRemarkInfo.put("remark_original", vo.getRemark());
                voRemarkInfo.put("remark_original_length", vo.getRemark() != null ? vo.getRemark().length() : 0);
                voRemarkInfoList.add(voRemarkInfo);
                
                // 如果params中提供了备注，使用提供的备注
                if (EmptyUtils.isNotEmpty(remark)) {
                    // A non-empty remark parameter replaces the remark of every invoice in the
                    // request; an empty or missing one leaves each cloud remark as it was.
                    vo.setRemark(remark);
                }
            }
            
            // 获取业务类型，默认为采购发票"PUR"
            String bizType = (String) params.get("bizType");
            // Defaults when not given: business type PUR, counterparty ID 0, counterparty type
            // bd_supplier; toLong turns an unparsable asstactId into null and so into 0.
            if (EmptyUtils.isEmpty(bizType)) {
                bizType = "PUR";
            }
            
            // 获取供应商ID，默认为0
            Long asstactId = toLong(params.get("asstactId"));
            if (asstactId == null) {
                asstactId = 0L;
            }
            
            // 获取供应商类型，默认为"bd_supplier"
            String asstactType = (String) params.get("asstactType");
            if (EmptyUtils.isEmpty(asstactType)) {
                asstactType = "bd_supplier";
            }
            
            // 构建解析参数
            InvoiceResolveParam resolveParam = new InvoiceResolveParam();
            // needSave is set to true and the application ID to ap; together with the organization
            // and counterparty values, this is what genInvoice receives along with the VOs.
            resolveParam.setOrgId(orgId)
                    .setBizType(bizType)
                    .setAsstactId(asstactId)
                    .setAsstactType(asstactType)
                    .setNeedSave(true) // 保存发票
                    .setAppId("ap"); // 应用ID，默认为ap
            
            // 获取Invoice4CloudResolveService
            Invoice4CloudResolveService resolveService = (Invoice4CloudResolveService) ArApServiceAPIFactory
                    .getService(ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue());
            
            // 调用genInvoice方法保存发票并返回DynamicObject列表
            List<DynamicObject> savedInvoices = resolveService.genInvoice(resolveParam, invoiceVOs);
            
            // 构建返回数据，完整显示备注字段
            List<Map<String, Object>> resultList = new ArrayList<>(savedInvoices.size());
            // Each saved bill is reported with its stored remark next to the remark sent in and
            // the cloud original, so a shortened remark can be spotted.
            for (DynamicObject inv : savedInvoices) {
                Map<String, Object> item = new HashMap<>(16);
                item.put("id", inv.getLong("id"));
                item.put("billno", inv.getString("billno"));
                item.put("serialno", inv.getString("serialno"));
                item.put("invoicecode", inv.getString("invoicecode"));
                item.put("invoiceno", inv.getString("invoiceno"));
                
                // 记录处理信息 - 保存后的备注字段
                String savedRemark = inv.getString("remark");
                item.put("remark_saved", savedRemark);
                item.put("remark_saved_length", savedRemark != null ? savedRemark.length() : 0);
                
                // 查找对应的VO原始备注
                String voOriginalRemark = null;
                int voOriginalRemarkLength = 0;
                // The original remark is found by matching the saved bill's serialno against the
                // recorded serial numbers, taking the first match; with no match it stays null
                // with length 0.
                for (Map<String, Object> voInfo : voRemarkInfoList) {
                    if (inv.getString("serialno").equals(voInfo.get("serialNo"))) {
                        voOriginalRemark = (String) voInfo.get("remark_original");
                        voOriginalRemarkLength = (Integer) voInfo.get("remark_original_length");
                        break;
                    }
                }
                item.put("remark_vo_original", voOriginalRemark);
                item.put("remark_vo_original_length", voOriginalRemarkLength);
                
                // 记录最终使用的备注（如果params中提供了备注则使用提供的备注）
                String inputRemark = EmptyUtils.isNotEmpty(remark) ? remark : voOriginalRemark;
                // The remark sent to the save is the override when one was given, otherwise the
                // recorded cloud original for this serial number.
                item.put("remark_input", inputRemark);
                item.put("remark_input_length", inputRemark != null ? inputRemark.length() : 0);
                
                // 截取后的备注，取保存后的备注
                String truncatedRemark = savedRemark;
                // remark_truncated is simply the saved remark, reported again with its length for
                // comparison.
                item.put("remark_truncated", truncatedRemark);
                item.put("remark_truncated_length", truncatedRemark != null ? truncatedRemark.length() : 0);
                
                // 检查是否被截取
                boolean wasTruncated = inputRemark != null && inputRemark.length() > (truncatedRemark != null ? truncatedRemark.length() : 0);
                // True when the input remark is longer than the saved one, with a null saved
                // remark counted as length 0: 120 input characters saved as 100 gives true, equal
                // lengths give false, and a null input always gives false.
                item.put("remark_was_truncated", wasTruncated);
                
                resultList.add(item);
            }
            
            // The response echoes the effective parameters after defaults, so a caller that sent
            // none sees PUR, 0 and bd_supplier.
            Map<String, Object> data = new HashMap<>(8);
            data.put("total", resultList.size());
            data.put("invoices", resultList);
            data.put("orgId", orgId);
            data.put("bizType", bizType);
            data.put("asstactId", asstactId);
            data.put("asstactType", asstactType);
            
            // 记录备注处理配置信息
            data.put("remark_overridden", EmptyUtils.isNotEmpty(remark));
            // The override length, or 0 when no non-empty remark was given.
            data.put("remark_override_length", EmptyUtils.isNotEmpty(remark) ? remark.length() : 0);
            data.put("remark_max_length_config", remark != null ? remark : "x".length());
            
            return CustomApiResult.success(data);
        } catch (Exception e) {
            logger.error("saveCloudInvoiceAsLocal error", e);
            return CustomApiResult.fail("SAVE_ERROR", e.getMessage());
        }
    }

    /**
     * 默认接口，提示使用上面的具体API接口
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Ignores params and returns success with a message listing the specific endpoints to
        // call.
        ApiResult apiResult = new ApiResult();
        apiResult.setData(ResManager.loadKDString("请使用具体的API接口：/queryInvoiceBySerialNo, /queryInvoiceByDownload, /queryCloudInvoiceByDate, /queryLocalInvoice, /saveCloudInvoiceAsLocal", "InvoiceCloudQueryApi_5", "fi-ap-mservice"));
        apiResult.setSuccess(true);
        return apiResult;
    }
    
    /**
     * 转换为Long类型
     */
    private Long toLong(Object obj) {
        // Converts loosely typed request values: null stays null, a Long is returned as is, any
        // other Number is narrowed with longValue so 12.9 becomes 12, and anything else is parsed
        // from its string form, where "123" gives 123 and "12a" gives null instead of throwing.
        if (obj == null) {
            return null;
        }
        if (obj instanceof Long) {
            return (Long) obj;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        try {
            return Long.parseLong(obj.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
