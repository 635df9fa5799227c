/*
 * Upgrade hook that runs after the upgrade SQL and records when this data upgrade happened, as one
 * row in T_AP_STDCONFIG with a fixed id and key. Nothing is written when both receivables and
 * payables report that they are not initialised. The insert runs in its own new transaction. A
 * failure inside it is rolled back and logged, and the upgrade is reported as failed. Only
 * exceptions raised while opening or closing the transaction end up in the result's log text.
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

/**
 * 更新全局配置，记录BIZ_V6.0.001数据升级的更新时间
 *
 */
public class LiquidateByPlanUpgradePlugin implements IUpgradeService {

    private final static Log logger = LogFactory.getLog(LiquidateByPlanUpgradePlugin.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The hook skips only when both modules are uninitialised; if either one is initialised,
        // the row is written.
        if (ArApHelper.queryArIsNotInit() && ArApHelper.queryApIsNotInit()) {
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        String log = "";
        boolean success = true;
        try {
            // 使用新事务
            try (TXHandle tx = TXMocker.requiresNew("updateTime")) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The current time, in "yyyy-MM-dd HH:mm:ss" form, is stored as the row's
                    // value.
                    String upgradeDate = sdf.format(new Date());
                    String desc = ResManager.loadKDString("2023年Q3发布版本号BIZ_V6.0.001对应更新时间。", "LiquidateByPlanUpgradePlugin_0", "fi-ap-mservice");
                    // The IF NOT EXISTS guard makes a rerun insert nothing, so the first recorded
                    // time is kept.
                    String insertSql = " IF NOT EXISTS (SELECT 1 FROM T_AP_STDCONFIG WHERE FID = " + 1737051620820126721L + ") INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (" +
                            1737051620820126721L + ",'" + upgradeDate + "','BIZ_V6.0.001_DataUpgrade','" + desc + "');";
                    DbMocker.execute(new DBRoute("ap"), insertSql);
                } catch (Throwable e) {
                    // Because Throwable is caught inside the handle, a failed insert is rolled
                    // back, logged and reported as failed. It never reaches the outer catch or the
                    // returned log.
                    success = false;
                    tx.markRollback();
                    logger.error("--全局配置新增更新时间失败--", e);
                }
            }
        } catch (Exception e) {
            // Only exceptions from creating or closing the transaction handle land here, and their
            // stack trace text becomes the upgrade log.
            success = false;
            log = ArApHelper.getStackTraceMessage(e);
        }
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(success);
        upgradeResult.setLog(log);
        return upgradeResult;
    }
}
