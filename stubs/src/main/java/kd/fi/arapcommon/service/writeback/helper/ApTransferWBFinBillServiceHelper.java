// Replacement for the shared AR/AP library's transfer write-back: the transferred totals are locked
// on the source payable entries (locked amount up, unlocked amount down), each source's transferred
// total is locked over its plan rows in their order (each taking at most its unlocked amount), and
// the sources saved.
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ApTransferWBFinBillServiceHelper {

    public static void directWriteBack(DynamicObject[] sourceBills, List<DynamicObject> transferBills) {
        for (DynamicObject sourceBill : sourceBills) {
            BigDecimal billLockAmt = BigDecimal.ZERO;
            for (DynamicObject transferBill : transferBills) {
                for (DynamicObject transferEntry : transferBill.getDynamicObjectCollection("detailentry")) {
                    for (DynamicObject sourceEntry : sourceBill.getDynamicObjectCollection("detailentry")) {
                        if (sourceEntry.getLong("id") == transferEntry.getLong("e_sourcebillentryid")) {
                            BigDecimal lockAmt = transferEntry.getBigDecimal("e_pricetaxtotal");
                            sourceEntry.set("lockedamt", sourceEntry.getBigDecimal("lockedamt").add(lockAmt));
                            sourceEntry.set("unlockamt", sourceEntry.getBigDecimal("unlockamt").subtract(lockAmt));
                            billLockAmt = billLockAmt.add(lockAmt);
                        }
                    }
                }
            }
            for (DynamicObject plan : sourceBill.getDynamicObjectCollection("planentity")) {
                BigDecimal planLockAmt = billLockAmt.abs().min(plan.getBigDecimal("unplanlockamt").abs());
                planLockAmt = billLockAmt.signum() < 0 ? planLockAmt.negate() : planLockAmt;
                plan.set("planlockedamt", plan.getBigDecimal("planlockedamt").add(planLockAmt));
                plan.set("unplanlockamt", plan.getBigDecimal("unplanlockamt").subtract(planLockAmt));
                billLockAmt = billLockAmt.subtract(planLockAmt);
            }
        }
        SaveServiceHelper.save(sourceBills);
    }
}
