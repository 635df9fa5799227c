// Replacement for the shared AR/AP library's UnitConvertHelper: the rate from one unit to another
// for a material, numerator / denominator of its bd_measureunitcoefficient object in the data store.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UnitConvertHelper {

    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long destUnitId) {
        if (srcUnitId.equals(destUnitId)) {
            return BigDecimal.ONE;
        }
        DynamicObject coefficient = QueryServiceHelper.queryOne("bd_measureunitcoefficient", "numerator,denominator",
                new QFilter[]{new QFilter("material.id", "=", materialId), new QFilter("currentunit.id", "=", srcUnitId),
                        new QFilter("destunit.id", "=", destUnitId)});
        if (coefficient == null || coefficient.getBigDecimal("denominator").signum() == 0) {
            return null;
        }
        return coefficient.getBigDecimal("numerator").divide(coefficient.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }
}
