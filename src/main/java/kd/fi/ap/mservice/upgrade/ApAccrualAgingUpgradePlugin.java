/*
 * Fills fsectionlang on t_ap_accrualagingentry with a range label built from each aging group's
 * start and end days or its end years. upgrade() reads every aging header, records whether its
 * fgroupbasis is "1" (year basis), and passes the ids in batches to updateEntryField, which builds
 * the labels and writes them in one batch update. The whole run shares one required transaction
 * that is rolled back on error.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.db.DbMocker;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.tx.TXMocker;

/**
 * 
 * 应付账龄分组：根据原起止天数/年份生成账期文本，回写 fsectionlang
 */

public class ApAccrualAgingUpgradePlugin implements IUpgradeService{

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		String log = "";
		// A failure is rolled back, its stack trace becomes the log and success is false.
		try (TXHandle req = TXMocker.required()) {
			try {
				upgrade();
			} catch (Exception ex) {
				req.markRollback();
				log = ArApHelper.getStackTraceMessage(ex);
			}
		}
		UpgradeResult upgradeResult = new UpgradeResult();
		upgradeResult.setSuccess(log.isEmpty());
		upgradeResult.setLog(log);
		return upgradeResult;
	}
	
	private void upgrade() {
		String headSql = "select fid, fgroupbasis from t_ap_accrualaging";
		DataSet agings = DbMocker.queryDataSet("ApAccrualAgingUpgradePlugin", new DBRoute("ap"), headSql);
		Map<Long, Boolean> idAndYearMap = new HashMap<Long, Boolean>(8);
		List<Long> agingIds = new ArrayList<Long>(8);
		for (Row aging : agings){
			Long id = aging.getLong("fid");
			agingIds.add(id);
			String basis = aging.getString("fgroupbasis");
			idAndYearMap.put(id, "1".equals(basis));
		}
		if (agingIds.isEmpty()){
			return;
		}
		//分批更新表体
		List<Long> tempIdList = new ArrayList<Long>(8);
		for (int i=0; i<agingIds.size(); i++){
			tempIdList.add(agingIds.get(i));
			// Example: with 4,500 ids, batches flush at i = 2000 (2,001 ids), at i = 4000 (2,000
			// ids) and at i = 4499 (the last 499).
			if ((i != 0 && i%2000 == 0) || i == agingIds.size()-1){
				updateEntryField(tempIdList, idAndYearMap);
				// 初始化容器 
				tempIdList.clear();
			}
		}
	}
	
	
	private void updateEntryField(List<Long> agingIds, Map<Long, Boolean> idAndYearMap) {
		String entrySql = "select fid, fentryid, fseq, fisdaymore, fstartday, fendday, fendyear from "+
								"t_ap_accrualagingentry where fid in ("+ StringUtils.join(agingIds.toArray(), ",") + ");";
		DataSet agingEntries = DbMocker.queryDataSet("ApAccrualAgingUpgradePlugin", new DBRoute("ap"), entrySql);
		List<Object[]> updateParam = new ArrayList<Object[]>(8);
		Map<String, Integer> fidSeqAndEndyearMap = new HashMap<String, Integer>(8);
		Map<String, Long> fidLastSeqAndEntryIdMap = new HashMap<String, Long>(8);
		Map<Long, Integer> entryIdAndEndYear = new HashMap<Long, Integer>(8);
		Map<Long, Boolean> entryIdAndMore = new HashMap<Long, Boolean>(8);
		for (Row agingEntry : agingEntries){
			Long id = agingEntry.getLong("fid");
			Long entryId = agingEntry.getLong("fentryid");
			Integer seq = agingEntry.getInteger("fseq");
			Boolean isMore = agingEntry.getBoolean("fisdaymore");
			Integer startDay = agingEntry.getInteger("fstartday");
			Integer endDay = agingEntry.getInteger("fendday");
			Integer endYear = agingEntry.getInteger("fendyear");
			Boolean basisYear = idAndYearMap.get(id);
			String section;
			// Year basis: the first entry gets "0-endYear". Later entries need the previous
			// entry's end year, so they are deferred, keyed by the fid text plus the previous seq,
			// and resolved after the loop.
			if (basisYear){
				entryIdAndEndYear.put(entryId, endYear);
				entryIdAndMore.put(entryId, isMore);
				String idString = String.valueOf(id);
				fidSeqAndEndyearMap.put(idString + seq, endYear);
				if (seq != 1){
					fidLastSeqAndEntryIdMap.put(idString + (seq-1), entryId);
					continue;
				} else {
					section = "0-" + endYear;
				}
			} else {
				// Day basis is labelled directly: "≥startDay" for open-ended rows, otherwise
				// "startDay-endDay", e.g. "30-60".
				if (isMore){
					section = "≥" + startDay;
				} else {
					section = startDay + "-" + endDay;
				}
			}
			Object[] param = new Object[2];
			param[0] = section;
			param[1] = entryId;
			updateParam.add(param);
		}
		if (!fidLastSeqAndEntryIdMap.isEmpty()){
			for (Map.Entry<String, Long> mapEntry : fidLastSeqAndEntryIdMap.entrySet()){
				String key = mapEntry.getKey();
				Long value = mapEntry.getValue();
				// Example: in group 5, seq 1 with end year 1 and seq 2 with end year 3 give key
				// "51" and lastYear 1, so seq 2 becomes "1-3", or "≥1" if it is open-ended.
				Integer lastYear = fidSeqAndEndyearMap.get(key);
				Boolean isMore = entryIdAndMore.get(value);
				Integer endYear = entryIdAndEndYear.get(value);
				String section = "";
				// A missing or zero previous end year, or a zero end year on a closed row, leaves
				// the label empty.
				if (!(lastYear == null || lastYear==0)){
					if(isMore != null && isMore){
						section = "≥" + lastYear;
					} else {
						if (!(endYear == null || endYear == 0)){
							section = lastYear + "-" + endYear;
						}
					}
				}
				Object[] param = new Object[2];
				param[0] = section;
				param[1] = value;
				updateParam.add(param);
			}
		}
		// Nothing is written when the batch had no entry rows.
		if (!updateParam.isEmpty()){
			String updateSql = "update t_ap_accrualagingentry set fsectionlang = ? where fentryid = ?";
			DbMocker.executeBatch(DBRouteConst.AP, updateSql, updateParam);
		}
	}

}
