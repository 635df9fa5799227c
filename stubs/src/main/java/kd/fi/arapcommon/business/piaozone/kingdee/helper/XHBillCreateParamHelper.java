// Replacement for the shared AR/AP library's invoice-cloud bill helper: a payable's bill status as
// the invoice cloud names it (1 saved, 2 submitted, 3 audited, 0 otherwise).
package kd.fi.arapcommon.business.piaozone.kingdee.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class XHBillCreateParamHelper {

    public static String transBillStatusToInvoiceCloud(DynamicObject apBill) {
        String status = apBill.getString("billstatus");
        return "A".equals(status) ? "1" : "B".equals(status) ? "2" : "C".equals(status) ? "3" : "0";
    }
}
