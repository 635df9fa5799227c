// Replacement for the shared AR/AP library's settle line: one entry of a bill taking part in a
// settlement, with its remaining unsettled amount, currency, rate, core bill and contract numbers
// and payment dimension values.
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class BillSettleVO {

    private String entity;

    private long billId;

    private String billNo;

    private String entryKey;

    private String amtKey;

    private String unlockKey;

    private long entryId;

    private long currencyId;

    private BigDecimal exchangeRate;

    private BigDecimal entryPayableAmt;

    private BigDecimal entryUnSettleAmt;

    private Map<String, Object> extFields = new HashMap<>();

    private Set<String> coreBillNum = new HashSet<>();

    private Set<String> conBillNum = new HashSet<>();

    private Long dimensionId;

    private final Map<Long, Map<String, Object>> dimValues = new HashMap<>();

    /**
     * One VO per entry of the collection with a non-zero amount. The entry keys name the amount
     * (also written back), the unlocked amount, the payable amount and the core bill and contract
     * number fields of the entries.
     */
    public static List<BillSettleVO> listOf(DynamicObject[] bills, String entryKey, String amtKey, String unlockKey,
                                            String payableKey, String coreKey, String conKey) {
        List<BillSettleVO> vos = new ArrayList<>();
        for (DynamicObject bill : bills == null ? new DynamicObject[0] : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                if (entry.getBigDecimal(amtKey).signum() == 0) {
                    continue;
                }
                BillSettleVO vo = new BillSettleVO();
                vo.entity = bill.getDataEntityType().getName();
                vo.billId = bill.getLong("id");
                vo.billNo = bill.getString("billno");
                vo.entryKey = entryKey;
                vo.amtKey = amtKey;
                vo.unlockKey = unlockKey;
                vo.entryId = entry.getLong("id");
                vo.currencyId = bill.getLong("currency.id");
                BigDecimal rate = bill.getBigDecimal("exchangerate");
                vo.exchangeRate = rate.signum() == 0 ? BigDecimal.ONE : rate;
                vo.entryPayableAmt = entry.getBigDecimal(payableKey);
                vo.entryUnSettleAmt = entry.getBigDecimal(amtKey);
                vo.extFields.put("corebillno", entry.getString(coreKey));
                vo.extFields.put("conbillnumber", entry.getString(conKey));
                vos.add(vo);
            }
        }
        return vos;
    }

    public String getEntity() {
        return entity;
    }

    public long getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getAmtKey() {
        return amtKey;
    }

    public String getUnlockKey() {
        return unlockKey;
    }

    public long getEntryId() {
        return entryId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public BigDecimal getEntryPayableAmt() {
        return entryPayableAmt;
    }

    public BigDecimal getEntryUnSettleAmt() {
        return entryUnSettleAmt;
    }

    public void setEntryUnSettleAmt(BigDecimal entryUnSettleAmt) {
        this.entryUnSettleAmt = entryUnSettleAmt;
    }

    public Map<String, Object> getExtFields() {
        return extFields;
    }

    public Set<String> getCoreBillNum() {
        return coreBillNum;
    }

    public void setCoreBillNum(Set<String> coreBillNum) {
        this.coreBillNum = coreBillNum;
    }

    public Set<String> getConBillNum() {
        return conBillNum;
    }

    public void setConBillNum(Set<String> conBillNum) {
        this.conBillNum = conBillNum;
    }

    /** The payment dimension of the VO's own bill (null when it has none). */
    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    /** Dimension id -> dimension field -> value. */
    public Map<Long, Map<String, Object>> getDimValues() {
        return dimValues;
    }
}
