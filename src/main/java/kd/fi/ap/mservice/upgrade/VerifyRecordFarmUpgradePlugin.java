/*
 * Recomputes fverifyintercostamt on AP verification records and their entries for records after a
 * cutoff 180 days back, before the upgrade SQL runs. Finance payable bill entries with a verified
 * quantity are split by their tax deduction flag, and each group takes the amount from a different
 * source column. Purchase inbound bill records then copy the local or verify amount. All the work
 * runs in one required transaction and is written in batches of MAX_PROCESSNUMBER ids.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.arapcommon.db.DbMocker;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.DateUtils;

public class VerifyRecordFarmUpgradePlugin implements IUpgradeService {
    /**
     * This is the batch size for each id set; a batch is written as soon as a set reaches exactly
     * this count.
     */
    private final static int  MAX_PROCESSNUMBER = 10000;

    /**
     * When the AP check returns true nothing is done and success is returned. After a failure the
     * work is rolled back, success is false and the log holds the stack trace.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        boolean isNotNeedUpgrade = ArApHelper.queryApIsNotInit();
        if(isNotNeedUpgrade){
            Map<String,Object> resultMap 	= new HashMap<>(4);
            resultMap.put("info","is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        String log="";
        try(TXHandle txHandle = TX.required()){
            try {
                upgradeVerifyRecords();
            }catch (Exception e){
                // Marking rollback before the handle closes makes the enclosing transaction roll
                // back instead of commit.
                txHandle.markRollback();
                log = this.getStackTraceMessage(e);
            }
        }
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(log.isEmpty());
        upgradeResult.setLog(log);
        return upgradeResult;
    }

    public void upgradeVerifyRecords(){
        // The cutoff is the current date shifted by -180 through DateUtils.getNextDay. Finance
        // bills are filtered on fbizdate and verification records on fverifydate against it.
        Date beginDate = DateUtils.getNextDay(new Date(), -180);
        List<Object> finDeQueryArgs = new ArrayList<>(2);
        finDeQueryArgs.add(beginDate);
        //1.查询财务应付单所有相关数据并按照有无抵扣分类
        String finSql = "select a.fid,b.fentryid,a.fistaxdeduction from t_ap_finapbill a,t_ap_finapbilldetailentry b where a.fid = b.fid and fbizdate > ? and b.fverifyquantity != 0";
        DataSet finDeductionSet = DbMocker.queryDataSet("FinApTaxDeductionUpgradePlugin", new DBRoute("ap"), finSql, finDeQueryArgs.toArray());
        Set<Long> finDeductionIds = new HashSet<>(64);
        Set<Long> finDeductionEntryIds = new HashSet<>(64);
        Set<Long> finNoDeductionIds = new HashSet<>(64);
        Set<Long> finNODeductionEntryIds = new HashSet<>(64);
        for (Row finRow : finDeductionSet) {
            Long finId = finRow.getLong("fid");
            Long finEntryId = finRow.getLong("fentryid");
            // Any flag other than "1", including null, goes to the no-deduction group.
            String isTaxDeduction = finRow.getString("fistaxdeduction");
            //2.抵扣的放入有抵扣待更新，否则放入无抵扣待更新
            if("1".equals(isTaxDeduction)){
                finDeductionIds.add(finId);
                finDeductionEntryIds.add(finEntryId);
                // Header and entry ids are flushed together when the entry set hits the limit. The
                // header set can be smaller, because several entries share one bill.
                if(finDeductionEntryIds.size() == MAX_PROCESSNUMBER){
                    updateFinVr(finDeductionIds,finDeductionEntryIds,true);
                    finDeductionIds.clear();
                    finDeductionEntryIds.clear();
                }
            }else{
                finNoDeductionIds.add(finId);
                finNODeductionEntryIds.add(finEntryId);
                if(finNODeductionEntryIds.size() == MAX_PROCESSNUMBER){
                    updateFinVr(finNoDeductionIds,finNODeductionEntryIds,false);
                    finNoDeductionIds.clear();
                    finNODeductionEntryIds.clear();
                }
            }
        }
        // Partial batches of each group that remain after the scan are written here.
        if(!finDeductionEntryIds.isEmpty()){
            updateFinVr(finDeductionIds,finDeductionEntryIds,true);
        }
        if(!finNODeductionEntryIds.isEmpty()){
            updateFinVr(finNoDeductionIds,finNODeductionEntryIds,false);
        }
        finDeductionSet.close();

        //3.更新采购入库单的核销记录
        List<Object> purQueryArgs = new ArrayList<>(2);
        purQueryArgs.add(beginDate);
        // Both purchase queries share these arguments: the cutoff date and the bill type
        // im_purinbill.
        purQueryArgs.add("im_purinbill");

        Set<Long> mainVrIds = new HashSet<>(64);
        String mainVrsql =  "select fid from t_ap_verifyrecord where fverifydate > ? and fbilltype = ?";
        DataSet imMainVrs = DbMocker.queryDataSet("ImpurVerifyDeductionUpgradePlugin", new DBRoute("ap"), mainVrsql, purQueryArgs.toArray());
        Set<Long> entryIds = new HashSet<>(16);
        for (Row mainRow : imMainVrs) {
            mainVrIds.add(mainRow.getLong("fid"));
            // Header records are updated by fid alone; entryIds is still empty here, and the main
            // branch of updatePurVr does not read it.
            if(mainVrIds.size() == MAX_PROCESSNUMBER){
                updatePurVr(mainVrIds, entryIds, true);
                mainVrIds.clear();
            }
        }
        if(!mainVrIds.isEmpty()){
            updatePurVr(mainVrIds, entryIds, true);
        }
        imMainVrs.close();

        // Here the bill type filter is on the entry, so entries of type im_purinbill are found
        // even under headers of another type.
        String asstVrSql = "select b.fid,b.fentryid from t_ap_verifyrecord a,t_ap_verifyrecordentry b where a.fid = b.fid and a.fverifydate > ? and b.fbilltype = ?";
        DataSet imAsstVrs = DbMocker.queryDataSet("ImpurVerifyDeductionUpgradePlugin", new DBRoute("ap"), asstVrSql, purQueryArgs.toArray());
        Set<Long> asstVrIds = new HashSet<>(64);
        for (Row asstRow : imAsstVrs) {
            asstVrIds.add(asstRow.getLong("fid"));
            entryIds.add(asstRow.getLong("fentryid"));
            // The batch is cut on the count of distinct header ids, so entryIds can exceed
            // MAX_PROCESSNUMBER; for example, 10000 headers with 3 entries each put 30000 entry
            // ids into one update.
            if(asstVrIds.size() == MAX_PROCESSNUMBER){
                updatePurVr(asstVrIds, entryIds, false);
                entryIds.clear();
                asstVrIds.clear();
            }
        }
        if(!asstVrIds.isEmpty()){
            updatePurVr(asstVrIds, entryIds, false);
        }
        imAsstVrs.close();

    }

    /**
     * Builds one single-id parameter array per row and runs a batch update. For headers,
     * fverifyintercostamt takes fverifylocalamt keyed by fid; for entries, it takes fverifyamount
     * keyed by fentryid. The method returns at once when ids is empty.
     */
    private void updatePurVr(Set<Long> ids,Set<Long> entryIds,boolean isMain){
        if(ids.size() == 0){
            return;
        }
        List<Object[]> updateFinBillParams = new ArrayList<>(ids.size());
        if(isMain){
            for(Long id : ids){
                Object[] param = new Object[] {id};
                updateFinBillParams.add(param);
            }
            // The sharding hint carries the batch's fid range for the table and is released when
            // the try block closes. In the entry branch the hint is also on the header fid, while
            // the statement filters on fentryid.
            try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ap_verifyrecord",
                    new HintCondition("fid", FilterType.in_range, ids));){
                String updateSql = "update t_ap_verifyrecord set fverifyintercostamt=fverifylocalamt where fid = ?";
                DbMocker.executeBatch(new DBRoute("ap"), updateSql, updateFinBillParams);
            }
        }else{
            for(Long entryId : entryIds){
                Object[] param = new Object[] {entryId};
                updateFinBillParams.add(param);
            }
            try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ap_verifyrecordentry",
                    new HintCondition("fid", FilterType.in_range, ids));){
                String updateSql = "update t_ap_verifyrecordentry set fverifyintercostamt=fverifyamount where fentryid = ?";
                DbMocker.executeBatch(new DBRoute("ap"), updateSql, updateFinBillParams);
            }
        }
    }

    /**
     * Updates the header table and then the entry table for one batch, matching rows whose fbillid
     * is in the id set and whose fbillentryid is in the entry id set. Deduction batches take
     * fverifylocalamt for headers and fverifyamount for entries; the other batches take
     * flocalverifytaxamt for both.
     */
    public void updateFinVr(Set<Long> finDeductionIds,Set<Long> finDeductionEntryIds,boolean isDeduction){
        if(finDeductionIds.size() == 0 || finDeductionEntryIds.size() == 0){
            return;
        }
        Object[] ids = finDeductionIds.toArray();
        Object[] entryIds = finDeductionEntryIds.toArray();
        String updateSql = "";
        String updateEntrySql = "";
        // Ids are written into the SQL text rather than bound, so each statement carries up to
        // MAX_PROCESSNUMBER literals per list.
        try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ap_verifyrecord",
                new HintCondition("fbillid", FilterType.in_range, ids));){
            if(isDeduction){
                updateSql = new StringBuilder().append("update t_ap_verifyrecord set fverifyintercostamt=fverifylocalamt where fbillid in(")
                        .append(StringUtils.join(ids, ',')).append(')')
                        .append("and fbillentryid in(").append(StringUtils.join(entryIds,',')).append(')').toString();
            }else{
                updateSql = new StringBuilder().append("update t_ap_verifyrecord set fverifyintercostamt=flocalverifytaxamt where  fbillid in(")
                        .append(StringUtils.join(ids,',')).append(')')
                        .append("and fbillentryid in(").append(StringUtils.join(entryIds, ',')).append(')').toString();
            }
            DbMocker.execute(new DBRoute("ap"), updateSql);
        }
        try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ap_verifyrecordentry",
                new HintCondition("fbillid", FilterType.in_range, ids));){
            if(isDeduction){
                updateEntrySql = new StringBuilder().append("update t_ap_verifyrecordentry set fverifyintercostamt=fverifyamount where fbillid in(")
                        .append(StringUtils.join(ids,',')).append(')')
                        .append("and fbillentryid in(").append(StringUtils.join(entryIds,',')).append(')').toString();
            }else{
                updateEntrySql = new StringBuilder().append("update t_ap_verifyrecordentry set fverifyintercostamt=flocalverifytaxamt where fbillid in(")
                        .append(StringUtils.join(ids,',')).append(')')
                        .append("and fbillentryid in(").append(StringUtils.join(entryIds,',')).append(')').toString();
            }
            DbMocker.execute(new DBRoute("ap"), updateEntrySql);
        }
    }

    public String getStackTraceMessage(Exception e) {
        return ArApHelper.getStackTraceMessage(e);
    }

}
