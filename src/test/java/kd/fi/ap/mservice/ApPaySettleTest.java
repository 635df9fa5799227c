/*
 * Checks payable settlement against payments and against negative payables. Each case loads the
 * shared settle example data, runs a settle service method through Jobs with fastjson rows and a
 * parameter object, then reads entry unsettled amounts and settle records from the returned JSON.
 * Main rows carry id, entryid and curSettleAmt, while assist rows use asst_-prefixed keys and a
 * bill type. Flags such as total, singleSettle, onlyByPayDim and priorityByPayDim switch the
 * matching mode.
 */
package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.Jobs.assertAmt;
import static kd.fi.ap.mservice.Jobs.entity;
import static kd.fi.ap.mservice.Jobs.entryAmt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class ApPaySettleTest {

    private static final String DETAIL = "detailentry";

    private static Object rows(String json) {
        return JSON.parse(json);
    }

    /**
     * Every manual case calls manualSettle with the main rows, the assist rows and the parameter
     * object, in that order.
     */
    private static JSONObject manual(Class<?> cls, JSONObject data, String mains, String assts, String param) throws Exception {
        return Jobs.run(data, cls, "manualSettle", rows(mains), rows(assts), rows(param));
    }

    /**
     * Assist side: a payment of 120 on entry 211 and a paid bill of 60 on entry 311, 180 in all.
     */
    private static final String PAY_ROWS = "[{asst_id: 21, asst_entryid: 211, asst_cursettleamt: 120, asst_billtype: 'cas_paybill'},"
            + "{asst_id: 31, asst_entryid: 311, asst_cursettleamt: 60, asst_billtype: 'ap_paidbill'}]";

    /**
     * Main side: payable 11 asks to settle 100 on entry 111 and 50 on entry 112, 150 in all.
     */
    private static final String AP_ROWS = "[{id: 11, entryid: 111, curSettleAmt: 100}, {id: 11, entryid: 112, curSettleAmt: 50}]";

    @Test
    void selectedEntriesSettleAgainstPaymentsInDateOrder() throws Exception {
        // The 150 is met from the paid bill first, since the record's first entry is PAID-31. Its
        // 60 is used up and the other 90 comes from payment 21, which keeps 30. Entry 111 clears
        // from 100 to 0, and entry 112 drops by 50 to 150.
        JSONObject out = manual(ApPayManualSettleService.class, Jobs.example("settle-data.json"), AP_ROWS, PAY_ROWS,
                "{settleEntryParam: 1, orgPk: 100, settleDate: '2026-12-01'}");
        assertAmt(0, entryAmt(out, "ap_finapbill", 11, DETAIL, 111, "unsettleamt"));
        assertAmt(150, entryAmt(out, "ap_finapbill", 11, DETAIL, 112, "unsettleamt"));
        assertAmt(30, entryAmt(out, "cas_paybill", 21, "entry", 211, "e_unsettledamt"));
        assertAmt(0, entryAmt(out, "ap_paidbill", 31, "entry", 311, "e_unsettledamt"));
        JSONObject record = entity(out, "ap_settlerecord").getJSONObject(0);
        assertEquals("appaysettle", record.getString("settlerelation"));
        assertAmt(150, record.getBigDecimal("settleamt"));
        assertEquals("PAID-31", record.getJSONArray("entry").getJSONObject(0).getString("asstbillno"));
    }

    @Test
    void totalModeSettlesTheBillsOwnNegativesFirst() throws Exception {
        // The rows name whole bills only. Bill 13's -50 clears to 0 and the first record is
        // apself, so the negative offset comes first. Bill 11 ends with 111 at 0 and 112 at 100,
        // entry 121 of bill 12 is left at 120, and payment 21 is used up.
        JSONObject out = manual(ApPayManualSettleService.class, Jobs.example("settle-data.json"),
                "[{id: 11, curSettleAmt: 150}, {id: 12, curSettleAmt: 150}, {id: 13, curSettleAmt: -50}]",
                "[{asst_id: 21, asst_cursettleamt: 120, asst_billtype: 'cas_paybill'}, {asst_id: 31, asst_cursettleamt: 60, asst_billtype: 'ap_paidbill'}]",
                "{settleEntryParam: 1, orgPk: 100, total: true}");
        assertAmt(0, entryAmt(out, "ap_finapbill", 13, DETAIL, 131, "unsettleamt"));
        assertAmt(0, entryAmt(out, "ap_finapbill", 11, DETAIL, 111, "unsettleamt"));
        assertAmt(100, entryAmt(out, "ap_finapbill", 11, DETAIL, 112, "unsettleamt"));
        assertAmt(120, entryAmt(out, "ap_finapbill", 12, DETAIL, 121, "unsettleamt"));
        assertAmt(0, entryAmt(out, "cas_paybill", 21, "entry", 211, "e_unsettledamt"));
        assertEquals("apself", entity(out, "ap_settlerecord").getJSONObject(0).getString("settlerelation"));
    }

    @Test
    void singleSettlementOnlyOffsetsEachSideWithItself() throws Exception {
        // Single settlement pairs entry 111 only with the -50 on 131, leaving 111 at 50 of 100.
        // Payment 21 keeps its full 120, and just one record is written.
        JSONObject out = manual(ApPayManualSettleService.class, Jobs.example("settle-data.json"),
                "[{id: 11, entryid: 111, curSettleAmt: 100}, {id: 13, entryid: 131, curSettleAmt: -50}]", PAY_ROWS,
                "{settleEntryParam: 1, orgPk: 100, singleSettle: true}");
        assertAmt(50, entryAmt(out, "ap_finapbill", 11, DETAIL, 111, "unsettleamt"));
        assertAmt(120, entryAmt(out, "cas_paybill", 21, "entry", 211, "e_unsettledamt"));
        assertEquals(1, entity(out, "ap_settlerecord").size());
    }

    @Test
    void paymentDimensionDecidesThePairs() throws Exception {
        // With the same rows as the first case, matching only by payment dimension leaves entry
        // 111 at 40 and payment 21 at 70. With priority instead, 111 clears and payment 21 keeps
        // 30, as in the first case.
        JSONObject only = manual(ApPayManualSettleService.class, Jobs.example("settle-data.json"), AP_ROWS, PAY_ROWS,
                "{settleEntryParam: 1, orgPk: 100, onlyByPayDim: true}");
        assertAmt(40, entryAmt(only, "ap_finapbill", 11, DETAIL, 111, "unsettleamt"));
        assertAmt(150, entryAmt(only, "ap_finapbill", 11, DETAIL, 112, "unsettleamt"));
        assertAmt(70, entryAmt(only, "cas_paybill", 21, "entry", 211, "e_unsettledamt"));
        JSONObject priority = manual(ApPayManualSettleService.class, Jobs.example("settle-data.json"), AP_ROWS, PAY_ROWS,
                "{settleEntryParam: 1, orgPk: 100, priorityByPayDim: true}");
        assertAmt(0, entryAmt(priority, "ap_finapbill", 11, DETAIL, 111, "unsettleamt"));
        assertAmt(30, entryAmt(priority, "cas_paybill", 21, "entry", 211, "e_unsettledamt"));
        JSONObject data = Jobs.example("settle-data.json");
        // Removing paydimension from bill 11 under onlyByPayDim leaves no pair at all, so no
        // settle record is written.
        Jobs.dataBill(data, "ap_finapbill", 11).remove("paydimension");
        JSONObject none = manual(ApPayManualSettleService.class, data, AP_ROWS, PAY_ROWS, "{settleEntryParam: 1, orgPk: 100, onlyByPayDim: true}");
        assertEquals(0, entity(none, "ap_settlerecord").size());
    }

    @Test
    void submittedPayablesSettleOnlyWhenTheOrgAllowsIt() throws Exception {
        JSONObject data = Jobs.example("settle-data.json");
        // Bill 11 gets status B. Without the ap_016 flag on system parameter 1 no record is
        // written, and with it set one record is written.
        Jobs.dataBill(data, "ap_finapbill", 11).put("billstatus", "B");
        JSONObject refused = manual(ApPayManualSettleService.class, data, AP_ROWS, PAY_ROWS, "{settleEntryParam: 1, orgPk: 100}");
        assertEquals(0, entity(refused, "ap_settlerecord").size());
        Jobs.dataBill(data, "ap_sysparam", 1).put("ap_016", true);
        JSONObject allowed = manual(ApPayManualSettleService.class, data, AP_ROWS, PAY_ROWS, "{settleEntryParam: 1, orgPk: 100}");
        assertEquals(1, entity(allowed, "ap_settlerecord").size());
    }

    @Test
    void payablesSettleAgainstTheirNegatives() throws Exception {
        // 80 is asked of entry 112, but the negative holds only -50, so only 50 is offset. 112
        // ends at 150, the same as after settling 50 in the first case, 131 clears to 0 and the
        // record is apself.
        JSONObject out = manual(ApSelfManualSettleService.class, Jobs.example("settle-data.json"),
                "[{id: 11, entryid: 112, curSettleAmt: 80}]", "[{asst_id: 13, asst_entryid: 131, asst_cursettleamt: -50}]",
                "{settleEntryParam: 1, orgPk: 100}");
        assertAmt(150, entryAmt(out, "ap_finapbill", 11, DETAIL, 112, "unsettleamt"));
        assertAmt(0, entryAmt(out, "ap_finapbill", 13, DETAIL, 131, "unsettleamt"));
        assertEquals("apself", entity(out, "ap_settlerecord").getJSONObject(0).getString("settlerelation"));
    }

    @Test
    void payableFindsItsPaymentsByCoreBill() throws Exception {
        JSONObject bill = JSON.parseObject("{'@entity': 'ap_finapbill', id: 11, detailentry: [{id: 111, corebillno: 'PO-1', corebillentryseq: '1'}]}");
        JSONObject out = Jobs.run(Jobs.example("settle-data.json"), ApPayAutoSettleService.class, "autoSettle", bill, true);
        assertAmt(0, entryAmt(out, "ap_finapbill", 11, DETAIL, 111, "unsettleamt"));
        assertAmt(120, entryAmt(out, "ap_finapbill", 11, DETAIL, 112, "unsettleamt"));
        assertAmt(0, entryAmt(out, "cas_paybill", 21, "entry", 211, "e_unsettledamt"));
        assertAmt(80, entryAmt(out, "cas_paybill", 22, "entry", 221, "e_unsettledamt"));
    }

    @Test
    void paymentFindsItsPayablesByLinkElseByCoreBill() throws Exception {
        JSONArray payment = JSON.parseArray("[{'@entity': 'cas_paybill', id: 22, entry: [{id: 221}]}]");
        // Payment 22 reaches payable 12 through the link data, leaving entry 121 at 70.
        JSONObject linked = Jobs.run(Jobs.example("settle-data.json"), ApPayAutoSettleService.class, "batchAutoSettle", payment, false);
        assertAmt(70, entryAmt(linked, "ap_finapbill", 12, DETAIL, 121, "unsettleamt"));
        JSONObject data = Jobs.example("settle-data.json");
        // With the link data removed, payment 21 settles by core bill. Its 120 clears entry 111's
        // 100 and takes 20 from 112, which goes from 200 to 180, while the negative entry 131
        // stays at -50.
        data.remove("botp_link");
        payment = JSON.parseArray("[{'@entity': 'cas_paybill', id: 21, entry: [{id: 211}]}]");
        JSONObject byCore = Jobs.run(data, ApPayAutoSettleService.class, "batchAutoSettle", payment, false);
        assertAmt(0, entryAmt(byCore, "ap_finapbill", 11, DETAIL, 111, "unsettleamt"));
        assertAmt(180, entryAmt(byCore, "ap_finapbill", 11, DETAIL, 112, "unsettleamt"));
        assertAmt(-50, entryAmt(byCore, "ap_finapbill", 13, DETAIL, 131, "unsettleamt"));
    }

    @Test
    void idRoutesSettleByCoreBillContractOrWholeBill() throws Exception {
        // The arguments are payable ids 11 and 12, the assist entity cas_paybill and payment id
        // 22, followed by a mode object.
        Object[] ids = {JSON.parse("[11, 12]"), "cas_paybill", JSON.parse("[22]")};
        JSONObject core = Jobs.run(Jobs.example("settle-data.json"), ApPayAutoSettleService.class, "batchAutoSettle",
                ids[0], ids[1], ids[2], JSON.parse("{onlyByCoreBill: true}"));
        // By core bill, entry 111 stays at its 100 and only 121 settles, to 70; the contract route
        // below reaches the same 70.
        assertAmt(100, entryAmt(core, "ap_finapbill", 11, DETAIL, 111, "unsettleamt"));
        assertAmt(70, entryAmt(core, "ap_finapbill", 12, DETAIL, 121, "unsettleamt"));
        JSONObject contract = Jobs.run(Jobs.example("settle-data.json"), ApPayAutoSettleService.class, "batchAutoSettle",
                ids[0], ids[1], ids[2], JSON.parse("{onlyByConBill: true}"));
        assertAmt(70, entryAmt(contract, "ap_finapbill", 12, DETAIL, 121, "unsettleamt"));
        JSONObject whole = Jobs.run(Jobs.example("settle-data.json"), ApPayAutoSettleService.class, "batchAutoSettle",
                ids[0], ids[1], ids[2], JSON.parse("{settleEntryParam: 1}"));
        // Whole-bill mode settles the other way round: 111 drops from 100 to 20 and 121 stays at
        // 150.
        assertAmt(20, entryAmt(whole, "ap_finapbill", 11, DETAIL, 111, "unsettleamt"));
        assertAmt(150, entryAmt(whole, "ap_finapbill", 12, DETAIL, 121, "unsettleamt"));
    }

    @Test
    void settleServiceIsChosenByRelation() throws Exception {
        ApPayAutoSettleService auto = new ApPayAutoSettleService();
        assertTrue(auto.getSettleService("apself") instanceof ApSelfSettleService);
        assertTrue(auto.getSettleService("payrecsettle") instanceof PayRecSettleService);
        // An unknown code leaves an error text in the output that names the code.
        JSONObject out = Jobs.run(new JSONObject(), ApPayAutoSettleService.class, "getSettleService", "nosuch");
        assertTrue(out.getString("error").contains("nosuch"));
    }
}
