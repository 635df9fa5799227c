/*
 * Carries the settings one AutoMatchService reads: the scheme id to load, a match record id to
 * leave out of saved matched amounts, each invoice entry's amount sign code and whether quantities
 * are matched.
 */
package kd.fi.ap.business.invoicematchv2.service.auto.match;

import java.util.Map;

/**
 * 自动匹配入参
 */
public class AutoMatchParam {

    private long matchSchemeId;

    private String matchMode;

    /**
     * Match records with this id are skipped when summing saved matched amounts, so the amounts
     * they hold count as open again.
     */
    private long needRemoveMatchRecordId;

    /**
     * 发票分录ID（整单匹配为0） -> 金额符号：0 正数，1 合计为正且有异号分录，2 零，-1 负数
     */
    private Map<Long, Integer> invoiceEntryIdToAmtSign;

    /**
     * When true, match data also gets current match quantities shared out by amount.
     */
    private boolean qtyBizTypeForInvoice;

    public long getMatchSchemeId() {
        return matchSchemeId;
    }

    public void setMatchSchemeId(long matchSchemeId) {
        this.matchSchemeId = matchSchemeId;
    }

    public void setMatchMode(String matchMode) {
        this.matchMode = matchMode;
    }

    public long getNeedRemoveMatchRecordId() {
        return needRemoveMatchRecordId;
    }

    public void setNeedRemoveMatchRecordId(long needRemoveMatchRecordId) {
        this.needRemoveMatchRecordId = needRemoveMatchRecordId;
    }

    public Map<Long, Integer> getInvoiceEntryIdToAmtSign() {
        return invoiceEntryIdToAmtSign;
    }

    public void setInvoiceEntryIdToAmtSign(Map<Long, Integer> invoiceEntryIdToAmtSign) {
        this.invoiceEntryIdToAmtSign = invoiceEntryIdToAmtSign;
    }

    public boolean isQtyBizTypeForInvoice() {
        return qtyBizTypeForInvoice;
    }

    public void setQtyBizTypeForInvoice(boolean qtyBizTypeForInvoice) {
        this.qtyBizTypeForInvoice = qtyBizTypeForInvoice;
    }
}
