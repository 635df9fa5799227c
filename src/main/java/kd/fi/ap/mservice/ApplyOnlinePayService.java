/*
 * Applies the results of online payments back onto payment-application bills (ap_payapply) inside
 * one transaction. syncBill sums the incoming per-entry amounts into DisposerInfo objects keyed by
 * entry id. It locks and loads the owning bills, adds each sum to the entry's paid amount (and to
 * the locked amount for refund-type operations), and recomputes every bill's pay status through
 * updateStatus. After saving, it runs follow-up bill operations and sends writeback rows built by
 * buildDisposeParam to purchase orders or contracts. getAssactInterMap supplies the internal-unit
 * flag for each counterparty in those rows. Any exception marks the transaction for rollback and
 * is rethrown.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.enums.ApplypaystatusEnum;
import kd.fi.ap.util.TxInvoker;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.IdempotentParamHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

/**
 * @see :ap_payapply
 */
public class ApplyOnlinePayService {

    private static final Log logger = LogFactory.getLog(ApplyOnlinePayService.class);

    /**
     * params must be a List of Maps carrying sourcepk, sourceentrypk, operate, issuccess,
     * payableamt and, for refund-type operations, refundamt; any other shape fails with a
     * ClassCastException inside the rollback guard.
     */
    public void syncBill(Object params) {
        try (TXHandle tx = TxInvoker.required("ApplyOnlinePayService-syncBill")) {
            try {
                List<Map<String, Object>> paramList =  (List)params;
                Map<Long, DisposerInfo> disposerInfoMap = new HashMap(paramList.size());
                Set<Long> sourceIdSet = new HashSet(10);
                for (Map<String, Object> param : paramList) {
                    Long sourceId = (Long) param.get("sourcepk");
                    Long sourceEntryId = (Long) param.get("sourceentrypk");
                    String operate = (String) param.get("operate");
                    // Unboxing a missing issuccess value throws NullPointerException, which rolls
                    // the whole batch back.
                    boolean isSuccess = (boolean)param.get("issuccess");
                    BigDecimal disposeAmt = (BigDecimal) param.get("payableamt");
                    // Reversing a payment subtracts it, e.g. payableamt 100 becomes -100 so the
                    // entry's paid amount drops by 100.
                    if ("cancelPay".equals(operate)) {
                        disposeAmt = disposeAmt.negate();//处置金额取反
                    }
                    // The four refund-type operations ignore payableamt and use the negated
                    // refundamt, e.g. refundamt 30 becomes -30; the same negation applies to the
                    // cancel variants, so their direction depends on the sign the caller sends.
                    if ("renote".equals(operate) || "refund".equals(operate) || "cancelRenote".equals(operate) || "cancelRefund".equals(operate)) {
                        disposeAmt = ((BigDecimal) param.get("refundamt")).negate();
                    }
                    // Several params for one entry are summed, e.g. a pay of 100 followed by a
                    // renote with refundamt 30 stores 70; the stored operate and isSuccess come
                    // from the last param for that entry.
                    DisposerInfo disposerInfo = disposerInfoMap.get(sourceEntryId);
                    if(disposerInfo!=null){
                        disposeAmt = disposeAmt.add(disposerInfo.disposeAmt);
                    }
                    sourceIdSet.add(sourceId);
                    disposerInfoMap.put(sourceEntryId, new DisposerInfo(sourceId, disposeAmt, operate,isSuccess));
                }

                // All affected bill ids are locked for writeback before loading, so the
                // read-modify-save below runs against bills no concurrent writeback is changing.
                ConcurrencyCtrlUtil.addCtrlInTX("ap_payapply","writeback",sourceIdSet,true);

                DynamicObject[] applyBills = BusinessDataServiceHelper.load("ap_payapply", "id,sourcebilltype,entry.e_paidamt,paycurrency,settleorg,entry.e_asstacttype,entry.e_asstact,aprseleamount,approvalamount,paystatus,entry.lockedamt," +
                                "entry.e_corebillid,entry.e_corebillentryid,entry.e_approvedseleamt,entry.e_conbillid,entry.e_conbillentryid," +
                                "entry.e_corebilltype,entry.e_paymenttype,entry.isrefund,entry.e_closestatus",
                        new QFilter[]{new QFilter("id", "in",sourceIdSet.toArray())});
                Map<Long, DynamicObject> applyBillMap = new HashMap<>(applyBills.length);
                for(DynamicObject applyBill : applyBills) {
                    applyBillMap.put(applyBill.getLong("id"), applyBill);
                }
                // Counterparty internal flags are looked up once for all loaded bills, not once
                // per entry.
                Map<Long,Boolean> assactInterMap = getAssactInterMap(applyBills);
                List<Map<String, Object>> disposeUpParam = new ArrayList<>(disposerInfoMap.size());
                Set<DynamicObject> sendMsgApply = new HashSet<>(10);
                Set<Long> applyrefundIds = new HashSet<>(10);
                // One cancel operation anywhere in the batch switches the follow-up operation for
                // every queued bill from savewb to valid.
                boolean isCancelRenoteOrRefund=false;
                for (Map.Entry<Long, DynamicObject> entrySet : applyBillMap.entrySet()) {
                    Long sourceId = entrySet.getKey();
                    DynamicObject applyBill = entrySet.getValue();
                    DynamicObjectCollection entries = applyBill.getDynamicObjectCollection("entry");
                    for(DynamicObject entry : entries) {
                        Long entryId = entry.getLong("id");
                        // Removing the info ensures each entry's sum is applied at most once;
                        // infos whose entry ids are not among the loaded entries stay in the map
                        // and are never applied.
                        DisposerInfo disposerInfo = disposerInfoMap.remove(entryId);
                        if(null == disposerInfo) {
                            continue;
                        }
                        // The entry must belong to the bill id that arrived with it; a mismatch
                        // throws, rolling back everything already changed in this call.
                        if(sourceId == null || !sourceId.equals(disposerInfo.getSourceId())) {
                            throw new KDBizException("ApplyOnlinePayService.syncBill miss match: disposerInfoMap:[key(entryId) ="
                                    + entryId + ", value.sourceId = " + disposerInfo.getSourceId() + "], sourceId = " + sourceId);
                        }
                        BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                        String operate = disposerInfo.getOperate();
                        boolean isSuccess=disposerInfo.isSuccess();
                        // Example: e_paidamt 500 with a folded amount of -30 becomes 470.
                        entry.set("e_paidamt", entry.getBigDecimal("e_paidamt").add(disposeAmt));
                        // Only refund-type operations also move the locked amount; pay and
                        // cancelPay leave lockedamt unchanged.
                        if(isDisposeLock(operate)) {
                            entry.set("lockedamt", entry.getBigDecimal("lockedamt").add(disposeAmt));
                        }
                        //退票退款处理,当金额为0的时候不处理
                        if("renote".equals(operate) && disposeAmt.compareTo(BigDecimal.ZERO) != 0){
                            // Only renote sets the refund flag and queues the bill for the
                            // refundsendmsg operation; refund changes amounts but leaves the flag
                            // alone.
                            entry.set("isrefund", Boolean.TRUE);
                            sendMsgApply.add(applyBill);
                        }
                        if(("cancelRenote".equals(operate) || "cancelRefund".equals(operate)) && disposeAmt.compareTo(BigDecimal.ZERO) != 0){
                            entry.set("isrefund", Boolean.FALSE);
                        }
                        if("cancelRenote".equals(operate) || "cancelRefund".equals(operate)){
                            isCancelRenoteOrRefund=true;
                        }
                        // Refund-type rows never produce a purchase writeback row; they only queue
                        // their bill for the follow-up operation when the row close status is B,
                        // then skip to the next entry.
                        if("renote".equals(operate) || "refund".equals(operate) || "cancelRenote".equals(operate) || "cancelRefund".equals(operate)) {
                            String rowclosestatus = entry.getString("e_closestatus");
                            if("B".equals(rowclosestatus)){
                                applyrefundIds.add(sourceId);
                            }
                            continue;
                        }
                        // A pay row with close status B is queued as well, but unlike refund rows
                        // it still falls through to build a writeback row, as do cancelPay and any
                        // other operation.
                        if("pay".equals(operate)) {
                            String rowclosestatus = entry.getString("e_closestatus");
                            if("B".equals(rowclosestatus)){
                                applyrefundIds.add(sourceId);
                            }
                        }
                        // An empty map means the entry has neither a core bill nor a contract, so
                        // nothing is sent for it.
                        Map<String, Object> disposeParam = buildDisposeParam(disposeAmt,isSuccess, applyBill, entry,assactInterMap);
                        if(!ObjectUtils.isEmpty(disposeParam)) {
                            disposeUpParam.add(disposeParam);
                        }
                    }
                }
                // Status is recomputed for every loaded bill, including bills whose entries had no
                // matching info.
                for (Map.Entry<Long, DynamicObject> entrySet : applyBillMap.entrySet()) {
                    DynamicObject applyBill = entrySet.getValue();
                    updateStatus(applyBill);
                }
                // The bills are saved before the follow-up operations run, so those operations
                // work with the new paid and locked amounts.
                SaveServiceHelper.save(applyBillMap.values().toArray(new DynamicObject[0]));
                if(applyrefundIds.size()>0){
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("mutex_writeback", "false");
                    if(isCancelRenoteOrRefund){
                        // For cancel batches the queued bills are run through valid; its result is
                        // passed to assertResult.
                        OperationResult saveResult = OperationServiceHelper.executeOperate("valid", "ap_payapply", applyrefundIds.toArray(), option);
                        OperationHelper.assertResult(saveResult);
                    }else{
                        OperationResult saveResult = OperationServiceHelper.executeOperate("savewb", "ap_payapply", applyrefundIds.toArray(), option);
                        OperationHelper.assertResult(saveResult);
                    }
                }
                if(sendMsgApply.size() > 0){
                    // The message operation's result is not checked, so its outcome does not
                    // affect the rest of the call.
                    OperationServiceHelper.executeOperate("refundsendmsg", "ap_payapply", sendMsgApply.toArray(new DynamicObject[0]), OperateOption.create());
                }
                // All writeback rows go out in one call, only after the bills have been saved.
                Settle4ScmcHelper.writeBackPurOrderOrContract(disposeUpParam,false);
                // The untouched original params go to the extension callback, not the folded
                // per-entry amounts.
                BizExtendHelper.casPayBillPayCallbackExt(params);
                logger.info("ApplyOnlinePayService.syncBill end");
            } catch (Exception ex) {
                // The handle is closed by the outer try-with-resources after rollback is marked,
                // and the original exception propagates unchanged.
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Builds one purchase writeback row for an entry, putting the same core-bill, counterparty and
     * org values under two key sets: lowercase keys for purchase orders and camelCase keys for
     * contracts. disposeAmt is the folded sum from syncBill, so a reversal sends a negative
     * amount.
     */
    private Map<String, Object> buildDisposeParam(BigDecimal disposeAmt,boolean isSuccess, DynamicObject applyBill, DynamicObject entry, Map<Long,Boolean> assactInterMap) {
        Map<String, Object> disposeRowInfo = new HashMap<>(8);
        String coreBillType = entry.getString("e_corebilltype");
        long coreBillId = entry.getLong("e_corebillid");
        long coreEntryId = entry.getLong("e_corebillentryid");
        long conBillEntryId = entry.getLong("e_conbillentryid");
        long conBillId = entry.getLong("e_conbillid");
        long asstactId = entry.getLong("e_asstact.id");
        //既无核心单据也无合同时无需回写
        if(0L == coreBillId && 0L == conBillId) {
            return disposeRowInfo;
        }
        //采购订单
        disposeRowInfo.put("mainbillentity", coreBillType);
        disposeRowInfo.put("mainbillid", coreBillId);
        disposeRowInfo.put("mainbillentryid", coreEntryId);
        disposeRowInfo.put("settleorgid", applyBill.getLong("settleorg.id"));
        disposeRowInfo.put("supplierid", asstactId);
        // Counterparties of types other than supplier or customer are missing from the map and
        // default to not internal.
        disposeRowInfo.put("internal_company", assactInterMap.getOrDefault(asstactId, Boolean.FALSE));

        //采购合同
        disposeRowInfo.put("mainBillEntity", coreBillType);
        disposeRowInfo.put("mainBillID", coreBillId);
        disposeRowInfo.put("mainBillEntryID", coreEntryId);
        disposeRowInfo.put("contractID", conBillId);
        disposeRowInfo.put("contractEntryID", conBillEntryId);
        disposeRowInfo.put("bizType", entry.getString("e_paymenttype.biztype"));
        disposeRowInfo.put("srcBillEntity", applyBill.getString("sourcebilltype"));
        disposeRowInfo.put("accessType", "AP");
        disposeRowInfo.put("asstactID", asstactId);
        disposeRowInfo.put("settleOrgID", applyBill.getLong("settleorg.id"));
        disposeRowInfo.put("internalAsst", assactInterMap.getOrDefault(asstactId, Boolean.FALSE));
        //回写金额
        disposeRowInfo.put("amount", disposeAmt);
        // The fixed scene and the bill id tell the receiver which AP bill and which kind of
        // writeback produced the amount.
        disposeRowInfo.put("scene", "pre_pay_writeback");
        disposeRowInfo.put("ArApBillId", applyBill.getLong("id"));
        disposeRowInfo.put("issuccess",isSuccess);

        return disposeRowInfo;
    }


    /**
     * 通过付款明细计算付款状态
     * @param applypay
     */
    private void updateStatus(DynamicObject applypay) {
        DynamicObjectCollection entries = applypay.getDynamicObjectCollection("entry");
        // Pay status depends only on the sum of the entry paid amounts compared with
        // aprseleamount: a sum of 0 gives Unpaid, 300 against 500 gives Inpayment, and 500 or more
        // gives Alreadypay.
        BigDecimal payAmt = BigDecimal.ZERO;
        for(DynamicObject entry : entries){
            payAmt = payAmt.add(entry.getBigDecimal("e_paidamt"));
        }
        if(payAmt.compareTo(BigDecimal.ZERO) == 0){
            applypay.set("paystatus", ApplypaystatusEnum.Unpaid);
        } else if(payAmt.compareTo(applypay.getBigDecimal("aprseleamount")) >= 0){
            applypay.set("paystatus", ApplypaystatusEnum.Alreadypay);
        } else {
            applypay.set("paystatus", ApplypaystatusEnum.Inpayment);
        }
    }

    /**
     * Matches the same four operations that syncBill treats as refund-type, so lockedamt moves
     * exactly for the rows that take their amount from refundamt.
     */
    private boolean isDisposeLock(String operate) {
        return "renote".equals(operate)||"refund".equals(operate) ||  "cancelRenote".equals(operate) || "cancelRefund".equals(operate);
    }


    private void invokeScmc(DynamicObject applypay, List<Map<String, Object>> disposeData) {
        if(disposeData == null || disposeData.size() <= 0){
            return;
        }
        String sourcebillType = applypay.getString("sourcebilltype");
        logger.info("ApplyOnlinePayService.invokeScmc param : sourcebillType:" + sourcebillType + ",disposeData:" + disposeData);
        IdempotentParamHelper.addIdempotentParam(disposeData);
        if("pm_purorderbill".equals(sourcebillType)){
            try (TXHandle tx = TX.requiresNew("payinvokeScmc")) {
                try {
                    DispatchServiceHelper.invokeBizService("scmc", "pm", "PurService","WbPrePaidAmount", new Object[]{disposeData});
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        } else if("conm_purcontract".equals(sourcebillType)){
            try (TXHandle tx = TX.requiresNew("payinvokeScmc")) {
                try {
                    DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConmService","WbPrePaidAmount", new Object[]{disposeData});
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        }
    }


    /**
     * Groups counterparty ids by type so that each type needs only one lookup. The two result maps
     * are merged by id alone, so when a customer id equals a supplier id, the customer's flag
     * overwrites the supplier's.
     */
    private Map<Long,Boolean> getAssactInterMap(DynamicObject[] applyBills) {
        Map<Long,Boolean> assactInterMap = new HashMap<>(64);
        Set<Long> supplierIds = new HashSet<>();
        Set<Long> customerIds = new HashSet<>();
        for(DynamicObject applyBill : applyBills){
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            for(DynamicObject detail : entry){
                String eAsstactType = detail.getString("e_asstacttype");
                if("bd_supplier".equals(eAsstactType)){
                    supplierIds.add(detail.getLong("e_asstact.id"));
                }
                if("bd_customer".equals(eAsstactType)){
                    customerIds.add(detail.getLong("e_asstact.id"));
                }
            }
        }
        if(!supplierIds.isEmpty()){
            Map<Long, Boolean> tempMap = AsstactHelper.isExistInternalBusinessUnit("bd_supplier", supplierIds.toArray(new Long[0]));
            assactInterMap.putAll(tempMap);
        }
        if(!customerIds.isEmpty()){
            Map<Long, Boolean> tempMap = AsstactHelper.isExistInternalBusinessUnit("bd_customer", customerIds.toArray(new Long[0]));
            assactInterMap.putAll(tempMap);
        }
        return assactInterMap;
    }

    /**
     * Holds the folded amount for one entry, its owning bill id, and the operate and success
     * values from the last param received for that entry.
     */
    private static class DisposerInfo {
        Long sourceId;
        BigDecimal disposeAmt;
        String operate;
        boolean success;

        public DisposerInfo(Long sourceId, BigDecimal disposeAmt, String operate,boolean success) {
            this.sourceId = sourceId;
            this.disposeAmt = disposeAmt;
            this.operate = operate;
            this.success = success;
        }

        public String getOperate() {
            return operate;
        }

        public void setOperate(String operate) {
            this.operate = operate;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public Long getSourceId() {
            return sourceId;
        }

        public BigDecimal getDisposeAmt() {
            return disposeAmt;
        }

        public void setSourceId(Long sourceId) {
            this.sourceId = sourceId;
        }

        public void setDisposeAmt(BigDecimal disposeAmt) {
            this.disposeAmt = disposeAmt;
        }
    }
}
