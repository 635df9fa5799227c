package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * 应付与收款结算：应付单为主方，收款单、已收款单为辅方
 */
public class ApRecSettleService extends AbstractApSettleService {

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return RecBillHandlerHelper.getAsstListVO(assts);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APRECSETTLE.getValue();
    }
}
