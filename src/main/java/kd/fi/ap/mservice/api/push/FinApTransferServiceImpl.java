/*
 * Creates new payable finance bills (ap_finapbill) by transferring chosen detail rows of existing
 * payable bills, either summed into one target bill or spread across several. assignBillEntryPush
 * first calls checkParam, which rejects bad input and runs the "transpay" operation on the source
 * bills. It then calls transferLogic, which uses paramCovertDynamicObject to turn the caller's
 * rows into one transferpaybill request, has PayTransfer generate the targets, adjusts and
 * validates them, saves or submits them, and copies attachments. Finally dispose locks the
 * sources, re-checks their unlocked amounts and writes back to them. All of this runs in one
 * required transaction; on failure the source-target links are cleared and the transaction is
 * rolled back.
 */
package kd.fi.ap.mservice.api.push;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.fin.PayTransfer;
import kd.fi.ap.consts.Constants;
import kd.fi.ap.util.TxInvoker;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.ArApTransferHelper;
import kd.fi.arapcommon.helper.BOTPAttachmentHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.PushApSetSupplierFiledHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.writeback.helper.ApTransferWBFinBillServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.DecimalScopeValidator;

/**
 * 应付转付服务实现类
 */
@KSObject
public class FinApTransferServiceImpl extends PushFinApBillServiceImpl {
    /**
     * Used only to log the failure caught in transferLogic before it is rethrown.
     */
    private static final Log logger = LogFactory.getLog(FinApTransferServiceImpl.class);

    /**
     * Whole-bill push is refused with a business exception whatever the arguments, so callers can
     * only use the row-level assignBillEntryPush methods.
     */
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList) {
        throw new KDBizException("not support");
    }

    /**
     * The rule-id variant of whole-bill push is refused in the same way.
     */
    @Override
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList, String ruleId) {
        throw new KDBizException("not support");
    }


    /**
     * Passes a null rule id, so transferLogic never calls PayTransfer.setRuleId on this path.
     */
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        return assignBillEntryPush(sourEntity, sourEntryEntity, paramList, null);
    }

    @Override
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId) {
        // Validation comes first and includes running the "transpay" operation on the source
        // bills. It also guarantees that every parameter has the same transfer type, which
        // transferLogic reads only from the first parameter.
        checkParam(sourEntity, sourEntryEntity, paramList, true);
        return transferLogic(sourEntity, sourEntryEntity, paramList, ruleId);
    }

    /**
     * 转付逻辑
     */
    private List<Object> transferLogic(String sourEntity, String sourEntryEntity,
                                       List<AssignBillPushParam> paramList,
                                       String ruleId) {
        // 出现异常时必须回滚事务
        try (TXHandle txHandle = TxInvoker.required()) {
            // Starts empty so the catch block can tell whether target bills were ever generated;
            // if the failure happens earlier, no link cleanup is attempted.
            List<DynamicObject> transferBills = Collections.emptyList();
            try {
                // 2、将前端传入的参数转换为应付转付API的appInfo
                DynamicObject transferInfo = paramCovertDynamicObject(paramList);

                // 3、应付转付生成目标单据
                PayTransfer payTransfer = BeanFactory.getBean(PayTransfer.class);
                //设置rule id
                if (StringUtils.isNotEmpty(ruleId)) {
                    // Only a non-empty rule id is passed on; otherwise PayTransfer is left as the
                    // bean factory returned it.
                    payTransfer.setRuleId(ruleId);
                }
                // methodtype was copied from the first parameter's transfer type. "summary" yields
                // a single target bill, and any other value uses the dispersed path, which may
                // yield several.
                if ("summary".equals(transferInfo.getString("methodtype"))) {
                    DynamicObject transferBill = payTransfer.transferSummly(transferInfo);
                    transferBills = Collections.singletonList(transferBill);
                } else {
                    transferBills = payTransfer.transferDispersedly(transferInfo);
                }
                // Caller-supplied head fields are applied first, then billsrctype is adjusted,
                // invoice type and entry fields are set, and the head due date is computed last so
                // it reflects the final plan rows.
                setHeadFieldByParam(transferBills, paramList);
                setHeadField(transferBills);
                PushApSetSupplierFiledHelper.setInvoiceType(transferBills.toArray(new DynamicObject[0]), true);
                setEntryFieldByParam(transferBills, paramList);
                transferBills.forEach(this::setHeadDueDate);

                // Every target bill is range-checked before saving, so an out-of-range amount
                // aborts the push before anything is persisted.
                DecimalScopeValidator decimalScopeValidator = new DecimalScopeValidator();
                for (DynamicObject bill : transferBills) {
                    decimalScopeValidator.validate(bill);
                }

                // The returned ids are those saved, or those submitted when submission runs;
                // attachments are copied only to these bills.
                List<Object> successIds = saveTargetBills(sourEntity, sourEntryEntity, paramList, ruleId, transferBills);
                BOTPAttachmentHelper.saveAttachments(getTargetEntity(), payTransfer.getConvertResults(), successIds);
                // Runs after the save, so a failure in locking, the unlocked-amount re-check or
                // the write-back still lands in the catch block and rolls back the saved targets
                // with the transaction.
                this.dispose(transferInfo, transferBills);
                return successIds;
            } catch (Exception ex) {
                // Link cleanup happens only if targets were generated. Target ids that are null or
                // 0 are dropped, so only bills that received a key are unlinked from the caller's
                // source bill ids.
                if (!ObjectUtils.isEmpty(transferBills)) {
                    Set<Long> srcBillIds = paramList.stream().map(AssignBillPushParam::getSourBillId).collect(Collectors.toSet());
                    Set<Long> tarBillIds = transferBills.stream()
                            .map(bill -> bill.getLong("id"))
                            .filter(id -> id != null && id != 0L)
                            .collect(Collectors.toSet());
                    BOTPHelper.cleanTransferBotpRelation(getTargetEntity(), srcBillIds, tarBillIds);
                }
                // The rollback is marked before rethrowing. The new exception keeps only the
                // message, while the full stack trace is written to the log.
                txHandle.markRollback();
                logger.error("按行转付失败: " + ex.getMessage(), ex);
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    @Override
    protected void checkParam(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, boolean assignEntry) {
        // An empty list is rejected before the parent's checks and before the stream and loop
        // below, which would otherwise run on nothing.
        if (ObjectUtils.isEmpty(paramList)) {
            throw new KDBizException(ResManager.loadKDString("转入明细不允许为空，请修改。", "FinApTransferServiceImpl_12", "fi-ap-mservice"));
        }
        super.checkParam(sourEntity, sourEntryEntity, paramList, assignEntry);
        // In whole-bill mode each source id may appear once; for example ids 5, 5, 8 give a set of
        // 2 against 3 parameters and are rejected. Row mode allows repeats because several rows of
        // one bill may be transferred.
        Set<Long> srcBillIds = paramList.stream().map(AssignBillPushParam::getSourBillId).collect(Collectors.toSet());
        if (!assignEntry && srcBillIds.size() != paramList.size()) {
            throw new KDBizException(ResManager.loadKDString("整单转付时，输入的源单id不可重复。", "FinApTransferServiceImpl_8", "fi-ap-mservice"));
        }
        // 按行转付时批量入参一个批次只能是一种转付方式，汇总或分散。
        Set<String> transferTypes = new HashSet<>(2);
        // Every parameter needs a transfer type. In row mode only "summary" and "dispersed" are
        // accepted, and each type seen is collected so that mixing can be detected.
        for (AssignBillPushParam assignBillPushParam : paramList) {
            String transferType = assignBillPushParam.getTransferType();
            if (StringUtils.isEmpty(transferType)) {
                throw new KDBizException(ResManager.loadKDString("请输入转付方式。", "FinApTransferServiceImpl_9", "fi-ap-mservice"));
            }
            boolean notSummaryOrDispersed = !"summary".equals(transferType) && !"dispersed".equals(transferType);
            if (assignEntry && notSummaryOrDispersed) {
                throw new KDBizException(ResManager.loadKDString("当前转付方式不支持，请重新输入。", "FinApTransferServiceImpl_10", "fi-ap-mservice"));
            }
            transferTypes.add(transferType);
        }
        // For example, one "summary" and one "dispersed" parameter give two types, and the batch
        // is refused in row mode.
        if (assignEntry && transferTypes.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("按行转付调用时只支持汇总转入或分散转入，不支持混合调用。", "FinApTransferServiceImpl_11", "fi-ap-mservice"));
        }

        // Warnings and interactive prompts are suppressed because no user is present to answer
        // them. The operation runs once per distinct source bill id.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", "true");
        operateOption.setVariableValue("ignoreinteraction", "true");
        if (assignEntry) {
            // Row mode runs the "transpay" operation on the sources, and whole-bill mode runs
            // "transferall"; each result is passed to OperationHelper.assertResult.
            OperationResult result = OperationServiceHelper.executeOperate("transpay", sourEntity, srcBillIds.toArray(new Long[0]), operateOption);
            OperationHelper.assertResult(result);
        } else {
            OperationResult result = OperationServiceHelper.executeOperate("transferall", sourEntity, srcBillIds.toArray(new Long[0]), operateOption);
            OperationHelper.assertResult(result);
        }

        // 执行自定义控制校验
        ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0018", null, srcBillIds);
    }

    /**
     * 前端传入的参数封装到应付转付单API标准入参实体上，方便后续调用应付转付单进行流程处理。
     *
     * @param paramList 应付转付api入参参数对象
     * @return 应付转付单API标准入参实体
     */
    protected DynamicObject paramCovertDynamicObject(List<AssignBillPushParam> paramList) {
        // Loads, with the selector list below, the distinct source bills that have a detail row
        // whose unlocked amount is not zero. If no bill matches, the push stops with an English
        // message.
        Set<Long> srcApBills = paramList.stream().map(AssignBillPushParam::getSourBillId).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", srcApBills);
        qFilter.and(new QFilter("detailentry.unlockamt", "!=", Constants.ZERO));
        DynamicObject[] finBills = BusinessDataServiceHelper.load("ap_finapbill", String.join(",", getSourceBillSelectors()), new QFilter[]{qFilter});
        if (EmptyUtils.isEmpty(finBills)) {
            throw new KDBizException("Query source bill data is empty.");
        }
        // 源单按照明细id和应付ID映射存储
        Map<Long, DynamicObject> finEntryMap = new HashMap<>(64);
        // Both maps let each parameter be resolved by its source bill id and source row id. A
        // parameter whose bill or row is not found here is skipped later without error.
        Map<Long, DynamicObject> finBillMap = new HashMap<>(64);
        for (DynamicObject finApBill : finBills) {
            DynamicObjectCollection entry = finApBill.getDynamicObjectCollection(finApBillModel.ENTRY);
            for (DynamicObject detailRow : entry) {
                finEntryMap.put(detailRow.getLong("id"), detailRow);
            }
            finBillMap.put(finApBill.getLong("id"), finApBill);
        }
        // Builds the transferpaybill request that PayTransfer consumes. Organisation, currency and
        // base currency come from the first loaded bill, so the whole batch is treated as
        // belonging to that bill's organisation.
        DynamicObject transferInfo = BusinessDataServiceHelper.newDynamicObject("transferpaybill");
        DynamicObject billObj = finBills[0];

        // InitHelper for the first bill's organisation supplies the fallback exchange-rate table
        // and the current or start period date used below.
        InitHelper init = new InitHelper(billObj.getLong(finApBillModel.HEAD_ORG + ".id"), "ap_init");
        transferInfo.set("org", billObj.getDynamicObject(finApBillModel.HEAD_ORG));
        // Both dates default to today; the loops below and the caller's values may replace them.
        transferInfo.set("transdate", DateUtils.getDataFormat(new Date(), true));
        transferInfo.set("exratedate", DateUtils.getDataFormat(new Date(), true));

        // The loop stops as soon as a second distinct date appears. Only when all source bills
        // share one exchange-rate date does that date replace today.
        Set<Date> dates = new HashSet<>(2);
        for (DynamicObject fin : finBills) {
            dates.add(fin.getDate("exratedate"));
            if (dates.size() > 1) {
                break;
            }
        }
        if (dates.size() == 1) {
            transferInfo.set("exratedate", billObj.getDate("exratedate"));
        }
        // The same early-exit check is applied to rate tables: a single shared table is kept, and
        // mixed tables fall back to the organisation's initial table.
        Set<Long> exratetableIds = new HashSet<>(2);
        for (DynamicObject fin : finBills) {
            Long exratetableId = fin.getLong("exratetable.id");
            exratetableIds.add(exratetableId);
            if (exratetableIds.size() > 1) {
                break;
            }
        }
        if (exratetableIds.size() == 1) {
            transferInfo.set("exratetable", billObj.getDynamicObject("exratetable"));
        } else {
            transferInfo.set("exratetable", init.getExrateTable());
        }
        // The current period date is used, or the start date when it is empty. If that date is
        // later than today, the transfer date moves forward to it; for example, a period that
        // opens after today pushes the transfer date to the period's date.
        Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate()) ? init.getStartDate() : init.getCurrentDate();
        Date bizDate = new Date();
        if (currentDate.after(bizDate)) {
            transferInfo.set("transdate", currentDate);
        }

        AssignBillPushParam assignBillPushParam = paramList.get(0);
        Map<String, Object> tarFieldValueMap = assignBillPushParam.getTarFieldValueMap();
        // The first parameter's business date, when given, overrides both today and the period
        // date.
        transferInfo.set("transdate", tarFieldValueMap.get(finApBillModel.HEAD_BIZDATE) == null ? transferInfo.getDate("transdate") : tarFieldValueMap.get(finApBillModel.HEAD_BIZDATE));
        transferInfo.set("duedate", tarFieldValueMap.get(finApBillModel.HEAD_DUEDATE));
        transferInfo.set("fincurrency", billObj.getDynamicObject("currency"));
        transferInfo.set("basecurrency", billObj.getDynamicObject("basecurrency"));
        Object exchangeRate = tarFieldValueMap.get(finApBillModel.HEAD_EXCHANGERATE);
        // When the first bill's currency equals its base currency, the rate is 1 and quotation is
        // "0". Otherwise the rate is looked up by table, currency pair and rate date. A
        // caller-supplied rate wins over the looked-up one; if the lookup returns null, the rate
        // stays unset and checkTranInfo rejects the request.
        if (billObj.getLong("currency.id") == billObj.getLong("basecurrency.id")) {
            transferInfo.set("head_exchangerate", BigDecimal.ONE);
            transferInfo.set("quotation", "0");
        } else {
            long srcCurrencyId = transferInfo.getLong("fincurrency.id");
            //本位币
            long destCurrencyId = transferInfo.getLong("basecurrency.id");
            long exrateTableId = transferInfo.getLong("exratetable.id");
            Date exrateDate = transferInfo.getDate("exratedate");
            Map<String, Object> exrateMap = BaseDataHelper.getExchangeRateMap(exrateTableId, srcCurrencyId, destCurrencyId, exrateDate);
            if (exrateMap != null) {
                // quotation becomes "1" when the looked-up quote type is true and "0" when it is
                // false.
                boolean quoteType = (Boolean) exrateMap.get("quoteType");
                String quotation = quoteType ? "1" : "0";
                transferInfo.set("quotation", quotation);
                if (EmptyUtils.isNotEmpty(exchangeRate)) {
                    transferInfo.set("head_exchangerate", exchangeRate);
                } else {
                    exchangeRate = exrateMap.get("exchangeRate");
                    if (EmptyUtils.isNotEmpty(exchangeRate)) {
                        transferInfo.set("head_exchangerate", exchangeRate);
                    }
                }
            }
        }

        // These sets collect the distinct currencies and bill types over the matched rows, to
        // decide the isdfcurrency flag.
        Set<Object> currencySet = new HashSet<>(2);
        Set<Object> billTypeSet = new HashSet<>(2);

        // Extension fields configured for transferpaybill, grouped by head, detail entry and plan
        // entity, are copied verbatim from the caller's maps.
        Map<String, Set<String>> extendFieldMap = ArApTransferHelper.getTransferExtendFields("transferpaybill");
        Set<String> headExtendFields = extendFieldMap.get("head");
        Set<String> materialExtendFields = extendFieldMap.get("detailentry");
        Set<String> planExtendFields = extendFieldMap.get("planentity");

        DynamicObjectCollection transferEntry = transferInfo.getDynamicObjectCollection("entry");
        // Each parameter becomes one request row only when both its bill and its row were loaded.
        for (AssignBillPushParam pushParam : paramList) {
            Map<String, Object> fieldValueMap = pushParam.getTarFieldValueMap();

            DynamicObject finApBill = finBillMap.get(pushParam.getSourBillId());
            DynamicObject detailRow = finEntryMap.get(pushParam.getSourBillEntryId());
            if (finApBill != null
                    && detailRow != null) {
                DynamicObject detailRowObj = transferEntry.addNew();
                detailRowObj.set("finbillid", finApBill.getLong("id"));
                detailRowObj.set("finentryid", detailRow.getLong("id"));
                // For quantity, tax rate, amount and tax, the caller's value overrides the source
                // row's value. The price-tax total is always recomputed as amount plus tax; for
                // example an amount of 100 and tax of 13 give 113.
                detailRowObj.set("transqty", fieldValueMap.get(finApBillModel.E_QUANTITY) == null ? detailRow.getBigDecimal(finApBillModel.E_QUANTITY)
                        : fieldValueMap.get(finApBillModel.E_QUANTITY));
                detailRowObj.set("taxrateid", fieldValueMap.get(finApBillModel.E_TAXRATEID) == null ? detailRow.getDynamicObject(finApBillModel.E_TAXRATEID)
                        : fieldValueMap.get(finApBillModel.E_TAXRATEID));

                detailRowObj.set("transamount", fieldValueMap.get(finApBillModel.E_AMOUNT) == null ? detailRow.getBigDecimal(finApBillModel.E_AMOUNT)
                        : fieldValueMap.get(finApBillModel.E_AMOUNT));
                detailRowObj.set("transtax", fieldValueMap.get(finApBillModel.E_TAX) == null ? detailRow.getBigDecimal(finApBillModel.E_TAX)
                        : fieldValueMap.get(finApBillModel.E_TAX));
                detailRowObj.set("transpricetaxtotal", detailRowObj.getBigDecimal("transamount").add(detailRowObj.getBigDecimal("transtax")));
                // The split dimension id likewise comes from the caller if present, otherwise from
                // the source row.
                detailRowObj.set("e_splitdimensionid", fieldValueMap.get("e_splitdimensionid") == null ? detailRow.getInt("e_splitdimensionid") : fieldValueMap.get("e_splitdimensionid"));
                currencySet.add(finApBill.getLong(finApBillModel.HEAD_CURRENCY + ".id"));
                billTypeSet.add(finApBill.getLong(finApBillModel.HEAD_BILLTYPE + ".id"));
                for (String materialExtendField : materialExtendFields) {
                    detailRowObj.set(materialExtendField, fieldValueMap.get(materialExtendField));
                }
            }
        }

        // 单据类型或币种不一致时做标记, 表头其余字段取第一条入参填充
        if (billTypeSet.size() > 1
                || currencySet.size() > 1) {
            // Marks mixed currencies or bill types; checkTranInfo refuses a summary transfer when
            // this flag is set.
            transferInfo.set("isdfcurrency", Boolean.TRUE);
        }
        // Head fields are taken from the first parameter only; the head values in the other
        // parameters are ignored.
        Map<String, Object> fieldValueMap = paramList.get(0).getTarFieldValueMap();
        transferInfo.set("methodtype", paramList.get(0).getTransferType());
        transferInfo.set("payeebanknum", fieldValueMap.get(finApBillModel.HEAD_PAYEEBANKNUM));
        transferInfo.set("bebank", fieldValueMap.get(finApBillModel.HEAD_BEBANK));
        transferInfo.set("asstacttype", fieldValueMap.get(finApBillModel.HEAD_ASSTACTTYPE));
        transferInfo.set("asstact", fieldValueMap.get(finApBillModel.HEAD_ASSTACT));
        transferInfo.set("payproperty", fieldValueMap.get(finApBillModel.HEAD_PAYPROPERTY));
        transferInfo.set("paycond", fieldValueMap.get(finApBillModel.HEAD_PAYCOND));
        transferInfo.set("settlementtype", fieldValueMap.get(finApBillModel.HEAD_SETTLEMENTTYPE));
        // Every parameter that carries plan rows contributes all of them to the request's plan
        // entry, copying the fixed plan fields and then the plan extension fields.
        List<AssignBillPushParam> containsPlanParams = paramList.stream().filter(param -> !ObjectUtils.isEmpty(param.getTarInvEntrys())).collect(Collectors.toList());

        if (!ObjectUtils.isEmpty(containsPlanParams)) {
            DynamicObjectCollection transferPlanEntry = transferInfo.getDynamicObjectCollection("planentry");
            for (AssignBillPushParam containsPlanParam : containsPlanParams) {
                List<Map<String, Object>> transPlanRows = containsPlanParam.getTarInvEntrys();
                for (Map<String, Object> transPlanRowMap : transPlanRows) {
                    DynamicObject newPlanRow = transferPlanEntry.addNew();
                    newPlanRow.set("p_billno", transPlanRowMap.get("p_billno"));
                    newPlanRow.set("p_billid", transPlanRowMap.get("p_billid"));
                    newPlanRow.set("p_transpricetaxtotal", transPlanRowMap.get("p_transpricetaxtotal"));
                    newPlanRow.set("p_entryid", transPlanRowMap.get("p_entryid"));
                    newPlanRow.set("p_splitdimensionid", transPlanRowMap.get("p_splitdimensionid"));
                    newPlanRow.set("p_payrate", transPlanRowMap.get("p_payrate"));

                    for (String fieldName : planExtendFields) {
                        newPlanRow.set(fieldName, transPlanRowMap.get(fieldName));
                    }
                }
            }
        }

        // Head extension fields are also taken from the first parameter only.
        for (String headExtendField : headExtendFields) {
            transferInfo.set(headExtendField, fieldValueMap.get(headExtendField));
        }
        return checkTranInfo(transferInfo, finEntryMap);
    }

    /**
     * Sets the head due date to the latest of the current head due date and all non-null plan due
     * dates. For example, a head date of day 10 with plan dates of day 5 and day 20 becomes day
     * 20. If the head date is null, the first plan date seeds it, and null plan dates are skipped
     * after that.
     */
    protected void setHeadDueDate(DynamicObject finApBill) {
        Date planMaxDuedate = finApBill.getDate("duedate");
        DynamicObjectCollection planEntries = finApBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            if (planMaxDuedate == null) {
                planMaxDuedate = planEntryDueDate;
                continue;
            }
            if (planEntryDueDate != null) {
                planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
            }
        }
        finApBill.set("duedate", planMaxDuedate);
    }

    /**
     * 校验转付信息
     *
     * @param transferInfo 实体类
     * @return 校验通过的转付信息
     */
    private DynamicObject checkTranInfo(DynamicObject transferInfo, Map<Long, DynamicObject> finEntryMap) {
        //检查汇率的有效性
        if (EmptyUtils.isEmpty(transferInfo.getBigDecimal("head_exchangerate"))) {
            throw new KDBizException(ResManager.loadKDString("请补充该结算币的“汇率”。", "FinApTransferServiceImpl_0", "fi-ap-mservice"));
        }
        //汇总转付，要求币种一致，单据类型一致
        if ("summary".equals(transferInfo.getString("methodtype")) && transferInfo.getBoolean("isdfcurrency")) {
            throw new KDBizException(ResManager.loadKDString("汇总转付必须币种一致,单据类型一致。", "FinApTransferServiceImpl_7", "fi-ap-mservice"));
        }
        DecimalScopeValidator decimalScopeValidator = new DecimalScopeValidator();
        decimalScopeValidator.validate(transferInfo);
        return transferInfo;
    }


    /**
     * Collects the distinct source bill ids from the request rows and takes the settlement mutex
     * on them inside the transaction. It reloads them with the write-back selectors only after
     * locking, so the unlocked amounts checked and written are current.
     */
    protected void dispose(DynamicObject transferInfo, List<DynamicObject> transferBills) {
        DynamicObjectCollection transferDetailEntry = transferInfo.getDynamicObjectCollection("entry");
        //源单key
        Set<Long> sourceBillIds = transferDetailEntry.stream()
                .map(row -> row.getLong("finbillid"))
                .collect(Collectors.toSet());
        //互斥
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(sourceBillIds, "ap_finapbill", false);
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", sourceBillIds)};
        String selectors = String.join(",", FinApBillHandleHelper.getLockWBSelector());
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load("ap_finapbill", selectors, filters);
        validateSrcLockedAmtOver(sourceBills, transferBills);
        // 直接写回源单
        ApTransferWBFinBillServiceHelper.directWriteBack(sourceBills, transferBills);
    }

    /**
     * 由于转付的源单可能存在多条明细信息，
     * 在批量转付时，可能出现虽然单个明细的转付额没有超过明细的未锁定金额，
     * 但是相同明细分录上的转付额相加后超过了分录的未锁定金额，
     * 因此需要进行二次校验，当超过时，不允许转付
     */
    private void validateSrcLockedAmtOver(DynamicObject[] sourceBills, List<DynamicObject> transferBills) {
        // Maps each source detail row id to its current unlocked amount.
        Map<Long, BigDecimal> srcEntryIdToUnLockAmt = new HashMap<>(sourceBills.length);
        for (DynamicObject sourceBill : sourceBills) {
            DynamicObjectCollection detailEntries = sourceBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailEntry : detailEntries) {
                srcEntryIdToUnLockAmt.put(detailEntry.getLong("id"), detailEntry.getBigDecimal("unlockamt"));
            }
        }
        // Sums the price-tax totals of all target rows by the source row they came from. For
        // example, target rows of 60 and 50 from source row 7 give 110, which is refused if row 7
        // has only 100 unlocked.
        Map<Long, BigDecimal> transferSrcEntryIdToNeedWBAmt = new HashMap<>(transferBills.size());
        for (DynamicObject transferBill : transferBills) {
            DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailEntry : detailEntries) {
                long srcEntryId = detailEntry.getLong("e_sourcebillentryid");
                BigDecimal detailEntryPriceTaxTotal = detailEntry.getBigDecimal("e_pricetaxtotal");
                transferSrcEntryIdToNeedWBAmt.merge(srcEntryId, detailEntryPriceTaxTotal, BigDecimal::add);
            }
        }
        for (Map.Entry<Long, BigDecimal> entrySet : transferSrcEntryIdToNeedWBAmt.entrySet()) {
            Long srcEntryId = entrySet.getKey();
            BigDecimal needWBAmt = entrySet.getValue();
            BigDecimal unLockAmt = srcEntryIdToUnLockAmt.get(srcEntryId);
            // Absolute values are compared, so negative amounts are checked the same way as
            // positive ones. A source row missing from the reloaded bills is not checked.
            if (unLockAmt != null && needWBAmt.abs().compareTo(unLockAmt.abs()) > 0) {
                throw new KDBizException(ResManager.loadKDString("转付单的应付金额超过了源单的未锁定金额，请检查。", "FinApTransferServiceImpl_13", "fi-ap-mservice"));
            }
        }
    }

    @Override
    protected List<Object> saveTargetBills(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId, List<DynamicObject> targetBills) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", "true");
        operateOption.setVariableValue("ignoreinteraction", "true");
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", getTargetEntity(), targetBills.toArray(new DynamicObject[0]), operateOption);
        OperationHelper.assertResult(saveResult);

        List<Object> successPkIds = saveResult.getSuccessPkIds();
        if (!"true".equals(StdConfig.get("isTransferasSaved")) && !ObjectUtils.isEmpty(successPkIds)) {
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", getTargetEntity(), successPkIds.toArray(new Object[0]), operateOption);
            OperationHelper.assertResult(submitResult);
            return submitResult.getSuccessPkIds();
        } else {
            return saveResult.getSuccessPkIds();
        }
    }

    @Override
    protected List<String> canModifyFields() {
        List<String> fields = super.canModifyFields();
        fields.add(finApBillModel.HEAD_ASSTACT);
        fields.add(finApBillModel.HEAD_PAYEEBANKNUM);
        fields.add(finApBillModel.HEAD_BEBANK);
        fields.add(finApBillModel.HEAD_PAYPROPERTY);
        fields.add(finApBillModel.E_AMOUNT);
        fields.add(finApBillModel.E_TAX);
        fields.add(finApBillModel.HEAD_REMARK);
        fields.add(finApBillModel.E_TAXRATEID);
        fields.add(billModel.HEAD_PURDEPT);
        fields.add(billModel.HEAD_PURCHASER);
        fields.add(billModel.HEAD_PURORG);
        fields.add(billModel.HEAD_PAYCOND);
        fields.add(billModel.HEAD_SETTLEMENTTYPE);
        fields.add(billModel.P_PLANSETTLETYPE);
        Map<String, Set<String>> extendFieldMap = ArApTransferHelper.getTransferExtendFields("transferpaybill");
        fields.addAll(extendFieldMap.get("head"));
        fields.addAll(extendFieldMap.get("detailentry"));
        return fields;
    }

    @Override
    protected String getTargetEntity() {
        return "ap_finapbill";
    }

    private List<String> getSourceBillSelectors() {
        // Property list for loading source bills in paramCovertDynamicObject. A source field newly
        // read there needs to be added here so that it is loaded.
        ArrayList<String> selectors = new ArrayList<>(32);
        selectors.add(finApBillModel.HEAD_BILLNO);
        selectors.add(finApBillModel.HEAD_ORG);
        selectors.add(finApBillModel.HEAD_ASSTACT);
        selectors.add(finApBillModel.HEAD_ASSTACTTYPE);

        selectors.add(finApBillModel.HEAD_CURRENCY);
        selectors.add(finApBillModel.HEAD_BASECURRENCY);
        selectors.add(finApBillModel.HEAD_EXRATETABLE);
        selectors.add(finApBillModel.HEAD_EXRATEDATE);
        selectors.add(finApBillModel.HEAD_BILLTYPE);
        selectors.add(finApBillModel.HEAD_EXCHANGERATE);

        selectors.add(finApBillModel.E_SPECTYPE);
        selectors.add(finApBillModel.E_MATERIAL);
        selectors.add(finApBillModel.E_ASSISTANTATTR);
        selectors.add(finApBillModel.E_EXPENSEITEM);
        selectors.add(finApBillModel.E_QUANTITY);
        selectors.add(finApBillModel.E_UNLOCKAMT);
        selectors.add(finApBillModel.E_LOCKEDAMT);
        selectors.add(finApBillModel.E_TAX);

        selectors.add(finApBillModel.P_PLANLOCKEDAMT);
        selectors.add(finApBillModel.P_UNPLANLOCKAMT);
        selectors.add(finApBillModel.HEAD_PRICETAXTOTAL);
        selectors.add(finApBillModel.HEAD_PREMIUMAMT);
        selectors.add(finApBillModel.HEAD_BIZDATE);
        selectors.add(finApBillModel.HEAD_DUEDATE);
        selectors.add(finApBillModel.E_MEASUREUNIT);
        selectors.add(finApBillModel.E_TAXRATE);
        selectors.add(finApBillModel.E_TAXRATEID);
        selectors.add(finApBillModel.HEAD_QUOTATION);
        selectors.add(finApBillModel.E_AMOUNT);
        selectors.add(finApBillModel.E_SPLITDIMENSION_ID);
        selectors.add(finApBillModel.P_SPLITDIMENSION_ID);
        return selectors;
    }

    @Override
    public String getServiceName() {
        return ServiceNameEnum.FINAPTRANSFER.getValue();
    }

    /**
     * Changes a bill source type of "1" to "2" on each target bill and leaves every other value
     * untouched.
     */
    protected void setHeadField(List<DynamicObject> transferBills) {
        for (DynamicObject transferBill : transferBills) {
            // 单据来源类型为1时改为2
            String billSrcType = transferBill.getString("billsrctype");
            if ("1".equals(billSrcType)) {
                transferBill.set("billsrctype", "2");
            }
        }
    }
}
