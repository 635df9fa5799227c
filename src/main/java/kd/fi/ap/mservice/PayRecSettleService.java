/*
 * Settles payments against receipts: payment bills form the main side through PayBillHandleHelper
 * and receipt bills the other side through RecBillHandlerHelper, neither helper given the scheme,
 * with the PAYRECSETTLE relation code. Unlike the self-settle services, it does not set the
 * scheme's self-settle flag itself.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * 付款与收款结算：付款单、已付款单为主方，收款单、已收款单为辅方
 */
public class PayRecSettleService extends AbstractSettleTemplate {

    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        return PayBillHandleHelper.getMainListVO(mains);
    }

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return RecBillHandlerHelper.getAsstListVO(assts);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.PAYRECSETTLE.getValue();
    }
}
