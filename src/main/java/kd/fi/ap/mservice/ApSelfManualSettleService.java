/*
 * Manually settles payable bills against other payable bills, optionally restricted to or
 * prioritised by settlement dimensions. Ids are collected from the page rows and a scheme is built
 * from the parameters. When a dimension mode is on, dimension ids are queried up front, and in
 * only-by-dimension mode bills without one are dropped. Both sides are then reloaded with the
 * union of dimension ids and trimmed by the overridden processMain and processAsst. The dimension
 * values are filled into the VOs before selfService settles them.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.PayDimensionHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付、应付 手工核销
 */
public class ApSelfManualSettleService extends ApPayManualSettleService {

	/**
	 * Settles two lists of payable VOs; it replaces the settle service used by the parent for this
	 * pairing.
	 */
	protected ApSelfSettleService selfService = new ApSelfSettleService();

	@Override
	public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam)
			throws KDBizException {
		// 收集ID
		Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
		Set<Long> mainEntryIdSet = new HashSet<>(mainRows.length);
		for (DynamicObject main : mainRows) {
			mainBillIdSet.add(main.getLong("id"));
			mainEntryIdSet.add(main.getLong("entryid"));
		}
		Set<Long> asstBillIdSet = new HashSet<>(asstRows.length);
		Set<Long> asstEntryIdSet = new HashSet<>(asstRows.length);
		for (DynamicObject asst : asstRows) {
			asstBillIdSet.add(asst.getLong("asst_id"));
			asstEntryIdSet.add(asst.getLong("asst_entryid"));
		}
		// 核销参数VO
		SettleSchemeVO scheme = new SettleSchemeVO();
		scheme.setSettle(true);
		scheme.setManual(true);
		scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
		scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
		scheme.setSettleDate(manualParam.getSettleDate());
		scheme.setAsstAndCurSame(manualParam.isAsstAndCurSame());
		// The two dimension flags decide whether dimension ids are queried at all; with both off,
		// the maps stay empty and no dimension filling happens.
		scheme.setOnlyByDim(manualParam.isOnlyByPayDim());
		scheme.setPriorityByDim(manualParam.isPriorityByPayDim());

		// 1. 提前加载维度信息
		boolean dimSettleMode = scheme.isOnlyByDim() || scheme.isPriorityByDim();
		// 查询所有结算维度ID
		Map<Long, Long> mainDimMap = dimSettleMode
				? CommonSettleServiceHelper.queryAllDimensionIds("ap_finapbill", mainBillIdSet)
				: Collections.<Long, Long>emptyMap();
		// Both sides are queried as ap_finapbill; each map's keys are matched against bill ids by
		// the retainAll calls below.
		Map<Long, Long> asstDimMap = dimSettleMode
				? CommonSettleServiceHelper.queryAllDimensionIds("ap_finapbill", asstBillIdSet)
				: Collections.<Long, Long>emptyMap();
		// 合并所有维度ID
		Collection<Long> mainDimIds = mainDimMap.isEmpty() ? Collections.<Long>emptyList() : new HashSet<>(mainDimMap.values());
		Collection<Long> asstDimIds = asstDimMap.isEmpty() ? Collections.<Long>emptyList() : new HashSet<>(asstDimMap.values());
		// The union covers both sides' dimensions, so either side can be loaded and filled against
		// the other's dimension fields.
		Set<Long> unionDimIds = new HashSet<>(mainDimIds);
		unionDimIds.addAll(asstDimIds);

		// 2. 仅按付款维度核销处理
		if (scheme.isOnlyByDim()) {
			// 过滤掉没有维度信息的单据
			mainBillIdSet.retainAll(mainDimMap.keySet());
			// Only-by-dimension mode keeps only bills that have a dimension entry; both sets are
			// changed in place before loading.
			asstBillIdSet.retainAll(asstDimMap.keySet());
			if (mainBillIdSet.isEmpty() || asstBillIdSet.isEmpty()) {
				// Nothing is settled when either side has no bill left, since there is nothing to
				// pair.
				return; // 没有有效单据，直接返回
			}
		}

		// 3、重新加载并重置金额
		QFilter[] mainFilter = {new QFilter("id", "in", mainBillIdSet)};
		// Loading with the union dimension ids happens after the only-by-dimension filter, so
		// dropped bills are never loaded.
		DynamicObject[] mainArr = FinApBillHandleHelper.load(mainFilter, unionDimIds);

		QFilter[] asstFilter = {new QFilter("id", "in", asstBillIdSet)};
		DynamicObject[] asstArr = FinApBillHandleHelper.load(asstFilter, unionDimIds);

		// #region 处理冲核分录信息
		processMain(mainArr, mainRows, mainEntryIdSet, manualParam);
		// Amount trimming must happen before the VOs are built, since getMainListVO and
		// getAsstListVO read the reset entries.
		processAsst(asstArr, asstRows, asstEntryIdSet, manualParam);
		// #endregion

		// 4、获取主单和辅单的核销VO
		List<BillSettleVO> mainListVO = FinApBillHandleHelper.getMainListVO(mainArr, scheme);
		List<BillSettleVO> asstListVO = FinApBillHandleHelper.getAsstListVO(asstArr, scheme);
		// 处理维度VO信息
		Map<String, Map<Long, PayDimensionHelper.DimFieldMappingResult>> dimMappingCache = new HashMap<>();
		// The same cache map is passed to both fill calls, so dimension mapping results gathered
		// for the main side are available when the assist side is filled.
		if (dimSettleMode) {
			// 主单维度字段值赋值
			CommonSettleServiceHelper.fillSelfDimensionValuesByUnionDims(mainListVO, mainArr,
					"ap_finapbill", scheme.getSettleEntryParam(),
					unionDimIds, dimMappingCache);
			// 从单维度字段值赋值
			CommonSettleServiceHelper.fillSelfDimensionValuesByUnionDims(asstListVO, asstArr,
					"ap_finapbill", scheme.getSettleEntryParam(),
					unionDimIds, dimMappingCache);
		}
		// 核销执行
		selfService.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
	}

	/**
	 * Unlike the receipt pairing, total mode here skips non-positive entries instead of removing
	 * them, so they keep their stored amount.
	 */
	@Override
	protected void processMain(DynamicObject[] mainArr, DynamicObject[] mainRows, Set<Long> mainEntryIdSet,
			ManualSettleParam param) {
		// 手工核销分录参数
		int settleEntryParam = param.getSettleEntryParam();
		if (param.isTotal()) {
			// 按合计核销
			for (DynamicObject main : mainRows) {
				BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
				long id = main.getLong("id");
				for (DynamicObject mainObj : mainArr) {
					if (id != mainObj.getLong("id")) {
						continue;
					}
					// 先赋值汇率
					mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
					DynamicObjectCollection entrys = mainObj
							.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
					for (DynamicObject entry : entrys) {
						// 未锁定金额
						BigDecimal entryUnLockAmt = entry.getBigDecimal(getApEntryUnLockKey(settleEntryParam));
						// 只处理正数的
						if (entryUnLockAmt.compareTo(BigDecimal.ZERO) > 0) {
							// Example: amount 100 with unlocked 60 and 70: first entry gets 60 and
							// amount becomes 40; second gets 40 and amount becomes 0; later
							// positive entries get 0.
							if (curSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0) {
								// 此次核销金额 >= 未核销金额
								entry.set(getApEntryAmtKey(settleEntryParam), entryUnLockAmt);
								curSettleAmt = curSettleAmt.subtract(entryUnLockAmt);
							} else {
								// 本次核销完 也小于 未核销金额
								entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);
								curSettleAmt = BigDecimal.ZERO;
							}
						}
					}
				}
			}
		} else {
			for (DynamicObject mainObj : mainArr) {
				long id = mainObj.getLong("id");
				// 按分录核销
				DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
				// Backward walk so that removing an unselected entry by index does not skip the
				// next one.
				for (int i = entrys.size() - 1; i >= 0; i--) {
					DynamicObject entry = entrys.get(i);
					long entryId = entry.getLong("id");
					// 未核销金额
					BigDecimal unSettleAmt = entry.getBigDecimal(getApEntryAmtKey(settleEntryParam));
					if (mainEntryIdSet.contains(entryId)) {
						for (DynamicObject main : mainRows) {
							if (id == main.getLong("id") && entryId == main.getLong("entryid")) {
								// 先赋值汇率
								mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
								// 前台保存的页面金额
								BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
								// 取本次核销的与未核销较小的值
								int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
								// Smaller magnitude wins: stored 80 with page 50 gives 50, page
								// 120 gives 80.
								curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
								entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);
							}
						}
					} else {
						entrys.remove(i);
					}
				}
			}
		}
	}

	/**
	 * The assist side uses the same entry keys as the main side, since both are payable bills;
	 * total mode works only on negative entries, mirroring processMain.
	 */
	@Override
	protected void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet,
			ManualSettleParam param) {
		int settleEntryParam = param.getSettleEntryParam();
		if (param.isTotal()) {
			for (DynamicObject asst : asstRows) {
				BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
				long id = asst.getLong("asst_id");
				for (DynamicObject asstObj : asstArr) {
					if (id != asstObj.getLong("id")) {
						continue;
					}
					// 先赋值汇率
					asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));

					DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));

					for (DynamicObject entry : entrys) {
						// 未锁定金额
						BigDecimal entryUnLockAmt = entry.getBigDecimal(getApEntryUnLockKey(settleEntryParam));
						// 只处理负数的
						if (entryUnLockAmt.compareTo(BigDecimal.ZERO) < 0) {
							// Example: amount -50 with unlocked -30 and -40: first entry gets -30
							// and amount becomes -20; second gets -20 and amount becomes 0.
							if (curSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0) {
								// 此次核销金额 >= 未核销金额
								entry.set(getApEntryAmtKey(settleEntryParam), entryUnLockAmt);
								curSettleAmt = curSettleAmt.subtract(entryUnLockAmt);
							} else {
								// 本次核销完 也小于 未核销金额
								entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);
								curSettleAmt = BigDecimal.ZERO;
							}
						}

					}
				}
			}
		} else {
			for (DynamicObject asstObj : asstArr) {
				long id = asstObj.getLong("id");
				// 按分录核销
				DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
				// Per-entry mode keeps only selected entries, walking backwards for index-safe
				// removal.
				for (int i = entrys.size() - 1; i >= 0; i--) {
					DynamicObject entry = entrys.get(i);
					long entryId = entry.getLong("id");
					BigDecimal unSettleAmt = entry.getBigDecimal(getApEntryAmtKey(settleEntryParam));
					if (asstEntryIdSet.contains(entryId)) {
						for (DynamicObject asst : asstRows) {
							if (id == asst.getLong("asst_id") && entryId == asst.getLong("asst_entryid")) {
								// 先赋值汇率
								asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
								// 前台保存的页面金额
								BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
								// 取本次核销的与未核销较小的值
								int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
								// Caps the entry amount at the smaller magnitude of stored and
								// page values, as on the main side.
								curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
								entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);
							}
						}
					} else {
						entrys.remove(i);
					}
				}
			}
		}
	}	
}
