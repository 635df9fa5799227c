/*
 * Settlement base whose main side is payable bills: main bills become settle VOs through
 * FinApBillHandleHelper, which also gets the template's scheme, while subclasses supply the other
 * side and the relation code.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * 应付结算服务基类：应付单为主方，按方案的结算分录参数取明细分录或计划分录
 */
public abstract class AbstractApSettleService extends AbstractSettleTemplate {

    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        return FinApBillHandleHelper.getMainListVO(mains, scheme);
    }
}
