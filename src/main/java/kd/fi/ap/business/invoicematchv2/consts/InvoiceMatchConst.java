/*
 * Exposes the match record entity name through a static method.
 */
package kd.fi.ap.business.invoicematchv2.consts;

/**
 * 发票匹配常量
 */
public class InvoiceMatchConst {

    /**
     * 匹配记录实体
     */
    public static String ENTITY() {
        return "ap_matchrecord";
    }
}
