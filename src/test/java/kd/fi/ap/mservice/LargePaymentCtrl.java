/*
 * Execution-control plug-in used by the tests that refuses each bill whose actpayamt is above 100,
 * returning a map from bill id to a message naming its billno.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;

/** A test's execution-control plug-in: payments above 100 are refused. */
public class LargePaymentCtrl implements IOthersExecCtrlService {

    @Override
    public Collection<String> preparePropertys() {
        // Names actpayamt as the one property validate reads.
        return Arrays.asList("actpayamt");
    }

    @Override
    public Map<Long, String> validate(DynamicObject[] bills) {
        Map<Long, String> messages = new HashMap<>();
        for (DynamicObject bill : bills) {
            // Strictly greater: 100 passes while 100.01 is refused.
            if (bill.getBigDecimal("actpayamt").compareTo(BigDecimal.valueOf(100)) > 0) {
                messages.put(bill.getLong("id"), bill.getString("billno") + " pays more than 100");
            }
        }
        return messages;
    }
}
