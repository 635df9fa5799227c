// Replacement for the shared AR/AP library's receipt handling: settle VOs from the entries of
// receipts (cas_recbill) and received bills (ar_receivedbill).
package kd.fi.arapcommon.service.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.BillSettleVO;

public class RecBillHandlerHelper {

    public static List<BillSettleVO> getAsstListVO(DynamicObject[] bills) {
        return BillSettleVO.listOf(bills, "entry", "e_unsettledamt", null, "e_actamt", "e_corebillno", "e_conbillnumber");
    }
}
