// Replacement for the shared AR/AP library's period helper: periods are bd_period objects of the
// data store (begindate, enddate); the previous period is the latest one that begins before.
package kd.fi.arapcommon.helper;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PeriodHelper {

    public static DynamicObject getPeriodById(long periodId) {
        return BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
    }

    public static DynamicObject getPreviousPeriod(long periodId) {
        DynamicObject period = getPeriodById(periodId);
        if (period == null) {
            return null;
        }
        List<DynamicObject> earlier = java.util.Arrays.asList(BusinessDataServiceHelper.load("bd_period", null,
                new QFilter[]{new QFilter("begindate", "<", period.getDate("begindate"))}));
        return earlier.stream().max(Comparator.comparing(p -> p.getDate("begindate"))).orElse(null);
    }
}
