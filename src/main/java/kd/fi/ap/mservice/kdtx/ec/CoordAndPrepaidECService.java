/*
 * Runs, as the execute step of a distributed-transaction EC service, two bill operations on the
 * entity named by entityKey: "recpaycoordination" for coordFinPks, then "pushtoar" for prePaidPks.
 * Before either runs, kickOutExceutTarBills removes in place every source id that already has a
 * matching generated bill, so both operations see only the filtered collections. If an operation
 * fails, cleanupDirtyData removes BOTP links that point at target bills no longer present, and
 * then the operation's exception is rethrown to the transaction framework.
 */
package kd.fi.ap.mservice.kdtx.ec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.tx.TXMocker;

/**
 * 分布式事务 EC 服务：执行收付协同与预付下推操作，失败时清理残留的 BOTP 关系
 *
 */
public class CoordAndPrepaidECService extends BaseECService {
	private static final Log logger = LogFactory.getLog(CoordAndPrepaidECService.class);

	@Override
	protected DtxResponse doExecute(Object param, Object context) {
		// The caller must put coordFinPks as a mutable List<Long>, prePaidPks as a mutable
		// Set<Long>, and entityKey into the param; either id collection may be null, and both are
		// shrunk in place by kickOutExceutTarBills before use.
		CommonParam commonParam = (CommonParam) param;
		List<Long> coordFinPks = (List<Long>) commonParam.get("coordFinPks");
		Set<Long> prePaidPks = (Set<Long>) commonParam.get("prePaidPks");
		String entityKey = (String) commonParam.get("entityKey");

		// 剔除已经生成目标单的源单
		this.kickOutExceutTarBills(coordFinPks, prePaidPks, entityKey);

		// 执行 recpaycoordination 操作
		if (coordFinPks != null && coordFinPks.size() > 0) {
			// A null list, or one emptied by the filtering, skips this operation; assertResult
			// turns an unsuccessful OperationResult into an exception that lands in the catch
			// below.
			try {
				OperationResult opResult = OperationServiceHelper.executeOperate("recpaycoordination", entityKey,
						coordFinPks.toArray(), OperateOption.create());
				OperationHelper.assertResult(opResult);
			} catch (Exception e) {
				logger.warn("CoordAndPrepaidECService recpaycoordination failed, entityKey=" + entityKey, e);
				// Cleanup runs before the rethrow and catches its own errors, so the exception
				// that propagates is the operation's failure, not a cleanup error.
				this.cleanupDirtyData(coordFinPks, entityKey);
				throw e;
			}
		}

		// 执行 pushtoar 操作
		if (prePaidPks != null && prePaidPks.size() > 0) {
			// Runs only after coordination has succeeded; a failure here cleans links for the
			// prepaid ids only, copied into a list because cleanupDirtyData takes a List.
			try {
				OperationResult result = OperationServiceHelper.executeOperate("pushtoar", entityKey,
						prePaidPks.toArray(), OperateOption.create());
				OperationHelper.assertResult(result);
			} catch (Exception e) {
				logger.warn("CoordAndPrepaidECService pushtoar failed, entityKey=" + entityKey, e);
				this.cleanupDirtyData(new ArrayList<>(prePaidPks), entityKey);
				throw e;
			}
		}
		
		logger.info("CoordAndPrepaidECService doExcute end ");
		// Returns null on success; failure is signalled only by the rethrown exception.
		return null;
	}

	/**
	 * 事务回滚后清理 BOTP 关系中因目标单回滚而残留的脏数据。
	 * 直接从 BOTP 关系表查目标单据，再判断哪些目标单据在回滚后已不存在。
	 */
	private void cleanupDirtyData(List<Long> sourcePks, String entityKey) {
		try {
			String targetEntityKey;
			// Maps the source entity to the entity its bills are generated into: ap_finapbill and
			// ar_finarbill map to each other, and ap_busbill maps to ar_busbill; any other key
			// makes cleanup a no-op.
			switch (entityKey) {
				case "ap_finapbill":
					targetEntityKey = "ar_finarbill";
					break;
				case "ar_finarbill":
					targetEntityKey = "ap_finapbill";
					break;
				case "ap_busbill":
					targetEntityKey = "ar_busbill";
					break;
				default:
					logger.warn("CoordAndPrepaidECService cleanupDirtyData: unknown entityKey=" + entityKey);
					return;
			}

			// 查 BOTP 关系表中源单对应的目标单据
			Map<String, HashSet<Long>> targetBillsMap = BFTrackerServiceHelper.findTargetBills(
					entityKey, sourcePks.toArray(new Long[0]));
			// findTargetBills groups target ids by entity key; only the group for targetEntityKey
			// is examined.
			Set<Long> tarBillIds = targetBillsMap.get(targetEntityKey);
			if (tarBillIds == null || tarBillIds.isEmpty()) {
				logger.info("CoordAndPrepaidECService cleanupDirtyData: no BOTP relations found for " + entityKey);
				return;
			}

			// 查目标单据中哪些仍然存在
			Set<Long> existingTarBillIds;
			// The existence query runs inside its own requiresNew handle, separate from the
			// transaction of the failed operation.
			try (TXHandle txh = TXMocker.requiresNew("cleanupDirtyData_query")) {
				DynamicObjectCollection existingBills = QueryServiceHelper.query(targetEntityKey, "id",
						new QFilter[] { new QFilter("id", "in", tarBillIds) });
				existingTarBillIds = existingBills.stream().map(b -> b.getLong("id")).collect(Collectors.toSet());
			}

			// 找出 BOTP 关系表中关联但已回滚不存在的目标单号
			Set<Long> orphanedTarBillIds = new HashSet<>(tarBillIds);
			// Example: links to targets {10, 11} where only 11 is still found leave {10} as
			// orphaned.
			orphanedTarBillIds.removeAll(existingTarBillIds);

			if (orphanedTarBillIds.isEmpty()) {
				logger.info("CoordAndPrepaidECService cleanupDirtyData: no orphaned BOTP relations to clean for "
						+ entityKey);
				return;
			}

			// 清理这些孤立的 BOTP 关系
			Set<Long> srcBillIds = new HashSet<>(sourcePks);
			// Only links between these source ids and the orphaned targets are removed; targets
			// that still exist keep their links.
			BOTPHelper.cleanTransferBotpRelation(targetEntityKey, srcBillIds, orphanedTarBillIds);
			logger.info("CoordAndPrepaidECService: cleaned up BOTP relations for " + orphanedTarBillIds.size()
					+ " rolled-back target bills of " + targetEntityKey);
		} catch (Exception cleanupEx) {
			logger.warn("CoordAndPrepaidECService cleanupDirtyData failed", cleanupEx);
		}
	}

	/**
	 * Filters coordFinPks and prePaidPks in place against bills already generated from them, with
	 * a different rule per entityKey; any other key leaves both collections unchanged.
	 */
	private void kickOutExceutTarBills(List<Long> coordFinPks, Set<Long> prePaidPks, String entityKey) {
		switch (entityKey) {
			case "ap_finapbill":
				// 剔除掉已经生成应收单的元素
				if (coordFinPks != null) {
					// Example: coordFinPks [1, 2, 3] with an ar_finarbill whose sourcebillid is 2
					// and relationpay is true leaves [1, 3].
					DynamicObjectCollection coorArbills = QueryServiceHelper.query("ar_finarbill",
							"sourcebillid,relationpay",
							new QFilter[] { new QFilter("sourcebillid", "in",
									coordFinPks.stream().map(t -> String.valueOf(t)).collect(Collectors.toList()))
											.and(new QFilter("relationpay", "=", Boolean.TRUE)) });
					if (coorArbills.size() > 0) {
						List<Long> arIds = coorArbills.stream().map(t -> t.getLong("sourcebillid"))
								.collect(Collectors.toList());
						coordFinPks.removeAll(arIds);
					}
				}
				// Prepaid ids are dropped when an ar_finarbill of bill type arfin_other_BT_S with
				// relationpay false already carries them as sourcebillid.
				if (prePaidPks != null) {
					// 剔除预收单
					DynamicObjectCollection preArbills = QueryServiceHelper.query("ar_finarbill",
							"sourcebillid,relationpay",
							new QFilter[] {
									new QFilter("sourcebillid", "in",
											prePaidPks.stream().map(t -> String.valueOf(t)).collect(Collectors.toSet()))
													.and(new QFilter("billtype.number", "=", "arfin_other_BT_S"))
													.and(new QFilter("relationpay", "=", Boolean.FALSE))
							});
					Set<Long> arIds = preArbills.stream().map(t -> t.getLong("sourcebillid"))
							.collect(Collectors.toSet());
					prePaidPks.removeAll(arIds);
				}
				break;
			// 不处理预收，剔除已经生成应付单的单据
			case "ar_finarbill":
				// For receivable bills only coordination ids are filtered, against ap_finapbill
				// rows with relationpay true; prePaidPks is left as passed.
				if (coordFinPks != null) {
					DynamicObjectCollection coorArbills = QueryServiceHelper.query("ap_finapbill",
							"sourcebillid,relationpay",
							new QFilter[] { new QFilter("sourcebillid", "in", coordFinPks)
									.and(new QFilter("relationpay", "=", Boolean.TRUE)) });
					if (coorArbills.size() > 0) {
						List<Long> arIds = coorArbills.stream().map(t -> t.getLong("sourcebillid"))
								.collect(Collectors.toList());
						coordFinPks.removeAll(arIds);
					}
				}
				break;
			case "ap_busbill":
				// For business payable bills only prepaid ids are filtered, against ar_busbill
				// rows of bill type ar_busbill_other_BT_S; coordFinPks is left as passed.
				if (prePaidPks != null) {
					DynamicObjectCollection preArbills = QueryServiceHelper.query("ar_busbill",
							"sourcebillid",
							new QFilter[] {
									new QFilter("sourcebillid", "in",
											prePaidPks.stream().map(t -> String.valueOf(t)).collect(Collectors.toSet()))
													.and(new QFilter("billtype.number", "=", "ar_busbill_other_BT_S"))
							});
					Set<Long> arIds = preArbills.stream().map(t -> t.getLong("sourcebillid"))
							.collect(Collectors.toSet());
					prePaidPks.removeAll(arIds);
				}
				break;
			default:
				break;
		}
	}
}
