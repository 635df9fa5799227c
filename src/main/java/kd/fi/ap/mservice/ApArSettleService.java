/*
 * Settles payables against receivables: the payable main side is inherited, receivable bills
 * become the other side through FinArBillHandleHelper with the scheme, and records carry the
 * APARSETTLE relation code.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * 应付与应收结算：应付单为主方，应收单为辅方
 */
public class ApArSettleService extends AbstractApSettleService {

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return FinArBillHandleHelper.getAsstListVO(assts, scheme);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APARSETTLE.getValue();
    }
}
