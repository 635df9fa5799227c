/*
 * Mutable holder of one match-object entry name with its amount, tax and price-tax totals; every
 * field stays null until set, and none is derived from another.
 */
package kd.fi.ap.business.invoicematchv2.bean;

import java.math.BigDecimal;

/**
 * 匹配对象分录金额汇总
 */
public class MatchObjectEntryAmtInfo {

    private String matchObjectEntryName;

    private BigDecimal amtTotal;

    private BigDecimal taxTotal;

    /**
     * Set on its own, apart from the amount and tax totals; nothing here checks that it equals
     * their sum.
     */
    private BigDecimal priceTaxTotal;

    public String getMatchObjectEntryName() {
        return matchObjectEntryName;
    }

    public void setMatchObjectEntryName(String matchObjectEntryName) {
        this.matchObjectEntryName = matchObjectEntryName;
    }

    public BigDecimal getAmtTotal() {
        return amtTotal;
    }

    public void setAmtTotal(BigDecimal amtTotal) {
        this.amtTotal = amtTotal;
    }

    public BigDecimal getTaxTotal() {
        return taxTotal;
    }

    public void setTaxTotal(BigDecimal taxTotal) {
        this.taxTotal = taxTotal;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public void setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
    }
}
