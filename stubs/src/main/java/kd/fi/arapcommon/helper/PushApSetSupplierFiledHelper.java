// Replacement for the shared AR/AP library's supplier field helper: a payable takes the invoice
// type of its supplier (bd_supplier.invoicetype), over its own when asked to.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PushApSetSupplierFiledHelper {

    public static void setInvoiceType(DynamicObject[] bills, boolean override) {
        for (DynamicObject bill : bills) {
            DynamicObject supplier = BusinessDataServiceHelper.loadSingle(bill.get("asstact.id"), "bd_supplier");
            if (supplier != null && supplier.get("invoicetype") != null && (override || bill.get("invoicetype") == null)) {
                bill.set("invoicetype", supplier.get("invoicetype"));
            }
        }
    }
}
