// Replacement for the shared AR/AP library's payment handling: loads payment bills (cas_paybill)
// and paid bills (ap_paidbill), builds settle VOs from their entries and writes settled amounts back.
package kd.fi.arapcommon.service.helper;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class PayBillHandleHelper {

    public static List<BillSettleVO> getMainListVO(DynamicObject[] bills) {
        return getAsstListVO(bills);
    }

    public static List<BillSettleVO> getAsstListVO(DynamicObject[] bills) {
        return BillSettleVO.listOf(bills, "entry", "e_unsettledamt", null, "e_actamt", "e_corebillno", "e_conbillnumber");
    }

    public static void disposeByAsstBill(List<SettleRecordEntryVO> entries, SettleSchemeVO scheme) {
        entries.forEach(e -> AbstractSettleTemplate.writeBack(e.getAsst(), e.getAsstSettleAmt()));
    }

    public static DynamicObject[] loadPay(QFilter[] filters) {
        return BusinessDataServiceHelper.load("cas_paybill", null, filters);
    }

    public static DynamicObject[] loadPay(QFilter[] filters, Collection<Long> dimensionIds) {
        return loadPay(filters);
    }

    public static DynamicObject[] loadPaid(QFilter[] filters) {
        return BusinessDataServiceHelper.load("ap_paidbill", null, filters);
    }

    public static DynamicObject[] loadPaid(QFilter[] filters, Collection<Long> dimensionIds) {
        return loadPaid(filters);
    }

    /** The ids may be of payment and of paid bills: both are looked up. */
    public static DynamicObject[] loadPayById(List<Object> ids, Collection<Long> dimensionIds) {
        QFilter[] byId = new QFilter[]{new QFilter("id", "in", ids)};
        return ArrayUtils.addAll(loadPay(byId), loadPaid(byId));
    }
}
