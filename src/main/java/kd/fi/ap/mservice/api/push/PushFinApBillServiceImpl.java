/*
 * Base for services that build payable bills from source bills. Subclasses create the target bills
 * and name the target entity, while the shared helpers check the input, copy caller-supplied
 * values onto the built bills and save them in one operation. checkParam rejects keys outside
 * canModifyFields, so the two setters write only whitelisted fields when it runs before them. Head
 * values come from the first param alone, while entry values are paired with target entries
 * through the source entry id.
 */
package kd.fi.ap.mservice.api.push;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 下推生成财务应付单的基础服务：参数校验、按入参设置目标单字段、保存目标单
 */
public abstract class PushFinApBillServiceImpl {

    /**
     * 财务应付单字段名
     */
    protected final FinApBillModel finApBillModel = new FinApBillModel();

    /**
     * 应付单据公共字段名
     */
    protected final BillModel billModel = new BillModel();

    /**
     * Whole-bill variant, for which checkParam with assignEntry false needs only each param's
     * source bill id.
     */
    public abstract List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList, String ruleId);

    /**
     * Entry-level variant; checkParam with assignEntry true also demands each param's source entry
     * id.
     */
    public abstract List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId);

    protected abstract String getTargetEntity();

    public abstract String getServiceName();

    /**
     * 通用校验：源单和源单分录id必填且存在，入参只允许修改可修改字段
     */
    protected void checkParam(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, boolean assignEntry) {
        List<String> canModifyFields = canModifyFields();
        for (AssignBillPushParam param : paramList) {
            // The bill id is always required, and the entry id only when assignEntry is true. The
            // first bad param aborts the whole call, and an empty list skips this loop.
            if (param.getSourBillId() == null || (assignEntry && param.getSourBillEntryId() == null)) {
                throw new KDBizException(ResManager.loadKDString("源单id和源单分录id不能为空。", "PushFinApBillServiceImpl_0", "fi-ap-mservice"));
            }
            // A null map means no overrides and passes. Keys are matched against the whitelist by
            // exact string equality.
            if (param.getTarFieldValueMap() != null) {
                for (String field : param.getTarFieldValueMap().keySet()) {
                    if (!canModifyFields.contains(field)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("字段%s不允许修改。", "PushFinApBillServiceImpl_1", "fi-ap-mservice"), field));
                    }
                }
            }
        }
        // Duplicate bill ids collapse in the set, so one query checks each distinct id once.
        Set<Long> srcBillIds = paramList.stream().map(AssignBillPushParam::getSourBillId).collect(Collectors.toSet());
        Set<Long> existIds = QueryServiceHelper.query(sourEntity, "id", new QFilter[]{new QFilter("id", "in", srcBillIds)})
                .stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
        // What is left are the missing ids. For example, params for 5, 6 and 7 with only 5 and 7
        // found leave [6], which goes into the message.
        srcBillIds.removeAll(existIds);
        if (!srcBillIds.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("源单%s不存在。", "PushFinApBillServiceImpl_2", "fi-ap-mservice"), srcBillIds));
        }
    }

    /**
     * 用第一行入参的表头字段值覆盖目标单表头
     */
    protected void setHeadFieldByParam(List<DynamicObject> targetBills, List<AssignBillPushParam> paramList) {
        // Only the first param's map is applied, to every target bill, so head values on later
        // params have no effect. The list must be non-empty and that first map non-null.
        Map<String, Object> fieldValues = paramList.get(0).getTarFieldValueMap();
        for (DynamicObject targetBill : targetBills) {
            fieldValues.forEach((field, value) -> {
                // Keys the bill has no property for are skipped silently rather than failing.
                if (targetBill.containsProperty(field)) {
                    targetBill.set(field, value);
                }
            });
        }
    }

    /**
     * 按源单分录找到目标单分录，用该行入参的分录字段值覆盖；同一源单分录的多行入参按顺序对应其各目标分录
     */
    protected void setEntryFieldByParam(List<DynamicObject> targetBills, List<AssignBillPushParam> paramList) {
        // Counts the target entries seen so far for each source entry id, across all target bills,
        // so the nth target entry of a source entry takes the nth param for it.
        Map<Long, Integer> srcEntryIdToUsedCount = new HashMap<>(paramList.size());
        for (DynamicObject targetBill : targetBills) {
            for (DynamicObject entry : targetBill.getDynamicObjectCollection(finApBillModel.ENTRY)) {
                long srcEntryId = entry.getLong("e_sourcebillentryid");
                // Rescans the full param list for each target entry. Params without an entry id
                // never match, and the Long is unboxed, so values rather than references are
                // compared.
                List<AssignBillPushParam> entryParams = paramList.stream()
                        .filter(param -> param.getSourBillEntryId() != null && param.getSourBillEntryId() == srcEntryId)
                        .collect(Collectors.toList());
                // merge stores 1 on first sight and adds 1 after that, so subtracting 1 gives a
                // zero-based index. For example, a source entry split into two target entries with
                // params A then B gives index 0 to A and 1 to B; a third target entry gets 2 and
                // is left unchanged.
                int index = srcEntryIdToUsedCount.merge(srcEntryId, 1, Integer::sum) - 1;
                if (index < entryParams.size()) {
                    // Unlike checkParam, this step needs the matched param's map to be non-null.
                    entryParams.get(index).getTarFieldValueMap().forEach((field, value) -> {
                        if (entry.containsProperty(field)) {
                            entry.set(field, value);
                        }
                    });
                }
            }
        }
    }

    /**
     * 保存目标单，返回保存成功的id
     */
    protected List<Object> saveTargetBills(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId,
                                           List<DynamicObject> targetBills) {
        // All target bills are saved in one save call on the target entity, with no extra operate
        // options.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", getTargetEntity(), targetBills.toArray(new DynamicObject[0]), null);
        OperationHelper.assertResult(saveResult);
        return saveResult.getSuccessPkIds();
    }

    /**
     * 调用方可修改的目标单字段
     */
    protected List<String> canModifyFields() {
        // The whitelist holds four head fields and two entry fields, compared by name in
        // checkParam. A new ArrayList is built on each call, so an override can extend super's
        // result without affecting other calls.
        return new ArrayList<>(Arrays.asList(finApBillModel.HEAD_BIZDATE, finApBillModel.HEAD_DUEDATE, finApBillModel.HEAD_EXCHANGERATE,
                finApBillModel.HEAD_ASSTACTTYPE, finApBillModel.E_QUANTITY, finApBillModel.E_SPLITDIMENSION_ID));
    }

    /**
     * 财务应付单字段名
     */
    protected static class FinApBillModel {
        public final String ENTRY = "detailentry";
        public final String HEAD_ORG = "org";
        public final String HEAD_BILLNO = "billno";
        public final String HEAD_BIZDATE = "bizdate";
        public final String HEAD_DUEDATE = "duedate";
        public final String HEAD_EXCHANGERATE = "exchangerate";
        public final String HEAD_CURRENCY = "currency";
        public final String HEAD_BASECURRENCY = "basecurrency";
        public final String HEAD_EXRATETABLE = "exratetable";
        public final String HEAD_EXRATEDATE = "exratedate";
        public final String HEAD_BILLTYPE = "billtypeid";
        public final String HEAD_PAYEEBANKNUM = "payeebanknum";
        public final String HEAD_BEBANK = "bebank";
        public final String HEAD_ASSTACTTYPE = "asstacttype";
        public final String HEAD_ASSTACT = "asstact";
        public final String HEAD_PAYPROPERTY = "payproperty";
        public final String HEAD_PAYCOND = "paycond";
        public final String HEAD_SETTLEMENTTYPE = "settlementtype";
        public final String HEAD_REMARK = "remark";
        public final String HEAD_PRICETAXTOTAL = "pricetaxtotal";
        public final String HEAD_PREMIUMAMT = "premiumamt";
        public final String HEAD_QUOTATION = "quotation";
        public final String E_QUANTITY = "quantity";
        public final String E_TAXRATEID = "taxrateid";
        public final String E_TAXRATE = "taxrate";
        public final String E_AMOUNT = "e_amount";
        public final String E_TAX = "e_tax";
        public final String E_SPECTYPE = "e_spectype";
        public final String E_MATERIAL = "material";
        public final String E_ASSISTANTATTR = "e_assistantattr";
        public final String E_EXPENSEITEM = "e_expenseitem";
        public final String E_MEASUREUNIT = "measureunit";
        public final String E_UNLOCKAMT = "unlockamt";
        public final String E_LOCKEDAMT = "lockedamt";
        public final String E_SPLITDIMENSION_ID = "e_splitdimensionid";
        public final String P_PLANLOCKEDAMT = "planlockedamt";
        public final String P_UNPLANLOCKAMT = "unplanlockamt";
        public final String P_SPLITDIMENSION_ID = "p_splitdimensionid";
    }

    /**
     * 应付单据公共字段名
     */
    protected static class BillModel {
        public final String HEAD_PURDEPT = "purdept";
        public final String HEAD_PURCHASER = "purchaser";
        public final String HEAD_PURORG = "purorg";
        public final String HEAD_PAYCOND = "paycond";
        public final String HEAD_SETTLEMENTTYPE = "settlementtype";
        public final String P_PLANSETTLETYPE = "plansettletype";
    }
}
