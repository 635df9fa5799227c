/*
 * Turns invoice cloud records into receive-invoice bills of entity ap_invoice, one per record in
 * input order, copying header, buyer, seller, amount and item fields. setAsstact picks the
 * counterparty either from the parameter or from a supplier lookup by seller tax number. All bills
 * are built first and then saved in one call when the parameter asks for saving. Because of that
 * order, an exception while building any record, such as an unparsable date, leaves none of the
 * batch saved.
 */
package kd.fi.ap.business.invoice;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

/**
 * 发票云发票生成收票单（ap_invoice）：每张发票一张收票单，带发票头、购销方、金额及明细
 */
public class Invoice4CloudResolveService {

    public List<DynamicObject> genInvoice(InvoiceResolveParam param, List<InvoiceVO> invoiceVOs) {
        List<DynamicObject> invoices = new ArrayList<>(invoiceVOs.size());
        for (InvoiceVO vo : invoiceVOs) {
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("ap_invoice");
            invoice.set("billno", "INV-" + vo.getSerialNo());
            invoice.set("billstatus", "A");
            // The same org is loaded from cache again for every record.
            invoice.set("org", BusinessDataServiceHelper.loadSingleFromCache(param.getOrgId(), "bos_org"));
            invoice.set("biztype", param.getBizType());
            invoice.set("serialno", vo.getSerialNo());
            invoice.set("invoicecode", vo.getInvoiceCode());
            invoice.set("invoiceno", vo.getInvoiceNo());
            invoice.set("invoicetype", vo.getInvoiceType());
            invoice.set("invoicedate", toDate(vo.getInvoiceDate()));
            invoice.set("invoicestatus", vo.getInvoiceStatus());
            invoice.set("remark", vo.getRemark());
            invoice.set("buyertin", vo.getBuyerTaxNo());
            invoice.set("buyername", vo.getBuyerName());
            invoice.set("sellertin", vo.getSalerTaxNo());
            invoice.set("sellername", vo.getSalerName());
            invoice.set("amount", vo.getInvoiceAmount());
            invoice.set("tax", vo.getTotalTaxAmount());
            invoice.set("pricetaxtotal", vo.getTotalAmount());
            invoice.set("createtime", new Date());
            setAsstact(invoice, param, vo);
            DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entry");
            // A record with no items yields a bill with no entries.
            if (vo.getItems() != null) {
                for (Map<String, Object> item : vo.getItems()) {
                    DynamicObject entry = entries.addNew();
                    BigDecimal amount = toDecimal(item.get("amount"));
                    BigDecimal tax = toDecimal(item.get("taxAmount"));
                    entry.set("e_goodsname", item.get("goodsName"));
                    entry.set("quantity", toDecimal(item.get("num")));
                    entry.set("e_amount", amount);
                    entry.set("e_tax", tax);
                    // With both amount and tax present the total is their sum, 100 and 13 giving
                    // 113; if either is missing the total falls back to amount, which may itself
                    // be null.
                    entry.set("e_pricetaxtotal", amount == null || tax == null ? amount : amount.add(tax));
                    entry.set("e_remark", item.get("remark"));
                }
            }
            invoices.add(invoice);
        }
        // One save call stores every built bill together.
        if (param.isNeedSave()) {
            SaveServiceHelper.save(invoices.toArray(new DynamicObject[0]));
        }
        return invoices;
    }

    /**
     * 往来户：入参指定时取入参，否则按销方税号（纳税登记号或统一社会信用代码）找供应商
     */
    private void setAsstact(DynamicObject invoice, InvoiceResolveParam param, InvoiceVO vo) {
        Long asstactId = param.getAsstactId();
        // A null or zero id counts as not given.
        if (asstactId == null || asstactId == 0L) {
            // Matches the seller tax number against either the tax registration number or the
            // social credit code; with no supplier found the bill keeps no counterparty.
            DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id",
                    new QFilter[]{new QFilter("tx_register_no", "=", vo.getSalerTaxNo()).or("societycreditcode", "=", vo.getSalerTaxNo())});
            asstactId = supplier == null ? null : supplier.getLong("id");
        }
        if (asstactId != null) {
            // The type defaults to bd_supplier when the parameter names none.
            String type = param.getAsstactType() == null ? "bd_supplier" : param.getAsstactType();
            DynamicObject asstact = BusinessDataServiceHelper.loadSingleFromCache(asstactId, type);
            invoice.set("asstacttype", type);
            invoice.set("asstact", asstact);
            // Only a supplier counterparty is also set as receivablessupp.
            if ("bd_supplier".equals(type)) {
                invoice.set("receivablessupp", asstact);
            }
        }
    }

    private static Date toDate(String date) {
        try {
            // Expects year-month-day text joined by hyphens; null gives null, and DateFormat.parse
            // ignores any text after the date.
            return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("invalid invoice date: " + date, e);
        }
    }

    private static BigDecimal toDecimal(Object value) {
        // Goes through toString, so numbers and numeric text both convert; null stays null and
        // non-numeric text throws NumberFormatException.
        return value == null ? null : new BigDecimal(value.toString());
    }
}
