/*
 * Downloads invoices from an invoice cloud service and saves them as payable invoices, returning
 * the saved ids and a creation timestamp. downloadInvoice checks orgNumber and bizType, loads the
 * org and its invoice-cloud config, then follows one of two routes: by invoice number with an
 * optional code, or by a date range plus seller tax numbers resolved from supplier records. The
 * fetched InvoiceVOs go to Invoice4CloudResolveService.genInvoice with the org id and bizType, and
 * buildResult turns the saved objects into the response map.
 */
package kd.fi.ap.mservice;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.invoice.Invoice4CloudResolveService;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

/**
 * <p>下载应付发票服务的具体实现。</p>
 * <p>调用发票云接口，通过发票号码或日期+供应商条件下载发票并保存到应付系统。</p>
 *
 * @see ApInvoiceDownloadService
 * @see Invoice4CloudResolveService
 * @see APIHelper
 */
public class ApInvoiceDownloadServiceImpl implements ApInvoiceDownloadService {

    /**
     * 日志句柄。
     */
    private static final Log logger = LogFactory.getLog(ApInvoiceDownloadServiceImpl.class);

    /* 日期格式常量 */

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * This pattern both formats Timestamp parameters and parses date strings, whereas DATE_FORMAT
     * is used only for create_time.
     */
    private static final String DATE_FORMAT_YMD = "yyyy-MM-dd";

    /** 请求参数 key */
    private static final String PARAM_ORG_NUMBER = "orgNumber";
    private static final String PARAM_BIZ_TYPE = "bizType";
    private static final String PARAM_BEGIN_DATE = "beginDate";
    private static final String PARAM_END_DATE = "endDate";
    private static final String PARAM_SUPPLIER_NUMBERS = "supplierNumbers";
    private static final String PARAM_INVOICE_NO = "invoiceNo";
    private static final String PARAM_INVOICE_CODE = "invoiceCode";

    /** 返回结果 key */
    private static final String RESULT_ID = "id";
    private static final String RESULT_CREATE_TIME = "create_time";

    @Override
    public Map<String, Object> downloadInvoice(Map<String, Object> requestBody) {
        // The whole request body is written to the log.
        logger.info("ApInvoiceDownloadServiceImpl.downloadInvoice requestBody: " + requestBody);

        // ====== 1. 解析公共参数 ======

        // 1.1 解析 orgNumber（必填）
        String orgNumber = (String) requestBody.get(PARAM_ORG_NUMBER);
        // A non-String value under this key fails at the cast above with ClassCastException before
        // this check runs.
        if (EmptyUtils.isEmpty(orgNumber)) {
            throw new IllegalArgumentException("parameter 'orgNumber' is required");
        }

        // 1.2 解析 bizType（必填）
        String bizType = (String) requestBody.get(PARAM_BIZ_TYPE);
        if (EmptyUtils.isEmpty(bizType)) {
            throw new IllegalArgumentException("parameter 'bizType' is required");
        }

        // 1.3 查询金蝶发票云配置
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(
            "bos_org", new QFilter[] { new QFilter("number", "=", orgNumber) });
        // The org is required on both routes, because its config and its id are used later.
        if (org == null) {
            throw new IllegalArgumentException("org not found, orgNumber=" + orgNumber);
        }
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(org);
        // The buyer tax number is sent only on the date-range route.
        String buyerTaxNo = config.getTaxRegnum();

        // ====== 2. 调用金蝶发票云接口获取发票数据 ======

        List<InvoiceVO> invoiceVOs = new ArrayList<>();

        // 2.1 先判断是否传入发票号码，有则走按号码下载路由
        String invoiceNo = (String) requestBody.get(PARAM_INVOICE_NO);
        // 先进行前置参数处理
        String invoiceCodeTmp = (String) requestBody.get(PARAM_INVOICE_CODE);
        // A code made only of whitespace becomes null, so it is left out of the request instead of
        // being sent blank.
        if (invoiceCodeTmp != null && invoiceCodeTmp.trim().isEmpty()) {
            invoiceCodeTmp = null;
        }
        final String invoiceCode = invoiceCodeTmp;
        if (!EmptyUtils.isEmpty(invoiceNo)) {
            logger.info("ApInvoiceDownloadServiceImpl: download by invoiceNo=" + invoiceNo
                + ", invoiceCode=" + invoiceCode);
            Map<String, Object> param = new HashMap<>(8);
            if (invoiceCode != null) {
                param.put("invoicecode", invoiceCode);
            }
            param.put("invoiceno", invoiceNo);
            // The org number is wrapped as a JSON array string, so 1001 becomes ["1001"].
            param.put("orgNumber", "[\"" + orgNumber + "\"]");
            // Results are expected to be appended to invoiceVOs, which is checked for emptiness
            // afterwards.
            APIHelper.invDownloadByNo(param, invoiceVOs);
        } else {
            // ====== 3. 按“日期+供应商”条件下载 ======

            // 3.1 解析 beginDate / endDate
           String beginDate = resolveDateParam(requestBody.get(PARAM_BEGIN_DATE));
           String endDate = resolveDateParam(requestBody.get(PARAM_END_DATE));
            // Both dates are required on this route. A Timestamp is reduced to yyyy-MM-dd, while a
            // string passes through unchanged and later fails in parseDate if it does not start
            // with that pattern.
            if (EmptyUtils.isEmpty(beginDate) || EmptyUtils.isEmpty(endDate)) {
                throw new IllegalArgumentException(
                    "parameters 'beginDate' and 'endDate' are required when 'invoiceNo' is empty");
            }
            logger.info("ApInvoiceDownloadServiceImpl: download by date range ["
                + beginDate + ", " + endDate + "]");


            // 3.2 解析 supplierNumbers -> salerTaxNo
            @SuppressWarnings("unchecked")
            List<String> supplierNumbers = (List<String>) requestBody.get(PARAM_SUPPLIER_NUMBERS);
            // A missing or empty supplier list yields an empty string, which is still sent as
            // salerTaxNo. The request value must be a List of Strings because the cast is
            // unchecked.
            String salerTaxNo = resolveSupplierTaxNo(supplierNumbers);
            logger.info("ApInvoiceDownloadServiceImpl: resolved salerTaxNo=" + salerTaxNo);

            // 3.3 其他参数来自 StdConfig
            String invoiceTypes = StdConfig.get("invoicecloud.invoiceTypes");
            // When these config entries are absent, the fixed defaults below are sent instead.
            String invoiceStatus = StdConfig.get("invoicecloud.invoiceStatus");

            // 3.4 构建 param 并调用发票云接口
            Map<String, Object> param = new HashMap<>(16);
            param.put("buyerTaxNo", buyerTaxNo);
            param.put("salerTaxNo", salerTaxNo);
            // The request starts at page 1 with 50 invoices per page.
            param.put("pageNo", 1);
            param.put("pageSize", 50);
            // Each date parses to midnight in the default time zone, so endTime is the start of
            // the end day, not its close.
            param.put("startTime", parseDate(beginDate));
            param.put("endTime", parseDate(endDate));
            param.put("invoiceType", invoiceTypes != null ? invoiceTypes : "1,2,3,4,5");
            param.put("invoiceStatus", invoiceStatus != null ? invoiceStatus : "0,1,2,3,4");
            APIHelper.invDownload(param, invoiceVOs);
        }

        // Even with no invoices the response carries an empty id list and a create_time.
        if (invoiceVOs.isEmpty()) {
            logger.info("ApInvoiceDownloadServiceImpl: no invoice data fetched from invoice cloud.");
            return buildResult(Collections.emptyList());
        }

        // ====== 4. 调用 Invoice4CloudResolveService 保存发票 ======

        Invoice4CloudResolveService resolveService = (Invoice4CloudResolveService) ArApServiceAPIFactory
            .getService(ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue());

        InvoiceResolveParam resolveParam = new InvoiceResolveParam();
        // The setters return the param, which lets them be chained.
        resolveParam.setOrgId(org.getLong("id")).setBizType(bizType);

        List<DynamicObject> saved = resolveService.genInvoice(resolveParam, invoiceVOs);

        logger.info("ApInvoiceDownloadServiceImpl: saved invoice count=" + saved.size());

        // ====== 5. 构建返回结果 ======

        return buildResult(saved);
    }

    // ==================== 私有方法 ====================

    /**
     * 根据 supplierNumbers 解析 salerTaxNo（多个，逗号分隔）。
     */
    private String resolveSupplierTaxNo(List<String> supplierNumbers) {
        // A null or empty list returns at once, without querying suppliers.
        if (supplierNumbers == null || supplierNumbers.isEmpty()) {
            return "";
        }

        // Suppliers are matched by number, so numbers with no match simply add nothing.
        DynamicObjectCollection suppliers = QueryServiceHelper.query(
            "bd_supplier",
            "id,number,tx_register_no,societycreditcode",
            new QFilter[] { new QFilter("number", "in", supplierNumbers.toArray()) });

        StringBuilder taxNoBuilder = new StringBuilder();
        for (int i = 0; i < suppliers.size(); i++) {
            DynamicObject row = suppliers.get(i);
            // The registered tax number is preferred and the social credit code is the fallback,
            // and a supplier with neither is skipped. Example: X1 from one supplier and Y2 from
            // another, with a third supplier having neither, give "X1,Y2" in query order.
            String taxNo = row.getString("tx_register_no");
            if (StringUtils.isEmpty(taxNo)) {
                taxNo = row.getString("societycreditcode");
            }

            if (StringUtils.isNotEmpty(taxNo)) {
                if (taxNoBuilder.length() > 0) {
                    taxNoBuilder.append(",");
                }
                taxNoBuilder.append(taxNo);
            }
        }
        return taxNoBuilder.toString();
    }

    /**
     * 将参数值解析为日期字符串，兼容 String 和 Timestamp 类型。
     */
    private String resolveDateParam(Object value) {
        if (value == null) {
            return null;
        }
        // A Timestamp loses its time part here. Any other non-String type fails at the String cast
        // below.
        if (value instanceof Timestamp) {
            return new SimpleDateFormat(DATE_FORMAT_YMD).format((Timestamp) value);
        }
        return (String) value;
    }

    /**
     * 将 yyyy-MM-dd 格式的日期字符串转为 Date。
     */
    private Date parseDate(String dateStr) {
        try {
            // A new formatter is made on each call, so no formatter state is shared between calls.
            // Trailing text such as a time is ignored, because parse reads only the leading part
            // that matches.
            return new SimpleDateFormat(DATE_FORMAT_YMD).parse(dateStr);
        } catch (ParseException e) {
            throw new IllegalArgumentException(
                "invalid date format, expected yyyy-MM-dd, got: " + dateStr);
        }
    }

    /**
     * 根据保存结果构建返回 Map。
     */
    private Map<String, Object> buildResult(List<DynamicObject> saved) {
        // Primary keys are returned as strings under "id", next to the current time formatted with
        // DATE_FORMAT under "create_time".
        List<Object> ids = saved.stream()
            .map(inv -> inv.getPkValue().toString())
            .collect(Collectors.toList());

        Map<String, Object> result = new HashMap<>(4);
        result.put(RESULT_ID, ids);
        result.put(RESULT_CREATE_TIME,
            new SimpleDateFormat(DATE_FORMAT).format(new Date()));
        return result;
    }

}
