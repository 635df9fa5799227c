// Replacement for the shared AR/AP library's manual settle contract with its default helpers:
// entry collection and field keys by settle entry parameter (1: detail entries, else plan
// entries), positive/negative VO lists and reloads of payment, paid, receipt and received bills.
package kd.fi.arapcommon.service;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;

public interface IManualSettleService {

    void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException;

    default String getApEntryKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "detailentry" : "planentity";
    }

    default String getApEntryUnLockKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "unlockamt" : "unplanlockamt";
    }

    default String getApEntryAmtKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "unsettleamt" : "unplansettleamt";
    }

    default String getArEntryKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "entry" : "planentity";
    }

    default String getArEntryUnLockKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "e_unlockamt" : "unplanlockamt";
    }

    default String getArEntryAmtKey(int settleEntryParam) {
        return settleEntryParam == 1 ? "e_unsettleamt" : "unplansettleamt";
    }

    default List<BillSettleVO> getPositiveList(List<BillSettleVO> list) {
        return list.stream().filter(vo -> vo.getEntryUnSettleAmt().signum() > 0).collect(Collectors.toList());
    }

    default List<BillSettleVO> getNegativeList(List<BillSettleVO> list) {
        return list.stream().filter(vo -> vo.getEntryUnSettleAmt().signum() < 0).collect(Collectors.toList());
    }

    default DynamicObject[] reloadPayArr(Set<Long> billIds) {
        return PayBillHandleHelper.loadPay(new QFilter[]{new QFilter("id", "in", billIds)});
    }

    default DynamicObject[] reloadPayArr(Set<Long> billIds, Collection<Long> dimensionIds) {
        return PayBillHandleHelper.loadPay(new QFilter[]{new QFilter("id", "in", billIds)}, dimensionIds);
    }

    default DynamicObject[] reloadPaidArr(Set<Long> billIds) {
        return PayBillHandleHelper.loadPaid(new QFilter[]{new QFilter("id", "in", billIds)});
    }

    default DynamicObject[] reloadPaidArr(Set<Long> billIds, Collection<Long> dimensionIds) {
        return PayBillHandleHelper.loadPaid(new QFilter[]{new QFilter("id", "in", billIds)}, dimensionIds);
    }

    default DynamicObject[] reloadRecArr(Set<Long> billIds) {
        return BusinessDataServiceHelper.load("cas_recbill", null, new QFilter[]{new QFilter("id", "in", billIds)});
    }

    default DynamicObject[] reloadRecedArr(Set<Long> billIds) {
        return BusinessDataServiceHelper.load("ar_receivedbill", null, new QFilter[]{new QFilter("id", "in", billIds)});
    }
}
