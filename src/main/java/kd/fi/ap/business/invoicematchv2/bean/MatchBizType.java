/*
 * Enum with one constant, QTY, whose code qty is read through VALUE().
 */
package kd.fi.ap.business.invoicematchv2.bean;

/**
 * 匹配关系业务类型：qty-数量
 */
public enum MatchBizType {

    QTY("qty");

    private final String value;

    MatchBizType(String value) {
        this.value = value;
    }

    public String VALUE() {
        return value;
    }
}
