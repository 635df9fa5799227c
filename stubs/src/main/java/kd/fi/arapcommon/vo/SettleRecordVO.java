// Replacement for the shared AR/AP library's settle result: the pairings of one main bill in one run.
package kd.fi.arapcommon.vo;

import java.util.ArrayList;
import java.util.List;

public class SettleRecordVO {

    private final BillSettleVO main;

    private final List<SettleRecordEntryVO> entries = new ArrayList<>();

    public SettleRecordVO(BillSettleVO main) {
        this.main = main;
    }

    public BillSettleVO getMain() {
        return main;
    }

    public List<SettleRecordEntryVO> getEntries() {
        return entries;
    }
}
