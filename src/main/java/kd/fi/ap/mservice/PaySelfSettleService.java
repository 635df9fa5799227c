/*
 * Settles payment bills against payment bills: both sides are built through PayBillHandleHelper,
 * and settlement runs with the scheme's self-settle flag set. Handling of the other side after
 * settlement goes to PayBillHandleHelper.disposeByAsstBill with the scheme, and records carry the
 * PAYSELF relation code.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 付款自结算：付款单、已付款单的正数行与负数行相互结算
 */
public class PaySelfSettleService extends AbstractSettleTemplate {

    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        return PayBillHandleHelper.getMainListVO(mains);
    }

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return PayBillHandleHelper.getAsstListVO(assts);
    }

    @Override
    protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        // 自结算：正数与负数配对
        scheme.setSettleSelf(true);
        // The flag is set on the caller's scheme object, so it stays set after this call returns.
        return super.doSettle(mainList, asstList, scheme, settleType);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        // Routes other-side handling to the payment helper, passing both the settle entries and
        // the scheme.
        PayBillHandleHelper.disposeByAsstBill(entryList, scheme);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.PAYSELF.getValue();
    }
}
