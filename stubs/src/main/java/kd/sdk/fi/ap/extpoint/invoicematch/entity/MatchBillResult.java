// Stand-in for the SDK's match result: the rows matched for one invoice entry (or the whole invoice).
package kd.sdk.fi.ap.extpoint.invoicematch.entity;

import java.util.List;

public class MatchBillResult {

    private Long invoiceEntryId;

    private List<MatchBillData> data;

    public Long getInvoiceEntryId() {
        return invoiceEntryId;
    }

    public void setInvoiceEntryId(Long invoiceEntryId) {
        this.invoiceEntryId = invoiceEntryId;
    }

    public List<MatchBillData> getData() {
        return data;
    }

    public void setData(List<MatchBillData> data) {
        this.data = data;
    }
}
