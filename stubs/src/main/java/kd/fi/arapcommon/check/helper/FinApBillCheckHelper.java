// Replacement for the shared AR/AP library's payable check: on every detail entry of the payables
// the unlocked and the locked amount must add up to the unsettled amount.
package kd.fi.arapcommon.check.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FinApBillCheckHelper {

    public static void checkLockAndSettleField(Set<Long> finApBillIds) {
        if (finApBillIds.isEmpty()) {
            return;
        }
        List<String> wrong = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("ap_finapbill", "billno,detailentry.unsettleamt,detailentry.unlockamt,detailentry.lockedamt",
                new QFilter[]{new QFilter("id", "in", finApBillIds)})) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("detailentry")) {
                if (entry.getBigDecimal("unlockamt").add(entry.getBigDecimal("lockedamt")).compareTo(entry.getBigDecimal("unsettleamt")) != 0) {
                    wrong.add(bill.getString("billno"));
                    break;
                }
            }
        }
        if (!wrong.isEmpty()) {
            throw new KDBizException(String.format("Locked and unlocked amounts of payables %s do not add up to their unsettled amounts.", wrong));
        }
    }
}
