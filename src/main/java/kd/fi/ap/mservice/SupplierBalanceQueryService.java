/*
 * Answers a batch of org, supplier and currency requests with AP_FIN balances from one
 * BalanceQuerier call. That call covers every requested org and supplier, with tomorrow's date as
 * the close date. The result rows fill balanceMap with the period amount per org_asstact_currency
 * and the local period amount summed across currencies per org_asstact. Each request then reads
 * its two amounts, defaulting to zero.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.balance.BalanceQuerier;
import kd.fi.arapcommon.balance.BalanceType;
import kd.fi.arapcommon.util.DateUtils;

public class SupplierBalanceQueryService {
    
    public List<Map<String, Object>> queryBalance(List<Map<String, Object>> params) {
        List<Map<String, Object>> balanceList = new ArrayList<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> asstactIds = new HashSet<>(16);
        Map<String, BigDecimal> balanceMap = new HashMap<>(16);
        for (Map<String, Object> param : params) {
            // Map values are cast straight to Long, so a value of any other type throws
            // ClassCastException.
            Long orgId = (Long) param.get("org");
            orgIds.add(orgId);
            asstactIds.add((Long) param.get("asstact"));
        }
        Date standardCloseDate = DateUtils.getDataFormat(DateUtils.getNextDay(new Date(), 1), false);// 取当前+1天的日期
        // 查询用的余额的分组维度
        List<String> balanceDimensions = getBalanceDimensions();
        List<QFilter> filters = new ArrayList<>(16);
        // Suppliers are filtered here while orgs go in as a separate argument. The query therefore
        // covers every combination of the requested orgs and suppliers, and only requested keys
        // are read later.
        filters.add(new QFilter("asstact", "in", asstactIds));
        BalanceQuerier querier = new BalanceQuerier(BalanceType.AP_FIN);
        try (DataSet blDataSet = querier.queryBalance(new ArrayList<>(orgIds), standardCloseDate, balanceDimensions,
                filters)) {
            while (blDataSet.hasNext()) {
                Row row = blDataSet.next();
                // For org 1, supplier 2 and currency 3 the keys are "1_2_3" and "1_2".
                String currencyKey =
                        row.getLong("org") + "_" + row.getLong("asstact")
                                + "_" + row.getLong("currency");
                String baseCurrencyKey =
                        row.getLong("org") + "_" + row.getLong("asstact");
                // A repeated currency key keeps the last row's amount, while the org_asstact key
                // adds up local amounts, for example 100 and 50 from two currencies giving 150.
                balanceMap.put(currencyKey, row.getBigDecimal("periodamt"));
                BigDecimal localPeriodAmt = balanceMap.get(baseCurrencyKey);
                if (localPeriodAmt == null) {
                    balanceMap.put(baseCurrencyKey, row.getBigDecimal("localperiodamt"));
                } else {
                    balanceMap.put(baseCurrencyKey, localPeriodAmt.add(row.getBigDecimal("localperiodamt")));
                }
            }
        }

        // 构造返回参数
        for (Map<String, Object> param : params) {
            Long orgId = (Long) param.get("org");
            Long asstactId = (Long) param.get("asstact");
            Long currencyId = (Long) param.get("currency");
            String currencyKey = orgId + "_" + asstactId + "_" + currencyId;
            String baseCurrencyKey = orgId + "_" + asstactId;
            // Missing keys give zero. The local balance is the same total for every currency of
            // one org and supplier.
            BigDecimal balanceAmt = balanceMap.getOrDefault(currencyKey, BigDecimal.ZERO);
            BigDecimal localBalanceAmt = balanceMap.getOrDefault(baseCurrencyKey, BigDecimal.ZERO);
            Map<String, Object> map = new HashMap<>(16);
            map.put("org", orgId);
            map.put("asstact", asstactId);
            map.put("currency", currencyId);
            map.put("balanceamt", balanceAmt);
            map.put("localbalanceamt", localBalanceAmt);
            balanceList.add(map);
        }
        return balanceList;
    }

    /**
     * 查询余额需要关注的维度
     */
    private List<String> getBalanceDimensions() {
        // These are the grouping dimensions, so each result row has one org, supplier, currency
        // and base currency.
        List<String> balanceDimensions = new ArrayList<>(16);
        balanceDimensions.add("org");
        balanceDimensions.add("asstact");
        balanceDimensions.add("currency");
        balanceDimensions.add("basecurrency");
        return balanceDimensions;
    }

}
