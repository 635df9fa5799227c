/*
 * Performs a manual settlement between payable bills (the main side) and receivable bills (the
 * assistant side) picked on screen. It collects bill and entry ids from the selected rows, reloads
 * those bills, and builds one SettleSchemeVO from ManualSettleParam. In single-settle mode it only
 * self-settles each side and stops. Otherwise it may self-settle first and reload, then change the
 * reloaded bills in memory: in whole-bill mode it spreads each row's amount over the entries, and
 * in per-entry mode it drops unselected entries and caps the amounts. It then rebuilds the
 * BillSettleVO lists and passes them to ApArSettleService.settleByVO.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 应收应付手工结算服务
 */
@SdkDeprecated
public class ApArManualSettleService implements IManualSettleService {
    /**
     * Runs the final cross settlement. The no-arg constructor creates its own instance, and the
     * other constructor lets the caller supply one.
     */
    private ApArSettleService service;
    public ApArManualSettleService() {
        service = new ApArSettleService();
    }
    public ApArManualSettleService(ApArSettleService service) { this.service = service; }
    /**
     * 手工结算
     * @param mainRows
     * @param asstRows
     * @param manualParam 结算参数（手工结算选项）
     */
    public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException {
        //创建主对象和辅助对象id set
        Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
        // Bill ids decide which bills are reloaded. Entry ids are used only in per-entry mode, to
        // decide which reloaded entries are kept.
        Set<Long> mainEntryIdSet = new HashSet<>(mainRows.length);
        for (DynamicObject main : mainRows) {
            mainBillIdSet.add(main.getLong("id"));
            mainEntryIdSet.add(main.getLong("entryid"));
        }
        Set<Long> asstBillIdSet = new HashSet<>(asstRows.length);
        Set<Long> asstEntryIdSet = new HashSet<>(asstRows.length);
        for (DynamicObject asst : asstRows) {
            // Assistant rows carry their keys under asst_-prefixed columns, while the reloaded
            // assistant bills are matched on their own "id".
            asstBillIdSet.add(asst.getLong("asst_id"));
            asstEntryIdSet.add(asst.getLong("asst_entryid"));
        }
        //获取相应VO并计算每个vo的未结算金额
        SettleSchemeVO scheme = new SettleSchemeVO();
        // This scheme object is shared with settleSelfFirst, which switches settleSelf and
        // restores the settle relation before returning.
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
        scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
        scheme.setSettleDate(manualParam.getSettleDate());
        scheme.setAsstAndCurSame(manualParam.isAsstAndCurSame());
        // settleSelfFirst saves this relation and puts it back, so the cross settlement at the end
        // still sees APARSETTLE.
        scheme.setSettleRelation(SettleRelationEnum.APARSETTLE.getValue());
        // 重新获取主对象
        DynamicObject[] mainArr = reloadMainArr(mainBillIdSet);
        // 重新获取辅助对象
        DynamicObject[] asstArr = reloadAsstArr(asstBillIdSet);
        //取应收结算分录参数
        scheme.setAsstSettleEntryParam(ArApHelper.getArSettleParam(asstArr[0].getLong("org.id")));
        // These VO lists reflect the full reloaded bills before any entry trimming. They feed only
        // the self-settlement.
        List<BillSettleVO> mainListVO = FinApBillHandleHelper.getMainListVO(mainArr, scheme);
        List<BillSettleVO> asstListVO = FinArBillHandleHelper.getAsstListVO(asstArr,scheme);
        //如果单笔结算，则首先调用自结算。
        if (manualParam.isSingleSettle()) {
            scheme.setSettleSelf(true);
            settleSelfFirst(mainListVO, asstListVO, scheme);
            return;
        }
        //如果自结算优先并且不包含跨币别，则先进行该动作
        if ((manualParam.isSettleSelfFirst() || manualParam.isTotal()) && !manualParam.isDiffCurrencySettle()) {
            scheme.setSettleSelf(true);
            settleSelfFirst(mainListVO, asstListVO, scheme);
            //重新加载数据计算未结算金额
            mainArr = reloadMainArr(mainBillIdSet);
            asstArr = reloadAsstArr(asstBillIdSet);
        }
        //循环分录，添加未结算分录部分 -> 从后往前循环，一个个删除，不增加新VO
        //主对象处理
        processMain(mainArr, mainRows, mainEntryIdSet, manualParam);
        //辅助对象处理
        processAsst(asstArr, asstRows, asstEntryIdSet, manualParam, scheme.getAsstSettleEntryParam());
        //获取VO
        mainListVO = FinApBillHandleHelper.getMainListVO(mainArr, scheme);
        // The lists are rebuilt from the mutated arrays, so the VOs hold only the kept entries and
        // the amounts written by processMain and processAsst.
        asstListVO = FinArBillHandleHelper.getAsstListVO(asstArr,scheme);
        //调用结算服务
        service.settleByVO(mainListVO,asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
    }

    /**
     * 主对象处理
     * @param mainArr
     * @param mainRows
     * @param mainEntryIdSet
     * @param param
     */
    private void processMain(DynamicObject[] mainArr, DynamicObject[] mainRows, Set<Long> mainEntryIdSet, ManualSettleParam param) {
        //主对象汇率和分录金额处理
        int settleEntryParam = param.getSettleEntryParam();
        // In whole-bill mode, each row's curSettleAmt is spread over all entries of the matching
        // bill in collection order, and no entry is removed. Example: an amount of 150 over
        // unlocked amounts of 100, 80 and 30 sets 100 (50 left), then 50 (0 left), then 0. If two
        // rows carry the same bill id, the later row overwrites the earlier row's distribution.
        if (param.isTotal()) {
            //整单
            for (DynamicObject main : mainRows) {
                BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
                long id = main.getLong("id");/*遍历重新load出来的数据*/
                for (DynamicObject mainObj : mainArr) {
                    if (id == mainObj.getLong("id")) {
                        // The exchange rate from the selected row replaces the rate on the
                        // reloaded bill.
                        mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));//主对象汇率
                        DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
                        //结算分录金额
                        for (DynamicObject entry : entrys) {//遍历分录，表中有效的分录，本次可结算金额取分录未结金额，最后一笔为结算金额减去前几笔的结算金额
                            BigDecimal entryUnLockAmt = entry.getBigDecimal(getApEntryUnLockKey(settleEntryParam));
                            // The comparison uses absolute values, so negative amounts compare by
                            // size while the subtraction keeps their sign. Example: -150 against
                            // -100 sets -100 and leaves -50.
                            if (curSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0) {
                                entry.set(getApEntryAmtKey(settleEntryParam), entryUnLockAmt);
                                curSettleAmt = curSettleAmt.subtract(entryUnLockAmt);
                            }
                            else {
                                entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);
                                curSettleAmt = BigDecimal.ZERO;
                            }
                        }
                    }
                }
            }
        }
        else {//分录
            // In per-entry mode the reloaded bills are walked, and only entries whose ids were
            // selected survive.
            for (DynamicObject mainObj : mainArr) {
                long id = mainObj.getLong("id");/*遍历重新load出来的数据*/
                DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
                // The loop runs from the end so that remove(i) never shifts an entry that has not
                // been visited yet.
                for (int i = entrys.size() - 1 ; i >= 0; i--) {//从后往前遍历分录，未勾选的分录移除
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    // Unlike whole-bill mode, the cap here is read from the amount field, which is
                    // the same field that gets overwritten below.
                    BigDecimal unSettleAmt = entry.getBigDecimal(getApEntryAmtKey(settleEntryParam));
                    if (mainEntryIdSet.contains(entryId)) {
                        for (DynamicObject main : mainRows) {
                            if (id == main.getLong("id") && entryId == main.getLong("entryid")) {
                                mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));//主对象汇率
                                BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");//结算金额
                                // The requested amount is capped at the entry's amount by size.
                                // Example: an entry of 80 with a request of 100 is set to 80, and
                                // an entry of -80 with a request of -50 keeps -50.
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                //本次结算金额不超过分录未结算金额
                                curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                                entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);
                            }
                        }
                    }
                    else {
                        // The entry is removed only from the in-memory collection, so it is left
                        // out of the VOs built afterwards.
                        entrys.remove(i);
                    }
                }
            }
        }
    }


    /**
     * 辅助对象处理
     * @param asstArr
     * @param asstRows
     * @param asstEntryIdSet
     * @param param
     * @param asstSettleEntryParam 应收结算分录参数
     */
    private void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet, ManualSettleParam param, int asstSettleEntryParam) {
        //辅助对象汇率和分录金额处理
        int settleEntryParam = param.getSettleEntryParam();
        // When the receivable org has its own non-zero entry parameter that differs from the main
        // one, that parameter selects the receivable entry fields.
        if (asstSettleEntryParam != 0 && settleEntryParam != asstSettleEntryParam) {
            //应收结算分录参数与结算参数不同时，使用应收结算分录参数
            settleEntryParam = asstSettleEntryParam;
        }
        // This uses the same distribution and trimming rules as processMain, but reads the row
        // values from the asst_-prefixed fields.
        if (param.isTotal()) {
            //整单
            for (DynamicObject asst : asstRows) {
                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
                long id = asst.getLong("asst_id");/*遍历重新load出来的数据*/
                for (DynamicObject asstObj : asstArr) {
                    if (id == asstObj.getLong("id")) {
                        asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));//辅助对象汇率
                        DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection(getArEntryKey(settleEntryParam));
                        //结算分录金额
                        for (DynamicObject entry : entrys) {//遍历分录，表中有效的分录，本次可结算金额取分录未结金额，最后一笔为结算金额减去前几笔的结算金额
                            BigDecimal entryUnLockAmt = entry.getBigDecimal(getArEntryUnLockKey(settleEntryParam));
                            if (curSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0) {
                                entry.set(getArEntryAmtKey(settleEntryParam), entryUnLockAmt);
                                curSettleAmt = curSettleAmt.subtract(entryUnLockAmt);
                            }
                            else {
                                entry.set(getArEntryAmtKey(settleEntryParam), curSettleAmt);
                                curSettleAmt = BigDecimal.ZERO;
                            }
                        }
                    }
                }
            }
        }
        else {//分录
            for (DynamicObject asstObj : asstArr) {
                long id = asstObj.getLong("id");/*遍历重新load出来的数据*/
                DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection(getArEntryKey(settleEntryParam));
                // The loop runs backwards for the same reason as in processMain: removal must not
                // skip entries.
                for (int i = entrys.size() - 1 ; i >= 0; i--) {//从后往前遍历分录，未勾选的分录移除
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal(getArEntryAmtKey(settleEntryParam));
                    if (asstEntryIdSet.contains(entryId)) {
                        for (DynamicObject asst : asstRows) {
                            if (id == asst.getLong("asst_id") && entryId == asst.getLong("asst_entryid")) {
                                asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));//辅助对象汇率
                                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");//结算金额
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                //本次结算金额不超过分录未结算金额
                                curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                                entry.set(getArEntryAmtKey(settleEntryParam), curSettleAmt);
                            }
                        }
                    }
                    else {
                        entrys.remove(i);
                    }
                }
            }
        }
    }

    /**
     * 先分别进行应付、应收的自结算
     * @param mainListVO
     * @param asstListVO
     * @param scheme
     */
    private void settleSelfFirst(List<BillSettleVO> mainListVO, List<BillSettleVO> asstListVO, SettleSchemeVO scheme) {
        // The relation is saved and restored at the end, so the caller's later cross settlement
        // runs with the original value.
        String oldSettleRelation = scheme.getSettleRelation();
        //应付应收只走自结算逻辑
        List<BillSettleVO> mainPositiveList = getPositiveList(mainListVO);
        List<BillSettleVO> mainNegativeList = getNegativeList(mainListVO);
        // Payable self-settlement runs only when both the positive and the negative lists are
        // non-empty.
        if (mainPositiveList.size() > 0 && mainNegativeList.size() > 0) {
            // The payable side runs locally, while the receivable side is called through
            // DispatchServiceHelper.
            ApSelfSettleService apSelfService = new ApSelfSettleService();
            apSelfService.settleByVO(mainPositiveList, mainNegativeList, scheme, SettleTypeEnum.MANUAL.getValue());
        }
        //判断应收参数，如果和应付参数相同，用原参数方案，不同，将应收相关参数覆盖
        SettleSchemeVO arSelfSettleSchemeVo = new SettleSchemeVO();
        // A separate scheme is built only when the receivable entry parameter differs. It copies
        // just settle, manual, cross-currency, entry parameter and date, and leaves every other
        // field at its default. Otherwise the shared scheme itself is passed.
        if (scheme.getAsstSettleEntryParam() != 0 && scheme.getSettleEntryParam() != scheme.getAsstSettleEntryParam()) {
            arSelfSettleSchemeVo.setSettle(true);
            arSelfSettleSchemeVo.setManual(true);
            arSelfSettleSchemeVo.setDiffCurrencySettle(scheme.isDiffCurrencySettle());
            arSelfSettleSchemeVo.setSettleEntryParam(scheme.getAsstSettleEntryParam());
            arSelfSettleSchemeVo.setSettleDate(scheme.getSettleDate());
        }
        else {
            arSelfSettleSchemeVo = scheme;
        }
        List<BillSettleVO> asstPositiveList = getPositiveList(asstListVO);
        List<BillSettleVO> asstNegativeList = getNegativeList(asstListVO);
        if (asstPositiveList.size() > 0 && asstNegativeList.size() > 0) {
            DispatchServiceHelper.invokeBizService("fi", "ar", "arself", "settleByVO", new Object[]{asstPositiveList, asstNegativeList, arSelfSettleSchemeVo, SettleTypeEnum.MANUAL.getValue()});
        }
        // settleSelf is cleared on every path, including single-settle mode, where the caller
        // returns right after this call.
        scheme.setSettleSelf(false);
        scheme.setSettleRelation(oldSettleRelation);
    }

    /**
     * load 辅助对象
     * @param asstBillIdSet
     * @return
     */
    private DynamicObject[] reloadAsstArr(Set<Long> asstBillIdSet) {
        // Bills are loaded with an "in" filter on the id set. Callers match the result by id and
        // never by array position.
        QFilter filter = new QFilter("id", "in", asstBillIdSet);
        return FinArBillHandleHelper.load(new QFilter[]{filter});
    }

    /**
     * load 主对象
     * @param mainBillIdSet
     * @return
     */
    private DynamicObject[] reloadMainArr(Set<Long> mainBillIdSet) {
        QFilter filter = new QFilter("id", "in", mainBillIdSet);
        return FinApBillHandleHelper.load(new QFilter[]{filter});
    }
}
