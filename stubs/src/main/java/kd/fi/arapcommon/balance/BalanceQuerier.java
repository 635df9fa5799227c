// Replacement for the shared AR/AP library's balance query. The AP finance balance is the
// unsettled amount of the audited payables (ap_finapbill) of the orgs dated before the close date,
// summed by the requested dimensions: periodamt in bill currency, localperiodamt at the bill's
// exchange rate.
package kd.fi.arapcommon.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceQuerier {

    private final BalanceType type;

    public BalanceQuerier(BalanceType type) {
        this.type = type;
    }

    public DataSet queryBalance(List<Long> orgIds, Date closeDate, List<String> dimensions, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("org", "in", orgIds));
        all.add(new QFilter("billstatus", "=", "C"));
        all.add(new QFilter("bizdate", "<", closeDate));
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        String selectors = String.join(",", dimensions) + ",unsettleamount,exchangerate";
        for (DynamicObject bill : QueryServiceHelper.query("ap_finapbill", selectors, all.toArray(new QFilter[0]))) {
            List<Object> key = new ArrayList<>();
            dimensions.forEach(d -> key.add(bill.get(d)));
            Map<String, Object> row = groups.computeIfAbsent(key, k -> {
                Map<String, Object> r = new LinkedHashMap<>();
                dimensions.forEach(d -> r.put(d, bill.get(d)));
                r.put("periodamt", BigDecimal.ZERO);
                r.put("localperiodamt", BigDecimal.ZERO);
                return r;
            });
            BigDecimal rate = bill.getBigDecimal("exchangerate").signum() == 0 ? BigDecimal.ONE : bill.getBigDecimal("exchangerate");
            row.put("periodamt", ((BigDecimal) row.get("periodamt")).add(bill.getBigDecimal("unsettleamount")));
            row.put("localperiodamt", ((BigDecimal) row.get("localperiodamt")).add(bill.getBigDecimal("unsettleamount").multiply(rate)));
        }
        return DataSet.of(new ArrayList<>(groups.values()));
    }
}
