// Replacement for the shared AR/AP library's payable handling: loads ap_finapbill, builds settle
// VOs from its detail entries (settle entry parameter 1) or plan entries, and writes settled
// amounts back.
package kd.fi.arapcommon.service.helper;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class FinApBillHandleHelper {

    private static final String ENTITY = "ap_finapbill";

    public static DynamicObject[] load(QFilter[] filters) {
        return BusinessDataServiceHelper.load(ENTITY, null, filters);
    }

    public static DynamicObject[] load(QFilter[] filters, Collection<Long> dimensionIds) {
        return load(filters);
    }

    /** Audited payables only, or submitted ones too when submitted bills may be settled. */
    public static DynamicObject[] load(QFilter[] filters, boolean submitSettle, Collection<Long> dimensionIds) {
        QFilter status = new QFilter("billstatus", "in", submitSettle ? new String[]{"B", "C"} : new String[]{"C"});
        QFilter[] all = java.util.Arrays.copyOf(filters, filters.length + 1);
        all[filters.length] = status;
        return load(all);
    }

    /** The properties read to lock and write back source payables. */
    public static List<String> getLockWBSelector() {
        return java.util.Arrays.asList("id", "billno", "detailentry.id", "detailentry.unlockamt", "detailentry.lockedamt");
    }

    public static List<BillSettleVO> getMainListVO(DynamicObject[] bills, SettleSchemeVO scheme) {
        return listVO(bills, scheme.getSettleEntryParam());
    }

    public static List<BillSettleVO> getAsstListVO(DynamicObject[] bills, SettleSchemeVO scheme) {
        return listVO(bills, scheme.getSettleEntryParam());
    }

    public static void disposeByAsstBill(List<SettleRecordEntryVO> entries, SettleSchemeVO scheme) {
        entries.forEach(e -> AbstractSettleTemplate.writeBack(e.getAsst(), e.getAsstSettleAmt()));
    }

    /** A scheme without a settle entry parameter follows each bill's org parameter. */
    private static List<BillSettleVO> listVO(DynamicObject[] bills, int settleEntryParam) {
        if (settleEntryParam == 0) {
            List<BillSettleVO> vos = new java.util.ArrayList<>();
            for (DynamicObject bill : bills) {
                vos.addAll(listVO(new DynamicObject[]{bill}, ArApHelper.getApSettleParam(bill.get("org.id"))));
            }
            return vos;
        }
        return settleEntryParam == 1
                ? BillSettleVO.listOf(bills, "detailentry", "unsettleamt", "unlockamt", "e_pricetaxtotal", "corebillno", "e_conbillnumber")
                : BillSettleVO.listOf(bills, "planentity", "unplansettleamt", "unplanlockamt", "planpricetax", "plancorebillno", "plancontract");
    }
}
