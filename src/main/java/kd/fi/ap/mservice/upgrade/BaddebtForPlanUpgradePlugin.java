/*
 * Records the time this upgrade ran as a value in the AP standard config table. It is skipped
 * entirely when both receivables and payables are uninitialised. The insert runs inside a
 * transaction handle; any Throwable marks it for rollback, is logged and fails the result. Its log
 * holds a stack trace only when an exception escapes the transaction block.
 */
package kd.fi.ap.mservice.upgrade;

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
 * BIZ_V6.0.4升级插件
 * 全局配置新增更新时间
 */
public class BaddebtForPlanUpgradePlugin implements IUpgradeService {

  private static final Log logger = LogFactory.getLog(BaddebtForPlanUpgradePlugin.class);

  @Override
  public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
      String sqlFileName) {
    // 如果应收应付都未初始化，则不需要执行升级
    if (ArApHelper.queryArIsNotInit() && ArApHelper.queryApIsNotInit()) {
      Map<String, Object> resultMap = new HashMap<>(4);
      resultMap.put("info", "is not need Upgrade");
      resultMap.put("success", Boolean.TRUE);
      return new UpgradeResult(resultMap);
    }
    String log = "";
    boolean success = true;
    try{
        // The handle is opened in try-with-resources, so it is closed after the insert or after
        // the rollback mark, whichever happens.
        try(TXHandle tx = TXMocker.requiresNew("updateTime")){
          try{
            // 获取当前日期
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The time is formatted as yyyy-MM-dd HH:mm:ss text in the JVM's default time zone.
            String upgradeDate = sdf.format(new Date());
            String desc = ResManager.loadKDString("2023年Q4发布版本号BIZ_V6.0.4对应更新时间。",
                    "BaddebtForPlanUpgradePlugin_0", "fi-ap-mservice");
            // 保存更新时间到全局
            String insertSql = " IF NOT EXISTS (SELECT 1 FROM T_AP_STDCONFIG WHERE FID = 1812396481357835264) " +
                    "INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES " +
                    "(1812396481357835264,'" + upgradeDate + "','BIZ_V6.0.4_DataUpgrade','" + desc + "');";
            DbMocker.execute(new DBRoute("ap"), insertSql);
          }catch (Throwable e) {
             success = false;
             tx.markRollback();
             logger.error("--全局配置新增更新时间失败--", e);
          }
        }
    }catch (Exception e){
      success = false;
      log = ArApHelper.getStackTraceMessage(e);
    }
    UpgradeResult upgradeResult = new UpgradeResult();
    upgradeResult.setSuccess(success);
    upgradeResult.setLog(log);
    return upgradeResult;
  }
}
