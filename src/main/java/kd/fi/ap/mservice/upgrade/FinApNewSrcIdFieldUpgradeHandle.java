/*
 * Backfills the source bill id and source entry id on the AP finance bill detail extension table
 * from the matching detail entry row, for extension rows whose fsrcbillid is still 0. The base
 * upgrade flow passes upgrade a list of bill ids, and getQueryFilter supplies the condition for
 * bills with a source bill type. Updates are collected as parameter arrays in one shared list and
 * written in batches through execute, which clears the list after each write.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;

/**
 * 源单单据id与源单单据分录id字段数据迁移类
 * 1、提供upgrade：执行升级迁移，重载AbstractUpgradeHandle
 * 2、提供getQueryFilter：返回需要升级的单据过滤条件（有源单类型的单据）
 */
public class FinApNewSrcIdFieldUpgradeHandle extends AbstractUpgradeHandle {

    /**
     * Only extension rows with fsrcbillid = 0 are read, so entries already filled by an earlier
     * run are not selected again.
     */
    @Override
    protected void upgrade(List<Long> billIds) {

        //1、待处理sql
        String qrySql = "select a.fentryid fentryid,b.fsourcebillid fsourcebillid,b.fsourcebillentryid fsourcebillentryid " +
                "from t_ap_finapbilldetailentry_e a left join t_ap_finapbilldetailentry b on a.fentryid = b.fentryid " +
                "where a.fsrcbillid = 0 and a.fid in (" + StringUtils.join(billIds.toArray(),",")  + ");";

        List<Object[]> updateParams = new ArrayList<>(billIds.size());
        // 2、遍历待处理的财务应付单分录数据
        try (DataSet finApEntryDataSet = DB.queryDataSet("queryNeedUpgradeEntryData", DBRouteConst.AP, qrySql)) {
            if (!finApEntryDataSet.hasNext()) {
                return;
            }
            for (Row finApEntry : finApEntryDataSet) {
                if (ObjectUtils.isEmpty(finApEntry.getString("fsourcebillid")) && ObjectUtils.isEmpty(finApEntry.getString("fsourcebillentryid"))) {
                    continue;
                }
                Object[] params = new Object[3];
                // A source id that is null or not numeric becomes 0, so a row with only one usable
                // id still gets it written; for example a null bill id and entry id "123" give
                // params {0, 123, fentryid}.
                try {
                    params[0] = Long.parseLong(finApEntry.getString("fsourcebillid"));
                } catch(Exception e) {
                    params[0]=0L;
                }
                try {
                    params[1] = Long.parseLong(finApEntry.getString("fsourcebillentryid"));
                } catch(Exception e) {
                    params[1]=0L;
                }

                params[2]=finApEntry.getLong("fentryid");
                updateParams.add(params);
                // UPGRADE_ENTRY_NUMBER comes from the base class; a batch is written once the list
                // grows past it, and execute empties the list so counting restarts.
                if (updateParams.size() > UPGRADE_ENTRY_NUMBER) {
                    // 分批更新分录源单id
                    execute(updateParams);
                }
            }
        }
        if (!updateParams.isEmpty()) {
            // 更新剩余分录源单id
            execute(updateParams);
        }

    }

    private void execute(List<Object[]> updateParams) {
        String updateSql = "update t_ap_finapbilldetailentry_e set fsrcbillid = ? , fsrcbillentryid = ? where fentryid = ? ";
        if(updateParams.size() > 0) {
            DB.executeBatch(DBRouteConst.AP, updateSql, updateParams);
            updateParams.clear();
        }
    }

    @Override
    public String getQueryFilter() {
        return " fsourcebilltype != ' ' ";
    }
}
