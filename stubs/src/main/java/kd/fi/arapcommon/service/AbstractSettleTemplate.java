// Replacement for the shared AR/AP library's settle engine. settle builds the VO lists from the
// bills and goes on as settleByVO: the main lines are paired with the assistant lines in order,
// the settled amounts are written back to both sides' bills and one settle record per main bill
// is saved to ap_settlerecord.
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbstractSettleTemplate {

    private static final String SETTLE_RECORD = "ap_settlerecord";

    protected SettleSchemeVO scheme;

    protected abstract List<BillSettleVO> getMainListVO(DynamicObject[] mains);

    protected abstract List<BillSettleVO> getAsstListVO(DynamicObject[] assts);

    protected abstract String getSettleRelation();

    public List<SettleRecordVO> settle(DynamicObject[] mains, DynamicObject[] assts, SettleSchemeVO scheme, String settleType) {
        this.scheme = scheme;
        return settleByVO(getMainListVO(mains), getAsstListVO(assts), scheme, settleType);
    }

    public List<SettleRecordVO> settleByVO(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        this.scheme = scheme;
        scheme.setSettleRelation(getSettleRelation());
        List<SettleRecordVO> records = doSettle(mainList, asstList, scheme, settleType);
        batchDisposeMainBill(records, scheme);
        List<SettleRecordEntryVO> entries = new ArrayList<>();
        records.forEach(record -> entries.addAll(record.getEntries()));
        disposeAsstBill(entries, scheme);
        saveRecords(records, scheme, settleType);
        return records;
    }

    protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        return match(mainList, asstList, scheme);
    }

    protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        voList.forEach(record -> record.getEntries().forEach(e -> writeBack(e.getMain(), e.getMainSettleAmt())));
    }

    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        entryList.forEach(e -> writeBack(e.getAsst(), e.getAsstSettleAmt()));
    }

    /**
     * Pairs main lines in their order with assistant lines in their order. A pair needs the same
     * currency (unless cross-currency is allowed), the same dimension values (only-by dimension;
     * priority-by pairs those first), a shared core bill or contract number when routed so, and
     * amounts of the same sign, or of opposite signs in a self settlement. The smaller remainder
     * is settled on both; other currencies meet at their local amounts.
     */
    public static List<SettleRecordVO> match(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme) {
        Map<String, SettleRecordVO> records = new LinkedHashMap<>();
        if (scheme.isOnlyByDim() || scheme.isPriorityByDim()) {
            pairAll(mainList, asstList, scheme, true, records);
        }
        if (!scheme.isOnlyByDim()) {
            pairAll(mainList, asstList, scheme, false, records);
        }
        return new ArrayList<>(records.values());
    }

    private static void pairAll(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, boolean byDim,
                                Map<String, SettleRecordVO> records) {
        for (BillSettleVO main : mainList) {
            for (BillSettleVO asst : asstList) {
                if (main.getEntryUnSettleAmt().signum() == 0) {
                    break;
                }
                if (main == asst || !canPair(main, asst, scheme, byDim)) {
                    continue;
                }
                BigDecimal mainAbs = main.getEntryUnSettleAmt().abs();
                BigDecimal asstAbs = asst.getEntryUnSettleAmt().abs();
                BigDecimal mainAmt;
                BigDecimal asstAmt;
                if (main.getCurrencyId() == asst.getCurrencyId()) {
                    mainAmt = mainAbs.min(asstAbs);
                    asstAmt = mainAmt;
                } else if (mainAbs.multiply(main.getExchangeRate()).compareTo(asstAbs.multiply(asst.getExchangeRate())) <= 0) {
                    mainAmt = mainAbs;
                    asstAmt = mainAbs.multiply(main.getExchangeRate()).divide(asst.getExchangeRate(), 2, RoundingMode.HALF_UP).min(asstAbs);
                } else {
                    asstAmt = asstAbs;
                    mainAmt = asstAbs.multiply(asst.getExchangeRate()).divide(main.getExchangeRate(), 2, RoundingMode.HALF_UP).min(mainAbs);
                }
                mainAmt = main.getEntryUnSettleAmt().signum() < 0 ? mainAmt.negate() : mainAmt;
                asstAmt = asst.getEntryUnSettleAmt().signum() < 0 ? asstAmt.negate() : asstAmt;
                main.setEntryUnSettleAmt(main.getEntryUnSettleAmt().subtract(mainAmt));
                asst.setEntryUnSettleAmt(asst.getEntryUnSettleAmt().subtract(asstAmt));
                records.computeIfAbsent(main.getEntity() + main.getBillId(), k -> new SettleRecordVO(main)).getEntries()
                        .add(new SettleRecordEntryVO(main, mainAmt, asst, asstAmt));
            }
        }
    }

    private static boolean canPair(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme, boolean byDim) {
        int signs = main.getEntryUnSettleAmt().signum() * asst.getEntryUnSettleAmt().signum();
        if (signs == 0 || (scheme.isSettleSelf() ? signs > 0 : signs < 0)) {
            return false;
        }
        if (!scheme.isDiffCurrencySettle() && main.getCurrencyId() != asst.getCurrencyId()) {
            return false;
        }
        if (byDim && (main.getDimensionId() == null
                || !Objects.equals(main.getDimValues().get(main.getDimensionId()), asst.getDimValues().get(main.getDimensionId())))) {
            return false;
        }
        if (scheme.isOnlyByCoreBill() && !share(main, asst, "corebillno", main.getCoreBillNum(), asst.getCoreBillNum())) {
            return false;
        }
        return !scheme.isOnlyByConBill() || share(main, asst, "conbillnumber", main.getConBillNum(), asst.getConBillNum());
    }

    private static boolean share(BillSettleVO main, BillSettleVO asst, String extKey, Set<String> mainNums, Set<String> asstNums) {
        Set<String> mains = new HashSet<>(mainNums);
        if (mains.isEmpty()) {
            mains.add((String) main.getExtFields().get(extKey));
        }
        Set<String> assts = new HashSet<>(asstNums);
        assts.add((String) asst.getExtFields().get(extKey));
        mains.removeIf(no -> no == null || no.trim().isEmpty());
        mains.retainAll(assts);
        return !mains.isEmpty();
    }

    /** Lowers the stored entry's unsettled (and unlocked) amount and the bill's, sets its settle status and saves it. */
    public static void writeBack(BillSettleVO vo, BigDecimal amount) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(vo.getBillId(), vo.getEntity());
        if (bill == null || amount.signum() == 0) {
            return;
        }
        for (DynamicObject entry : bill.getDynamicObjectCollection(vo.getEntryKey())) {
            if (entry.getLong("id") == vo.getEntryId()) {
                entry.set(vo.getAmtKey(), entry.getBigDecimal(vo.getAmtKey()).subtract(amount));
                if (vo.getUnlockKey() != null) {
                    entry.set(vo.getUnlockKey(), entry.getBigDecimal(vo.getUnlockKey()).subtract(amount));
                }
            }
        }
        bill.set("unsettleamount", bill.getBigDecimal("unsettleamount").subtract(amount));
        bill.set("settlestatus", bill.getBigDecimal("unsettleamount").signum() == 0 ? "allsettle" : "partsettle");
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private static void saveRecords(List<SettleRecordVO> records, SettleSchemeVO scheme, String settleType) {
        for (SettleRecordVO record : records) {
            BillSettleVO main = record.getMain();
            DynamicObject saved = BusinessDataServiceHelper.newDynamicObject(SETTLE_RECORD);
            saved.set("settletype", settleType);
            saved.set("settlerelation", scheme.getSettleRelation());
            saved.set("settledate", scheme.getSettleDate() == null ? new Date() : scheme.getSettleDate());
            saved.set("mainbilltype", main.getEntity());
            saved.set("mainbillid", main.getBillId());
            saved.set("mainbillno", main.getBillNo());
            BigDecimal total = BigDecimal.ZERO;
            DynamicObjectCollection entries = saved.getDynamicObjectCollection("entry");
            for (SettleRecordEntryVO e : record.getEntries()) {
                DynamicObject entry = entries.addNew();
                entry.set("mainentryid", e.getMain().getEntryId());
                entry.set("mainsettleamt", e.getMainSettleAmt());
                entry.set("asstbilltype", e.getAsst().getEntity());
                entry.set("asstbillid", e.getAsst().getBillId());
                entry.set("asstbillno", e.getAsst().getBillNo());
                entry.set("asstentryid", e.getAsst().getEntryId());
                entry.set("settleamt", e.getAsstSettleAmt());
                total = total.add(e.getMainSettleAmt());
            }
            saved.set("settleamt", total);
            SaveServiceHelper.save(new DynamicObject[]{saved});
        }
    }
}
