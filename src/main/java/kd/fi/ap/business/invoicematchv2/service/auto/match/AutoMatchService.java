/*
 * Allocates invoice amounts to candidate bill entries picked by a v2 match scheme and returns the
 * allocations as MatchBillData lists. totalMatch allocates the sum of all invoice rows once, while
 * detailMatch allocates each row on its own and skips rows coded as zero. match walks the scheme's
 * match objects, loads their audited bills, keeps entries that pass every condition and takes
 * amounts from them in load order until the invoice amount is used up. Open amounts are kept in
 * remainAmts on the instance, so rows matched later by the same instance see what earlier rows
 * took, while a new instance starts again from saved match records.
 */
package kd.fi.ap.business.invoicematchv2.service.auto.match;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillData;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillResult;

/**
 * 发票自动匹配引擎
 *
 * <p>候选单据：匹配方案每个匹配对象（matchobject_e.e_matchobject，编码为候选单据实体，entrykey 为其分录）下
 * 已审核单据的分录，且满足匹配条件（matchconditon_s：收票单字段 s_invoicekey 与候选字段 s_matchobjectkey
 * 按 s_comparison 比较，默认相等）。候选分录的未匹配金额取 e_unmatchamt（没有时取 e_pricetaxtotal）
 * 减去已保存匹配记录在该分录上的匹配金额，与收票单金额同号的分录按顺序分摊收票单金额。</p>
 */
public class AutoMatchService {

    /**
     * Amounts, net splits and local amounts are rounded half up to two places; ratios and quantity
     * shares use ten.
     */
    private static final int AMT_SCALE = 2;

    private final AutoMatchParam param;

    /**
     * 候选分录ID -> 剩余未匹配金额，同一次匹配的多条发票分录依次扣减
     */
    private final Map<Long, BigDecimal> remainAmts = new HashMap<>();

    public AutoMatchService(AutoMatchParam param) {
        this.param = param;
    }

    /**
     * 整单匹配：发票分录价税合计之和一次分摊
     */
    public List<MatchBillResult> totalMatch(DynamicObjectCollection invoiceEntryRows) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : invoiceEntryRows) {
            total = total.add(row.getBigDecimal("entry.e_pricetaxtotal"));
        }
        // The sign code for the whole invoice is stored under key 0; without it a positive total
        // gives 0 and a zero or negative total gives -1.
        int amtSign = param.getInvoiceEntryIdToAmtSign().getOrDefault(0L, total.signum() > 0 ? 0 : -1);
        MatchBillResult result = new MatchBillResult();
        // The first row stands for the whole invoice when loading the bill and checking
        // conditions, so the rows must not be empty.
        result.setData(match(invoiceEntryRows.get(0), total, amtSign));
        List<MatchBillResult> results = new ArrayList<>(1);
        results.add(result);
        return results;
    }

    /**
     * 明细匹配：每条发票分录各自分摊，金额为零的分录不匹配
     */
    public List<MatchBillResult> detailMatch(DynamicObjectCollection invoiceEntryRows) {
        List<MatchBillResult> results = new ArrayList<>(invoiceEntryRows.size());
        for (DynamicObject row : invoiceEntryRows) {
            long entryId = row.getLong("billentryid");
            // A missing code is treated as -1, negative; code 2 marks a zero amount and the row is
            // skipped.
            int amtSign = param.getInvoiceEntryIdToAmtSign().getOrDefault(entryId, -1);
            if (amtSign == 2) {
                continue;
            }
            MatchBillResult result = new MatchBillResult();
            result.setInvoiceEntryId(entryId);
            result.setData(match(row, row.getBigDecimal("entry.e_pricetaxtotal"), amtSign));
            results.add(result);
        }
        return results;
    }

    private List<MatchBillData> match(DynamicObject invoiceRow, BigDecimal amount, int amtSign) {
        List<MatchBillData> dataList = new ArrayList<>();
        // Scheme and invoice are loaded again on every call.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(param.getMatchSchemeId(), "ap_matchscheme_v2");
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceRow.getLong("id"), "ap_invoice");
        // Allocation runs on the absolute amount; the sign code decides which candidates qualify.
        BigDecimal leftAmt = amount.abs();
        for (DynamicObject matchObjectEntry : scheme.getDynamicObjectCollection("matchobject_e")) {
            DynamicObject matchObject = matchObjectEntry.getDynamicObject("e_matchobject");
            DynamicObjectCollection conditions = matchObjectEntry.getDynamicObjectCollection("matchconditon_s");
            // Only bills with status C are loaded, with no further filter; conditions are checked
            // in memory for each entry.
            DynamicObject[] bills = BusinessDataServiceHelper.load(matchObject.getString("number"), null,
                    new QFilter[]{new QFilter("billstatus", "=", "C")});
            for (DynamicObject bill : bills) {
                for (DynamicObject entry : bill.getDynamicObjectCollection(matchObject.getString("entrykey"))) {
                    // Stops as soon as the invoice amount is fully allocated.
                    if (leftAmt.signum() == 0) {
                        return dataList;
                    }
                    if (!isMatchCondition(conditions, invoice, invoiceRow, bill, entry)) {
                        continue;
                    }
                    // An entry's open amount is computed only the first time it is met:
                    // e_unmatchamt, or e_pricetaxtotal when the entry lacks it, minus saved
                    // matched amounts, so 500 with 200 saved gives 300. Later reads use the
                    // remaining value.
                    BigDecimal unMatchAmt = remainAmts.computeIfAbsent(entry.getLong("id"), id -> (entry.containsProperty("e_unmatchamt")
                            ? entry.getBigDecimal("e_unmatchamt") : entry.getBigDecimal("e_pricetaxtotal")).subtract(matchedAmt(id)));
                    // 候选金额须与收票单金额同号
                    if (unMatchAmt.signum() == 0 || (unMatchAmt.signum() > 0) != (amtSign >= 0)) {
                        continue;
                    }
                    // Takes the smaller of what is left and the candidate's open amount: 250 left
                    // against 300 open takes 250 and leaves 50 open; 100 left against -80 open
                    // takes -80, leaving 0 open and 20 still to allocate.
                    BigDecimal curAmt = leftAmt.min(unMatchAmt.abs());
                    leftAmt = leftAmt.subtract(curAmt);
                    curAmt = unMatchAmt.signum() < 0 ? curAmt.negate() : curAmt;
                    remainAmts.put(entry.getLong("id"), unMatchAmt.subtract(curAmt));
                    dataList.add(buildMatchBillData(bill, entry, unMatchAmt, curAmt, conditions));
                }
            }
        }
        return dataList;
    }

    /**
     * 已保存的匹配记录在该分录上已匹配的金额（不含需移除的匹配记录）
     */
    private BigDecimal matchedAmt(long entryId) {
        BigDecimal matchedAmt = BigDecimal.ZERO;
        // Sums curmatchtotalamt_a over every match record row pointing at this entry, except rows
        // of the record being removed.
        DynamicObjectCollection rows = QueryServiceHelper.query("ap_matchrecord", "matchobjectentry_a.curmatchtotalamt_a",
                new QFilter[]{new QFilter("matchobjectentry_a.billentryid_a", "=", entryId),
                        new QFilter("id", "!=", param.getNeedRemoveMatchRecordId())});
        for (DynamicObject row : rows) {
            matchedAmt = matchedAmt.add(row.getBigDecimal("matchobjectentry_a.curmatchtotalamt_a"));
        }
        return matchedAmt;
    }

    private boolean isMatchCondition(DynamicObjectCollection conditions, DynamicObject invoice, DynamicObject invoiceRow,
                                     DynamicObject bill, DynamicObject entry) {
        for (DynamicObject condition : conditions) {
            String invoiceKey = condition.getString("s_invoicekey");
            // The invoice value comes from the query row when it has the field, otherwise from the
            // loaded invoice's matching entry or header; references are compared by primary key.
            Object invoiceValue = idOf(invoiceRow.containsProperty(invoiceKey) ? invoiceRow.get(invoiceKey)
                    : invoiceValue(invoice, invoiceRow.getLong("billentryid"), invoiceKey));
            Object objectValue = idOf(fieldValue(bill, entry, condition.getString("s_matchobjectkey")));
            // Values compare as strings, so 5 and "5" are equal, and two nulls are equal too.
            boolean equal = Objects.equals(String.valueOf(invoiceValue), String.valueOf(objectValue));
            // An s_comparison of "!=" needs different values and any other value needs equal ones;
            // an entry must pass every condition, so an empty condition list accepts all entries.
            if ("!=".equals(condition.getString("s_comparison")) ? equal : !equal) {
                return false;
            }
        }
        return true;
    }

    private MatchBillData buildMatchBillData(DynamicObject bill, DynamicObject entry, BigDecimal unMatchAmt, BigDecimal curAmt,
                                             DynamicObjectCollection conditions) {
        BigDecimal priceTaxTotal = entry.getBigDecimal("e_pricetaxtotal");
        // 不含税金额占价税合计的比例，数量按金额占比折算
        BigDecimal amtRatio = priceTaxTotal.signum() == 0 ? BigDecimal.ONE
                : entry.getBigDecimal("e_amount").divide(priceTaxTotal, 10, RoundingMode.HALF_UP);
        // A zero exchange rate counts as 1.
        BigDecimal rate = bill.getBigDecimal("exchangerate").signum() == 0 ? BigDecimal.ONE : bill.getBigDecimal("exchangerate");
        MatchBillData data = new MatchBillData();
        data.setId(bill.getLong("id"));
        data.setEntryId(entry.getLong("id"));
        BigDecimal unAmt = unMatchAmt.multiply(amtRatio).setScale(AMT_SCALE, RoundingMode.HALF_UP);
        data.setUnMatchTotalAmt(unMatchAmt);
        data.setUnMatchAmt(unAmt);
        // Tax is the total minus the rounded net, so net plus tax always equals the total.
        data.setUnMatchTax(unMatchAmt.subtract(unAmt));
        // Each local figure is converted and rounded on its own.
        data.setUnMatchLocalTotalAmt(local(unMatchAmt, rate));
        data.setUnMatchLocalAmt(local(unAmt, rate));
        data.setUnMatchLocalTax(local(unMatchAmt.subtract(unAmt), rate));
        BigDecimal curNetAmt = curAmt.multiply(amtRatio).setScale(AMT_SCALE, RoundingMode.HALF_UP);
        data.setCurMatchTotalAmt(curAmt);
        data.setCurMatchAmt(curNetAmt);
        data.setCurMatchTax(curAmt.subtract(curNetAmt));
        data.setCurMatchLocalTotalAmt(local(curAmt, rate));
        data.setCurMatchLocalAmt(local(curNetAmt, rate));
        data.setCurMatchLocalTax(local(curAmt.subtract(curNetAmt), rate));
        // A quantity share is quantity times amount over total: 10 units on a total of 113 give 5
        // for an open 56.5, and a zero total keeps the full quantity.
        data.setUnMatchQty(share(entry.getBigDecimal("quantity"), unMatchAmt, priceTaxTotal));
        data.setUnMatchBaseQty(share(entry.getBigDecimal("e_baseunitqty"), unMatchAmt, priceTaxTotal));
        // Current quantities are filled only when the quantity flag is set; unmatched quantities
        // always are.
        if (param.isQtyBizTypeForInvoice()) {
            data.setCurMatchQty(share(entry.getBigDecimal("quantity"), curAmt, priceTaxTotal));
            data.setCurMatchBaseQty(share(entry.getBigDecimal("e_baseunitqty"), curAmt, priceTaxTotal));
        }
        // Stores each condition's candidate field raw, so references stay objects here while the
        // comparison used their ids.
        Map<String, Object> fieldMap = new HashMap<>(conditions.size());
        for (DynamicObject condition : conditions) {
            String key = condition.getString("s_matchobjectkey");
            fieldMap.put(key, fieldValue(bill, entry, key));
        }
        data.setMatchObjectFieldMap(fieldMap);
        return data;
    }

    /**
     * 收票单字段值：查询行对应的发票分录有该字段时取分录值，否则取单据头
     */
    private static Object invoiceValue(DynamicObject invoice, long invoiceEntryId, String key) {
        for (DynamicObject invoiceEntry : invoice.getDynamicObjectCollection("entry")) {
            if (invoiceEntry.getLong("id") == invoiceEntryId && invoiceEntry.containsProperty(key)) {
                return invoiceEntry.get(key);
            }
        }
        return invoice.get(key);
    }

    private static Object fieldValue(DynamicObject bill, DynamicObject entry, String key) {
        return entry.containsProperty(key) ? entry.get(key) : bill.get(key);
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static BigDecimal local(BigDecimal amt, BigDecimal rate) {
        return amt.multiply(rate).setScale(AMT_SCALE, RoundingMode.HALF_UP);
    }

    private static BigDecimal share(BigDecimal qty, BigDecimal amt, BigDecimal priceTaxTotal) {
        return priceTaxTotal.signum() == 0 ? qty : qty.multiply(amt).divide(priceTaxTotal, 10, RoundingMode.HALF_UP);
    }
}
