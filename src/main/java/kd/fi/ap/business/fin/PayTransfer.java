/*
 * Builds payable bills of entity ap_finapbill in memory from a transfer info object and its entry
 * rows, without saving them. transferSummly passes every entry row to buildTargetBill for a single
 * bill, while transferDispersedly groups the rows by finbillid and builds one bill per group.
 * buildTargetBill loads the referenced source bills and copies header values from the transfer
 * info and from the first row's source bill. It then adds a detail row per transfer row, totals
 * the amounts and adds plan rows. Every bill built on an instance is added to convertResults, so
 * the map grows across calls on the same instance.
 */
package kd.fi.ap.business.fin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.ArApTransferHelper;

/**
 * 应付转付：由转付单（transferpaybill）生成新收款人的财务应付单
 *
 * <p>汇总转付生成一张应付单，分散转付按源单各生成一张；目标分录带源单及源单分录id，
 * 以及转付数量、金额、税额、价税合计。</p>
 */
public class PayTransfer {

    private String ruleId;

    /**
     * 目标应付单 -> 其源单id
     */
    private final Map<DynamicObject, Set<Long>> convertResults = new LinkedHashMap<>();

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    /**
     * Returns the live map the builders write into, not a copy, keyed by bill object in build
     * order.
     */
    public Map<DynamicObject, Set<Long>> getConvertResults() {
        return convertResults;
    }

    /**
     * 汇总转付：全部转付行生成一张应付单
     */
    public DynamicObject transferSummly(DynamicObject transferInfo) {
        // Requires at least one entry row, because the builder reads the first row's source bill
        // for header fields.
        return buildTargetBill(transferInfo, new ArrayList<>(transferInfo.getDynamicObjectCollection("entry")));
    }

    /**
     * 分散转付：每张源单的转付行生成一张应付单
     */
    public List<DynamicObject> transferDispersedly(DynamicObject transferInfo) {
        // Insertion order keeps each source's first appearance, so rows with finbillid 7, 9, 7
        // give two bills: one from the first and third rows, then one from the second.
        Map<Long, List<DynamicObject>> rowsBySource = new LinkedHashMap<>();
        for (DynamicObject row : transferInfo.getDynamicObjectCollection("entry")) {
            rowsBySource.computeIfAbsent(row.getLong("finbillid"), id -> new ArrayList<>()).add(row);
        }
        List<DynamicObject> targetBills = new ArrayList<>(rowsBySource.size());
        rowsBySource.values().forEach(rows -> targetBills.add(buildTargetBill(transferInfo, rows)));
        return targetBills;
    }

    private DynamicObject buildTargetBill(DynamicObject info, List<DynamicObject> rows) {
        // Duplicate source ids collapse here; the same set picks the plan rows and is stored as
        // this bill's result.
        Set<Long> sourceIds = rows.stream().map(row -> row.getLong("finbillid")).collect(Collectors.toCollection(LinkedHashSet::new));
        // One cached load fetches every source bill of this group, keyed by primary key.
        Map<Object, DynamicObject> sourceBills = BusinessDataServiceHelper.loadFromCache("ap_finapbill",
                new QFilter[]{new QFilter("id", "in", sourceIds)});
        // The header fields below come only from the first row's source bill, so in summary mode
        // the other source bills do not affect them.
        DynamicObject firstSource = sourceBills.get(rows.get(0).getLong("finbillid"));
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        bill.set("org", info.get("org"));
        bill.set("bizdate", info.get("transdate"));
        bill.set("duedate", info.get("duedate"));
        bill.set("currency", info.get("fincurrency"));
        bill.set("basecurrency", info.get("basecurrency"));
        bill.set("exratetable", info.get("exratetable"));
        bill.set("exratedate", info.get("exratedate"));
        bill.set("exchangerate", info.get("head_exchangerate"));
        bill.set("quotation", info.get("quotation"));
        // These counterparty and payment fields are copied from the transfer info under the same
        // names.
        for (String field : new String[]{"asstacttype", "asstact", "payeebanknum", "bebank", "payproperty", "paycond", "settlementtype"}) {
            bill.set(field, info.get(field));
        }
        for (String field : new String[]{"billtypeid", "remark", "purorg", "purdept", "purchaser"}) {
            bill.set(field, firstSource.get(field));
        }
        bill.set("billsrctype", firstSource.get("billsrctype"));
        bill.set("sourcebilltype", "ap_finapbill");
        // The returned map is read under the keys head, detailentry and planentity, each giving
        // extra field names copied by name from the transfer header, entry row and plan row.
        Map<String, Set<String>> extendFields = ArApTransferHelper.getTransferExtendFields("transferpaybill");
        extendFields.get("head").forEach(field -> bill.set(field, info.get(field)));
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("detailentry");
        for (DynamicObject row : rows) {
            // Finds the source detail row whose id equals finentryid; when none is found the new
            // row gets no material, unit or tax rate.
            DynamicObject sourceEntry = sourceBills.get(row.getLong("finbillid")).getDynamicObjectCollection("detailentry").stream()
                    .filter(e -> e.getLong("id") == row.getLong("finentryid")).findFirst().orElse(null);
            DynamicObject entry = entries.addNew();
            entry.set("e_sourcebillid", row.getLong("finbillid"));
            entry.set("e_sourcebillentryid", row.getLong("finentryid"));
            if (sourceEntry != null) {
                entry.set("material", sourceEntry.get("material"));
                entry.set("measureunit", sourceEntry.get("measureunit"));
                entry.set("taxrate", sourceEntry.get("taxrate"));
            }
            entry.set("quantity", row.get("transqty"));
            entry.set("taxrateid", row.get("taxrateid"));
            entry.set("e_amount", row.getBigDecimal("transamount"));
            entry.set("e_tax", row.getBigDecimal("transtax"));
            BigDecimal priceTaxTotal = row.getBigDecimal("transpricetaxtotal");
            entry.set("e_pricetaxtotal", priceTaxTotal);
            // The whole transferred price-tax total starts unsettled and unlocked, with nothing
            // locked.
            entry.set("unsettleamt", priceTaxTotal);
            entry.set("unlockamt", priceTaxTotal);
            entry.set("lockedamt", BigDecimal.ZERO);
            entry.set("e_splitdimensionid", row.get("e_splitdimensionid"));
            extendFields.get("detailentry").forEach(field -> entry.set(field, row.get(field)));
            // Header amount and tax are sums of transamount and transtax, and the header total is
            // their sum rather than a sum of transpricetaxtotal; rows of 100/13 and 50/6.5 give
            // 150, 19.5 and 169.5.
            amount = amount.add(row.getBigDecimal("transamount"));
            tax = tax.add(row.getBigDecimal("transtax"));
        }
        BigDecimal total = amount.add(tax);
        bill.set("amount", amount);
        bill.set("tax", tax);
        bill.set("pricetaxtotal", total);
        bill.set("unsettleamount", total);
        DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        // Only plan rows whose p_billid is among this bill's source ids are taken, so each
        // dispersed bill receives its own source's plans; every plan row uses the transfer due
        // date.
        for (DynamicObject planRow : info.getDynamicObjectCollection("planentry")) {
            if (sourceIds.contains(planRow.getLong("p_billid"))) {
                DynamicObject plan = plans.addNew();
                plan.set("planpricetax", planRow.getBigDecimal("p_transpricetaxtotal"));
                plan.set("unplansettleamt", planRow.getBigDecimal("p_transpricetaxtotal"));
                plan.set("unplanlockamt", planRow.getBigDecimal("p_transpricetaxtotal"));
                plan.set("planduedate", info.get("duedate"));
                plan.set("p_splitdimensionid", planRow.get("p_splitdimensionid"));
                extendFields.get("planentity").forEach(field -> plan.set(field, planRow.get(field)));
            }
        }
        // When no plan row matched, a single plan covers the whole total.
        if (plans.isEmpty()) {
            DynamicObject plan = plans.addNew();
            plan.set("planpricetax", total);
            plan.set("unplansettleamt", total);
            plan.set("unplanlockamt", total);
            plan.set("planduedate", info.get("duedate"));
        }
        // The bill object itself is the key, so each built bill gets its own entry.
        convertResults.put(bill, sourceIds);
        return bill;
    }
}
