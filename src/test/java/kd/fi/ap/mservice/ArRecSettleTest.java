/*
 * Checks payable-to-receivable, negative payable-to-receipt, payment-to-receipt and payment self
 * settlement on the same example data. Each manual settle service runs through Jobs, and the test
 * reads entry unsettled amounts and settle-record relations from the output. Receivable entries
 * use e_unsettleamt, while receipt and payment entries use e_unsettledamt.
 */
package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.Jobs.assertAmt;
import static kd.fi.ap.mservice.Jobs.entity;
import static kd.fi.ap.mservice.Jobs.entryAmt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class ArRecSettleTest {

    /**
     * Assist receipts: 30 on cas_recbill entry 411 and 40 on ar_receivedbill entry 421, 70 in all.
     */
    private static final String REC_ROWS = "[{asst_id: 41, asst_entryid: 411, asst_cursettleamt: 30, asst_billtype: 'cas_recbill'},"
            + "{asst_id: 42, asst_entryid: 421, asst_cursettleamt: 40, asst_billtype: 'ar_receivedbill'}]";

    private static JSONObject manual(Class<?> cls, JSONObject data, String mains, String assts, String param) throws Exception {
        return Jobs.run(data, cls, "manualSettle", JSON.parse(mains), JSON.parse(assts), JSON.parse(param));
    }

    @Test
    void payablesSettleAgainstReceivables() throws Exception {
        JSONObject out = manual(ApArManualSettleService.class, Jobs.example("settle-data.json"), "[{id: 11, entryid: 111, curSettleAmt: 100}]",
                "[{asst_id: 51, asst_entryid: 511, asst_cursettleamt: 90}]", "{settleEntryParam: 1, orgPk: 100}");
        // Entry 111's 100 meets receivable 511's 90, which leaves 10 on 111 and clears 511.
        assertAmt(10, entryAmt(out, "ap_finapbill", 11, "detailentry", 111, "unsettleamt"));
        assertAmt(0, entryAmt(out, "ar_finarbill", 51, "entry", 511, "e_unsettleamt"));
        assertEquals("aparsettle", entity(out, "ap_settlerecord").getJSONObject(0).getString("settlerelation"));
        // In total mode bill 13's -50 is offset as well, so bill 11 settles 140. That clears 111's
        // 100 and takes 40 from 112, which goes from 200 to 160, while 511's 90 is used up.
        JSONObject total = manual(ApArManualSettleService.class, Jobs.example("settle-data.json"),
                "[{id: 11, curSettleAmt: 90}, {id: 13, curSettleAmt: -50}]", "[{asst_id: 51, asst_cursettleamt: 90}]",
                "{settleEntryParam: 1, orgPk: 100, total: true}");
        assertAmt(0, entryAmt(total, "ap_finapbill", 13, "detailentry", 131, "unsettleamt"));
        assertAmt(0, entryAmt(total, "ap_finapbill", 11, "detailentry", 111, "unsettleamt"));
        assertAmt(160, entryAmt(total, "ap_finapbill", 11, "detailentry", 112, "unsettleamt"));
        assertAmt(0, entryAmt(total, "ar_finarbill", 51, "entry", 511, "e_unsettleamt"));
    }

    @Test
    void negativePayablesSettleAgainstReceiptsInDateOrder() throws Exception {
        JSONObject out = manual(ApRecManualSettleService.class, Jobs.example("settle-data.json"), "[{id: 13, entryid: 131, curSettleAmt: -50}]",
                REC_ROWS, "{settleEntryParam: 1, orgPk: 100}");
        // The -50 is met from the received bill first: 421's 40 is used up, and the remaining 10
        // comes from 411, which keeps 20.
        assertAmt(0, entryAmt(out, "ap_finapbill", 13, "detailentry", 131, "unsettleamt"));
        assertAmt(0, entryAmt(out, "ar_receivedbill", 42, "entry", 421, "e_unsettledamt"));
        assertAmt(20, entryAmt(out, "cas_recbill", 41, "entry", 411, "e_unsettledamt"));
        JSONObject data = Jobs.example("settle-data.json");
        // Moving entry 411 to settle org 200, while the run uses org 100, keeps it out. 411 keeps
        // 30, and 131 reaches only -10 from 421's 40.
        Jobs.find(Jobs.dataBill(data, "cas_recbill", 41).getJSONArray("entry"), 411).put("e_settleorg", JSON.parse("{id: 200}"));
        JSONObject otherOrg = manual(ApRecManualSettleService.class, data, "[{id: 13, curSettleAmt: -50}]",
                "[{asst_id: 41, asst_cursettleamt: 30, asst_billtype: 'cas_recbill'}, {asst_id: 42, asst_cursettleamt: 40, asst_billtype: 'ar_receivedbill'}]",
                "{settleEntryParam: 1, orgPk: 100, total: true}");
        assertAmt(30, entryAmt(otherOrg, "cas_recbill", 41, "entry", 411, "e_unsettledamt"));
        assertAmt(-10, entryAmt(otherOrg, "ap_finapbill", 13, "detailentry", 131, "unsettleamt"));
    }

    @Test
    void paymentsSettleAgainstReceipts() throws Exception {
        JSONObject out = manual(PayRecManualSettleService.class, Jobs.example("settle-data.json"),
                "[{id: 21, entryid: 211, curSettleAmt: 120, billtype: 'cas_paybill'}]", REC_ROWS, "{orgPk: 100}");
        // Payment 211's 120 meets the 70 of both receipts and keeps 50, and 411 is cleared.
        assertAmt(50, entryAmt(out, "cas_paybill", 21, "entry", 211, "e_unsettledamt"));
        assertAmt(0, entryAmt(out, "cas_recbill", 41, "entry", 411, "e_unsettledamt"));
        JSONObject data = Jobs.example("settle-data.json");
        // With a payment type whose ispartpayment is false and only the 40 receipt on the other
        // side, nothing settles. 211 keeps 120 and no record is written.
        Jobs.find(Jobs.dataBill(data, "cas_paybill", 21).getJSONArray("entry"), 211).put("e_paymenttype", JSON.parse("{id: 2, ispartpayment: false}"));
        JSONObject notPartial = manual(PayRecManualSettleService.class, data, "[{id: 21, cursettleamt: 70, billtype: 'cas_paybill'}]",
                "[{asst_id: 42, asst_cursettleamt: 40, asst_billtype: 'ar_receivedbill'}]", "{orgPk: 100, total: true}");
        assertAmt(120, entryAmt(notPartial, "cas_paybill", 21, "entry", 211, "e_unsettledamt"));
        assertEquals(0, entity(notPartial, "ap_settlerecord").size());
    }

    @Test
    void paymentsSettleAgainstTheirNegatives() throws Exception {
        JSONObject out = manual(PaySelfManualSettleService.class, Jobs.example("settle-data.json"),
                "[{id: 21, entryid: 211, curSettleAmt: 120, billtype: 'cas_paybill'}]",
                "[{asst_id: 23, asst_entryid: 231, asst_cursettleamt: -20, asst_billtype: 'cas_paybill'}]", "{orgPk: 100}");
        // The -20 of payment 23 comes off 211's 120, leaving 100, and the record is payself.
        assertAmt(100, entryAmt(out, "cas_paybill", 21, "entry", 211, "e_unsettledamt"));
        assertAmt(0, entryAmt(out, "cas_paybill", 23, "entry", 231, "e_unsettledamt"));
        assertEquals("payself", entity(out, "ap_settlerecord").getJSONObject(0).getString("settlerelation"));
    }
}
