/*
 * Matches a batch of payable invoices, given by bill number, against other bills through the
 * auto-match engine, and saves one match record for each invoice that finds counterparts.
 * matchInvoice validates the request and resolves the match scheme, match relation, match mode and
 * tolerance scheme once. It then loops over the invoices and calls matchSingleInvoice for each
 * one. That method queries the invoice's flattened entry rows, derives amount signs, runs a total
 * or detail match, and passes the engine results to buildInvoiceMatchEntity, which fills invoice_e
 * and matchobjectentry_a, writes an amount summary tag and clears all other collections before the
 * save. Failures inside one invoice are caught, so the batch always ends with a map of the matched
 * count, unmatched bill numbers, a timestamp and the saved record ids.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.invoicematchv2.bean.MatchBizType;
import kd.fi.ap.business.invoicematchv2.bean.MatchMode;
import kd.fi.ap.business.invoicematchv2.bean.MatchObjectEntryAmtInfo;
import kd.fi.ap.business.invoicematchv2.consts.InvoiceMatchConst;
import kd.fi.ap.business.invoicematchv2.service.auto.match.AutoMatchParam;
import kd.fi.ap.business.invoicematchv2.service.auto.match.AutoMatchService;
import kd.fi.ap.business.invoicematchv2.service.helper.MatchRelationServiceHelper;
import kd.fi.ap.util.DynamicObjectInvoker;
import kd.fi.arapcommon.util.StringUtils;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillData;
import kd.sdk.fi.ap.extpoint.invoicematch.entity.MatchBillResult;

/**
 * Holds no instance fields, only the static logger and constants; everything a call needs is
 * passed along as method arguments.
 */
public class ApInvoiceMatchServiceImpl implements ApInvoiceMatchService {

    private static final Log logger = LogFactory.getLog(ApInvoiceMatchServiceImpl.class);

    /**
     * Request-body keys read by matchInvoice; all except toleranceSchemeNumber and matchMode must
     * be present and non-empty, or the call throws before any invoice is loaded.
     */
    private static final String PARAM_ORG_NUMBER = "orgNumber";
    private static final String PARAM_BIZ_TYPE = "bizType";
    private static final String PARAM_INVOICE_BILL_NOS = "invoiceBillNos";
    private static final String PARAM_MATCH_RELATION_NUMBER = "matchRelationNumber";
    private static final String PARAM_MATCH_SCHEME_NUMBER = "matchSchemeNumber";
    private static final String PARAM_TOLERANCE_SCHEME_NUMBER = "toleranceSchemeNumber";
    private static final String PARAM_MATCH_MODE = "matchMode";

    /**
     * Keys of the returned map; match_record_ids is added as a literal by matchInvoice after
     * buildResult has built the other three.
     */
    private static final String RESULT_MATCHED_COUNT = "matched_count";
    private static final String RESULT_UNMATCHED_BILLS = "unmatched_bills";
    private static final String RESULT_CREATE_TIME = "create_time";

    /**
     * Upper bound on the size of invoiceBillNos, checked before any data is loaded: 100 bill
     * numbers pass, 101 are rejected with an IllegalArgumentException.
     */
    private static final int MAX_INVOICE_LIMIT = 100;
    /**
     * Pattern for the create_time value in the result map.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The unchecked cast is needed because the body is an untyped map. Parameter and lookup errors
     * throw IllegalArgumentException before any invoice is processed. Once the loop starts, a bad
     * invoice is only logged and reported in unmatched_bills, so the call returns normally.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> matchInvoice(Map<String, Object> requestBody) {
        logger.info("ApInvoiceMatchServiceImpl.matchInvoice start, params=" + requestBody);

        // A non-String value under any of these keys fails the cast with ClassCastException before
        // validateRequired runs; a non-List value for invoiceBillNos fails in the same way.
        String orgNumber = (String) requestBody.get(PARAM_ORG_NUMBER);
        String bizType = (String) requestBody.get(PARAM_BIZ_TYPE);
        List<String> invoiceBillNos = (List<String>) requestBody.get(PARAM_INVOICE_BILL_NOS);
        String matchRelationNumber = (String) requestBody.get(PARAM_MATCH_RELATION_NUMBER);
        String matchSchemeNumber = (String) requestBody.get(PARAM_MATCH_SCHEME_NUMBER);
        // getOrDefault substitutes the empty string only when the key is absent; both optional
        // values fall back to the match scheme further down.
        String toleranceSchemeNumber = (String) requestBody.getOrDefault(PARAM_TOLERANCE_SCHEME_NUMBER, "");
        String matchModeParam = (String) requestBody.getOrDefault(PARAM_MATCH_MODE, "");

        // Checks run in this order, so when several parameters are missing the message names
        // orgNumber first.
        validateRequired(orgNumber, PARAM_ORG_NUMBER);
        validateRequired(bizType, PARAM_BIZ_TYPE);
        validateRequired(matchRelationNumber, PARAM_MATCH_RELATION_NUMBER);
        validateRequired(matchSchemeNumber, PARAM_MATCH_SCHEME_NUMBER);

        // The list is checked here because validateRequired only handles strings; the same message
        // key is reused.
        if (invoiceBillNos == null || invoiceBillNos.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("必填参数 [%s] 不能为空", "ApInvoiceMatchServiceImpl_0", "fi-ap-mservice"),
                    PARAM_INVOICE_BILL_NOS));
        }
        // The limit counts list entries as given, repeated bill numbers included.
        if (invoiceBillNos.size() > MAX_INVOICE_LIMIT) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("单次调用最多支持 %1$s 张收票单，当前传入 %2$s 张",
                            "ApInvoiceMatchServiceImpl_1", "fi-ap-mservice"), MAX_INVOICE_LIMIT, invoiceBillNos.size()));
        }

        // The match scheme is resolved by number. It supplies the default match mode and tolerance
        // scheme, and its id is passed to the engine and stored on each record.
        DynamicObject matchScheme = BusinessDataServiceHelper.loadSingleFromCache(
                "ap_matchscheme_v2",
                new QFilter[]{new QFilter("number", "=", matchSchemeNumber)});
        if (matchScheme == null) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("匹配方案编码[%s]不存在", "ApInvoiceMatchServiceImpl_2", "fi-ap-mservice"), matchSchemeNumber));
        }
        logger.info("ApInvoiceMatchServiceImpl: loaded matchScheme id=" + matchScheme.getLong("id"));

        // The match relation is required: its entry rows decide isQtyBizTypeForInvoice, and it is
        // stored on every saved record.
        DynamicObject matchRelation = MatchRelationServiceHelper.loadSingleMatchRelationByNumber(matchRelationNumber);
        if (matchRelation == null) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("匹配关系编码[%s]不存在", "ApInvoiceMatchServiceImpl_3", "fi-ap-mservice"), matchRelationNumber));
        }
        logger.info("ApInvoiceMatchServiceImpl: loaded matchRelation id=" + matchRelation.getLong("id"));

        // An explicit matchMode is lower-cased so mixed-case input is normalised; the value stored
        // on the scheme is used exactly as read.
        String matchMode;
        if (StringUtils.isNotEmpty(matchModeParam)) {
            matchMode = matchModeParam.toLowerCase();
        } else {
            matchMode = matchScheme.getString("matchmode");
        }
        // Any mode other than TOTAL's value, including an unrecognised string, takes the
        // detail-match path later.
        boolean isTotalMatch = MatchMode.TOTAL.getValue().equals(matchMode);
        logger.info("ApInvoiceMatchServiceImpl: matchMode=" + matchMode);

        // Tolerance precedence: an explicit toleranceSchemeNumber must resolve or the whole call
        // fails. Otherwise the scheme's own tolerance scheme is used when it is set with a
        // non-zero id. Otherwise this stays null and no tolerance is written to the record.
        DynamicObject toleranceScheme = null;
        if (StringUtils.isNotEmpty(toleranceSchemeNumber)) {
            toleranceScheme = BusinessDataServiceHelper.loadSingleFromCache(
                    "ap_tolerancescheme",
                    new QFilter[]{new QFilter("number", "=", toleranceSchemeNumber)});
            if (toleranceScheme == null) {
                throw new IllegalArgumentException(String.format(
                        ResManager.loadKDString("容差方案编码[%s]不存在", "ApInvoiceMatchServiceImpl_4", "fi-ap-mservice"), toleranceSchemeNumber));
            }
            logger.info("ApInvoiceMatchServiceImpl: override toleranceScheme id=" + toleranceScheme.getLong("id"));
        } else {
            DynamicObject schemeTolerance = matchScheme.getDynamicObject("tolerancescheme");
            if (schemeTolerance != null && schemeTolerance.getLong("id") != 0) {
                toleranceScheme = schemeTolerance;
                logger.info("ApInvoiceMatchServiceImpl: load toleranceScheme from matchScheme, id=" + schemeTolerance.getLong("id"));
            }
        }

        // Computed once for the batch because it depends only on the match relation.
        boolean isQtyBizTypeForInvoice = isQtyBizTypeForInvoice(matchRelation);
        logger.info("ApInvoiceMatchServiceImpl: isQtyBizTypeForInvoice=" + isQtyBizTypeForInvoice);

        // One batch load for all bill numbers instead of one query per bill; a bill number with no
        // invoice simply has no element in the array.
        DynamicObject[] invoices = BusinessDataServiceHelper.load(
                "ap_invoice",
                "id,billno,billstatus,biztype,org.number,amttotal,taxtotal,pricetotal,entry.id,entry.e_pricetaxtotal,entry.e_baseunitqty",
                new QFilter[]{new QFilter("billno", "in", invoiceBillNos.toArray())});

        // Index by billno for the loop below; if two loaded invoices shared a billno, the later
        // one would win.
        Map<String, DynamicObject> billNoToInvoice = new HashMap<>(invoices.length);
        for (DynamicObject inv : invoices) {
            billNoToInvoice.put(inv.getString("billno"), inv);
        }

        int matchedCount = 0;
        List<String> unmatchedBills = new ArrayList<>();
        List<Long> matchRecordIds = new ArrayList<>();

        // The loop runs over the caller's list, not the loaded array, so processing keeps input
        // order and missing bills can be reported. A bill number repeated in the input is
        // processed again, which can save a second record and count twice.
        for (String billNo : invoiceBillNos) {
            DynamicObject invoice = billNoToInvoice.get(billNo);
            if (invoice == null) {
                logger.warn("ApInvoiceMatchServiceImpl: invoice not found, billNo=" + billNo);
                unmatchedBills.add(billNo);
                continue;
            }

            // Only invoices with billstatus "C" are matched; any other status, including null,
            // goes straight to the unmatched list.
            if (!"C".equals(invoice.getString("billstatus"))) {
                logger.warn("ApInvoiceMatchServiceImpl: invoice not audited, billNo=" + billNo + ", billstatus=" + invoice.getString("billstatus"));
                unmatchedBills.add(billNo);
                continue;
            }

            // The try stops one invoice's failure, including the KDBizException from
            // buildInvoiceMatchEntity, from aborting the rest of the batch.
            try {
                long matchRecordId = matchSingleInvoice(invoice, matchScheme, matchRelation,
                        toleranceScheme, matchMode, isTotalMatch, isQtyBizTypeForInvoice, orgNumber, bizType);

                // matchSingleInvoice returns 0 when nothing matched, and any positive id counts as
                // a success.
                if (matchRecordId > 0) {
                    matchedCount++;
                    matchRecordIds.add(matchRecordId);
                    logger.info("ApInvoiceMatchServiceImpl: matched success, billNo=" + billNo + ", matchRecordId=" + matchRecordId);
                } else {
                    unmatchedBills.add(billNo);
                    logger.info("ApInvoiceMatchServiceImpl: no match object found, billNo=" + billNo);
                }
            } catch (Exception e) {
                logger.error("ApInvoiceMatchServiceImpl: match failed, billNo=" + billNo + ", error=" + e.getMessage(), e);
                unmatchedBills.add(billNo);
            }
        }

        // match_record_ids holds ids only for matched bills, in processing order, so its length
        // equals matched_count rather than the input size.
        Map<String, Object> result = buildResult(matchedCount, unmatchedBills);
        result.put("match_record_ids", matchRecordIds);
        logger.info("ApInvoiceMatchServiceImpl.matchInvoice end, matchedCount=" + matchedCount + ", unmatchedCount=" + unmatchedBills.size());
        return result;
    }

    /**
     * 单张收票单自动匹配执行方法。
     * 职责：加载分录数据 -> 构建金额符号入参 -> 调用匹配引擎 -> 构建匹配记录实体 -> 保存。
     *
     * @return 保存成功的匹配记录 ID，未匹配到返回 0
     */
    private long matchSingleInvoice(DynamicObject invoice, DynamicObject matchScheme,
                                    DynamicObject matchRelation, DynamicObject toleranceScheme,
                                    String matchMode, boolean isTotalMatch, boolean isQtyBizTypeForInvoice,
                                    String orgNumber, String bizType) {
        // Returns 0 on three paths: no entry rows, an empty engine result, or results whose data
        // lists are all null or empty. Only otherwise is an entity built and saved.
        long invoiceId = invoice.getLong("id");
        logger.info("ApInvoiceMatchServiceImpl.matchSingleInvoice: invoiceId=" + invoiceId);

        // 1. 加载收票单分录数据（包含币别、供应商等头部字段）
        DynamicObjectCollection invoiceEntryDatas = loadInvoiceEntryDataForMatch(invoice, matchScheme);
        // A null or empty query result means there is nothing to send to the engine, so no record
        // is built.
        if (invoiceEntryDatas == null || invoiceEntryDatas.size() == 0) {
            logger.info("ApInvoiceMatchServiceImpl.matchSingleInvoice: no valid entry data, invoiceId=" + invoiceId);
            return 0;
        }

        // 2. 计算金额符号入参
        Map<Long, Integer> invoiceEntryIdToAmtSign = buildAmtSignMap(isTotalMatch, invoiceEntryDatas);

        // 3. 构建自动匹配入参
        AutoMatchParam autoMatchParam = new AutoMatchParam();
        // Engine input is the scheme id, the mode, the amount-sign map and the quantity flag; this
        // class always passes 0L to setNeedRemoveMatchRecordId.
        autoMatchParam.setMatchSchemeId(matchScheme.getLong("id"));
        autoMatchParam.setMatchMode(matchMode);
        autoMatchParam.setNeedRemoveMatchRecordId(0L);
        autoMatchParam.setInvoiceEntryIdToAmtSign(invoiceEntryIdToAmtSign);
        autoMatchParam.setQtyBizTypeForInvoice(isQtyBizTypeForInvoice);

        // 4. 调用自动匹配服务
        AutoMatchService autoMatchService = new AutoMatchService(autoMatchParam);
        List<MatchBillResult> matchBillResults;
        // TOTAL mode calls totalMatch and every other mode calls detailMatch; both receive the
        // same flattened entry rows.
        if (isTotalMatch) {
            matchBillResults = autoMatchService.totalMatch(invoiceEntryDatas);
        } else {
            matchBillResults = autoMatchService.detailMatch(invoiceEntryDatas);
        }
        if (matchBillResults == null || matchBillResults.isEmpty()) {
            logger.info("ApInvoiceMatchServiceImpl.matchSingleInvoice: no match result, invoiceId=" + invoiceId);
            return 0;
        }

        // 检查是否有实际的匹配数据（解决 data = null 或空列表的情况）
        boolean hasActualMatchData = false;
        // The engine can return result objects whose data is null or empty, and the scan stops at
        // the first non-empty list. Without this check such results would reach
        // buildInvoiceMatchEntity, which throws instead of returning 0.
        for (MatchBillResult result : matchBillResults) {
            List<MatchBillData> dataList = result.getData();
            if (dataList != null && !dataList.isEmpty()) {
                hasActualMatchData = true;
                break;
            }
        }
        if (!hasActualMatchData) {
            logger.info("ApInvoiceMatchServiceImpl.matchSingleInvoice: matchBillResults exists but all data empty, invoiceId=" + invoiceId);
            return 0;
        }

        // 5. 构建发票匹配记录实体
        DynamicObject invoiceMatchEntity = buildInvoiceMatchEntity(invoice, matchScheme, matchRelation,
                toleranceScheme, matchMode, orgNumber, bizType, invoiceEntryDatas, matchBillResults);

        // 6. 保存匹配记录单
        OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                InvoiceMatchConst.ENTITY(),
                new DynamicObject[]{invoiceMatchEntity},
                null);

        // The id is read from the entity after a successful save; matchInvoice treats any positive
        // value as matched, and a rejected save counts as unmatched.
        return saveResult.isSuccess() ? invoiceMatchEntity.getLong("id") : 0L;
    }

    // ==================== 分录动态数据查询 ====================

    /**
     * 加载收票单分录数据，包含分录金额、数量字段以及单据头的金额、币别、组织、供应商等字段。
     *
     * @param invoice 收票单（已加载的DynamicObject）
     * @param matchScheme 匹配方案
     * @return 收票单分录查询结果
     */
    private DynamicObjectCollection loadInvoiceEntryDataForMatch(DynamicObject invoice,
                                                                  DynamicObject matchScheme) {
        // Queries again by invoice id rather than reusing the loaded invoice, because matching
        // needs head fields such as currency, org and supplier that matchInvoice's batch load did
        // not select.
        long invoiceId = invoice.getLong("id");

        // 构建查询字段集合：使用HashSet自动去重
        // 1. 基础字段
        Set<String> fields = new HashSet<>();
        fields.add("id");
        fields.add("billno");

        // 2. 发票侧默认字段（分录级）
        fields.add("entry.id as billentryid");
        fields.add("entry.e_pricetaxtotal");
        fields.add("entry.e_amount");
        fields.add("entry.e_tax");
        fields.add("entry.e_baseunitqty");
        fields.add("entry.quantity");

        // 3. 发票侧默认字段（单据头）
        fields.add("amount");
        fields.add("tax");
        fields.add("pricetaxtotal");
        fields.add("currency");
        fields.add("org");
        // 供应商字段（AP Invoice使用receivablessupp）
        fields.add("receivablessupp");
        fields.add("asstacttype");

        // The result is flat: one row per invoice entry, and every row carries the same id because
        // of the id filter.
        return QueryServiceHelper.query("ap_invoice", String.join(",", fields),
                new QFilter[]{new QFilter("id", "=", invoiceId)});
    }

    // ==================== 金额符号参数构建 ====================

    /**
     * 计算金额符号入参。
     *
     * <p>amtSign 取值：</p>
     * <ul>
     *   <li>0: 正数（整单匹配时各分录符号一致）</li>
     *   <li>1: 整单合计为正数且存在异号分录</li>
     *   <li>2: 零（仅明细匹配）</li>
     *   <li>-1: 负数（整单匹配时合计不大于零）</li>
     * </ul>
     *
     * <p>整单匹配(TOTAL)时，key固定为0；明细匹配时，key为发票分录ID。</p>
     *
     * @param isTotalMatch 是否整单匹配模式
     * @param invoiceEntryDatas 发票分录数据
     * @return 发票分录ID -> 金额符号
     */
    private Map<Long, Integer> buildAmtSignMap(boolean isTotalMatch,
                                               DynamicObjectCollection invoiceEntryDatas) {
        // Holds the sign codes listed above; in total mode it has exactly one entry.
        Map<Long, Integer> result = new HashMap<>(4);
        // Total-mode examples: entries 100 and -30 sum to 70, which is positive with mixed signs,
        // so key 0 maps to 1. Entries 100 and 20 map to 0. Entries -50 and 20 sum to -30 and map
        // to -1. A zero sum also maps to -1, because code 2 is only produced in detail mode.
        if (isTotalMatch) {
            // 整单匹配：key=0L, 计算所有分录e_pricetaxtotal之和
            BigDecimal invTotalAmt = BigDecimal.ZERO;
            for (DynamicObject row : invoiceEntryDatas) {
                BigDecimal amt = row.getBigDecimal("entry.e_pricetaxtotal");
                // Null amounts are skipped, so they count as zero in the sum.
                if (amt != null) {
                    invTotalAmt = invTotalAmt.add(amt);
                }
            }
            int amtSign;
            if (invTotalAmt.signum() > 0) {
                // 总金额为正数，检查是否有异号分录
                amtSign = isExistDiffSignum(invoiceEntryDatas) ? 1 : 0;
            } else {
                amtSign = -1;
            }
            result.put(0L, amtSign);
        } else {
            // 明细匹配：key=发票分录id，逐行计算
            for (DynamicObject row : invoiceEntryDatas) {
                // Detail-mode example: entry amounts 80, 0 and -10 map to 0, 2 and -1, and a null
                // amount also maps to -1. Keys are entry ids, so each entry gets its own code.
                long entryId = row.getLong("billentryid");
                BigDecimal amt = row.getBigDecimal("entry.e_pricetaxtotal");
                int amtSign;
                if (amt != null && amt.signum() > 0) {
                    amtSign = 0;
                } else if (amt != null && amt.signum() == 0) {
                    amtSign = 2;
                } else {
                    amtSign = -1;
                }
                result.put(entryId, amtSign);
            }
        }
        return result;
    }

    /**
     * 检查是否存在异号分录。
     *
     * @param invoiceEntryDatas 分录数据
     * @return true 表示存在与首行符号不同的分录
     */
    private boolean isExistDiffSignum(DynamicObjectCollection invoiceEntryDatas) {
        // Every row is compared with the first row's sign. Zero has its own signum, so rows of 100
        // and 0 count as differing.
        if (invoiceEntryDatas == null || invoiceEntryDatas.isEmpty()) {
            return false;
        }
        // Only reached from buildAmtSignMap after the total has been found positive.
        int signum = invoiceEntryDatas.get(0).getBigDecimal("entry.e_pricetaxtotal").signum();
        for (DynamicObject row : invoiceEntryDatas) {
            int currentSignum = row.getBigDecimal("entry.e_pricetaxtotal").signum();
            if (signum != currentSignum) {
                return true;
            }
        }
        return false;
    }

    // ==================== 发票匹配记录实体构建 ====================

    /**
     * 构建发票匹配记录动态实体。
     *
     * <p>构建内容：</p>
     * <ul>
     *   <li>主单据头字段</li>
     *   <li>invoice_e分录 - 收票单id、分录id、匹配数量/金额字段</li>
     *   <li>matchobjectentry_a - 根据匹配结果构建</li>
     * </ul>
     *
     * @param invoice 收票单
     * @param matchScheme 匹配方案
     * @param matchRelation 匹配关系
     * @param toleranceScheme 容差方案
     * @param matchMode 匹配模式
     * @param orgNumber 组织编码
     * @param bizType 业务类型
     * @param invoiceEntryDatas 发票分录数据
     * @param matchBillResults 匹配结果列表
     * @return 构建好的动态实体
     */
    private DynamicObject buildInvoiceMatchEntity(DynamicObject invoice,
                                                   DynamicObject matchScheme,
                                                   DynamicObject matchRelation,
                                                   DynamicObject toleranceScheme,
                                                   String matchMode,
                                                   String orgNumber,
                                                   String bizType,
                                                   DynamicObjectCollection invoiceEntryDatas,
                                                   List<MatchBillResult> matchBillResults) {
        // 1. 创建新的动态实体
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(InvoiceMatchConst.ENTITY());
        // Creates a blank instance of the match-record entity type taken from the metadata cache,
        // the same entity that matchSingleInvoice saves.
        DynamicObject entity = DynamicObjectInvoker.getDynamicObject(entityType);

        // 2. 填充主单据头字段
        entity.set("matchmode", matchMode);
        entity.set("matchscheme", matchScheme);
        entity.set("matchrelation", matchRelation);
        entity.set("matchdate", new Date());
        entity.set("creator", RequestContext.get().getCurrUserId());
        entity.set("billstatus", "A");
        entity.set("isconfirmfinap", false);
        entity.set("isdiffmatch", false);

        // 按组织编码加载组织
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                new QFilter[]{new QFilter("number", "=", orgNumber)});

        // 设置容差方案
        if (toleranceScheme != null && toleranceScheme.getLong("id") != 0) {
            // Written only when a tolerance scheme with a non-zero id was resolved; otherwise the
            // field keeps its default.
            entity.set("tolerancescheme", toleranceScheme);
        }

        // Repeats the TOTAL test that matchInvoice made, using the same mode string.
        boolean isTotalMatch = MatchMode.TOTAL.getValue().equals(matchMode);

        // 从第一行获取币别和供应商
        DynamicObject currencyObj = null;
        DynamicObject asstactObj = null;
        // In practice the rows are non-empty here, because matchSingleInvoice returned 0 earlier
        // otherwise.
        if (!invoiceEntryDatas.isEmpty()) {
            DynamicObject firstRow = invoiceEntryDatas.get(0);
            // 币别
            long currencyId = firstRow.getLong("currency");
            // A zero currency id skips the lookup, and the currency fields on the head and on
            // invoice_e are then left unset.
            if (currencyId != 0) {
                currencyObj = BusinessDataServiceHelper.loadSingleFromCache(
                        "bd_currency",
                        new QFilter[]{new QFilter("id", "=", currencyId)});
            }
            // 供应商
            long asstactId = firstRow.getLong("receivablessupp");
            // The receivablessupp id is resolved against bd_supplier; a zero id leaves asstact_i
            // unset on every row.
            if (asstactId != 0) {
                asstactObj = BusinessDataServiceHelper.loadSingleFromCache(
                        "bd_supplier",
                        new QFilter[]{new QFilter("id", "=", asstactId)});
            }
        }
        if (currencyObj != null) {
            entity.set("currency", currencyObj);
        }

        // 3. 从matchBillResults汇总匹配金额
        BigDecimal amttotal = BigDecimal.ZERO;
        BigDecimal taxtotal = BigDecimal.ZERO;
        BigDecimal pricetotal = BigDecimal.ZERO;

        // 遍历所有匹配结果汇总金额
        for (MatchBillResult matchBillResult : matchBillResults) {
            // Head totals are the sums of the engine's current-match values over all results. Null
            // values and null data lists are skipped, so no usable data gives zero totals.
            List<MatchBillData> dataList = matchBillResult.getData();
            if (dataList == null) continue;
            for (MatchBillData billData : dataList) {
                if (billData.getCurMatchAmt() != null) {
                    amttotal = amttotal.add(billData.getCurMatchAmt());
                }
                if (billData.getCurMatchTax() != null) {
                    taxtotal = taxtotal.add(billData.getCurMatchTax());
                }
                if (billData.getCurMatchTotalAmt() != null) {
                    pricetotal = pricetotal.add(billData.getCurMatchTotalAmt());
                }
            }
        }

        entity.set("amttotal", amttotal);
        entity.set("taxtotal", taxtotal);
        entity.set("pricetotal", pricetotal);

        // 4. 处理invoice_e分录（发票选中分录）
        DynamicObjectCollection invEntry = entity.getDynamicObjectCollection("invoice_e");
        // Cleared first so the entity holds only the rows written below.
        invEntry.clear();
        // Every row comes from one invoice and carries the same id, so keeping the first row per
        // id leaves exactly one row, which becomes the single invoice_e row. The removal changes
        // the collection matchSingleInvoice passed in, after buildAmtSignMap and the engine have
        // already used it.
        if (isTotalMatch) {
            // 整单匹配时需要对invoiceEntryDatas根据id进行去重
            Iterator<DynamicObject> iterator = invoiceEntryDatas.iterator();
            Set<Long> seenIds = new HashSet<>();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                long id = next.getLong("id");
                if (!seenIds.add(id)) {
                    // id已存在，移除重复元素
                    iterator.remove();
                }
            }
        }
        for (DynamicObject row : invoiceEntryDatas) {
            DynamicObject entryRow = (DynamicObject) invEntry.getDynamicObjectType().createInstance();
            // id_i is the invoice id and entryid_i is the row's billentryid; in total mode that is
            // the entry id of the first row.
            entryRow.set("id_i", invoice.getLong("id"));
            entryRow.set("entryid_i", row.getLong("billentryid"));
            entryRow.set("biztype_i", bizType);
            // The org is looked up by the request's orgNumber, not taken from the invoice; if no
            // org has that number, org_i is left unset.
            if (org != null) {
                entryRow.set("org_i", org);
            }
            if (currencyObj != null) {
                entryRow.set("currency_i", currencyObj);
            }
            entryRow.set("asstacttype_i", row.getString("asstacttype"));
            if (asstactObj != null) {
                entryRow.set("asstact_i", asstactObj);
            }

            // Total mode writes head amounts only and no quantities. Detail mode writes entry
            // amounts and quantities and also the head totals. For example, two detail rows of one
            // invoice both get the same amount_i, the invoice head amount.
            if (isTotalMatch) {
                // 整单匹配：金额字段直接从单据头取值
                entryRow.set("curmatchamt_i", row.getBigDecimal("amount"));   // 金额
                entryRow.set("curmatchtax_i", row.getBigDecimal("tax"));      // 税额
                entryRow.set("curmatchtotalamt_i", row.getBigDecimal("pricetaxtotal")); // 价税合计
                // 单据头合计
                entryRow.set("amount_i", row.getBigDecimal("amount"));
                entryRow.set("tax_i", row.getBigDecimal("tax"));
                entryRow.set("pricetaxtotal_i", row.getBigDecimal("pricetaxtotal"));
            } else {
                // 明细匹配：数量/金额字段从分录取值
                entryRow.set("curmatchamt_i", row.getBigDecimal("entry.e_amount"));   // 金额
                entryRow.set("curmatchtax_i", row.getBigDecimal("entry.e_tax"));      // 税额
                entryRow.set("curmatchtotalamt_i", row.getBigDecimal("entry.e_pricetaxtotal")); // 价税合计
                entryRow.set("curmatchqty_i", row.getBigDecimal("entry.quantity")); // 数量
                entryRow.set("curmatchbaseqty_i", row.getBigDecimal("entry.e_baseunitqty")); // 基本单位数量
                // 分录金额/数量
                entryRow.set("e_amount_i", row.getBigDecimal("entry.e_amount"));
                entryRow.set("e_tax_i", row.getBigDecimal("entry.e_tax"));
                entryRow.set("e_pricetaxtotal_i", row.getBigDecimal("entry.e_pricetaxtotal"));
                entryRow.set("quantity_i", row.getBigDecimal("entry.quantity"));
                entryRow.set("baseqty_i", row.getBigDecimal("entry.e_baseunitqty"));
                // 明细模式也设置单据头合计
                entryRow.set("amount_i", row.getBigDecimal("amount"));
                entryRow.set("tax_i", row.getBigDecimal("tax"));
                entryRow.set("pricetaxtotal_i", row.getBigDecimal("pricetaxtotal"));
            }
            invEntry.add(entryRow);
        }


        // 5. 填充匹配对象分录（matchobjectentry_a）
        boolean hasMatchObjectData = fillMatchObjectEntries(entity, matchBillResults);
        // A false result means no engine row was written. The KDBizException is caught by
        // matchInvoice, the bill is reported as unmatched, and no save happens.
        if (!hasMatchObjectData) {
            // 抛异常，不保存
            String billNo = invoice.getString("billno");
            throw new KDBizException(String.format(
                    ResManager.loadKDString("收票单'%s'匹配对象为空，未匹配到任何数据，请检查匹配方案和匹配条件。",
                            "ApInvoiceMatchServiceImpl_5", "fi-ap-mservice"), billNo));
        }

        // 6. 设置匹配对象分录金额汇总tag（MatchObjectEntryAmtInfo）
        setMatchObjectEntryAmtInfoTag(entity);

        // 7. 清空除invoice_e和matchobjectentry_a之外的分录集合
        clearUnusedEntryCollections(entity, "invoice_e", "matchobjectentry_a");

        // By this point the amount tag has been computed from the filled matchobjectentry_a rows,
        // and the clearing ran last so that it keeps invoice_e and matchobjectentry_a.
        return entity;
    }

    /**
     * 填充匹配对象分录（matchobjectentry_a）。
     *
     * @param entity 匹配记录实体
     * @param matchBillResults 匹配结果列表
     * @return true 表示有实际的匹配对象数据，false 表示无数据
     */
    private boolean fillMatchObjectEntries(DynamicObject entity, List<MatchBillResult> matchBillResults) {
        // 仅处理matchobjectentry_a
        String suffix = "a";
        // Field names are built by appending "_a", e.g. billid_a or curmatchamt_a; only this one
        // suffix is filled.
        String matchEntryName = "matchobjectentry_" + suffix;
        DynamicObjectCollection matchObjectEntry = entity.getDynamicObjectCollection(matchEntryName);
        // Cleared first so only rows from this run's engine results are present.
        matchObjectEntry.clear();
        boolean hasMatchObjectData = false;

        // 遍历matchBillResults填充匹配对象分录
        for (MatchBillResult matchBillResult : matchBillResults) {
            List<MatchBillData> matchBillDataList = matchBillResult.getData();
            // Results without data add no rows; the flag becomes true only once at least one row
            // has been added.
            if (matchBillDataList == null || matchBillDataList.isEmpty()) {
                continue;
            }

            for (MatchBillData billData : matchBillDataList) {
                DynamicObject entryRow = (DynamicObject) matchObjectEntry.getDynamicObjectType().createInstance();

                // 核心字段：单据id/分录id直接从MatchBillData获取
                entryRow.set("billid_" + suffix, billData.getId());
                entryRow.set("billentryid_" + suffix, billData.getEntryId());
                // A null invoice entry id from the engine is stored as 0, and the same value is
                // written to every row of that result.
                long invoiceEntryId = matchBillResult.getInvoiceEntryId() != null ? matchBillResult.getInvoiceEntryId() : 0L;
                entryRow.set("invoicebillentryid_" + suffix, invoiceEntryId);

                // 未匹配/本次匹配数量与金额字段
                entryRow.set("unmatchqty_" + suffix, billData.getUnMatchQty());
                entryRow.set("unmatchbaseqty_" + suffix, billData.getUnMatchBaseQty());
                entryRow.set("unmatchamt_" + suffix, billData.getUnMatchAmt());
                entryRow.set("unmatchlocalamt_" + suffix, billData.getUnMatchLocalAmt());
                entryRow.set("unmatchtax_" + suffix, billData.getUnMatchTax());
                entryRow.set("unmatchlocaltax_" + suffix, billData.getUnMatchLocalTax());
                entryRow.set("unmatchtotalamt_" + suffix, billData.getUnMatchTotalAmt());
                entryRow.set("unmatchlocaltotalamt_" + suffix, billData.getUnMatchLocalTotalAmt());
                entryRow.set("curmatchqty_" + suffix, billData.getCurMatchQty());
                entryRow.set("curmatchbaseqty_" + suffix, billData.getCurMatchBaseQty());
                entryRow.set("curmatchamt_" + suffix, billData.getCurMatchAmt());
                entryRow.set("curmatchlocalamt_" + suffix, billData.getCurMatchLocalAmt());
                entryRow.set("curmatchtax_" + suffix, billData.getCurMatchTax());
                entryRow.set("curmatchlocaltax_" + suffix, billData.getCurMatchLocalTax());
                entryRow.set("curmatchtotalamt_" + suffix, billData.getCurMatchTotalAmt());
                entryRow.set("curmatchlocaltotalamt_" + suffix, billData.getCurMatchLocalTotalAmt());

                // set匹配对象取值字段（带后缀）
                Map<String, Object> matchObjectFieldMap = billData.getMatchObjectFieldMap();
                if (matchObjectFieldMap != null) {
                    for (Map.Entry<String, Object> fieldEntry : matchObjectFieldMap.entrySet()) {
                        String fieldKey = fieldEntry.getKey() + "_" + suffix;
                        Object value = fieldEntry.getValue();
                        // 处理DynamicObject类型的值
                        if (value instanceof DynamicObject) {
                            // 维度字段，取 id 值
                            long dimId = ((DynamicObject) value).getLong("id");
                            entryRow.set(fieldKey, dimId);
                        } else {
                            entryRow.set(fieldKey, value);
                        }
                    }
                }

                matchObjectEntry.add(entryRow);
                hasMatchObjectData = true;
            }
            // The logged count is per result, not per entity.
            logger.info("ApInvoiceMatchServiceImpl: filled " + matchEntryName + " with " + matchBillDataList.size() + " rows");
        }
        return hasMatchObjectData;
    }

    /**
     * 设置MatchObjectEntryAmtInfo的tag字段。
     *
     * <p>写入matchentryamtinfo_tag字段，包含匹配对象分录的金额汇总信息。</p>
     *
     * @param entity 匹配记录实体
     */
    private void setMatchObjectEntryAmtInfoTag(DynamicObject entity) {
        // 仅汇总matchobjectentry_a
        String suffix = "a";
        String matchEntryName = "matchobjectentry_" + suffix;
        // Reads the rows that fillMatchObjectEntries just wrote, so it must run after that method.
        DynamicObjectCollection matchObjectEntry = entity.getDynamicObjectCollection(matchEntryName);

        // Null values are skipped in the sums. The rows copy the same engine values that
        // buildInvoiceMatchEntity summed for the head, so these totals agree with amttotal,
        // taxtotal and pricetotal.
        BigDecimal totalAmt = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalPriceTaxTotal = BigDecimal.ZERO;

        // 遍历matchobjectentry_a汇总金额
        for (DynamicObject row : matchObjectEntry) {
            BigDecimal curMatchAmt = row.getBigDecimal("curmatchamt_" + suffix);
            BigDecimal curMatchTax = row.getBigDecimal("curmatchtax_" + suffix);
            BigDecimal curMatchPriceTaxTotal = row.getBigDecimal("curmatchtotalamt_" + suffix);
            if (curMatchAmt != null) {
                totalAmt = totalAmt.add(curMatchAmt);
            }
            if (curMatchTax != null) {
                totalTax = totalTax.add(curMatchTax);
            }
            if (curMatchPriceTaxTotal != null) {
                totalPriceTaxTotal = totalPriceTaxTotal.add(curMatchPriceTaxTotal);
            }
        }

        // 构建MatchObjectEntryAmtInfo列表
        MatchObjectEntryAmtInfo info = new MatchObjectEntryAmtInfo();
        info.setMatchObjectEntryName(matchEntryName);
        info.setAmtTotal(totalAmt);
        info.setTaxTotal(totalTax);
        info.setPriceTaxTotal(totalPriceTaxTotal);

        List<MatchObjectEntryAmtInfo> infos = new ArrayList<>(1);
        infos.add(info);

        // Stored as a fastjson array with one element, describing matchobjectentry_a.
        entity.set("matchentryamtinfo_tag", JSON.toJSONString(infos));
    }

    /**
     * 判断匹配关系中是否存在数量类型的业务类型。
     * 任一分录的业务类型为 qty（数量）时返回 true，否则返回 false。
     *
     * @param matchRelation 匹配关系单实体
     * @return true-存在数量类型，false-不存在
     */
    private boolean isQtyBizTypeForInvoice(DynamicObject matchRelation) {
        // A missing or empty entry collection returns false without a scan.
        DynamicObjectCollection matchObjects = matchRelation.getDynamicObjectCollection("entry");
        if (matchObjects == null || matchObjects.isEmpty()) {
            return false;
        }
        // 遍历匹配关系分录，检查业务类型
        for (DynamicObject entry : matchObjects) {
            // Returns true at the first entry whose e_biztype equals the QTY value; if none
            // matches, the result is false.
            String entryBizType = entry.getString("e_biztype");
            if (MatchBizType.QTY.VALUE().equals(entryBizType)) {
                return true;
            }
        }
        return false;
    }

    private void validateRequired(String value, String paramName) {
        // A null or empty value throws IllegalArgumentException, and the message names the
        // parameter.
        if (StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("必填参数 [%s] 不能为空", "ApInvoiceMatchServiceImpl_0", "fi-ap-mservice"), paramName));
        }
    }

    private Map<String, Object> buildResult(int matchedCount, List<String> unmatchedBills) {
        // Capacity 4 covers these three keys plus match_record_ids, which matchInvoice adds
        // afterwards. The unmatched list is stored as is, not copied.
        Map<String, Object> result = new HashMap<>(4);
        result.put(RESULT_MATCHED_COUNT, matchedCount);
        result.put(RESULT_UNMATCHED_BILLS, unmatchedBills);
        // A new SimpleDateFormat is built on each call and formats in the default time zone.
        result.put(RESULT_CREATE_TIME, new SimpleDateFormat(DATE_FORMAT).format(new Date()));
        return result;
    }

    /**
     * 清空除保留分录外的所有实体集合。
     *
     * @param entity 匹配记录实体
     * @param usedEntryNames 需要保留的分录名（如"invoice_e"、"matchobjectentry_a"）
     */
    private void clearUnusedEntryCollections(DynamicObject entity, String... usedEntryNames) {
        // 将需要保留的分录名转换为Set，便于查找
        Set<String> usedSet = new HashSet<>(Arrays.asList(usedEntryNames));

        // 获取实体类型的所有实体集合名
        MainEntityType mainType = (MainEntityType) entity.getDataEntityType();
        // The cast relies on the entity having been created from a MainEntityType, as in
        // buildInvoiceMatchEntity. The main entity's own name is skipped below, so only entry
        // collections are cleared.
        String mainEntityName = mainType.getName();
        Map<String, EntityType> allEntities = mainType.getAllEntities();
        // A null map means there is nothing to clear.
        if (allEntities == null) {
            return;
        }

        // 遍历所有实体集合，清空未使用的分录
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            String entryName = entry.getKey();

            // 跳过主单据头实体
            if (entryName.equals(mainEntityName)) {
                continue;
            }

            // 跳过需要保留的分录
            if (usedSet.contains(entryName)) {
                continue;
            }

            // 清空未使用的分录
            DynamicObjectCollection collection = entity.getDynamicObjectCollection(entryName);
            // Only collections that exist and hold rows are cleared; the kept names and the main
            // entity never reach this point.
            if (collection != null && !collection.isEmpty()) {
                collection.clear();
            }
        }
    }
}
