/*
 * Runs a manual settlement of selected ap_finapbill main rows against selected payment
 * (cas_paybill) and paid (ap_paidbill) assistant rows, and hands the final pairing to
 * ApPaySettleService. manualSettle gathers bill and entry ids from the grid rows, builds one
 * SettleSchemeVO, reloads the bills, fills dimension values when dimension settlement is on, and
 * may run a self-settlement pass first. processMain and processAsst then overwrite the entry
 * amounts on the reloaded bills with the amounts the user entered, so the cross settlement only
 * moves those amounts. The scheme is shared and mutated along the way, notably its settleSelf
 * flag, which settleSelfFirst sets back to false.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.PayDimensionHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApPayManualSettleService implements IManualSettleService {

    public static final String ASST_PAYBILL = "cas_paybill";
    public static final String ASST_PAIDBILL = "ap_paidbill";
    /**
     * Performs the final cross settlement; the no-arg constructor creates its own instance, while
     * the other constructor lets a caller supply a prepared or subclassed one.
     */
    protected ApPaySettleService service;

    public ApPayManualSettleService() {
        this.service = new ApPaySettleService();
    }

    public ApPayManualSettleService(ApPaySettleService service) {
        this.service = service;
    }

    @Override
    public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException {
        // 获取选择主单的ID
        Set<Long> mainBillIdSet = new HashSet<Long>(mainRows.length);
        // 获取选择主单的单据分录ID
        Set<Long> mainEntryIdSet = new HashSet<Long>(mainRows.length);
        // Several selected entries of one bill collapse into one bill id in the set; the entry ids
        // later decide which entries survive in processMain.
        for (DynamicObject main : mainRows) {
            mainBillIdSet.add(main.getLong("id"));
            mainEntryIdSet.add(main.getLong("entryid"));
        }

        Set<Long> payBillIdSet = new HashSet<Long>();
        // 获取选择付款单分录ID
        Set<Long> payEntryIdSet = new HashSet<>();
        Set<Long> paidBillIdSet = new HashSet<Long>();
        Set<Long> paidEntryIdSet = new HashSet<>();
        // 获取选择付款单ID
        for (DynamicObject asst : asstRows) {
            String entityName = asst.getString("asst_billtype");
            // 首先判断是否是付款单，根据实体编码区分，如果是付款单
            if (ASST_PAYBILL.equals(entityName)) {
                payBillIdSet.add(asst.getLong("asst_id"));
                payEntryIdSet.add(asst.getLong("asst_entryid"));
            } else {
                paidBillIdSet.add(asst.getLong("asst_id"));
                paidEntryIdSet.add(asst.getLong("asst_entryid"));
            }
        }

        Long orgPk = (Long)manualParam.getOrgPk();
        // Organisation parameter ap_016 is passed to the main-bill loader as its submitSettle
        // flag.
        boolean submitSettle = SystemParameterHelper.getAPBooleanParam(orgPk, "ap_016");

        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);//进行结算
        scheme.setManual(true);//结算方式为手工结算
        scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());//是否允许不同币种结算
        scheme.setSettleEntryParam(manualParam.getSettleEntryParam());//应付和预付结算参数（物料分录或计划分录）
        scheme.setSettleDate(manualParam.getSettleDate());//结算日期

        scheme.setAsstAndCurSame(manualParam.isAsstAndCurSame());//结算原币对应
        scheme.setOnlyByDim(manualParam.isOnlyByPayDim());
        scheme.setPriorityByDim(manualParam.isPriorityByPayDim());
        // 查询单据维度值
        Map<Long, Long> billDimMap = (!scheme.isOnlyByDim() && !scheme.isPriorityByDim())
                ? Collections.emptyMap()
                : CommonSettleServiceHelper.queryAllDimensionIds("ap_finapbill", mainBillIdSet);
        // 获取主单涉及的所有维度ID
        Collection<Long> allDimIds = billDimMap.isEmpty() ? Collections.emptyList() : new HashSet<>(billDimMap.values());
        // 获取要进入结算的单据主体（当确定了维度后需要修改一下应付单的ID值）
        if (scheme.isOnlyByDim()) {
            // billDimMap is only queried when only-by or priority-by dimension is set, otherwise
            // it and allDimIds stay empty and all dimension filling below is skipped. In only-by
            // mode, bills without an entry in billDimMap are dropped: selecting bills 1, 2 and 3
            // where only 2 has a dimension leaves {2}, and if none remain nothing is settled.
            mainBillIdSet.retainAll(billDimMap.keySet());
            if (mainBillIdSet.isEmpty()) {
                // 没有带维度的应付单，则不结算
                return;
            }
        }
        // 重新加载主单
        DynamicObject[] mainArr = reloadMainArr(mainBillIdSet, submitSettle, allDimIds);
        // 根据付款单和预付单的ID加载单据
        DynamicObject[] payArr = reloadPayArr(payBillIdSet, allDimIds);
        DynamicObject[] paidArr = reloadPaidArr(paidBillIdSet, allDimIds);
        // Payment and paid bills are merged and sorted by bizdate, earliest first, so the
        // assistant VO list is built in date order.
        DynamicObject[] payMergeArr = (DynamicObject[])ArrayUtils.addAll(payArr, paidArr);
        Arrays.sort(payMergeArr, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                return o1.getDate("bizdate").compareTo(o2.getDate("bizdate"));
            }
        });
        // These first VO lists are what the single and self-settlement passes below work on; the
        // cross settlement rebuilds them after the amounts have been adjusted.
        List<BillSettleVO> mainListVO = FinApBillHandleHelper.getMainListVO(mainArr, scheme);
        List<BillSettleVO> asstListVO = PayBillHandleHelper.getAsstListVO(payMergeArr);
        // 维度映射缓存，在两次填充维度时复用
        Map<String, Map<Long, PayDimensionHelper.DimFieldMappingResult>> dimMappingCache = new HashMap<>();
        // 如果需要按维度结算，填充维度值到VO对象
        if (!allDimIds.isEmpty()) {
            // The first filling call stores mappings in dimMappingCache, which the second filling
            // after processing then reads instead of resolving them again.
            CommonSettleServiceHelper.fillMainDimensionValuesPerBill(mainListVO, mainArr, "ap_finapbill",
                    scheme.getSettleEntryParam(), dimMappingCache);
            // 填充付款单维度值
            if (payArr != null && payArr.length > 0) {
                CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstListVO, payArr, ASST_PAYBILL, "entry", allDimIds, dimMappingCache);
            }
            // 填充预付单维度值
            if (paidArr != null && paidArr.length > 0) {
                CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstListVO, paidArr, ASST_PAIDBILL, "entry", allDimIds, dimMappingCache);
            }
        }
        // 单一结算
        if (manualParam.isSingleSettle())
        {
            scheme.setSettleSelf(true);
            // Single settlement only offsets positive against negative bills within each side and
            // then returns, so no main-to-assistant settlement happens.
            settleSelfFirst(mainListVO, asstListVO, scheme);
            return;
        }
        // 不允许跨币种结算，先进行结算自身
        if ((manualParam.isSettleSelfFirst() || manualParam.isTotal()) && !manualParam.isDiffCurrencySettle()) {
            scheme.setSettleSelf(true);
            // The self pass runs first only when currencies must match; the bills are reloaded
            // afterwards because the self pass may have changed their remaining amounts, and the
            // arrays loaded before it would show amounts that are no longer left.
            settleSelfFirst(mainListVO, asstListVO, scheme);
            // 再次重新加载一次
            mainArr = reloadMainArr(mainBillIdSet, submitSettle, allDimIds);
            payArr = reloadPayArr(payBillIdSet, allDimIds);
            paidArr = reloadPaidArr(paidBillIdSet, allDimIds);
            payMergeArr = (DynamicObject[])ArrayUtils.addAll(payArr, paidArr);
        }
        // Amounts are adjusted before the VO lists are rebuilt because those lists are built from
        // the entry amounts these calls overwrite. All assistant rows go to both processAsst
        // calls; each call only matches rows whose asst_id is in its own array.
        processMain(mainArr, mainRows, mainEntryIdSet, manualParam);
        processAsst(payArr, asstRows, payEntryIdSet, manualParam);
        processAsst(paidArr, asstRows, paidEntryIdSet, manualParam);
        // Sorting again matters after the reload branch, where payMergeArr was rebuilt in load
        // order.
        Arrays.sort(payMergeArr, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                return o1.getDate("bizdate").compareTo(o2.getDate("bizdate"));
            }
        });
        mainListVO = FinApBillHandleHelper.getMainListVO(mainArr, scheme);
        asstListVO = PayBillHandleHelper.getAsstListVO(payMergeArr);
        // 如果需要按维度结算，填充维度值到VO对象
        if (!allDimIds.isEmpty()) {
            CommonSettleServiceHelper.fillMainDimensionValuesPerBill(mainListVO, mainArr, "ap_finapbill",
                    scheme.getSettleEntryParam(), dimMappingCache);
            // 填充付款单维度值
            if (payArr != null && payArr.length > 0) {
                CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstListVO, payArr, ASST_PAYBILL, "entry", allDimIds, dimMappingCache);
            }
            // 填充预付单维度值
            if (paidArr != null && paidArr.length > 0) {
                CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstListVO, paidArr, ASST_PAIDBILL, "entry", allDimIds, dimMappingCache);
            }
        }

        // settleSelf is false again at this point, so this is the cross settlement of main against
        // assistant bills, recorded under the MANUAL settle type.
        service.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
    }

    /**
     * Each side settles against itself only when it holds both signs: getPositiveList and
     * getNegativeList split the VOs, and a side with only one kind is skipped. Main bills go
     * through ApSelfSettleService, assistant bills through PaySelfSettleService.
     */
    private void settleSelfFirst(List<BillSettleVO> mainListVO, List<BillSettleVO> asstListVO, SettleSchemeVO scheme) {
        // 结算自身
        List<BillSettleVO> mainPositiveList = getPositiveList(mainListVO);
        List<BillSettleVO> mainNegativeList = getNegativeList(mainListVO);
        if (mainPositiveList.size() > 0 && mainNegativeList.size() > 0) {
            ApSelfSettleService apSelfService = new ApSelfSettleService();
            apSelfService.settleByVO(mainPositiveList, mainNegativeList, scheme, SettleTypeEnum.MANUAL.getValue());
        }

        List<BillSettleVO> asstPositiveList = getPositiveList(asstListVO);
        List<BillSettleVO> asstNegativeList = getNegativeList(asstListVO);
        if (asstPositiveList.size() > 0 && asstNegativeList.size() > 0) {
            PaySelfSettleService paySelfService = new PaySelfSettleService();
            paySelfService.settleByVO(asstPositiveList, asstNegativeList, scheme, SettleTypeEnum.MANUAL.getValue());
        }
        // Reset so that the later cross settlement with the same scheme is not run as a
        // self-settlement.
        scheme.setSettleSelf(false);
    }

    /**
     * Loads by id only, without the submitSettle flag or the dimension ids that the private
     * overload used by manualSettle passes to the loader.
     */
    protected DynamicObject[] reloadMainArr(Set<Long> billIdSet) {
        QFilter filter = new QFilter("id", "in", billIdSet);
        return FinApBillHandleHelper.load(new QFilter[]{filter});
    }

    /**
     * 重新加载主单
     * @param billIdSet 主单ID集合
     * @param submitSettle 是否允许提交态单据结算
     * @param dimensionIds 所有维度的ID集合
     * @return 主单数组
     */
    private DynamicObject[] reloadMainArr(Set<Long> billIdSet, boolean submitSettle, Collection<Long> dimensionIds) {
        QFilter filter = new QFilter("id", "in", billIdSet);
        // 按维度加载字段
        return FinApBillHandleHelper.load(new QFilter[]{filter}, submitSettle, dimensionIds);
    }

    /**
     * Rewrites each loaded main bill's entry amounts to what the user chose to settle and copies
     * the row's exchange rate onto the bill in both modes. The entry collection and its field
     * names depend on settleEntryParam through getApEntryKey, getApEntryUnLockKey and
     * getApEntryAmtKey.
     */
    protected void processMain(DynamicObject[] mainArr, DynamicObject[] mainRows, Set<Long> mainEntryIdSet, ManualSettleParam param) {
        // 结算参数
        int settleEntryParam = param.getSettleEntryParam();
        // In total mode each row's curSettleAmt is spread over every entry of its bill in entry
        // order. Example: 150 over entries with unlocked amounts 100 and 80 sets 100 (50 left),
        // then 50, and any later entry gets 0 since nothing remains. Comparing absolute values
        // lets negative bills follow the same path: -150 over -100 and -80 gives -100 and -50.
        if (param.isTotal()) {
            for (DynamicObject main : mainRows) {
                // 当前结算金额
                BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
                long id = main.getLong("id");
                for (DynamicObject mainObj : mainArr) {
                    if (id == mainObj.getLong("id")) {
                        mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
                        DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
                        for (DynamicObject entry : entrys) {
                            // 结算金额可能为负数，按绝对值比较
                            BigDecimal entryUnLockAmt = entry.getBigDecimal(getApEntryUnLockKey(settleEntryParam));
                            // 剩余结算金额足以覆盖分录未锁定金额
                            if (curSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0) {
                                entry.set(getApEntryAmtKey(settleEntryParam), entryUnLockAmt);
                                curSettleAmt = curSettleAmt.subtract(entryUnLockAmt);
                            } else {
                                // 剩余结算金额全部分配给当前分录
                                entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);
                                curSettleAmt = BigDecimal.ZERO;
                            }
                        }
                    }
                }
            }
        } else {
            // Otherwise only selected entries stay; walking backwards keeps the remaining indexes
            // valid while entries are removed.
            for (DynamicObject mainObj : mainArr) {
                long id = mainObj.getLong("id");
                DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    // 取得分录未结算金额
                    BigDecimal unSettleAmt = entry.getBigDecimal(getApEntryAmtKey(settleEntryParam));
                    if (mainEntryIdSet.contains(entryId)) {
                        for (DynamicObject main : mainRows) {
                            if (id == main.getLong("id") && entryId == main.getLong("entryid")) {
                                // record中汇率置给主单,为本次结算中仅操作同币种
                                mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
                                BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
                                // The requested amount is clamped by absolute value to the entry's
                                // current amount: an entry of 100 with 120 requested keeps 100,
                                // with 60 requested becomes 60.
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                                entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);
                            }
                        }
                    }else{
                        // Unselected entries are removed from the loaded bill so they take no part
                        // in the settlement.
                        entrys.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Same two modes as processMain for payment and paid bills, always on the entry collection and
     * e_unsettledamt, copying asst_exchangerate onto the bill.
     */
    protected void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet, ManualSettleParam param) {
        if (param.isTotal()) {
            for (DynamicObject asst : asstRows) {
                // 当前结算金额
                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
                long id = asst.getLong("asst_id");
                for (DynamicObject asstObj : asstArr) {
                    if (id == asstObj.getLong("id")) {
                        asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                        DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entrys) {
                            BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
                            // 付款单需要由结算组织为本次结算组织
                            if (ASST_PAYBILL.equals(asstObj.getDataEntityType().getName())) {
                                // 若付款单的结算组织非本次组织，或付款单部分付款标识非可部分付款，则不进行手工结算
                                if (!param.getOrgPk().equals(entry.get("settleorg.id")) ||
                                        ObjectUtils.isEmpty(entry.getDynamicObject("e_paymenttype")) ||
                                        !entry.getDynamicObject("e_paymenttype").getBoolean("ispartpayment")) {
                                    // Payment-bill entries outside the settling organisation or
                                    // without a part-payment type are zeroed and skipped without
                                    // consuming curSettleAmt, so the amount flows on to the next
                                    // eligible entry.
                                    entry.set("e_unsettledamt", BigDecimal.ZERO);
                                    continue;
                                }
                            }
                            // Unlike processMain, an entry the amount fully covers keeps its own
                            // unsettled amount; only the entry where the amount runs out is
                            // reduced. Example: 150 over entries of 100, 80 and 30 leaves 100,
                            // sets 50, then sets 0.
                            if (curSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
                                curSettleAmt = curSettleAmt.subtract(entryUnSettleAmt);
                            } else {
                                entry.set("e_unsettledamt", curSettleAmt);
                                curSettleAmt = BigDecimal.ZERO;
                            }
                        }
                    }
                }
            }
        } else {
            for (DynamicObject asstObj : asstArr) {
                long id = asstObj.getLong("id");
                DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
                // Backwards for the same reason as in processMain; unselected entries are dropped
                // and selected ones clamped the same way, with the requested amount read from
                // asst_curSettleAmt.
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    // 取得分录未结算金额
                    BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                    if (asstEntryIdSet.contains(entryId)) {
                        for (DynamicObject asst : asstRows) {
                            if (id == asst.getLong("asst_id") && entryId == asst.getLong("asst_entryid")) {
                                // record中汇率置给辅单,为本次结算中仅操作同币种
                                asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                                BigDecimal curSettleAmt = asst.getBigDecimal("asst_curSettleAmt");
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                                entry.set("e_unsettledamt", curSettleAmt);
                            }
                        }
                    }else{
                        entrys.remove(i);//过滤掉未选中的分录
                    }
                }
            }
        }
    }
}
