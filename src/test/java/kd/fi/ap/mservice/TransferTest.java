/*
 * Pushes payable entries into new payables for supplier 302 through FinApTransferServiceImpl
 * against transfer-data.json, then checks the created bills, the locked amounts on source entries
 * and plan rows, and the refusals. Each push serializes the data, so a test can reuse one data
 * object across pushes without one push's changes reaching the next. A last test unaudits the
 * write-off bills of given payables.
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

import kd.fi.ap.mservice.api.FinApBillCTUnAuditApiController;
import kd.fi.ap.mservice.api.push.FinApTransferServiceImpl;

class TransferTest {

    /**
     * Two source entries, 111 of bill 11 and 121 of bill 12, both retargeted to supplier 302; %1$s
     * puts the same transfer type into both rows.
     */
    private static final String ROWS = "[{sourBillId: 11, sourBillEntryId: 111, transferType: '%1$s', tarFieldValueMap: {asstact: 302}},"
            + "{sourBillId: 12, sourBillEntryId: 121, transferType: '%1$s', tarFieldValueMap: {asstact: 302}}]";

    /**
     * Transfers entries from the detailentry list of ap_finapbill; the rows are parsed first so
     * they travel as a JSON array argument rather than a string.
     */
    private static JSONObject push(JSONObject data, String rows) throws Exception {
        return Jobs.run(data, FinApTransferServiceImpl.class, "assignBillEntryPush", "ap_finapbill", "detailentry", JSON.parse(rows));
    }

    /**
     * Summary mode joins both rows into one submitted bill ("B") for supplier 302 whose
     * tax-inclusive total truncates to 169 and whose first entry points back to source entry 111.
     * Entry 111 is fully locked, 113 locked and 0 left, while entry 112 keeps 226 unlocked. Two
     * bos_attachment objects are present, and bill 11's plan rows are locked too: 1101 has nothing
     * left unlocked and 1102 shows 13 locked.
     */
    @Test
    void summaryTransferMakesOneSubmittedPayableForTheNewPayee() throws Exception {
        JSONObject out = push(Jobs.example("transfer-data.json"), String.format(ROWS, "summary"));
        JSONArray ids = out.getJSONArray("result");
        assertEquals(1, ids.size());
        JSONObject target = Jobs.find(entity(out, "ap_finapbill"), ids.getLongValue(0));
        assertEquals("B", target.getString("billstatus"));
        assertEquals(302L, target.getLongValue("asstact"));
        assertAmt(169, target.getBigDecimal("pricetaxtotal").setScale(0, java.math.RoundingMode.DOWN));
        assertEquals(111L, target.getJSONArray("detailentry").getJSONObject(0).getLongValue("e_sourcebillentryid"));
        assertAmt(113, entryAmt(out, "ap_finapbill", 11, "detailentry", 111, "lockedamt"));
        assertAmt(0, entryAmt(out, "ap_finapbill", 11, "detailentry", 111, "unlockamt"));
        assertAmt(226, entryAmt(out, "ap_finapbill", 11, "detailentry", 112, "unlockamt"));
        assertEquals(2, entity(out, "bos_attachment").size());
        assertAmt(0, entryAmt(out, "ap_finapbill", 11, "planentity", 1101, "unplanlockamt"));
        assertAmt(13, entryAmt(out, "ap_finapbill", 11, "planentity", 1102, "planlockedamt"));
        // Two rows on the same source entry 112 give two target entries with their own amounts,
        // 100 and 50; remark and purorg from the first row's map land on the target head.
        JSONObject split = push(Jobs.example("transfer-data.json"), "[{sourBillId: 11, sourBillEntryId: 112, transferType: 'summary',"
                + " tarFieldValueMap: {asstact: 302, remark: 'split', purorg: 100, e_amount: 100, e_tax: 13}},"
                + " {sourBillId: 11, sourBillEntryId: 112, transferType: 'summary', tarFieldValueMap: {asstact: 302, e_amount: 50, e_tax: 6.5}}]");
        JSONObject splitTarget = Jobs.find(entity(split, "ap_finapbill"), split.getJSONArray("result").getLongValue(0));
        assertAmt(100, splitTarget.getJSONArray("detailentry").getJSONObject(0).getBigDecimal("e_amount"));
        assertAmt(50, splitTarget.getJSONArray("detailentry").getJSONObject(1).getBigDecimal("e_amount"));
        assertEquals("split", splitTarget.getString("remark"));
        assertEquals(100L, splitTarget.getLongValue("purorg"));
    }

    /**
     * With the isTransferasSaved switch in ap_stdconfig the created bills stay saved ("A"), and
     * dispersed mode makes one bill per source, two here. An empty row list is refused with a
     * message saying the detail must not be empty.
     */
    @Test
    void dispersedTransferMakesOnePayablePerSourceAndCanStaySaved() throws Exception {
        JSONObject data = Jobs.example("transfer-data.json");
        data.put("ap_stdconfig", JSON.parse("[{id: 1, key: 'isTransferasSaved', value: 'true'}]"));
        JSONObject out = push(data, String.format(ROWS, "dispersed"));
        assertEquals(2, out.getJSONArray("result").size());
        assertEquals("A", Jobs.find(entity(out, "ap_finapbill"), out.getJSONArray("result").getLongValue(1)).getString("billstatus"));
        assertTrue(push(data, "[]").getString("error").contains("转入明细不允许为空"));
    }

    /**
     * Each refusal is checked by a fragment of its message: a row without a transfer type, a mix
     * of summary and dispersed rows, and an amount of 200 above the source's unlocked amount.
     * After the over-amount refusal entry 111 still has 113 unlocked and there are five payables.
     * Bill 13 first fails for lack of an exchange rate; with rates 7.1 and a later-effective 7.2
     * added, the new bill takes 7.2. assignBillPush answers "not support".
     */
    @Test
    void badTransfersAreRefusedAndLeaveTheSourcesAlone() throws Exception {
        JSONObject data = Jobs.example("transfer-data.json");
        assertTrue(push(data, "[{sourBillId: 11, sourBillEntryId: 111}]").getString("error").contains("请输入转付方式"));
        assertTrue(push(data, "[{sourBillId: 11, sourBillEntryId: 111, transferType: 'summary'}, {sourBillId: 12, sourBillEntryId: 121,"
                + " transferType: 'dispersed'}]").getString("error").contains("不支持混合调用"));
        JSONObject tooMuch = push(data, "[{sourBillId: 11, sourBillEntryId: 111, transferType: 'summary', tarFieldValueMap: {e_amount: 200}}]");
        assertTrue(tooMuch.getString("error").contains("超过了源单的未锁定金额"));
        assertAmt(113, entryAmt(tooMuch, "ap_finapbill", 11, "detailentry", 111, "unlockamt"));
        assertEquals(5, entity(tooMuch, "ap_finapbill").size());
        assertTrue(push(data, "[{sourBillId: 13, sourBillEntryId: 131, transferType: 'summary'}]").getString("error").contains("汇率"));
        data.put("bd_exrate", JSON.parse("[{id: 1, exratetable: {id: 1}, orgcur: {id: 2}, cur: {id: 1}, effectdate: '2026-01-01', excval: 7.1, quotetype: false},"
                + " {id: 2, exratetable: {id: 1}, orgcur: {id: 2}, cur: {id: 1}, effectdate: '2026-09-01', excval: 7.2, quotetype: false}]"));
        JSONObject rated = push(data, "[{sourBillId: 13, sourBillEntryId: 131, transferType: 'summary'}]");
        // Multiplying by ten turns 7.2 into 72 so assertAmt, which takes a long, can check it.
        assertAmt(72, Jobs.find(entity(rated, "ap_finapbill"), rated.getJSONArray("result").getLongValue(0)).getBigDecimal("exchangerate")
                .multiply(java.math.BigDecimal.TEN));
        assertTrue(Jobs.run(data, FinApTransferServiceImpl.class, "assignBillPush", "ap_finapbill", new JSONArray())
                .getString("error").contains("not support"));
    }

    /**
     * Unauditing the write-offs of AP-11 and AP-12 returns bill 21 to "A" and lists it as the only
     * successful id. AP-12 alone gives NOT_FOUND, so the write-off bill found comes from AP-11.
     */
    @Test
    void writeOffBillsOfTheSourcesAreUnaudited() throws Exception {
        JSONObject out = Jobs.run(Jobs.example("transfer-data.json"), FinApBillCTUnAuditApiController.class, "finApWriteOffUnAudit",
                JSON.parse("['AP-11', 'AP-12']"));
        assertTrue(out.getJSONObject("result").getBooleanValue("status"));
        assertEquals("A", Jobs.find(entity(out, "ap_finapbill"), 21).getString("billstatus"));
        assertEquals(JSON.parseArray("[21]"), out.getJSONObject("result").getJSONObject("data").getJSONArray("successPkIds"));
        assertEquals("NOT_FOUND", Jobs.run(Jobs.example("transfer-data.json"), FinApBillCTUnAuditApiController.class, "finApWriteOffUnAudit",
                JSON.parse("['AP-12']")).getJSONObject("result").getString("errorCode"));
    }
}
