/*
 * Settles payables against receipts: the payable main side is inherited, and receipt bills become
 * the other side through RecBillHandlerHelper without the scheme. Records carry the APRECSETTLE
 * relation code.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付与收款结算：应付单（负数）为主方，收款单、已收款单为辅方
 */
public class ApRecSettleService extends AbstractApSettleService {

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return RecBillHandlerHelper.getAsstListVO(assts);
    }

    /**
     * 应付负数与收款正数相互冲抵，按正负配对
     */
    @Override
    protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        // Marks the passed scheme for self settlement before the template runs; the flag stays set
        // on that scheme object afterwards.
        scheme.setSettleSelf(true);
        return super.doSettle(mainList, asstList, scheme, settleType);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APRECSETTLE.getValue();
    }
}
