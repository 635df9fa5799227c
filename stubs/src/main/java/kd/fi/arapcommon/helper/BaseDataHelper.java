// Replacement for the shared AR/AP library's base data helper: exchange rates are bd_exrate
// objects of the data store (exratetable, orgcur, cur, effectdate, excval, quotetype); the latest
// rate in force on the date is used.
package kd.fi.arapcommon.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataHelper {

    public static Map<String, Object> getExchangeRateMap(long exrateTableId, long srcCurrencyId, long destCurrencyId, Date exrateDate) {
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval,quotetype,effectdate", new QFilter[]{
                new QFilter("exratetable", "=", exrateTableId), new QFilter("orgcur", "=", srcCurrencyId), new QFilter("cur", "=", destCurrencyId),
                new QFilter("effectdate", "<=", exrateDate == null ? new Date() : exrateDate)}, "effectdate desc", 1);
        if (rates.isEmpty()) {
            return null;
        }
        DynamicObject rate = rates.get(0);
        Map<String, Object> rateMap = new HashMap<>(2);
        rateMap.put("quoteType", rate.getBoolean("quotetype"));
        rateMap.put("exchangeRate", rate.getBigDecimal("excval"));
        return rateMap;
    }
}
