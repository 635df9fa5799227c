/*
 * Performs manual settlement in payables between main rows (payment bills and other main
 * documents) and auxiliary rows (receipt bills and other auxiliary documents). manualSettle splits
 * the selected rows by bill type, reloads the full bills and, if asked, first settles each side
 * against itself, positive against negative. processMain and processAsst then rewrite each loaded
 * entry's e_unsettledamt in place so that it holds the amount to settle this time, and drop
 * unselected entries in detail mode. The edited bills are turned into BillSettleVO lists and
 * passed to PayRecSettleService.settleByVO with a manual scheme. The SettleSchemeVO is shared
 * across these steps, so its settleSelf flag must be reset before the final settlement.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付模块收付款手工结算服务
 */
public class PayRecManualSettleService implements IManualSettleService {

    /**
     * A main row of PAYBILL type goes to the pay sets and any other type to the paid sets.
     * Auxiliary rows are split the same way on RECBILL.
     */
    protected static final String RECBILL = "cas_recbill";
    protected static final String PAYBILL = "cas_paybill";

    /**
     * The engine used for the final cross settlement; the second constructor lets a caller supply
     * its own.
     */
    private PayRecSettleService service;

    public PayRecManualSettleService() {
        this.service = new PayRecSettleService();
    }

    public PayRecManualSettleService(PayRecSettleService service) {
        this.service = service;
    }

    /**
     * 手工结算
     *
     * @param mainRows    主方结算明细
     * @param asstRows    辅方结算明细
     * @param manualParam 手工核销参数
     */
    @Override
    public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException {
        // Main rows are read through id, entryid and billtype, and auxiliary rows through the
        // asst_ prefixed keys. The sets remove duplicates, so a bill with several selected entries
        // is loaded once.
        Set<Long> payBillIdSet = new HashSet<Long>(mainRows.length);
        Set<Long> payEntryIdSet = new HashSet<Long>(mainRows.length);
        Set<Long> paidBillIdSet = new HashSet<Long>(mainRows.length);
        Set<Long> paidEntryIdSet = new HashSet<Long>(mainRows.length);
        for (DynamicObject mainRow : mainRows) {
            String entityName = mainRow.getString("billtype");
            if (PAYBILL.equals(entityName)) {
                // 付款单
                payBillIdSet.add(mainRow.getLong("id"));
                payEntryIdSet.add(mainRow.getLong("entryid"));
            } else {
                // 其他主方单据
                paidBillIdSet.add(mainRow.getLong("id"));
                paidEntryIdSet.add(mainRow.getLong("entryid"));
            }
        }
        Set<Long> recBillIdSet = new HashSet<Long>(asstRows.length);
        Set<Long> recEntryIdSet = new HashSet<Long>(asstRows.length);
        Set<Long> recedBillIdSet = new HashSet<Long>(asstRows.length);
        Set<Long> recedEntryIdSet = new HashSet<Long>(asstRows.length);
        for (DynamicObject asstRow : asstRows) {
            String entityName = asstRow.getString("asst_billtype");
            if (RECBILL.equals(entityName)) {
                // 收款单
                recBillIdSet.add(asstRow.getLong("asst_id"));
                recEntryIdSet.add(asstRow.getLong("asst_entryid"));
            } else {
                // 其他辅方单据
                recedBillIdSet.add(asstRow.getLong("asst_id"));
                recedEntryIdSet.add(asstRow.getLong("asst_entryid"));
            }
        }
        // One scheme serves both self settlement and the final settlement. Its settleSelf flag is
        // set before each self settlement and cleared again inside settleSelfFirst.
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
        scheme.setSettleDate(manualParam.getSettleDate());
        scheme.setAsstAndCurSame(manualParam.isAsstAndCurSame());
        // Bills are reloaded by id rather than built from the rows, so the entries and amounts
        // come from stored data.
        DynamicObject[] recArr = this.reloadRecArr(recBillIdSet);
        DynamicObject[] recedArr = this.reloadRecedArr(recedBillIdSet);
        DynamicObject[] payArr = this.reloadPayArr(payBillIdSet);
        DynamicObject[] paidArr = this.reloadPaidArr(paidBillIdSet);
        DynamicObject[] recMergeArr = (DynamicObject[]) ArrayUtils.addAll(recArr, recedArr);
        DynamicObject[] payMergeArr = (DynamicObject[]) ArrayUtils.addAll(payArr, paidArr);

        List<BillSettleVO> mainListVO = PayBillHandleHelper.getMainListVO(payMergeArr);
        List<BillSettleVO> asstListVO = RecBillHandlerHelper.getAsstListVO(recMergeArr);
        // Single settle does only the self settlement on each side and returns without any cross
        // settlement.
        if (manualParam.isSingleSettle()) {
            scheme.setSettleSelf(true);
            this.settleSelfFirst(mainListVO, asstListVO, scheme);
            return;
        }
        // 是否先自结，先自结的话，再重新获取一次最新的单据
        if ((manualParam.isSettleSelfFirst() || manualParam.isTotal()) && (!manualParam.isDiffCurrencySettle())) {
            scheme.setSettleSelf(true);
            this.settleSelfFirst(mainListVO, asstListVO, scheme);
            recArr = this.reloadRecArr(recBillIdSet);
            recedArr = this.reloadRecedArr(recedBillIdSet);
            payArr = this.reloadPayArr(payBillIdSet);
            paidArr = this.reloadPaidArr(paidBillIdSet);
        }
        // Each call edits only its own bill array but scans every row, and rows belonging to other
        // bills fail the id match.
        this.processMain(payArr, mainRows, payEntryIdSet, manualParam);
        this.processMain(paidArr, mainRows, paidEntryIdSet, manualParam);
        this.processAsst(recArr, asstRows, recEntryIdSet, manualParam);
        this.processAsst(recedArr, asstRows, recedEntryIdSet, manualParam);
        // The merged arrays and VOs are rebuilt after processing, so the settlement uses the
        // rewritten e_unsettledamt values and the reduced entry lists.
        recMergeArr = (DynamicObject[]) ArrayUtils.addAll(recArr, recedArr);
        payMergeArr = (DynamicObject[]) ArrayUtils.addAll(payArr, paidArr);
        mainListVO = PayBillHandleHelper.getMainListVO(payMergeArr);
        asstListVO = RecBillHandlerHelper.getAsstListVO(recMergeArr);
        this.service.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
    }

    /**
     * 单边自结核销
     *
     * @param mainListVO 主方结算数据
     * @param asstListVO 辅方结算数据
     * @param scheme     结算方案
     */
    private void settleSelfFirst(List<BillSettleVO> mainListVO, List<BillSettleVO> asstListVO, SettleSchemeVO scheme) {
        // 先半边自结
        List<BillSettleVO> mainPositiveList = this.getPositiveList(mainListVO);
        // Each side is self-settled only when it has both a positive and a negative list; if
        // either list is empty, that side is skipped. The main side uses a local
        // PaySelfSettleService, and the auxiliary side is dispatched to the ar "recself" service.
        List<BillSettleVO> mainNegativeList = this.getNegativeList(mainListVO);
        if (mainPositiveList.size() > 0 && mainNegativeList.size() > 0) {
            PaySelfSettleService apSelfService = new PaySelfSettleService();
            apSelfService.settleByVO(mainPositiveList, mainNegativeList, scheme, SettleTypeEnum.MANUAL.getValue());
        }
        List<BillSettleVO> asstPositiveList = this.getPositiveList(asstListVO);
        List<BillSettleVO> asstNegativeList = this.getNegativeList(asstListVO);
        if (asstPositiveList.size() > 0 && asstNegativeList.size() > 0) {
            DispatchServiceHelper.invokeBizService("fi", "ar", "recself", "settleByVO", new Object[]{asstPositiveList,
                    asstNegativeList, scheme, SettleTypeEnum.MANUAL.getValue()});
        }
        // 重置自结标识
        scheme.setSettleSelf(false);
    }

    /**
     * 处理主方单据的本次结算金额
     *
     * @param mainArr        主方单据
     * @param mainRows       主方结算明细
     * @param mainEntryIdSet 选中的主方分录主键
     * @param param          核销参数
     */
    protected void processMain(DynamicObject[] mainArr, DynamicObject[] mainRows, Set<Long> mainEntryIdSet, ManualSettleParam param) {
        // In total mode, each row's cursettleamt is an amount for the whole bill, spread over its
        // entries in order. For example, 100 over unsettled amounts 60, 70 and 50: 60 stays whole
        // and 40 remains, 70 becomes 40 and 0 remains, and 50 becomes 0.
        if (param.isTotal()) {
            for (DynamicObject mainRow : mainRows) {
                BigDecimal curSettleAmt = mainRow.getBigDecimal("cursettleamt");
                long id = mainRow.getLong("id");
                for (DynamicObject mainObj : mainArr) {
                    if (id == mainObj.getLong("id")) {
                        // 汇率覆盖
                        mainObj.set("exchangerate", mainRow.getBigDecimal("exchangerate"));
                        DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entrys) {
                            BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
                            // Entries with a negative unsettled amount keep their value and do not
                            // use up curSettleAmt.
                            if (entryUnSettleAmt.compareTo(BigDecimal.ZERO) < 0) {
                                // 未结算金额为负的分录不做处理
                                continue;
                            } else {
                                // On payment bills, an entry from another settlement organisation,
                                // or whose payment type is missing or does not allow partial
                                // payment, is set to zero. It therefore takes no part in the
                                // settlement and does not use up curSettleAmt.
                                if (PAYBILL.equals(mainObj.getDataEntityType().getName())
                                        && (!param.getOrgPk().equals(entry.get("settleorg.id"))
                                        || ObjectUtils.isEmpty(entry.getDynamicObject("e_paymenttype"))
                                        || !entry.getDynamicObject("e_paymenttype").getBoolean("ispartpayment"))) {
                                    // 非当前结算组织或不支持部分付款的分录，都置为0，不进行部分结算
                                    entry.set("e_unsettledamt", BigDecimal.ZERO);
                                    continue;
                                }
                                // If the remaining amount covers the entry in absolute value, the
                                // entry settles in full and the remainder shrinks. Otherwise the
                                // entry takes whatever is left and the remainder drops to zero.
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
            }
        } else {
            // In detail mode, only the selected entries stay in each bill. Each one gets its row's
            // amount, capped by the entry's unsettled amount.
            for (DynamicObject mainObj : mainArr) {
                long id = mainObj.getLong("id");
                DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection("entry");
                // The loop walks backwards so that remove(i) never shifts an entry that has not
                // been visited yet.
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                    // Entry ids are checked against the set built from every main row, and the
                    // matching row must then agree on both bill id and entry id.
                    if (mainEntryIdSet.contains(entryId)) {
                        for (DynamicObject mainRow : mainRows) {
                            if (id == mainRow.getLong("id") && entryId == mainRow.getLong("entryid")) {
                                // 本次结算金额不超过未结算金额
                                mainObj.set("exchangerate", mainRow.getBigDecimal("exchangerate"));
                                BigDecimal curSettleAmt = mainRow.getBigDecimal("curSettleAmt");
                                // The cap compares absolute values and keeps the smaller, with its
                                // own sign: unsettled 50 and requested 80 gives 50, while
                                // unsettled -50 and requested -30 gives -30.
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                                entry.set("e_unsettledamt", curSettleAmt);
                            }
                        }
                    } else {
                        // 剔除没有选中的行
                        entrys.remove(i);
                    }
                }
            }
        }
    }

    /**
     * 处理辅方单据的本次结算金额
     *
     * @param recArr     辅方单据
     * @param rows       辅方结算明细
     * @param entryIdSet 选中的辅方分录主键
     * @param param      核销参数
     */
    private void processAsst(DynamicObject[] recArr, DynamicObject[] rows, Set<Long> entryIdSet, ManualSettleParam param) {
        // This spreads each auxiliary row's asst_cursettleamt over its bill's entries, like
        // processMain. Here, though, entries with a negative unsettled amount are not skipped and
        // go through the same subtraction.
        if (param.isTotal()) {
            for (DynamicObject row : rows) {
                BigDecimal curSettleAmt = row.getBigDecimal("asst_cursettleamt");
                long id = row.getLong("asst_id");
                for (DynamicObject obj : recArr) {
                    if (id == obj.getLong("id")) {
                        // 汇率覆盖
                        obj.set("exchangerate", row.getBigDecimal("asst_exchangerate"));
                        DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entrys) {
                            BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
                            // On receipt bills, an entry whose e_settleorg differs from the
                            // current organisation, or whose receiving type is missing or does not
                            // allow partial receipt, is set to zero and does not use up
                            // curSettleAmt.
                            if (RECBILL.equals(obj.getDataEntityType().getName())
                                    && (!param.getOrgPk().equals(entry.get("e_settleorg.id"))
                                    || ObjectUtils.isEmpty(entry.getDynamicObject("e_receivingtype"))
                                    || !entry.getDynamicObject("e_receivingtype").getBoolean("ispartreceivable"))) {
                                // 非当前结算组织或不支持部分收款的分录，都置为0，不进行部分结算
                                entry.set("e_unsettledamt", BigDecimal.ZERO);
                                continue;
                            }
                            // For example, 100 over unsettled amounts 30 and 90: the first entry
                            // stays 30 and 70 remains, and the second becomes 70.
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
            // Detail mode for the auxiliary side keeps only the selected entries, matched through
            // asst_id and asst_entryid.
            for (DynamicObject obj : recArr) {
                long id = obj.getLong("id");
                DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entry");
                // The loop walks backwards so that removing by index leaves the unvisited entries
                // in place.
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                    if (entryIdSet.contains(entryId)) {
                        for (DynamicObject row : rows) {
                            if (id == row.getLong("asst_id") && entryId == row.getLong("asst_entryid")) {
                                obj.set("exchangerate", row.getBigDecimal("asst_exchangerate"));
                                BigDecimal curSettleAmt = row.getBigDecimal("asst_cursettleamt");
                                // The smaller absolute value wins and keeps its sign. For example,
                                // unsettled 40 and requested 25 sets the entry to 25.
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                                entry.set("e_unsettledamt", curSettleAmt);
                            }
                        }
                    } else {
                        // 剔除没有选中的行
                        entrys.remove(i);
                    }
                }
            }
        }
    }
}
