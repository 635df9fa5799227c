// Replacement for the shared AR/AP library's receivable handling: loads ar_finarbill and builds
// settle VOs from its entries (settle entry parameter 1) or plan entries.
package kd.fi.arapcommon.service.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class FinArBillHandleHelper {

    public static DynamicObject[] load(QFilter[] filters) {
        return BusinessDataServiceHelper.load("ar_finarbill", null, filters);
    }

    /** The receivable side follows its own entry parameter when one is set. */
    public static List<BillSettleVO> getAsstListVO(DynamicObject[] bills, SettleSchemeVO scheme) {
        int param = scheme.getAsstSettleEntryParam() != 0 ? scheme.getAsstSettleEntryParam() : scheme.getSettleEntryParam();
        return param == 1
                ? BillSettleVO.listOf(bills, "entry", "e_unsettleamt", "e_unlockamt", "e_recamount", "e_corebillno", "e_conbillnumber")
                : BillSettleVO.listOf(bills, "planentity", "unplansettleamt", "unplanlockamt", "planpricetax", "plancorebillno", "plancontract");
    }
}
