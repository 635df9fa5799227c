/*
 * Runs three upgrade steps for payables after the SQL scripts finish. First it writes a default
 * print condition into the payment-apply bill parameter. Then it adds two global switches to the
 * AP standard config table, each only when no row with its key exists yet. A switch is written as
 * 'true' only when both receivables and payables are uninitialised, and 'false' otherwise. The
 * returned map reports success unless an error escapes the steps, which always run in this order.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.param.ParameterWriter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.db.DbMocker;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * @desc: 付款申请单设置打印条件，新增容差方案及菜单显示全局配置
 */
public class ApPayApplyPrintConditionUpgradePlugin implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(ApPayApplyPrintConditionUpgradePlugin.class);
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The map is filled with success values up front, and later paths only overwrite entries,
        // so the returned map always carries the success, log, el and info keys.
        Map<String, Object> resultMap = new HashMap<>(4);
        boolean success = true;
        String log = "ApPayApplyPrintConditionUpgradePlugin exe success";
        String info = "ApPayApplyPrintConditionUpgradePlugin exe success";
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("el", "");
        resultMap.put("info", info);
        try {
            // The inner try stops a print-condition failure from skipping the two config inserts;
            // such a failure is only written to the info log.
            try {
                printCondition();
            } catch (Exception e) {
                logger.info("ApPayApplyPrintConditionUpgradePlugin error : " + e.getMessage());
            }
            setArToleranceScheme();
            setMenuParamConfig();
        } catch (Exception e) {
            success = false;
            log = ArApHelper.getStackTraceMessage(e);
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", log);
        }
        return new UpgradeResult(resultMap);
    }

    /**
     * 设置容差方案数据升级
     */
    private void setArToleranceScheme(){
        try{
            logger.info("upgradeBusToleranceConfig start");
            // A null result means no config row has this key, so the insert is attempted only on
            // the first run; later runs find the row and skip.
            DynamicObject busTolConfig = QueryServiceHelper.queryOne("ap_stdconfig", "value",
                    new QFilter[]{new QFilter("key", "=", "busPaysecurityUseTolerance")});
            if (busTolConfig == null) {
                // The localized description is concatenated straight into the SQL string literal
                // as the FDESC value.
                String desc = ResManager.loadKDString("新客户使用容差方案来控制暂估下推超额。", "ArUpgradeService_0", "fi-ar-mservice");
                String insertSql;
                // Both checks must return true for the value 'true'; if either receivables or
                // payables is already initialised, 'false' is stored.
                if (ArApHelper.queryArIsNotInit() && ArApHelper.queryApIsNotInit()) {
                    // 应收应付均未初始化的新账套
                    insertSql = " IF NOT EXISTS (SELECT 1 FROM T_AP_STDCONFIG WHERE FID = 1981323787433410560) INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (1981323787433410560,'true','busPaysecurityUseTolerance','" + desc + "');";
                } else {
                    insertSql = " IF NOT EXISTS (SELECT 1 FROM T_AP_STDCONFIG WHERE FID = 1981323787433410560) INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (1981323787433410560,'false','busPaysecurityUseTolerance','" + desc + "');";
                }
                // The SQL also guards on the fixed FID, so a second insert with the same id is
                // skipped even if the key lookup above missed it.
                DbMocker.execute(new DBRoute("ap"), insertSql);
            }
        }catch (Exception e){
            // Any failure in the lookup or the insert is logged and swallowed, so the caller
            // always goes on to the menu config step.
            logger.info("upgradeBusToleranceConfig error : " + e.getMessage());
        }
    }

    private void setMenuParamConfig(){
        try{
            logger.info("upgradeMenuParamConfig start");
            DynamicObject busTolConfig = QueryServiceHelper.queryOne("ap_stdconfig", "value",
                    new QFilter[]{new QFilter("key", "=", "showDiffMenuByCus")});
            // Same pattern as the tolerance switch, but for the showDiffMenuByCus key under its
            // own fixed FID.
            if (busTolConfig == null) {
                String desc = ResManager.loadKDString("新客户不显示部分历史菜单。", "ArUpgradeService_1", "fi-ar-mservice");
                String insertSql;
                if (ArApHelper.queryArIsNotInit() && ArApHelper.queryApIsNotInit()) {
                    // 应收应付均未初始化的新账套
                    insertSql = " IF NOT EXISTS (SELECT 1 FROM T_AP_STDCONFIG WHERE FID = 2016157791323966464) INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (2016157791323966464,'true','showDiffMenuByCus','" + desc + "');";
                } else {
                    insertSql = " IF NOT EXISTS (SELECT 1 FROM T_AP_STDCONFIG WHERE FID = 2016157791323966464) INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (2016157791323966464,'false','showDiffMenuByCus','" + desc + "');";
                }
                DbMocker.execute(new DBRoute("ap"), insertSql);
            }
            logger.info("upgradeMenuParamConfig end");
        }catch (Exception e){
            logger.info("upgradeMenuParamConfig error : " + e.getMessage());
        }
    }

    /**
     * Returns early when printconditionvalue already holds a value, so a rerun never overwrites a
     * condition that is already set.
     */
    private void printCondition() {
        //设置中存在值则不执行，否则进行升级
        DynamicObject dataEntity = ParameterReader.getBillParameter("ap_payapply");
        if (!ObjectUtils.isEmpty(dataEntity.get("printconditionvalue"))) {
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("printcondition", ResManager.loadKDString("付款申请单打印条件", "ApPayApplyPrintConditionUpgradePlugin_0", "fi-ap-mservice"));
        // The value is a JSON filter with one row on the billstatus field that lists three status
        // values; the compare type is stored as a code.
        params.put("printconditionvalue", "{\"filterRow\":[{\"id\":\"4D7MN=WVFX94\",\"leftBracket\":\"\",\"compareType\":\"17\",\"fieldName\":\"billstatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"4D7MN=WZ2B3X\",\"value\":\"C\"},{\"id\":\"4D7MN=WZ2AFN\",\"value\":\"D\"},{\"id\":\"4D7MN=WZ2B3Y\",\"value\":\"E\"}],\"baseDataIds\":[],\"lock\":false}],\"forList\":false}");
        // The display name and the filter JSON are saved together in a single write to the
        // ap_payapply bill parameter.
        ParameterWriter.saveBillParameter("ap_payapply", params);
    }
}
