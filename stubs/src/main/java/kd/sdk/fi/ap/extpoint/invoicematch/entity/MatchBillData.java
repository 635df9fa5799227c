// Stand-in for the SDK's match row: one matched counterpart entry with its unmatched and this-match quantities and amounts.
package kd.sdk.fi.ap.extpoint.invoicematch.entity;

import java.math.BigDecimal;
import java.util.Map;

public class MatchBillData {

    private Long id;

    private Long entryId;

    private BigDecimal unMatchQty;

    private BigDecimal unMatchBaseQty;

    private BigDecimal unMatchAmt;

    private BigDecimal unMatchLocalAmt;

    private BigDecimal unMatchTax;

    private BigDecimal unMatchLocalTax;

    private BigDecimal unMatchTotalAmt;

    private BigDecimal unMatchLocalTotalAmt;

    private BigDecimal curMatchQty;

    private BigDecimal curMatchBaseQty;

    private BigDecimal curMatchAmt;

    private BigDecimal curMatchLocalAmt;

    private BigDecimal curMatchTax;

    private BigDecimal curMatchLocalTax;

    private BigDecimal curMatchTotalAmt;

    private BigDecimal curMatchLocalTotalAmt;

    private Map<String, Object> matchObjectFieldMap;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getUnMatchQty() {
        return unMatchQty;
    }

    public void setUnMatchQty(BigDecimal unMatchQty) {
        this.unMatchQty = unMatchQty;
    }

    public BigDecimal getUnMatchBaseQty() {
        return unMatchBaseQty;
    }

    public void setUnMatchBaseQty(BigDecimal unMatchBaseQty) {
        this.unMatchBaseQty = unMatchBaseQty;
    }

    public BigDecimal getUnMatchAmt() {
        return unMatchAmt;
    }

    public void setUnMatchAmt(BigDecimal unMatchAmt) {
        this.unMatchAmt = unMatchAmt;
    }

    public BigDecimal getUnMatchLocalAmt() {
        return unMatchLocalAmt;
    }

    public void setUnMatchLocalAmt(BigDecimal unMatchLocalAmt) {
        this.unMatchLocalAmt = unMatchLocalAmt;
    }

    public BigDecimal getUnMatchTax() {
        return unMatchTax;
    }

    public void setUnMatchTax(BigDecimal unMatchTax) {
        this.unMatchTax = unMatchTax;
    }

    public BigDecimal getUnMatchLocalTax() {
        return unMatchLocalTax;
    }

    public void setUnMatchLocalTax(BigDecimal unMatchLocalTax) {
        this.unMatchLocalTax = unMatchLocalTax;
    }

    public BigDecimal getUnMatchTotalAmt() {
        return unMatchTotalAmt;
    }

    public void setUnMatchTotalAmt(BigDecimal unMatchTotalAmt) {
        this.unMatchTotalAmt = unMatchTotalAmt;
    }

    public BigDecimal getUnMatchLocalTotalAmt() {
        return unMatchLocalTotalAmt;
    }

    public void setUnMatchLocalTotalAmt(BigDecimal unMatchLocalTotalAmt) {
        this.unMatchLocalTotalAmt = unMatchLocalTotalAmt;
    }

    public BigDecimal getCurMatchQty() {
        return curMatchQty;
    }

    public void setCurMatchQty(BigDecimal curMatchQty) {
        this.curMatchQty = curMatchQty;
    }

    public BigDecimal getCurMatchBaseQty() {
        return curMatchBaseQty;
    }

    public void setCurMatchBaseQty(BigDecimal curMatchBaseQty) {
        this.curMatchBaseQty = curMatchBaseQty;
    }

    public BigDecimal getCurMatchAmt() {
        return curMatchAmt;
    }

    public void setCurMatchAmt(BigDecimal curMatchAmt) {
        this.curMatchAmt = curMatchAmt;
    }

    public BigDecimal getCurMatchLocalAmt() {
        return curMatchLocalAmt;
    }

    public void setCurMatchLocalAmt(BigDecimal curMatchLocalAmt) {
        this.curMatchLocalAmt = curMatchLocalAmt;
    }

    public BigDecimal getCurMatchTax() {
        return curMatchTax;
    }

    public void setCurMatchTax(BigDecimal curMatchTax) {
        this.curMatchTax = curMatchTax;
    }

    public BigDecimal getCurMatchLocalTax() {
        return curMatchLocalTax;
    }

    public void setCurMatchLocalTax(BigDecimal curMatchLocalTax) {
        this.curMatchLocalTax = curMatchLocalTax;
    }

    public BigDecimal getCurMatchTotalAmt() {
        return curMatchTotalAmt;
    }

    public void setCurMatchTotalAmt(BigDecimal curMatchTotalAmt) {
        this.curMatchTotalAmt = curMatchTotalAmt;
    }

    public BigDecimal getCurMatchLocalTotalAmt() {
        return curMatchLocalTotalAmt;
    }

    public void setCurMatchLocalTotalAmt(BigDecimal curMatchLocalTotalAmt) {
        this.curMatchLocalTotalAmt = curMatchLocalTotalAmt;
    }

    public Map<String, Object> getMatchObjectFieldMap() {
        return matchObjectFieldMap;
    }

    public void setMatchObjectFieldMap(Map<String, Object> matchObjectFieldMap) {
        this.matchObjectFieldMap = matchObjectFieldMap;
    }
}
