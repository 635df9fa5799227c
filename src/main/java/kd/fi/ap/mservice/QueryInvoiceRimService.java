/*
 * Finds ap_finapbill records whose invoice entries reference any of the invoice ids given as a
 * JSON array string. It groups them by invoice serial number and returns a JSON array with one
 * group per serial. Each group holds serialNo and an apBillData list of QueryInvoiceFinApVo,
 * carrying the bill id, number, invoice-cloud status, org, used amount and attachment uids. Null,
 * empty or empty-array input returns an empty string.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.vo.QueryInvoiceFinApVo;
import kd.fi.arapcommon.business.piaozone.kingdee.helper.XHBillCreateParamHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

public class QueryInvoiceRimService {

    private final static Log logger = LogFactory.getLog(QueryInvoiceRimService.class);
    /**
     * Only attachments whose uid starts with this prefix are reported, and the prefix is removed.
     */
    private static final String UID_PREFIX_XH = "rc-upload-ix-";//发票云附件uid的前缀

    public String queryApInvoice(String invoiceIds) {
        if (EmptyUtils.isNotEmpty(invoiceIds)) {
            logger.info("QueryInvoiceRimService invoiceID is :" + invoiceIds);
            JSONArray ids = JSONObject.parseArray(invoiceIds);
            if (ids.isEmpty()){
                return "";
            }
            // The parsed JSON elements are converted to Long ids for the in-filter on the invoice
            // entry.
            QFilter filter = new QFilter("inventry.invid", "in", ids.toJavaList(Long.class));
            // 结果集
            DynamicObjectCollection finApBillColl = QueryServiceHelper.query("ap_finapbill",
                    String.join(",",getSelector()),new QFilter[]{filter});

            Map<String, Map<String,Object>> returnData = new HashMap<>();
            for (DynamicObject apBill : finApBillColl){
                String serialNo = apBill.getString("serialNo");
                // Rows without a serial number are dropped entirely and never appear in the
                // output.
                if (StringUtils.isNotEmpty(serialNo)){
                    QueryInvoiceFinApVo finApVo = new QueryInvoiceFinApVo();
                    finApVo.setBillId(apBill.getLong("id"));
                    finApVo.setBillNo(apBill.getString("billno"));
                    // 发票云的单据状态
                    finApVo.setBillstatus(XHBillCreateParamHelper.transBillStatusToInvoiceCloud(apBill));
                    // 组织
                    finApVo.setOrg(apBill.getLong("org"));
                    // A missing used amount is reported as zero, not null.
                    finApVo.setUsedamt(Optional.ofNullable(apBill.getBigDecimal("usedamt")).orElse(BigDecimal.ZERO));
                    // 附件信息
                    List<String> attachData = getAttachInfo(finApVo.getBillId());
                    finApVo.setAttachNo(attachData);
                    Map<String, Object> invoiceMap = new HashMap<>();
                    invoiceMap.put("serialNo", serialNo);
                    // The first row for a serial creates its group and later rows append to that
                    // group's list. Being a HashMap, the group order in the output is not fixed.
                    if (returnData.get(serialNo) == null){
                        List apBillList = new ArrayList<>();
                        apBillList.add(finApVo);
                        invoiceMap.put("apBillData", apBillList);
                        returnData.put(serialNo, invoiceMap);
                    } else {
                        List apBillList = (List)(returnData.get(serialNo).get("apBillData"));
                        apBillList.add(finApVo);
                    }

                }
            }
            return JSONObject.toJSONString(returnData.values());
        }
        return "";
    }

    /**
     * Reads the bill's attachmentpanel attachments and keeps only prefixed uids with the prefix
     * stripped, so "rc-upload-ix-abc" becomes "abc" and other uids are skipped.
     */
    private List<String> getAttachInfo(Long billId) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("ap_finapbill", billId, "attachmentpanel");
        List<String> attachData = new ArrayList<>(10);
        for (Map<String, Object> attachment : attachments) {
            String attachName = attachment.get("uid").toString();
            if (attachName.startsWith(UID_PREFIX_XH)) {
                attachName = attachName.replaceFirst(UID_PREFIX_XH, "");
                attachData.add(attachName);
            }
        }
        return attachData;
    }

    /**
     * 查询所需字段
     */
    private List getSelector(){
        // The aliases serialNo and usedamt are the names the query loop reads these entry fields
        // by.
        List selector = new ArrayList<>();
        selector.add("id");
        selector.add("billno");
        selector.add("billstatus");
        selector.add("org");
        selector.add("inventry.i_serialno serialNo");
        selector.add("inventry.i_usedamt usedamt");
        return selector;
    }

}
