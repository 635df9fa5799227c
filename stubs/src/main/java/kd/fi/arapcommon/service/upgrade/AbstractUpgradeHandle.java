// Replacement for the shared AR/AP library's base upgrade flow: the ids of the payables that meet
// the subclass's filter are read in batches and handed to upgrade, in one transaction.
package kd.fi.arapcommon.service.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.db.DbMocker;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.tx.TXMocker;

public abstract class AbstractUpgradeHandle implements IUpgradeService {

    protected static final int UPGRADE_ENTRY_NUMBER = 5000;

    private static final int UPGRADE_BILL_NUMBER = 1000;

    protected abstract void upgrade(List<Long> billIds);

    public abstract String getQueryFilter();

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("log", getClass().getSimpleName() + " Upgrade SUCCESS!");
        try (TXHandle tx = TXMocker.required()) {
            try {
                List<Long> batch = new ArrayList<>(UPGRADE_BILL_NUMBER);
                DataSet bills = DbMocker.queryDataSet(getClass().getSimpleName(), DBRouteConst.AP,
                        "select fid from t_ap_finapbill where " + getQueryFilter() + " order by fid");
                for (Row bill : bills) {
                    batch.add(bill.getLong("fid"));
                    if (batch.size() == UPGRADE_BILL_NUMBER) {
                        upgrade(batch);
                        batch = new ArrayList<>(UPGRADE_BILL_NUMBER);
                    }
                }
                if (!batch.isEmpty()) {
                    upgrade(batch);
                }
            } catch (Exception e) {
                tx.markRollback();
                result.put("success", Boolean.FALSE);
                result.put("log", ArApHelper.getStackTraceMessage(e));
            }
        }
        result.put("info", result.get("log"));
        return new UpgradeResult(result);
    }
}
