// Replacement for the invoice cloud's download API, a server that cannot be had here: it answers
// from the invoices of the runner data file's "@invoicecloud" setting, filtered by what each
// request carries, and appends them to the list given.
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

public class APIHelper {

    /** By invoice number (and code when given), for the buyers of the orgs named in orgNumber (a JSON array). */
    public static void invDownloadByNo(Map<String, Object> param, List<InvoiceVO> out) {
        List<String> buyerTaxNos = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{
                new QFilter("number", "in", JSON.parseArray((String) param.get("orgNumber"), String.class))})) {
            buyerTaxNos.add(KingdeeInvoiceCloudConfig.getConfig(org.getLong("id")).getTaxRegnum());
        }
        out.addAll(invoices(vo -> vo.getInvoiceNo().equals(param.get("invoiceno"))
                && (param.get("invoicecode") == null || param.get("invoicecode").equals(vo.getInvoiceCode()))
                && buyerTaxNos.contains(vo.getBuyerTaxNo())));
    }

    /** By buyer, sellers (comma-separated, empty for all), invoice date range, types and statuses, one page. */
    public static void invDownload(Map<String, Object> param, List<InvoiceVO> out) {
        List<String> sellers = list(param.get("salerTaxNo"));
        List<String> types = list(param.get("invoiceType"));
        List<String> statuses = list(param.get("invoiceStatus"));
        Date start = (Date) param.get("startTime");
        Date end = (Date) param.get("endTime");
        List<InvoiceVO> found = invoices(vo -> vo.getBuyerTaxNo().equals(param.get("buyerTaxNo"))
                && (sellers.isEmpty() || sellers.contains(vo.getSalerTaxNo()))
                && !Values.toDate(vo.getInvoiceDate()).before(start) && !Values.toDate(vo.getInvoiceDate()).after(end)
                && (types.isEmpty() || types.contains(vo.getInvoiceType())) && (statuses.isEmpty() || statuses.contains(vo.getInvoiceStatus())));
        int pageSize = ((Number) param.get("pageSize")).intValue();
        int from = (((Number) param.get("pageNo")).intValue() - 1) * pageSize;
        out.addAll(found.subList(Math.min(from, found.size()), Math.min(from + pageSize, found.size())));
    }

    public static List<InvoiceVO> invoices(Predicate<InvoiceVO> filter) {
        Object invoices = Runner.setting("@invoicecloud");
        if (invoices == null) {
            return new ArrayList<>();
        }
        return JSON.parseArray(JSON.toJSONString(invoices), InvoiceVO.class).stream().filter(filter).collect(Collectors.toList());
    }

    private static List<String> list(Object commaSeparated) {
        String text = commaSeparated == null ? "" : commaSeparated.toString().trim();
        return text.isEmpty() ? new ArrayList<>() : Arrays.stream(text.split(",")).map(String::trim).collect(Collectors.toList());
    }
}
