/*
 * Upgrade hook that records an update timestamp in t_ap_stdconfig under a fixed id and key. It
 * skips the work when both AR and AP are still uninitialized. It reports failure when the insert
 * or the transaction block fails, with any stack trace from the transaction block put in the log.
 */
package kd.fi.ap.mservice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.db.DbMocker;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.tx.TXMocker;

public class TransferByPlanUpgradePlugin implements IUpgradeService {

	private static final Log logger = LogFactory.getLog(TransferByPlanUpgradePlugin.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // 初始化前，不执行升级
        if (ArApHelper.queryArIsNotInit() && ArApHelper.queryApIsNotInit()) {
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        String log = "";
        boolean success = true;
        // The insert runs in its own new transaction. An error inside marks it for rollback, is
        // logged and fails the upgrade.
        try (TXHandle tx = TXMocker.requiresNew("updateTime")) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String upgradeDate = sdf.format(new Date());
                String desc = ResManager.loadKDString("2023年Q2发布版本号BIZ_V5.0.023对应更新时间。","TransferByPlanUpgradePlugin_0","fi-ap-mservice");
                // IF NOT EXISTS on the fixed FID means repeated runs insert at most one row, whose
                // value is the yyyy-MM-dd HH:mm:ss time of the first run.
                String insertSql = " IF NOT EXISTS (SELECT 1 FROM T_AP_STDCONFIG WHERE FID = 1666849606257884161) INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (1666849606257884161,'" + upgradeDate + "','BIZ_V5.0.023_DataUpgrade','" + desc + "');";
                DbMocker.execute(new DBRoute("ap"),insertSql);
            } catch (Throwable t) {
                success = false;
                tx.markRollback();
                logger.error("--全局配置新增更新时间失败--",t);
            }

        } catch (Exception e) {
            // Errors from opening or closing the transaction are kept as log text rather than
            // thrown.
            success = false;
            log = ArApHelper.getStackTraceMessage(e);
        }
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(success);
        upgradeResult.setLog(log);
        return upgradeResult;
    }
}
