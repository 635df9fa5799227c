/*
 * Once payables are initialized, deletes the AI amount type with a fixed fid and moves its entry
 * rows in t_ai_amounttypeentry to another amount type that has the same fbizapp, all on the "ai"
 * route. afterExecuteSqlWithResult checks initialization and wraps the outcome of upgrade() into
 * an UpgradeResult map.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.ap.util.TxInvoker;
import kd.fi.arapcommon.db.DbMocker;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 删除 fid 为 768869429894187008 的 AI 金额类型，并将其分录归到同业务应用下的其他金额类型
 *
 */
public class AiAmountTypeUpgradePlugin implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// 应付未初始化，无需升级
		boolean isNotInit = ArApHelper.queryApIsNotInit();
		// When payables are not initialized, success is returned at once without touching the
		// database.
		if (isNotInit) {
			Map<String, Object> resultMap = new HashMap<>(4);
			resultMap.put("info", "is not need Upgrade");
			resultMap.put("success", true);
			return new UpgradeResult(resultMap);
		}
		boolean success=true;
		String log="AiAmountType Upgrade SUCCESS!";
		String el="";
		String info="AiAmountType Upgrade SUCCESS!";
		Map<String, Object> resultMap = new HashMap<>(4);
		resultMap.put("success", success);
		resultMap.put("log", log);
		resultMap.put("el", el);
		resultMap.put("info", info);
		try {
			// upgrade() rolls back its own SQL steps on an error and throws it on to this catch.
			this.upgrade();
		} catch (Exception e) {
			success = false;
			log = getStackTraceMessage(e);
			info = log;
			resultMap.put("success", success);
			resultMap.put("log", log);
			resultMap.put("el", el);
			resultMap.put("info", info);
		}
		return new UpgradeResult(resultMap);
	}

	private void upgrade() {
		// Any failure in the steps below marks the new transaction for rollback and is thrown on,
		// so the delete and the update commit together or not at all.
		try( TXHandle txHandle = TxInvoker.requiresNew()) {
			try {
				DBRoute aiRoute = DBRoute.of("ai");
				String querySql = "select fid from t_ai_amounttype where fbizapp = '+HKZHSKFXOX' and fid <> 768869429894187008";
				Long id = 0L;
				try (DataSet dataSet = DbMocker.queryDataSet("AP.QUERYSETAMOUNTTYPE", aiRoute, querySql)) {
					if (dataSet.isEmpty()) {
						return;
					}
					// 取第一个非 0 的 fid
					for (Row row : dataSet) {
						// Example: rows with fid 0 and then 42 give id 42; if every fid is 0, id
						// stays 0 and nothing is deleted.
						id = row.getLong("fid");
						if (!id.equals(0L)) {
							break;
						}
					}
				}
				if (id.equals(0L)) {
					return;
				}
				// The header row is deleted first, then its entries are repointed to the chosen
				// id.
				String delSql = "delete from t_ai_amounttype where fid = 768869429894187008";
				DbMocker.execute(aiRoute, delSql);
				String sql = "update t_ai_amounttypeentry set fid = " + id + " where fid = 768869429894187008";
				DbMocker.execute(aiRoute, sql);
			}catch (Exception ex){
				txHandle.markRollback();
				throw ex;
			}
		}
	}

	private String getStackTraceMessage(Exception e){
		return ArApHelper.getStackTraceMessage(e);
	}
}
