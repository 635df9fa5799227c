/*
 * Marks the given settle scheme for self-settlement (the cross-currency variant also marks it for
 * different currencies), then returns the records AbstractSettleTemplate.match builds from the
 * main and assist rows. diffCurrencySettle goes through settleSelf, so it ends with both flags set
 * on the caller's scheme.
 */
package kd.fi.ap.mservice.helper;

import java.util.List;

import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付自结算：正数行与负数行配对
 */
public class SettleServiceHelper {

    /**
     * 同币种自结算
     */
    public static List<SettleRecordVO> settleSelf(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        scheme.setSettleSelf(true);
        return AbstractSettleTemplate.match(mainList, asstList, scheme);
    }

    /**
     * 跨币种自结算：不同币种按本位币金额配对
     */
    public static List<SettleRecordVO> diffCurrencySettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        scheme.setDiffCurrencySettle(true);
        return settleSelf(mainList, asstList, scheme, settleType);
    }
}
