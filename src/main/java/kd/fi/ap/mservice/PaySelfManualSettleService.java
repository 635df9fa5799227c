/*
 * Runs a manual settlement inside payment documents, taking main and assistant rows from a
 * request. Each side's rows are split by bill type into payment-bill ids and other (paid) ids,
 * plus selected entry ids, and the bills are reloaded and merged into one array per side.
 * processMain and processAsst then edit those reloaded objects in place: they drop or trim entries
 * and overwrite e_unsettledamt with the amount to settle. The same arrays are then turned into
 * BillSettleVO lists, filtered by sign and passed with a manual SettleSchemeVO to
 * selfService.settleByVO.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 付款单单据内核销
 */
public class PaySelfManualSettleService extends PayRecManualSettleService {

    /** 自身核销-付款单单据内服务 */
    protected PaySelfSettleService selfService = new PaySelfSettleService();

    @SuppressWarnings("unchecked")
    @Override
    public void  manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException {
        // Each row adds its id to the payment-bill set or the paid set according to billtype,
        // while entry ids of both kinds share one set. Sets collapse a bill id that repeats when
        // several of its entries are selected.
        Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
        Set<Long> mainEntryIdSet = new HashSet<>(mainRows.length);
        Set<Long> mainPaidIdSet = new HashSet<>(mainRows.length);
        for (DynamicObject mainRow : mainRows) {
            String entityName = mainRow.getString("billtype");
            if ("cas_paybill".equals(entityName)) {
                mainBillIdSet.add(mainRow.getLong("id"));
            } else {
                mainPaidIdSet.add(mainRow.getLong("id"));
            }
            mainEntryIdSet.add(mainRow.getLong("entryid"));
        }

        Set<Long> asstBillIdSet = new HashSet<>(asstRows.length);
        Set<Long> asstEntryIdSet = new HashSet<>(asstRows.length);
        Set<Long> asstPaidIdSet = new HashSet<>(asstRows.length);
        // Assistant rows carry the same data under asst_-prefixed keys and are split the same way.
        for (DynamicObject asst : asstRows) {
            String entityName = asst.getString("asst_billtype");
            if ("cas_paybill".equals(entityName)) {
                asstBillIdSet.add(asst.getLong("asst_id"));
            } else {
                asstPaidIdSet.add(asst.getLong("asst_id"));
            }
            asstEntryIdSet.add(asst.getLong("asst_entryid"));
        }

        /* 组织参数 */
        SettleSchemeVO scheme = new SettleSchemeVO();
        // The scheme is always a manual settle; currency, entry, date and same-assistant options
        // come straight from manualParam.
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
        scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
        scheme.setSettleDate(manualParam.getSettleDate());
        scheme.setAsstAndCurSame(manualParam.isAsstAndCurSame());

        // 变换为单据数组
        // 付款单
        DynamicObject[] mainArr = reloadPayArr(mainBillIdSet);
        // 已付单据
        DynamicObject[] mainPaidArr = reloadPaidArr(mainPaidIdSet);
        // 付款单
        DynamicObject[] asstArr = reloadPayArr(asstBillIdSet);
        // 已付单据
        DynamicObject[] asstPaidArr = reloadPaidArr(asstPaidIdSet);

        // 付款单+已付单
        DynamicObject[] mainMergeArr = (DynamicObject[]) ArrayUtils.addAll(mainArr, mainPaidArr);
        // Payment bills come first, followed by paid bills, so each side is handled below as a
        // single array whatever its bill types.
        DynamicObject[] asstMergeArr = (DynamicObject[]) ArrayUtils.addAll(asstArr, asstPaidArr);

        // Both calls change the objects in mainMergeArr and asstMergeArr, and the VO conversion
        // below reads those same arrays, so they must run first.
        processMain(mainMergeArr, mainRows, mainEntryIdSet, manualParam);
        processAsst(asstMergeArr, asstRows, asstEntryIdSet, manualParam);

        // 转换为核销VO
        List<BillSettleVO> mainListVO = PayBillHandleHelper.getMainListVO(mainMergeArr);
        List<BillSettleVO> asstListVO = PayBillHandleHelper.getAsstListVO(asstMergeArr);
        // 过滤不符合要求的数据
        mainListVO = mainListVO.stream().filter(mainVo -> mainVo.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
        asstListVO = asstListVO.stream().filter(asstVo -> asstVo.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) < 0).collect(Collectors.toList());
        selfService.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
    }

    /**
     * 处理被核销方
     * @param asstArr 被核销方单据
     * @param asstRows 前端请求报文
     * @param asstEntryIdSet 被核销方分录id
     * @param param 上游传参
     */
    protected void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet, ManualSettleParam param) {
        // In total mode each request row's asst_cursettleamt is spread over every entry of its
        // bill in order, instead of being matched entry by entry.
        if (param.isTotal()) {
            for (DynamicObject asst : asstRows) {
                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
                long id = asst.getLong("asst_id");
                for (DynamicObject asstObj : asstArr) {
                    // Matching is by bill id only, so a bill id that appears in several request
                    // rows is processed once per row.
                    if (id != asstObj.getLong("id")) {
                        continue;
                    }
                    // The request's exchange rate replaces the one on the reloaded bill.
                    asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                    DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entrys) {
                        BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");

                        // Entries with a positive unsettled amount are left as they are, and only
                        // zero or negative entries take part in the distribution.
                        if (entryUnSettleAmt.compareTo(BigDecimal.ZERO) > 0) {
                            continue;
                        }
                        // For payment bills an entry is zeroed, which removes it from the
                        // settlement, when its settle org differs from the request org, it has no
                        // payment type, or its payment type is not part-payment. Other bill types
                        // skip this check.
                        if (("cas_paybill".equals(asstObj.getDataEntityType().getName())
                                && (!param.getOrgPk().equals(entry.get("settleorg.id"))
                                || ObjectUtils.isEmpty(entry.getDynamicObject("e_paymenttype"))
                                || !entry.getDynamicObject("e_paymenttype").getBoolean("ispartpayment")))) {
                            entry.set("e_unsettledamt", BigDecimal.ZERO);
                            continue;
                        }
                        // With both values negative, cur -150 over entries -100 and -80: first 150
                        // ≥ 100 keeps -100 and leaves cur -50; second 50 < 80 sets the entry to
                        // -50 and cur to 0. Every later nonzero entry is then set to 0.
                        if (curSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
                            curSettleAmt = curSettleAmt.subtract(entryUnSettleAmt);
                        } else {
                            entry.set("e_unsettledamt", curSettleAmt);
                            curSettleAmt = BigDecimal.ZERO;
                        }

                    }

                }
            }

        } else {

            // In detail mode only the requested entries survive, each capped at its own request
            // amount.
            for (DynamicObject asstObj : asstArr) {
                long id = asstObj.getLong("id");
                DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
                // 从后往前遍历，便于删除
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                    // The set holds entry ids from all bills. The inner loop also checks the bill
                    // id before it applies a row.
                    if (asstEntryIdSet.contains(entryId)) {
                        // 核销请求中的分录
                        for (DynamicObject asst : asstRows) {
                            if ((id == asst.getLong("asst_id")) && (entryId == asst.getLong("asst_entryid"))) {
                                asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                                BigDecimal curSettleAmt = asst.getBigDecimal("asst_curSettleAmt");
                                // The smaller absolute value wins: unsettled -80 with request -100
                                // gives -80, and unsettled -120 with request -100 gives -100.
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                curSettleAmt = (comparevalue >= 0) ? curSettleAmt : unSettleAmt;
                                entry.set("e_unsettledamt", curSettleAmt);
                            }
                        }
                    } else {// 不在的
                        entrys.remove(i);
                    }
                }
            }

        }
    }

}
