/*
 * Inserts one standard configuration row that enables the new settlement algorithm for new
 * customers, but only when both the AR and the AP helper checks return true. The outcome is
 * reported as an UpgradeResult built from a map.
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
 * 优化标准配置
 * 在标准配置表t_ap_stdconfig中插入一行
 */
public class NewCustomerUseNewSettleUpgradePlugin implements IUpgradeService {

	/**
	 * sql文件升级后执行
	 *
	 * @param ver         版本号
	 * @param iteration   迭代
	 * @param dbKey       数据库标识
	 * @param sqlFileName 升级脚本文件名
	 * @return 升级结果
	 */
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// The map starts as a success result; success, log and info change if the insert throws.
		Map<String,Object> resultMap 	= new HashMap<>(4);
		boolean success 				= true;
		String log  					= "NewCustomerUseNewSettleUpgradePlugin Upgrade SUCCESS!";
		String info 					= "NewCustomerUseNewSettleUpgradePlugin Upgrade SUCCESS!";
		resultMap.put("success",success);
		resultMap.put("log",log);
		resultMap.put("el","");
		resultMap.put("info",info);

		// 1.先判断AR/AP都是未初始化状态
		boolean isNotNeedUpgrade = ArApHelper.queryArIsNotInit() && ArApHelper.queryApIsNotInit();
		if (isNotNeedUpgrade) {
			try {
				String desc = ResManager.loadKDString("新客户使用新结算算法",  "NewCustomerUseNewSettleUpgradePlugin_0", "fi-ap-mservice");
				// The IF NOT EXISTS guard on the fixed FID keeps a rerun from adding a second row;
				// the description is the localized text.
				String insertSql = " IF NOT EXISTS (SELECT 1 FROM T_AP_STDCONFIG WHERE FID = 1937051620820126721) INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (1937051620820126721,'true','isNewCustomerUseNewSettle','"
						+ desc + "');";
				DbMocker.execute(new DBRoute("ap"), insertSql);
			} catch (Exception e) {
				// On failure the stack trace replaces log and info, and success turns false.
				success = false;
				log = ArApHelper.getStackTraceMessage(e);
				info = log;
				resultMap.put("success",success);
				resultMap.put("log",log);
				resultMap.put("el","");
				resultMap.put("info",info);
			}
		 }
		return new UpgradeResult(resultMap);
	}
}
