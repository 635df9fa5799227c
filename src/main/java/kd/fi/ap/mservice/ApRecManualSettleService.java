/*
 * Prepares and runs a manual settlement between payable bills, loaded through
 * FinApBillHandleHelper, and assist bills that are split by asst_billtype into cas_recbill
 * receipts and a second group. The page rows only supply ids, entry ids, exchange rates and
 * entered amounts. Those values are written onto freshly reloaded bills, which processMain and
 * processAsst trim and reset in place. The prepared bills are then turned into settle VOs and
 * handed to the injected settle service under the manual settle type.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付、收款手工核销
 */
public class ApRecManualSettleService implements IManualSettleService {

	/**
	 * Bill type that routes an assist row into the receipt group in manualSettle; any other
	 * asst_billtype value goes to the second group.
	 */
	public static final String ASST_RECBILL = "cas_recbill";

	/**
	 * Does the actual settlement; manualSettle only prepares bills and VOs before calling
	 * settleByVO on it.
	 */
	private ApRecSettleService service;

	public ApRecManualSettleService() {
		service = new ApRecSettleService();
	}

	/**
	 * Lets a caller supply the settle service instead of the default instance built by the
	 * no-argument constructor.
	 */
	public ApRecManualSettleService(ApRecSettleService service) {
		this.service = service;
	}

	@Override
	public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException {
		// 收集ID
		Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
		// Entry ids from all bills share one set, so per-entry processing checks membership first
		// and then pairs bill id with entry id against the rows.
		Set<Long> mainEntryIdSet = new HashSet<>(mainRows.length);
		for (DynamicObject main : mainRows) {
			mainBillIdSet.add(main.getLong("id"));
			mainEntryIdSet.add(main.getLong("entryid"));
		}

		Set<Long> recBillIdSet = new HashSet<>(asstRows.length);
		Set<Long> recEntryIdSet = new HashSet<>(asstRows.length);

		Set<Long> recedBillIdSet = new HashSet<>(asstRows.length);
		Set<Long> recedEntryIdSet = new HashSet<>(asstRows.length);

		// Each assist row lands in exactly one group by its bill type, so the two reloads below
		// never load the same row's bill id twice.
		for (DynamicObject asst : asstRows) {
			String entityName = asst.getString("asst_billtype");
			if (ASST_RECBILL.equals(entityName)) {
				recBillIdSet.add(asst.getLong("asst_id"));
				recEntryIdSet.add(asst.getLong("asst_entryid"));
			} else {
				recedBillIdSet.add(asst.getLong("asst_id"));
				recedEntryIdSet.add(asst.getLong("asst_entryid"));
			}
		}

		// 重新加载并重置金额
		DynamicObject[] mainArr = reloadMainArr(mainBillIdSet);

		DynamicObject[] recArr = reloadRecArr(recBillIdSet);

		DynamicObject[] recedArr = reloadRecedArr(recedBillIdSet);

		// Must run after reloading and before getMainListVO, because it removes entries and
		// overwrites amounts that the VO conversion then reads.
		processMain(mainArr, mainRows, mainEntryIdSet, manualParam);

		// Both calls get every assist row; rows whose asst_id is not in the passed array match
		// nothing, so each group only takes its own amounts.
		processAsst(recArr, asstRows, recEntryIdSet, manualParam);
		processAsst(recedArr, asstRows, recedEntryIdSet, manualParam);

		SettleSchemeVO scheme = new SettleSchemeVO();
		scheme.setSettle(true);
		scheme.setManual(true);
		scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
		scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
		scheme.setSettleDate(manualParam.getSettleDate());
		scheme.setAsstAndCurSame(manualParam.isAsstAndCurSame());
		// Both groups are merged and sorted by bizdate ascending, so assist VOs reach settlement
		// earliest business date first, whatever the group; a non-receipt dated earlier precedes a
		// receipt dated later.
		DynamicObject[] recMergeArr = (DynamicObject[]) ArrayUtils.addAll(recArr, recedArr);
		Arrays.sort(recMergeArr, new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				return o1.getDate("bizdate").compareTo(o2.getDate("bizdate"));
			}
		});
		List<BillSettleVO> mainListVO = FinApBillHandleHelper.getMainListVO(mainArr, scheme);
		List<BillSettleVO> asstListVO = RecBillHandlerHelper.getAsstListVO(recMergeArr);
		service.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
	}

	/**
	 * Total mode spreads one page amount per row across a bill's entries; per-entry mode keeps
	 * only the selected entries and caps each one's amount.
	 */
	private void processMain(DynamicObject[] mainArr, DynamicObject[] mainRows, Set<Long> mainEntryIdSet, ManualSettleParam param) {
		// 手工核销分录参数
		int settleEntryParam = param.getSettleEntryParam();

		if (param.isTotal()) {
			// 按合计核销
			for (DynamicObject main : mainRows) {
				BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
				long id = main.getLong("id");
				for (DynamicObject mainObj : mainArr) {
					// In total mode rows match bills by bill id only, so the row amount is spread
					// over all remaining entries of that bill in collection order.
					if (id != mainObj.getLong("id")) {
						continue;
					}
					// 先赋值汇率
					mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));

					DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
					Iterator<DynamicObject> iterator = entrys.iterator();
					while (iterator.hasNext()) {
						DynamicObject entry = iterator.next();
						// 未锁定金额
						BigDecimal entryUnLockAmt = entry.getBigDecimal(getApEntryUnLockKey(settleEntryParam));
						// Only entries with a zero or negative unlocked amount survive total mode;
						// positive ones are removed from the bill before settlement.
						if (entryUnLockAmt.compareTo(BigDecimal.ZERO) > 0) {
							// 过滤掉正数的
							iterator.remove();
							continue;
						}
						// Example: amount -100, unlocked -60 then -70: first entry gets -60 and
						// amount becomes -40; second gets -40 and amount becomes 0; any later
						// entry gets 0.
						if (curSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0) {
							// 此次核销金额 >= 未核销金额
							entry.set(getApEntryAmtKey(settleEntryParam), entryUnLockAmt);
							curSettleAmt = curSettleAmt.subtract(entryUnLockAmt);
						} else {
							// 本次核销完 也小于  未核销金额

							entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);
							curSettleAmt = BigDecimal.ZERO;
						}
					}

				}
			}
		} else {
			for (DynamicObject mainObj : mainArr) {
				long id = mainObj.getLong("id");
				// 按分录核销
				DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
				// Walks backwards so removing by index never shifts an entry that has not been
				// visited yet.
				for (int i = entrys.size() - 1; i >= 0; i--) {
					DynamicObject entry = entrys.get(i);
					long entryId = entry.getLong("id");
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
								// Keeps whichever value has the smaller magnitude: stored 80 and
								// page 50 gives 50, stored 80 and page 120 gives 80.
								curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
								entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);
							}
						}
					} else {
						// Entries the page did not select are dropped, so only selected entries
						// take part in settlement.
						entrys.remove(i);
					}
				}
			}
		}
	}

	/**
	 * Same two modes as processMain, applied to assist bills through the entry collection and
	 * e_unsettledamt, with page values read from the asst_ fields.
	 */
	private void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet, ManualSettleParam param) {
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

					DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
					Iterator<DynamicObject> iterator = entrys.iterator();
					while (iterator.hasNext()) {
						DynamicObject entry = iterator.next();
						BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
						// Total mode removes negative assist entries, the reverse sign rule of
						// processMain.
						if (entryUnSettleAmt.compareTo(BigDecimal.ZERO) < 0) {
							// 过滤掉负数的
							iterator.remove();
							continue;
						}

						// 收款单分录结算组织不一致或收款类型不可预收时，直接赋0
						if ("cas_recbill".equals(asstObj.getDataEntityType().getName())
								&& (!param.getOrgPk().equals(entry.get("e_settleorg.id"))   // 结算组织
										|| ObjectUtils.isEmpty(entry.getDynamicObject("e_receivingtype")) || !entry.getDynamicObject("e_receivingtype").getBoolean("ispartreceivable"))) {
							// A receipt entry whose settlement org differs from the param org, or
							// whose receiving type is missing or not ispartreceivable, is set to
							// zero without consuming any page amount.
							entry.set("e_unsettledamt", BigDecimal.ZERO);
							continue;
						}

						// A fully covered entry keeps its whole unsettled amount; only the entry
						// where the page amount runs out is reduced. Example: 100 against 60 and
						// 70 leaves 60, then sets 40, then 0 for the rest.
						if (curSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
							// 此次核销金额 >= 未核销金额
							curSettleAmt = curSettleAmt.subtract(entryUnSettleAmt);
						} else {
							// 本次核销完 也小于  未核销金额
							entry.set("e_unsettledamt", curSettleAmt);
							curSettleAmt = BigDecimal.ZERO;
						}
					}
				}
			}
		} else {
			for (DynamicObject asstObj : asstArr) {
				long id = asstObj.getLong("id");
				// 按分录核销
				DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
				// Backward walk for the same index-safe removal as in processMain.
				for (int i = entrys.size() - 1; i >= 0; i--) {
					DynamicObject entry = entrys.get(i);
					long entryId = entry.getLong("id");
					BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
					if (asstEntryIdSet.contains(entryId)) {
						for (DynamicObject asst : asstRows) {
							if (id == asst.getLong("asst_id") && entryId == asst.getLong("asst_entryid")) {
								// 先赋值汇率
								asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
								// 前台保存的页面金额
								BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
								// 取本次核销的与未核销较小的值
								int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
								curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
								entry.set("e_unsettledamt", curSettleAmt);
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
	 * Protected so a subclass can change how payable bills are reloaded; the whole bill is loaded
	 * and later trimmed by processMain.
	 */
	protected DynamicObject[] reloadMainArr(Set<Long> mainBillIdSet) {
		QFilter[] filter = {new QFilter("id", "in", mainBillIdSet)};
		return FinApBillHandleHelper.load(filter);
	}
}
