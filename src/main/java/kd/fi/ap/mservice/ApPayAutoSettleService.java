/*
 * Automatically settles payables (ap_finapbill, the main side) against payment bills (cas_paybill)
 * or paid bills (ap_paidbill). Given one side, the code finds the other: payables look up payment
 * and paid bills by core bill number, and payments look up payables through near upstream BOTP
 * links or, failing that, by core bill number. Callers can also pass both id sets directly. Both
 * sides are reloaded with the payables' payment dimension ids and then settled either as whole
 * bills or as BillSettleVO lists tagged with core bill or contract numbers. The shared
 * SettleSchemeVO carries routing flags set during lookup and read afterwards to pick the settle
 * path.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.helper.PayDimensionHelper;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付单与付款单（已付款单）自动冲销
 */
public class ApPayAutoSettleService extends AbsAutoSettleService {

    //付款单实体标识
    public static final String ASST_PAYBILL = "cas_paybill";
    //已付款单实体标识
    public static final String ASST_PAIDBILL = "ap_paidbill";
    //自动冲销服务
    private final ApPaySettleService settleService = new ApPaySettleService();
    
    /**
     * 单张单据自动冲销
     */
    @Override
    public void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
        // Wraps the single bill in an array so it follows the batch path exactly.
        DynamicObject[] objArr = new DynamicObject[]{obj};
        batchAutoSettle(objArr, isMain);
    }

    @Override
    public void batchAutoSettle(DynamicObject[] objArr, boolean isMain) throws KDBizException {
        // A fresh scheme is passed, so the only routing flags in play are the ones the lookups
        // below set.
        batchAutoSettle(objArr, isMain, new SettleSchemeVO());
    }

    @Override
    public void batchAutoSettle(DynamicObject[] objArr, boolean isMain, SettleSchemeVO scheme) throws KDBizException{
        // Records which side the caller supplied before any lookup.
        scheme.setMainOp(isMain);

        DynamicObject[] mains, assts;
        // When isMain is true the array holds payables, and payment and paid bills are found by
        // core bill number. Otherwise the array holds payments, and payables are found through
        // BOTP or core bill number. Either lookup also sets a routing flag on scheme.
        if (isMain) {
            mains = objArr;
            assts = getAsstObjs(objArr, scheme);
        } else {
            assts = objArr;
            mains = getMainObjs(objArr, scheme);
        }
        // Returns before any lock is taken when either side is null or empty, so nothing is locked
        // for a batch with nothing to match.
        if(mains == null || assts == null || mains.length <= 0 || assts.length <=0){
            return;
        }
        //先加锁
        addSettleLock(mains, assts);
        // Locking happens before this reload, so both sides are read again after the lock is held.
        List<Object> mainIdList = DynamicObjectHelper.getIdList(mains);
        // Maps payable ids to payment dimension ids. The distinct dimension ids are handed to both
        // loaders, and an empty map passes an empty list.
        Map<Long, Long> billDimMap = CommonSettleServiceHelper.queryAllDimensionIds("ap_finapbill", mainIdList);
        Collection<Long> allDimIds = billDimMap.isEmpty() ? Collections.emptyList() : new HashSet<>(billDimMap.values());
        // The reloaded arrays replace the ones passed in, so settlement works on freshly loaded
        // bills and not the caller's objects.
        mains = FinApBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", mainIdList)}, allDimIds);
        List<Object> asstIdList = DynamicObjectHelper.getIdList(assts);
        assts = PayBillHandleHelper.loadPayById(asstIdList, allDimIds);

        // onlyByBotp is set only by getMainObjs when BOTP links exist, and then whole bills go
        // straight to settle. Every other case here, including the isMain path that sets
        // onlyByCoreBill, is settled by core bill.
        if(scheme.isOnlyByBotp()){
            this.settleService.settle(mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
        } else {
            this.settleByCoreBill(mains, assts, scheme);
        }
    }

    @Override
    public void batchAutoSettle(Set<Long> mainIds, String asstEntity, Set<Long> asstIds, SettleSchemeVO scheme) {
        // An empty id set or a missing scheme ends the call before any loading.
        if (ObjectUtils.isEmpty(mainIds) || ObjectUtils.isEmpty(asstIds) || ObjectUtils.isEmpty(scheme)) {
            return;
        }
        Map<Long, Long> billDimMap = CommonSettleServiceHelper.queryAllDimensionIds("ap_finapbill", mainIds);
        Collection<Long> allDimIds = billDimMap.isEmpty() ? Collections.emptyList() : new HashSet<>(billDimMap.values());
        DynamicObject[] mains = FinApBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", mainIds)}, allDimIds);
        DynamicObject[] assts = null;
        if (ASST_PAYBILL.equals(asstEntity)) {
            QFilter filter = new QFilter("id", "in", asstIds);
            filter.and(new QFilter("billstatus", "in", new String[]{"D", "F", "I"}));
            filter.and(new QFilter("paymenttype.ispartpayment", "=", true));
            assts = PayBillHandleHelper.loadPay(new QFilter[]{filter}, allDimIds);
        } else if (ASST_PAIDBILL.equals(asstEntity)) {
            QFilter filter = new QFilter("id", "in", asstIds);
            filter.and(new QFilter("billstatus", "=", "C"));
            filter.and(new QFilter("paymenttype.ispartpayment", "=", true));
            assts = PayBillHandleHelper.loadPaid(new QFilter[]{filter}, allDimIds);
        }
        if (mains == null || assts == null || mains.length <= 0 || assts.length <= 0) {
            return;
        }
        // The routing flags here come from the caller's scheme. Core bill takes precedence, then
        // contract, and otherwise whole bills are settled.
        if (scheme.isOnlyByCoreBill()) {
            this.settleByCoreBill(mains, assts, scheme);
        } else if (scheme.isOnlyByConBill()) {
            this.settleByConBill(mains, assts, scheme);
        } else {
            this.settleService.settle(mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
        }
    }

    /**
     * 按核心单据冲销：冲销参数为1时按应付单明细构建主单，否则按单据构建并带上核心单号
     */
    private void settleByCoreBill(DynamicObject[] mains, DynamicObject[] assts, SettleSchemeVO scheme) {
        // Only the org of mains[0] is consulted, so one settle parameter applies to every payable
        // in the batch. Callers never reach this point with an empty mains.
        int apSettleParam = ArApHelper.getApSettleParam(mains[0].get("org.id"));
        scheme.setSettleEntryParam(apSettleParam);
        scheme.setSettle(true);
        // Takes dimension ids from each payable's paydimension field and skips zero ids. The id
        // set decides whether dimension values are filled below.
        Collection<Long> allDimIds = this.collectDimensionIds(mains);
        // The cache is keyed by entity key and shared by all the fill calls in this settle, so
        // each mapping is resolved once per call.
        Map<String, Map<Long, PayDimensionHelper.DimFieldMappingResult>> dimMappingCache = new HashMap<>();
        // Parameter 1 builds VOs straight from the payables. Any other value builds them bill by
        // bill and attaches core bill numbers.
        if (apSettleParam == 1) {
            List<BillSettleVO> mainList = FinApBillHandleHelper.getMainListVO(mains, scheme);
            //预付比例在0到100之间时，未结算金额取应付金额*预付比例
            for (BillSettleVO settleVO : mainList) {
                // Each VO is matched to its detail entry by scanning every entry of every payable,
                // so the cost grows with the number of VOs times the number of entries.
                long entryId = settleVO.getEntryId();
                for (DynamicObject main : mains) {
                    DynamicObjectCollection detailEntrys = main.getDynamicObjectCollection("detailentry");
                    for (DynamicObject detailEntry : detailEntrys) {
                        if (entryId == detailEntry.getLong("id")) {
                            BigDecimal prepayRate = detailEntry.getBigDecimal("e_prepayrate");
                            // The bounds are exclusive, so a rate of 0, 100 or more leaves the
                            // unsettled amount from getMainListVO unchanged. For example, a
                            // payable amount of 1000 at rate 30 gives 1000 × (30/100) = 300 as the
                            // unsettled amount. Dividing by 100 always terminates, so the unscaled
                            // divide cannot throw here.
                            if (prepayRate.compareTo(BigDecimal.ZERO) > 0 && prepayRate.compareTo(new BigDecimal(100)) < 0) {
                                BigDecimal preSettleAmt = settleVO.getEntryPayableAmt().multiply(prepayRate.divide(new BigDecimal(100)));
                                settleVO.setEntryUnSettleAmt(preSettleAmt);
                            }
                        }
                    }
                }
            }
            List<BillSettleVO> asstList = PayBillHandleHelper.getAsstListVO(assts);
            // Dimension values are filled only when some payable has a dimension. The same asst
            // VOs are filled twice, once under the payment bill key and once under the paid bill
            // key, because assts can mix both entities.
            if (!allDimIds.isEmpty()) {
                CommonSettleServiceHelper.fillMainDimensionValuesPerBill(mainList, mains,
                        "ap_finapbill", scheme.getSettleEntryParam(), dimMappingCache);
                CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstList, assts,
                        ASST_PAYBILL, "entry", allDimIds, dimMappingCache);
                CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstList, assts,
                        ASST_PAIDBILL, "entry", allDimIds, dimMappingCache);
            }
            this.settleService.settleByVO(mainList, asstList, scheme, SettleTypeEnum.AUTO.getValue());
        } else {
            List<BillSettleVO> mainList = new ArrayList<>();
            for (DynamicObject main : mains) {
                DynamicObjectCollection detailEntrys = main.getDynamicObjectCollection("detailentry");
                // Distinct core bill numbers from all detail entries of this payable. The whole
                // set is attached to every VO built for it.
                Set<String> coreBillNoSet = new HashSet<>();
                for (DynamicObject detailEntry : detailEntrys) {
                    String coreBillNo = detailEntry.getString("corebillno");
                    coreBillNoSet.add(coreBillNo);
                }
                // VOs are built for one payable at a time so that each batch of VOs can receive
                // its own bill's number set.
                List<BillSettleVO> mainPlanVO = FinApBillHandleHelper.getMainListVO(new DynamicObject[]{main}, scheme);
                // Pruning runs only when core bill routing is on and at least one plan entry
                // carries a plan core bill number. VOs whose corebillno ext field is empty are
                // then dropped. For example, with plan rows A (core bill set) and B (empty), B's
                // VO is removed and A's is kept.
                if (scheme.isOnlyByCoreBill() && this.isNeedRemoveListVo(main, "plancorebillno")) {
                    Iterator<BillSettleVO> mainPlanVOIterator = mainPlanVO.iterator();
                    while (mainPlanVOIterator.hasNext()) {
                        BillSettleVO bill = mainPlanVOIterator.next();
                        Map<String, Object> extFields = bill.getExtFields();
                        if (ObjectUtils.isEmpty(extFields.get("corebillno"))) {
                            mainPlanVOIterator.remove();
                        }
                    }
                }
                for (BillSettleVO vo : mainPlanVO) {
                    vo.setCoreBillNum(coreBillNoSet);
                }

                mainList.addAll(mainPlanVO);
            }
            // The asst VOs are built the same way on both branches. Only the main side differs.
            List<BillSettleVO> asstList = PayBillHandleHelper.getAsstListVO(assts);
            if (!allDimIds.isEmpty()) {
                CommonSettleServiceHelper.fillMainDimensionValuesPerBill(mainList, mains,
                        "ap_finapbill", scheme.getSettleEntryParam(), dimMappingCache);
                CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstList, assts,
                        ASST_PAYBILL, "entry", allDimIds, dimMappingCache);
                CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstList, assts,
                        ASST_PAIDBILL, "entry", allDimIds, dimMappingCache);
            }
            this.settleService.settleByVO(mainList, asstList, scheme, SettleTypeEnum.AUTO.getValue());
        }
    }

    /**
     * Returns a modifiable set that is empty for null input or when no bill has a non-zero
     * dimension.
     */
    private Collection<Long> collectDimensionIds(DynamicObject[] bills) {
        Set<Long> ids = new HashSet<>(4);
        if (bills == null) {
            return ids;
        }
        for (DynamicObject bill : bills) {
            DynamicObject dimObj = bill.getDynamicObject("paydimension");
            if (dimObj != null && dimObj.getLong("id") != 0) {
                ids.add(dimObj.getLong("id"));
            }

        }
        return ids;
    }

    /**
     * Follows settleByCoreBill but groups by contract number (e_conbillnumber, plancontract) and
     * handles parameter 1 differently.
     */
    private void settleByConBill(DynamicObject[] mains, DynamicObject[] assts, SettleSchemeVO scheme) {
        int apSettleParam = ArApHelper.getApSettleParam(mains[0].get("org.id"));
        scheme.setSettleEntryParam(apSettleParam);
        scheme.setSettle(true);
        Collection<Long> allDimIds = this.collectDimensionIds(mains);
        Map<String, Map<Long, PayDimensionHelper.DimFieldMappingResult>> dimMappingCache = new HashMap<>();
        // With parameter 1 no VOs are built here. The dimension ids travel on scheme and whole
        // bills go to settle.
        if (apSettleParam == 1) {
            scheme.setAllDimensionIds(allDimIds);
            this.settleService.settle(mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
        } else {
            List<BillSettleVO> mainList = new ArrayList<>();
            for (DynamicObject main : mains) {
                DynamicObjectCollection detailEntrys = main.getDynamicObjectCollection("detailentry");
                // Distinct contract numbers from all detail entries of this payable, shared by
                // every VO built for it.
                Set<String> conBillNoSet = new HashSet<>();
                for (DynamicObject detailEntry : detailEntrys) {
                    String conBillNo = detailEntry.getString("e_conbillnumber");
                    conBillNoSet.add(conBillNo);
                }
                List<BillSettleVO> mainPlanVO = FinApBillHandleHelper.getMainListVO(new DynamicObject[]{main}, scheme);
                // Same pruning as the core bill path, but keyed on plancontract and the
                // conbillnumber ext field, and active only when contract routing is on.
                if (scheme.isOnlyByConBill() && this.isNeedRemoveListVo(main, "plancontract")) {
                    Iterator<BillSettleVO> mainPlanVOIterator = mainPlanVO.iterator();
                    while (mainPlanVOIterator.hasNext()) {
                        BillSettleVO bill = mainPlanVOIterator.next();
                        Map<String, Object> extFields = bill.getExtFields();
                        if (ObjectUtils.isEmpty(extFields.get("conbillnumber"))) {
                            mainPlanVOIterator.remove();
                        }
                    }
                }
                for (BillSettleVO vo : mainPlanVO) {
                    vo.setConBillNum(conBillNoSet);
                }

                mainList.addAll(mainPlanVO);
            }
            // The assisting VOs are built only after every main VO exists, so the dimension fill
            // below sees complete lists.
            List<BillSettleVO> asstList = PayBillHandleHelper.getAsstListVO(assts);

            if (!allDimIds.isEmpty()) {
                CommonSettleServiceHelper.fillMainDimensionValuesPerBill(mainList, mains,
                        "ap_finapbill", scheme.getSettleEntryParam(), dimMappingCache);
                CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstList, assts,
                        ASST_PAYBILL, "entry", allDimIds, dimMappingCache);
                CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstList, assts,
                        ASST_PAIDBILL, "entry", allDimIds, dimMappingCache);
            }

            this.settleService.settleByVO(mainList, asstList, scheme, SettleTypeEnum.AUTO.getValue());
        }
    }

    /**
     * Returns true as soon as any plan entry has a non-empty value in fieldKey. A payable with no
     * plan entries yields false, so its VOs are kept.
     */
    private boolean isNeedRemoveListVo(DynamicObject main, String fieldKey) {
        boolean isNeedRemove = false;
        DynamicObjectCollection planEntrys = main.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntrys) {
            if (!ObjectUtils.isEmpty(planEntry.getString(fieldKey))) {
                isNeedRemove = true;
                break;
            }
        }
        return isNeedRemove;
    }

    /**
     * 通过核心单据主动匹配付款单
     * @param objArr 应付单对象
     */
    private DynamicObject[] getAsstObjs(DynamicObject[] objArr, SettleSchemeVO scheme){
        //保存核心单号,核心单据行号
        Set<String> coreBillNos = new HashSet<>();
        // A detail line counts only when both the core bill number and the sequence are present.
        Set<String> coreBillSeqs = new HashSet<>();
        for(DynamicObject main : objArr){
            //取核心单信息
            DynamicObjectCollection mainEntrys = main.getDynamicObjectCollection("detailentry");
            for(DynamicObject mainEntry : mainEntrys){
                String coreBillNo = mainEntry.getString("corebillno");
                String coreBillseq = mainEntry.getString("corebillentryseq");
                if(StringUtils.isEmpty(coreBillNo) || StringUtils.isEmpty(coreBillseq)){
                    continue;
                }
                coreBillNos.add(coreBillNo);
                coreBillSeqs.add(coreBillseq);
            }
        }
        DynamicObject[] asstObjs = null;
        // The payment queries filter by core bill number. The sequence set only has to be
        // non-empty for the queries to run.
        if(coreBillNos.size() > 0 && coreBillSeqs.size() > 0){
            //取付款单信息：核心单号,未结算金额不为0
            QFilter[] payFilter = new QFilter[] { new QFilter("paymenttype.ispartpayment", "=", Character.valueOf('1')),
                new QFilter("entry.e_corebillno", "in", coreBillNos),
                new QFilter("entry.e_unsettledamt", "<>", 0) };
            // Payment bills are loaded without a status condition, while paid bills below also
            // need status C. Both need a partial payment type and an entry with a non-zero
            // unsettled amount.
            DynamicObject[] payObjs =  PayBillHandleHelper.loadPay(payFilter);
            
            //取已付款单信息：单据状态,核心单号,未结算金额不为0
            QFilter[] paidFilter = new QFilter[] { new QFilter("billstatus", "=", "C"),
                new QFilter("paymenttype.ispartpayment", "=", Character.valueOf('1')),
                new QFilter("entry.e_corebillno", "in", coreBillNos),
                new QFilter("entry.e_unsettledamt", "<>", 0)};
            DynamicObject[] paidObjs = PayBillHandleHelper.loadPaid(paidFilter);
            // Concatenates both result arrays into one assisting array for the batch.
            asstObjs = (DynamicObject[])ArrayUtils.addAll(payObjs, paidObjs);
        }
        // The flag is set even when no core bill numbers were found and null is returned. The
        // caller then exits on the null.
        scheme.setOnlyByCoreBill(true);
        return asstObjs;
    }

    /**
     * 通过BOTP关系或核心单据反向匹配应付单
     * @param assts 付款单
     */
    private DynamicObject[] getMainObjs(DynamicObject[] assts, SettleSchemeVO scheme){
        DynamicObject[] mainBills = null;
        //付款单（已付款单）id
        Set<Long> asstIds = new HashSet<>(8);
        //付款单分录id(已付款单分录id)
        Set<Long> entryIdSet = new HashSet<>(8);
        // Collects bill ids and entry ids together because the BOTP lookup needs both.
        for(DynamicObject asst : assts){
            asstIds.add(asst.getLong("id"));
            DynamicObjectCollection entryColl = asst.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl)
            {
                entryIdSet.add(entry.getLong("id"));
            }
        }
       
        //通过BOTP加载源单信息
        Map<Long, List<Long>> finApBillMap = BOTPHelper.loadNearUpBillIds("cas_paybill", "entry",
            asstIds.toArray(new Long[0]), entryIdSet.toArray(new Long[0]), "ap_finapbill");
        // Any BOTP link at all selects the BOTP route and skips core bill matching entirely.
        // Upstream ids from all payments are merged into one set.
        if(finApBillMap.size() > 0){
            Set<Long> finApBillIds = new HashSet<>(10);
            for (Map.Entry<Long, List<Long>> mapEntry : finApBillMap.entrySet()) {
                finApBillIds.addAll(mapEntry.getValue());
            }
            QFilter[] filter =new QFilter[] { 
               new QFilter("id", "in", finApBillIds),
                new QFilter("detailentry.unsettleamt", "<>", 0)};
            // Only payables with a non-zero unsettled detail amount are loaded from the linked
            // ids.
            mainBills = FinApBillHandleHelper.load(filter);
            // Tells batchAutoSettle to settle whole bills without building VOs.
            scheme.setOnlyByBotp(true);
            return mainBills;
        }else{
            //按核心单号、核心单据行号加载应付单
            DynamicObjectCollection asstColl =  QueryServiceHelper.query("cas_paybill", "id,entry.id,entry.e_corebillno,entry.e_corebillentryseq,entry.settleorg",
            new QFilter[] { 
                new QFilter("id", "in", asstIds)});
            //核心单号,核心单据分录号
            Set<String> coreBillNos = new HashSet<>(asstColl.size());
            Set<String> coreBillSeqs = new HashSet<>(asstColl.size());
            Set<Long> settleOrgIds = new HashSet<>(asstColl.size());
            // Query rows are flattened per entry, so each row gives one entry's core bill number,
            // sequence and settle org under the entry. prefix.
            for(DynamicObject asstObj : asstColl){
                //付款单核心单号
                String coreBillNo = asstObj.getString("entry.e_corebillno");
                String coreBillseq = asstObj.getString("entry.e_corebillentryseq");
                long settleOrgId = asstObj.getLong("entry.settleorg");
                if(StringUtils.isEmpty(coreBillNo) || StringUtils.isEmpty(coreBillseq)){
                    continue;
                }
                coreBillNos.add(coreBillNo);
                coreBillSeqs.add(coreBillseq);

                // A zero settle org is skipped, so it never narrows the payable query.
                if (settleOrgId != 0) {
                    settleOrgIds.add(settleOrgId);
                }
            }
            if(coreBillNos.size() > 0 && coreBillSeqs.size() > 0){
                 //取应付单信息
                QFilter mainfilter = new QFilter("billstatus", "=", "C");
                mainfilter.and(new QFilter("detailentry.corebillno", "in",coreBillNos));
                mainfilter.and(new QFilter("detailentry.unsettleamt", "<>", 0));
                // When any settle org was found, payables are limited to those orgs. Otherwise no
                // org condition is added.
                if (settleOrgIds.size() > 0) {
                    mainfilter.and(new QFilter("org", "in", settleOrgIds));
                }
                mainBills = FinApBillHandleHelper.load(mainfilter.toArray());
                // Reached only when some entry had both a core bill number and a sequence.
                // Otherwise mainBills stays null and no flag is set.
                scheme.setOnlyByCoreBill(true);
            }
        }
        return mainBills;
    }
    
    @Override
    public AbstractSettleTemplate getSettleService(String settleRelation) {
        // The returned service comes from SettleServiceFactory for the given relation key. This
        // class's own settle paths use the settleService field instead.
        return SettleServiceFactory.getService(settleRelation);
    }

}
