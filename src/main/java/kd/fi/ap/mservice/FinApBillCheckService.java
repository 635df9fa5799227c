/*
 * Collects the distinct source bill ids of payment bills whose info object was sourced from
 * "ap_finapbill", and passes them to FinApBillCheckHelper to check the lock and settlement fields
 * of those financial payables.
 */
package kd.fi.ap.mservice;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.check.helper.FinApBillCheckHelper;

/**
 * 财务应付单校验服务
 *
 */
public class FinApBillCheckService {

    /**
     * 校验来源为财务应付单的付款单所对应财务应付单的锁定及结算字段
     */
    public void checkLockAndSettleField(List<Map<String, Object>> casParameter) {
        // A null or empty parameter list does nothing.
        if (ObjectUtils.isEmpty(casParameter)) {
            return;
        }
        // Entries with no info bill, another source type or a null source id are dropped, so the
        // helper may receive an empty set.
        Set<Long> finApBillIds = casParameter.stream().map(param -> (DynamicObject) param.get("info")).filter(payBill -> payBill != null && "ap_finapbill".equals(payBill.getString("sourcebilltype")))
                .map(payBill -> payBill.getLong("sourcebillid")).filter(sourceBillId -> sourceBillId != null).collect(Collectors.toSet());
        FinApBillCheckHelper.checkLockAndSettleField(finApBillIds);
    }
}
