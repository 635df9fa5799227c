// Replacement for the shared AR/AP library's transfer write-back: the transferred totals are locked
// on the source payable entries (locked amount up, unlocked amount down) and the sources saved.
package kd.fi.arapcommon.service.writeback.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ApTransferWBFinBillServiceHelper {

    public static void directWriteBack(DynamicObject[] sourceBills, List<DynamicObject> transferBills) {
        for (DynamicObject transferBill : transferBills) {
            for (DynamicObject transferEntry : transferBill.getDynamicObjectCollection("detailentry")) {
                for (DynamicObject sourceBill : sourceBills) {
                    for (DynamicObject sourceEntry : sourceBill.getDynamicObjectCollection("detailentry")) {
                        if (sourceEntry.getLong("id") == transferEntry.getLong("e_sourcebillentryid")) {
                            sourceEntry.set("lockedamt", sourceEntry.getBigDecimal("lockedamt").add(transferEntry.getBigDecimal("e_pricetaxtotal")));
                            sourceEntry.set("unlockamt", sourceEntry.getBigDecimal("unlockamt").subtract(transferEntry.getBigDecimal("e_pricetaxtotal")));
                        }
                    }
                }
            }
        }
        SaveServiceHelper.save(sourceBills);
    }
}
