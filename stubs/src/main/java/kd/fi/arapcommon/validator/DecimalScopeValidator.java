// Replacement for the shared AR/AP library's decimal range check: every decimal of a bill and of
// its entries must fit the amount columns (at most 13 integer digits).
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;

public class DecimalScopeValidator {

    private static final BigDecimal MAX = new BigDecimal("10000000000000");

    public void validate(DynamicObject bill) {
        for (Map.Entry<String, Object> e : bill.getValues().entrySet()) {
            if (e.getValue() instanceof BigDecimal && ((BigDecimal) e.getValue()).abs().compareTo(MAX) >= 0) {
                throw new KDBizException(String.format("%s: %s is out of range.", e.getKey(), ((BigDecimal) e.getValue()).toPlainString()));
            }
            if (e.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) e.getValue()).forEach(this::validate);
            }
        }
    }
}
