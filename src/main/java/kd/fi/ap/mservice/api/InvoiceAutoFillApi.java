/*
 * Takes a batch of incoming-invoice bills (entity ap_invoice) and updates each one that is still
 * in status A. Header supplier and exchange-rate table, and per-row material, unit and tax rate,
 * are set from looked-up base-data numbers, and each row's base-unit quantity is then
 * recalculated. invoiceAutoFill loops over the bills and calls processSingleBill for each. That
 * method validates the bill, runs fillHeadFields and then fillEntryFields (which calls
 * recalculateBaseQty and getUnitConversionRate), and saves the bill. Per-bill outcomes are
 * collected into one response with success and failure counts, so one bad bill does not stop the
 * rest.
 */
package kd.fi.ap.mservice.api;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收票单补录更新接口
 * <p>
 * 支持批量更新收票单的表头和表体字段，并重算表体基本单位数量。
 * 更新完成后直接保存，不执行提交和审核。
 */
@ApiController(value = "InvoiceAutoFillApi", desc = "收票单补录更新接口")
public class InvoiceAutoFillApi implements IBillWebApiPlugin {

    private static final Log logger = LogFactory.getLog(InvoiceAutoFillApi.class);
    private static final String MODULE_NAME = "fi-ap-mservice";
    private static final String ENTITY_AP_INVOICE = "ap_invoice";

    @ApiPostMapping(value = "/invoiceAutoFill")
    public CustomApiResult<@ApiResponseBody Object> invoiceAutoFill(
        @ApiParam(value = "params", required = true) Map<String, Object> params) {

        // Errors from a single bill are caught inside processSingleBill, so this outer catch only
        // sees failures outside that loop, such as params being null or bills not being a list of
        // maps.
        try {
            // 1. 提取bills参数
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> bills = (List<Map<String, Object>>) params.get("bills");

            if (bills == null || bills.isEmpty()) {
                return buildErrorResult("PARAM_ERROR", ResManager.loadKDString(
                    "参数 bills 不能为空", "InvoiceAutoFillApi_0", MODULE_NAME));
            }

            // 2. 遍历处理每个单据
            List<Map<String, Object>> results = new ArrayList<>(bills.size());
            int successCount = 0;
            int failCount = 0;

            for (Map<String, Object> billParam : bills) {
                Map<String, Object> result = processSingleBill(billParam);
                results.add(result);
                // Boolean.TRUE.equals also counts a result with no success key as a failure,
                // instead of throwing on unboxing.
                if (Boolean.TRUE.equals(result.get("success"))) {
                    successCount++;
                } else {
                    failCount++;
                }
            }

            // 3. 构建返回结果
            Map<String, Object> data = new HashMap<>();
            // The counts always add up to results.size(), because every bill yields exactly one
            // result map, whether it succeeded or not.
            data.put("successCount", successCount);
            data.put("failCount", failCount);
            data.put("results", results);

            CustomApiResult<Object> apiResult = new CustomApiResult<>();
            apiResult.setData(data);
            return apiResult;

        } catch (Exception e) {
            logger.error(ResManager.loadKDString(
                "收票单补录更新异常", "InvoiceAutoFillApi_1", MODULE_NAME), e);
            return buildErrorResult("SYSTEM_ERROR",
                String.format(ResManager.loadKDString(
                    "系统异常: %s", "InvoiceAutoFillApi_2", MODULE_NAME), e.getMessage()));
        }
    }

    /**
     * 处理单张收票单
     */
    private Map<String, Object> processSingleBill(Map<String, Object> billParam) {
        Map<String, Object> result = new HashMap<>();
        // The id may arrive as a number or as a string; toLong normalises both and gives null for
        // anything unparseable, which the check below then rejects.
        Long billId = toLong(billParam.get("id"));
        // billno is only echoed back so the caller can match results; the bill is looked up by id
        // alone.
        String billNo = (String) billParam.get("billno");

        result.put("billno", billNo);
        result.put("id", billId);

        try {
            // 步骤1：ID校验
            if (billId == null || billId == 0L) {
                result.put("success", false);
                result.put("errorMsg", ResManager.loadKDString(
                    "收票单ID不能为空", "InvoiceAutoFillApi_3", MODULE_NAME));
                return result;
            }

            // 步骤2：单据存在性校验
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(
                billId,
                ENTITY_AP_INVOICE,
                "id,billno,billstatus,receivablessupp,asstact,asstacttype,exratetable,"
                    + "entry.id,entry.material,entry.measureunit,entry.e_baseunit,"
                    + "entry.taxrateid,entry.taxrate,entry.quantity,entry.e_baseunitqty");

            if (invoice == null) {
                result.put("success", false);
                result.put("errorMsg", String.format(ResManager.loadKDString(
                    "收票单不存在: %s", "InvoiceAutoFillApi_4", MODULE_NAME), billId));
                return result;
            }

            // 步骤3：状态校验
            String billStatus = invoice.getString("billstatus");
            // Only bills in status A are changed; a bill in any other status, or with no status,
            // is reported as a failure and left unsaved.
            if (!"A".equals(billStatus)) {
                result.put("success", false);
                result.put("errorMsg", String.format(ResManager.loadKDString(
                    "仅支持暂存态(A)的收票单，当前状态: %s",
                    "InvoiceAutoFillApi_5", MODULE_NAME), billStatus));
                return result;
            }

            // 步骤4：表头字段更新
            @SuppressWarnings("unchecked")
            Map<String, Object> headFields = (Map<String, Object>) billParam.get("headFields");
            if (headFields != null) {
                fillHeadFields(invoice, headFields);
            }

            // 步骤5：表体字段更新
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> entryFieldsList =
                (List<Map<String, Object>>) billParam.get("entryFields");

            // Starts as an empty map, so a bill sent without entryFields still reports an empty
            // computed object rather than null.
            Map<String, Object> computed = new HashMap<>();
            if (entryFieldsList != null && !entryFieldsList.isEmpty()) {
                computed = fillEntryFields(invoice, entryFieldsList);
            }

            // 步骤6：保存
            SaveServiceHelper.save(new DynamicObject[]{invoice});

            result.put("success", true);
            result.put("computed", computed);

        } catch (Exception e) {
            logger.error(String.format(ResManager.loadKDString(
                "处理收票单补录异常, billId=%s", "InvoiceAutoFillApi_6", MODULE_NAME), billId), e);
            result.put("success", false);
            result.put("errorMsg", e.getMessage());
        }

        return result;
    }

    /**
     * 表头字段填充
     */
    @SuppressWarnings("unchecked")
    private void fillHeadFields(DynamicObject invoice, Map<String, Object> headFields) {
        // 供应商填充
        String suppNumber = (String) headFields.get("receivablessupp_number");
        if (suppNumber != null && !suppNumber.isEmpty()) {
            // Only a supplier with this number and status C is used; if none matches, the header
            // is left as it was and no error is reported.
            DynamicObject supplier = BusinessDataServiceHelper.loadSingle(
                "bd_supplier",
                "id,number,name",
                new QFilter[]{
                    new QFilter("number", "=", suppNumber),
                    new QFilter("status", "=", "C")
                }
            );
            if (supplier != null) {
                // The same supplier is written to both receivablessupp and asstact, and
                // asstacttype is set to bd_supplier so the two stay consistent.
                invoice.set("receivablessupp", supplier);
                invoice.set("asstact", supplier);
                invoice.set("asstacttype", "bd_supplier");
            }
        }

        // 汇率表填充
        String exrateNumber = (String) headFields.get("exratetable_number");
        if (exrateNumber != null && !exrateNumber.isEmpty()) {
            DynamicObject exrate = BusinessDataServiceHelper.loadSingle(
                "bd_rateofexchange",
                "id,number,name",
                new QFilter[]{
                    new QFilter("number", "=", exrateNumber)
                }
            );
            if (exrate != null) {
                invoice.set("exratetable", exrate);
            }
        }
    }

    /**
     * 表体字段填充及基本单位数量计算
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> fillEntryFields(DynamicObject invoice,
                                                 List<Map<String, Object>> entryFieldsList) {
        DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entry");

        Map<String, Object> computedSummary = new HashMap<>();
        List<Map<String, Object>> entryResults = new ArrayList<>(entryFieldsList.size());

        for (Map<String, Object> entryParam : entryFieldsList) {
            Long entryId = toLong(entryParam.get("entryId"));
            // Rows without a usable entryId, or whose id matches no row on the bill, are skipped
            // silently and leave no entry in the returned list.
            if (entryId == null || entryId == 0L) {
                continue;
            }

            // 查找匹配的表体行
            DynamicObject targetEntry = null;
            // The search is linear over the bill's rows, and the first row whose id matches is
            // taken.
            for (DynamicObject entry : entries) {
                if (entryId.equals(entry.getLong("id"))) {
                    targetEntry = entry;
                    break;
                }
            }

            if (targetEntry == null) {
                continue;
            }

            Map<String, Object> entryResult = new HashMap<>();
            entryResult.put("entryId", entryId);

            // --- 5.1 物料填充 ---
            String materialNumber = (String) entryParam.get("material_number");
            // Each field lookup is independent: a blank or unmatched number leaves that field
            // unchanged without failing the row.
            if (materialNumber != null && !materialNumber.isEmpty()) {
                DynamicObject material = BusinessDataServiceHelper.loadSingle(
                    "bd_material",
                    "id,number,name,masterid",
                    new QFilter[]{
                        new QFilter("number", "=", materialNumber),
                        new QFilter("status", "=", "C")
                    }
                );
                if (material != null) {
                    targetEntry.set("material", material);
                }
            }

            // --- 5.2 计量单位填充 ---
            String unitNumber = (String) entryParam.get("measureunit_number");
            if (unitNumber != null && !unitNumber.isEmpty()) {
                DynamicObject unit = BusinessDataServiceHelper.loadSingle(
                    "bd_measureunits",
                    "id,number,name,precision",
                    new QFilter[]{
                        new QFilter("number", "=", unitNumber)
                    }
                );
                if (unit != null) {
                    targetEntry.set("measureunit", unit);
                    // 如果基本单位未设置，自动同步
                    DynamicObject baseunit = targetEntry.getDynamicObject("e_baseunit");
                    if (baseunit == null) {
                        targetEntry.set("e_baseunit", unit);
                    }
                }
            }

            // --- 5.3 税率填充 ---
            String taxrateNumber = (String) entryParam.get("taxrateid_number");
            if (taxrateNumber != null && !taxrateNumber.isEmpty()) {
                DynamicObject taxrate = BusinessDataServiceHelper.loadSingle(
                    "bd_taxrate",
                    "id,number,name,taxrate",
                    new QFilter[]{
                        new QFilter("number", "=", taxrateNumber),
                        new QFilter("enable", "=", "1")
                    }
                );
                if (taxrate != null) {
                    targetEntry.set("taxrateid", taxrate);
                    // The looked-up rate value is copied into the row's taxrate field and also
                    // echoed in the row result; when no tax rate is sent, the result has no
                    // taxrate key.
                    BigDecimal taxRateValue = taxrate.getBigDecimal("taxrate");
                    targetEntry.set("taxrate", taxRateValue);
                    entryResult.put("taxrate", taxRateValue);
                }
            }

            // --- 5.4 基本单位数量计算 ---
            recalculateBaseQty(targetEntry, entryResult);

            entryResults.add(entryResult);
        }

        computedSummary.put("entries", entryResults);
        return computedSummary;
    }

    /**
     * 基本单位数量计算
     *
     * <p>计算公式：
     * - 换算系数 = 1（如有单位换算，通过 bd_measureunitcoefficient 查询）
     * - 基本单位数量(e_baseunitqty) = 数量(quantity) * 换算系数
     */
    private void recalculateBaseQty(DynamicObject entry, Map<String, Object> entryResult) {
        BigDecimal quantity = entry.getBigDecimal("quantity");

        // A null or zero quantity gives a base quantity of zero without any conversion lookup, and
        // the zero is written back even when the field was previously null.
        if (quantity == null || quantity.compareTo(BigDecimal.ZERO) == 0) {
            entry.set("e_baseunitqty", BigDecimal.ZERO);
            entryResult.put("e_baseunitqty", BigDecimal.ZERO);
            return;
        }

        // 获取换算系数
        BigDecimal conversionRate = BigDecimal.ONE;
        DynamicObject measureunit = entry.getDynamicObject("measureunit");
        DynamicObject baseunit = entry.getDynamicObject("e_baseunit");

        // The rate stays 1 when either unit is missing, when both units are the same, or when the
        // row has no material. A coefficient is queried only when all three are present and the
        // units differ.
        if (measureunit != null && baseunit != null) {
            long unitId = measureunit.getLong("id");
            long baseUnitId = baseunit.getLong("id");

            if (unitId != baseUnitId) {
                DynamicObject material = entry.getDynamicObject("material");
                if (material != null) {
                    // The lookup uses the material's masterid, not its own id, to match the
                    // coefficient row's material.masterid.
                    conversionRate = getUnitConversionRate(material.getLong("masterid"),
                                                           unitId, baseUnitId);
                }
            }
        }

        // 计算基本单位数量 = 单位数量 * 换算系数
        BigDecimal baseQty = quantity.multiply(conversionRate);
        entry.set("e_baseunitqty", baseQty);

        entryResult.put("e_baseunitqty", baseQty);
    }

    /**
     * 从 bd_measureunitcoefficient 表获取两个计量单位之间的换算系数
     *
     * @param materialMasterId 物料主数据ID
     * @param fromUnitId       源单位ID
     * @param toUnitId         目标单位ID
     * @return 换算系数，默认为 1
     */
    private BigDecimal getUnitConversionRate(long materialMasterId, long fromUnitId, long toUnitId) {
        // The coefficient is directional: only a row whose current unit is fromUnitId and whose
        // destination unit is toUnitId is matched, and a reverse row is not inverted.
        DynamicObject convObj = QueryServiceHelper.queryOne(
            "bd_measureunitcoefficient",
            "id,numerator,denominator",
            new QFilter[]{
                new QFilter("material.masterid", "=", materialMasterId),
                new QFilter("currentunit.id", "=", fromUnitId),
                new QFilter("destunit.id", "=", toUnitId)
            }
        );

        if (convObj != null) {
            BigDecimal numerator = convObj.getBigDecimal("numerator");
            BigDecimal denominator = convObj.getBigDecimal("denominator");
            // A missing row, a null numerator or denominator, or a zero denominator all fall
            // through to the default rate of 1 rather than raising an error.
            if (numerator != null && denominator != null
                && denominator.compareTo(BigDecimal.ZERO) != 0) {
                // Division uses scale 10 with HALF_UP, so numerator 1 over denominator 3 gives
                // 0.3333333333.
                return numerator.divide(denominator, 10, RoundingMode.HALF_UP);
            }
        }

        return BigDecimal.ONE;
    }

    /**
     * 构建错误返回结果
     */
    private CustomApiResult<Object> buildErrorResult(String errorCode, String message) {
        CustomApiResult<Object> result = new CustomApiResult<>();
        // These error results set only a code and a message and carry no data, unlike the batch
        // result, which sets only data.
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    /**
     * 安全类型转换：Object -> Long
     */
    private Long toLong(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Long) {
            return (Long) obj;
        }
        // Other numeric types are narrowed with longValue, so a decimal id such as 12.9 becomes
        // 12.
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        try {
            // Strings and other objects are parsed from toString; text such as "abc" gives null
            // instead of an exception.
            return Long.parseLong(obj.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult apiResult = new ApiResult();
        apiResult.setData(ResManager.loadKDString(
            "请使用具体的API接口：/invoiceAutoFill",
            "InvoiceAutoFillApi_7", MODULE_NAME));
        apiResult.setSuccess(true);
        return apiResult;
    }
}
