/*
 * For payables not yet initialized, inserts the configuration row newApplyPayCurrency = true into
 * t_ap_stdconfig before the upgrade SQL runs, with a localized description.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.db.DbMocker;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 新客户隐藏付款申请付款币别
 */
public class ApNewApplyPayCurrencyUpgradePlugin implements IUpgradeService{

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// 应付已初始化，无需升级
		boolean isNotInit = ArApHelper.queryApIsNotInit();
		// Payables that are already initialized keep their current setting and return success
		// untouched.
		if (!isNotInit) {
			Map<String, Object> resultMap = new HashMap<>(8);
			resultMap.put("info", "is not need Upgrade");
			resultMap.put("success", true);
			return new UpgradeResult(resultMap);
		}
		boolean success=true;
		String log="ApNewApplyPayCurrencyUpgradePlugin Upgrade SUCCESS!";
		String el="";
		try {
			String desc = ResManager.loadKDString("新客户隐藏付款申请付款币别。", "ApNewApplyPayCurrencyUpgradePlugin_0",
					"fi-ap-mservice");
			// 转义单引号，避免破坏 SQL 字面量
			String safeDesc = desc == null ? null : desc.replace("'", "''");
			// IF NOT EXISTS keeps a rerun from inserting a second row for the key; the
			// description's quotes are doubled above because the text is concatenated into the SQL
			// literal.
			String insertSql = " IF NOT EXISTS (SELECT 1 FROM T_AP_STDCONFIG WHERE FKEY = 'newApplyPayCurrency')"
					+ " INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (1996511225818645504,'true','newApplyPayCurrency','"+safeDesc+"');";
			DbMocker.execute(new DBRoute("ap"), insertSql);
		} catch (Exception e) {
			success = false;
			log = ArApHelper.getStackTraceMessage(e);
		}
		Map<String, Object> resultMap = new HashMap<>(8);
		resultMap.put("success", success);
		resultMap.put("log", log);
		resultMap.put("el", el);
		// After an error success is false, and the stack trace appears in both log and info.
		resultMap.put("info", log);
		return new UpgradeResult(resultMap);
	}
}
