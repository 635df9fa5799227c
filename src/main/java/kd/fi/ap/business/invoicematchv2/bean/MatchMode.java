/*
 * Enum with one constant, TOTAL, whose code total is read through getValue().
 */
package kd.fi.ap.business.invoicematchv2.bean;

/**
 * 匹配模式：total-按总额匹配，其余按明细匹配
 */
public enum MatchMode {

    TOTAL("total");

    private final String value;

    MatchMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
