/*
 * Builds rows that map an old permission item to a new one on the same payables entity, then
 * passes them all in one call to PermissionServiceHelper.appendPermItemAuthUpgrade. Two groups of
 * rows are built: import-setting and export-setting items for configuration entities, and a
 * delete-voucher item for settlement records taken from the generate-voucher item. If the service
 * reports a failure, success stays true but its process messages become the log. If an exception
 * is thrown, success is set to false and the stack trace becomes the log.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

// 应付单据权限项授权升级
public class ApPermItemAuthUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(ApPermItemAuthUpgradeService.class);
    private static final String PERM_ITEM_GENERATE_VOUCHER = "/LRTO/JV2TYZ";// 生成凭证
    private static final String PERM_ITEM_DELETE_VOUCHER = "/LSMQBAL/70Y";// 删除凭证


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        Map<String, Object> resultMap = new HashMap<>(4);
        String log = "ApPermItemAuthUpgradeService Upgrade SUCCESS.";
        resultMap.put("success", true);
        resultMap.put("el", "");
        try {
            logger.info("ApPermItemAuthUpgradeService start");
            StringBuilder pProcessInfo = new StringBuilder();
            List<Object[]> allPermItemMaps = new ArrayList<>();
            // 导入设置、导出设置权限项
            allPermItemMaps.addAll(getImportExportPermItemMaps());
            // 凭证权限项
            allPermItemMaps.addAll(getVoucherPermItemMaps());

            // pProcessInfo collects the service's messages; they are used as the log only when the
            // result is not ok.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(allPermItemMaps, pProcessInfo);
            if(!upgradeResult.isOk()){
                log = pProcessInfo.toString();
            }
            logger.info("ApPermItemAuthUpgradeService result : " + log);
        } catch (Exception e) {
            log = ArApHelper.getStackTraceMessage(e);
            resultMap.put("success", false);
        } finally {
            resultMap.put("log", log);
            resultMap.put("info", log);
        }
        return new UpgradeResult(resultMap);
    }

    private List<Object[]> getImportExportPermItemMaps() {
        List<Object[]> permItemMaps = new ArrayList<>();
        // 导入设置
        List<String> importEntities = new ArrayList<>(4);
        importEntities.add("ap_datesegmentquerycfg");
        importEntities.add("ap_tolerance_strategy");
        // Import and export rows share the same old item id and differ only in the new item id;
        // ap_replaceinvapply appears only in the export list.
        permItemMaps.addAll(buildPermItemMaps(importEntities, "47150e89000000ac", "477691d3b9c3f9d8"));
        // 导出设置
        List<String> exportEntities = new ArrayList<>(8);
        exportEntities.add("ap_replaceinvapply");
        exportEntities.add("ap_datesegmentquerycfg");
        exportEntities.add("ap_tolerance_strategy");
        permItemMaps.addAll(buildPermItemMaps(exportEntities, "47150e89000000ac", "4718c12c4c8713e8"));
        return permItemMaps;
    }

    // 凭证权限项：由生成凭证授权删除凭证
    private List<Object[]> getVoucherPermItemMaps() {
        List<Object[]> permItemMaps = new ArrayList<>();
        // 结算记录
        List<String> deleteVoucherEntities = new ArrayList<>(2);
        deleteVoucherEntities.add("ap_settlerecord");
        permItemMaps.addAll(buildPermItemMaps(deleteVoucherEntities, PERM_ITEM_GENERATE_VOUCHER, PERM_ITEM_DELETE_VOUCHER));
        return permItemMaps;
    }


    /**
     * Each row holds the entity, the old item, the same entity again, the new item and a null
     * name. For example, ap_settlerecord gives {ap_settlerecord, generate-voucher id,
     * ap_settlerecord, delete-voucher id, null}.
     */
    private List<Object[]> buildPermItemMaps(List<String> entities, String oldPermItem, String newPermItem) {
        // Object[]->{业务单据实体id, 旧权限id, 业务单据实体id, 新权限项id, 业务单据名称}
        List<Object[]> permItemMaps = new ArrayList<>(entities.size());
        for (String entity : entities) {
            permItemMaps.add(new Object[]{entity, oldPermItem, entity, newPermItem, null});
        }
        return permItemMaps;
    }
}
