/*
 * Mutable bean carrying a payable bill's id, number, status, org id, an amount and a list of
 * strings. It has a plain getter and setter for each field and no checks, and all fields stay null
 * until set.
 */
package kd.fi.ap.vo;

import java.math.BigDecimal;
import java.util.List;

/**
 * 收票单关联的财务应付单信息
 */
public class QueryInvoiceFinApVo {

    private Long billId;

    private String billNo;

    private String billstatus;

    private Long org;

    private BigDecimal usedamt;

    /**
     * The setter keeps the caller's list itself, so later changes to that list show through the
     * getter.
     */
    private List<String> attachNo;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillstatus() {
        return billstatus;
    }

    public void setBillstatus(String billstatus) {
        this.billstatus = billstatus;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public BigDecimal getUsedamt() {
        return usedamt;
    }

    public void setUsedamt(BigDecimal usedamt) {
        this.usedamt = usedamt;
    }

    public List<String> getAttachNo() {
        return attachNo;
    }

    public void setAttachNo(List<String> attachNo) {
        this.attachNo = attachNo;
    }
}
