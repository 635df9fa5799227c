package kd.fi.ap.enums;

/**
 * 付款申请单付款状态（ap_payapply.paystatus）
 */
public class ApplypaystatusEnum {

    /**
     * 未付款
     */
    public static final String Unpaid = "A";

    /**
     * 付款中
     */
    public static final String Inpayment = "B";

    /**
     * 已付款
     */
    public static final String Alreadypay = "C";
}
