// Replacement for the shared AR/AP library's settle result entry: one pairing of a main line with
// an assistant line and the amounts settled on each.
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

public class SettleRecordEntryVO {

    private final BillSettleVO main;

    private final BigDecimal mainSettleAmt;

    private final BillSettleVO asst;

    private final BigDecimal asstSettleAmt;

    public SettleRecordEntryVO(BillSettleVO main, BigDecimal mainSettleAmt, BillSettleVO asst, BigDecimal asstSettleAmt) {
        this.main = main;
        this.mainSettleAmt = mainSettleAmt;
        this.asst = asst;
        this.asstSettleAmt = asstSettleAmt;
    }

    public BillSettleVO getMain() {
        return main;
    }

    public BigDecimal getMainSettleAmt() {
        return mainSettleAmt;
    }

    public BillSettleVO getAsst() {
        return asst;
    }

    public BigDecimal getAsstSettleAmt() {
        return asstSettleAmt;
    }
}
