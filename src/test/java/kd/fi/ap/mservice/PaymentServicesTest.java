/*
 * Runs the payment-side services against services-data.json and checks their results and stored
 * entities. The local run helper passes arguments as ready JSON text, while Jobs.run serializes
 * Java objects, which lets tests write fastjson's @type and Set syntax inline. Covered are
 * online-pay results on payment applications, voucher and source checks, execution-control
 * plug-ins, lock and settle checks, supplier balances, and coordination with prepaid linking.
 */
package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.Jobs.assertAmt;
import static kd.fi.ap.mservice.Jobs.entity;
import static kd.fi.ap.mservice.Jobs.entryAmt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Runner;
import kd.fi.ap.mservice.kdtx.ec.CoordAndPrepaidECService;

class PaymentServicesTest {

    /**
     * The args text must already be a JSON array of positional arguments; "[[100, 200, 300]]" is
     * one argument holding a list.
     */
    private static JSONObject run(Class<?> cls, String method, String args) throws Exception {
        return Runner.run(Jobs.example("services-data.json").toJSONString(), cls.getName(), method, args);
    }

    /**
     * Pay results of 60 and 40 on entry 611 add up to a paid amount of 100, and bill 61 ends with
     * pay status "C". A refund of 20 on entry 621 leaves a locked amount of -20 and status "B". A
     * separate run cancelling a payment on bill 62 returns it to "A".
     */
    @Test
    void onlinePayResultsAreSummedOntoPaymentApplications() throws Exception {
        JSONObject out = Jobs.run(Jobs.example("services-data.json"), ApplyOnlinePayService.class, "syncBill",
                JSON.parse("[{sourcepk: 61, sourceentrypk: 611, operate: 'pay', issuccess: true, payableamt: 60.00},"
                        + "{sourcepk: 61, sourceentrypk: 611, operate: 'pay', issuccess: true, payableamt: 40.00},"
                        + "{sourcepk: 61, sourceentrypk: 612, operate: 'pay', issuccess: true, payableamt: 200.00},"
                        + "{sourcepk: 62, sourceentrypk: 621, operate: 'refund', issuccess: true, payableamt: 0.00, refundamt: 20.00}]", Feature.UseBigDecimal));
        assertAmt(100, entryAmt(out, "ap_payapply", 61, "entry", 611, "e_paidamt"));
        assertEquals("C", Jobs.find(entity(out, "ap_payapply"), 61).getString("paystatus"));
        assertAmt(-20, entryAmt(out, "ap_payapply", 62, "entry", 621, "lockedamt"));
        assertEquals("B", Jobs.find(entity(out, "ap_payapply"), 62).getString("paystatus"));
        JSONObject cancel = Jobs.run(Jobs.example("services-data.json"), ApplyOnlinePayService.class, "syncBill",
                JSON.parse("[{sourcepk: 62, sourceentrypk: 621, operate: 'cancelPay', issuccess: true, payableamt: 100.00}]", Feature.UseBigDecimal));
        assertEquals("A", Jobs.find(entity(cancel, "ap_payapply"), 62).getString("paystatus"));
    }

    /**
     * The second result pairs bill 62 with entry 611, which belongs to bill 61, so the batch fails
     * with "miss match". Entry 612's paid amount stays 0 and bill 61 stays "A", so the valid first
     * result is not applied either.
     */
    @Test
    void anEntryOfAnotherBillRollsTheWholeBatchBack() throws Exception {
        JSONObject out = Jobs.run(Jobs.example("services-data.json"), ApplyOnlinePayService.class, "syncBill",
                JSON.parse("[{sourcepk: 61, sourceentrypk: 612, operate: 'pay', issuccess: true, payableamt: 200.00},"
                        + "{sourcepk: 62, sourceentrypk: 611, operate: 'pay', issuccess: true, payableamt: 10.00}]", Feature.UseBigDecimal));
        assertTrue(out.getString("error").contains("miss match"));
        assertAmt(0, entryAmt(out, "ap_payapply", 61, "entry", 612, "e_paidamt"));
        assertEquals("A", Jobs.find(entity(out, "ap_payapply"), 61).getString("paystatus"));
    }

    /**
     * Of payables 100, 200 and 300 only 100 maps to true. checkSourceBusBill is true for 701 and
     * false for 999.
     */
    @Test
    void voucheredBusinessPayablesAreTracedToInboundSources() throws Exception {
        JSONObject result = run(BusVoucherCheckService.class, "checkExistBusVoucher", "[[100, 200, 300]]").getJSONObject("result");
        assertTrue(result.getBooleanValue("100"));
        assertFalse(result.getBooleanValue("200"));
        assertFalse(result.getBooleanValue("300"));
        assertTrue(run(BusVoucherCheckService.class, "checkSourceBusBill", "[[701]]").getBooleanValue("result"));
        assertFalse(run(BusVoucherCheckService.class, "checkSourceBusBill", "[[999]]").getBooleanValue("result"));
    }

    /**
     * For pay on cas_paybill bills 81 to 83 only bill 81 gets a message, and it names PAY-81; an
     * empty operation yields no messages at all. needExecControl follows the payment type's
     * ispartpayment flag, false giving false and true giving true.
     */
    @Test
    void executionControlsRunTheirPluginsOnMatchingBills() throws Exception {
        JSONObject result = run(ExecControlService.class, "getExecControlInfo", "['cas_paybill', 'pay', [81, 82, 83]]").getJSONObject("result");
        assertEquals(1, result.size());
        assertTrue(result.getString("81").contains("PAY-81"));
        assertTrue(run(ExecControlService.class, "getExecControlInfo", "['cas_paybill', '', [81]]").getJSONObject("result").isEmpty());
        String notPartial = "['cas_paybill', 'SZJK-PRE-0118', {'@entity': 'cas_paybill', id: 82, paymenttype: {id: 2, ispartpayment: false}}]";
        assertFalse(run(ExecControlService.class, "needExecControl", notPartial).getBooleanValue("result"));
        // Replacing "false" in the text flips only ispartpayment, since no other value in it is
        // false.
        assertTrue(run(ExecControlService.class, "needExecControl", notPartial.replace("false", "true")).getBooleanValue("result"));
    }

    /**
     * The one argument holds a cas_paybill whose source is a payable; source 11 passes with no
     * error, while source 12 fails with an error naming AP-12.
     */
    @Test
    void lockAndSettleFieldsOfSourcePayablesAreChecked() throws Exception {
        String args = "[[{info: {'@entity': 'cas_paybill', sourcebilltype: 'ap_finapbill', sourcebillid: '%s'}}]]";
        assertNull(run(FinApBillCheckService.class, "checkLockAndSettleField", String.format(args, 11)).getString("error"));
        assertTrue(run(FinApBillCheckService.class, "checkLockAndSettleField", String.format(args, 12)).getString("error").contains("AP-12"));
    }

    /**
     * Balances come back in request order, one per org, supplier and currency triple: supplier 301
     * in currency 1 has 150 and 220 in local currency, currency 2 has 10, and supplier 302 has a
     * local balance of 0.
     */
    @Test
    void supplierBalanceIsTheUnsettledAmountOfAuditedPayables() throws Exception {
        JSONArray balances = run(SupplierBalanceQueryService.class, "queryBalance",
                "[[{org: 100, asstact: 301, currency: 1}, {org: 100, asstact: 301, currency: 2}, {org: 100, asstact: 302, currency: 1}]]").getJSONArray("result");
        assertAmt(150, balances.getJSONObject(0).getBigDecimal("balanceamt"));
        assertAmt(220, balances.getJSONObject(0).getBigDecimal("localbalanceamt"));
        assertAmt(10, balances.getJSONObject(1).getBigDecimal("balanceamt"));
        assertAmt(0, balances.getJSONObject(2).getBigDecimal("localbalanceamt"));
    }

    @Test
    void coordinationSkipsDoneBillsAndCleansOrphanedLinksOnFailure() throws Exception {
        String param = "[{'@type': 'kd.bos.kdtx.common.CommonParam', coordFinPks: [11, 12], prePaidPks: Set[13, 12], entityKey: 'ap_finapbill'}, null]";
        JSONObject done = run(CoordAndPrepaidECService.class, "doExecute", param);
        assertNull(done.getString("error"));
        assertEquals(2, entity(done, "botp_link").size());
        JSONObject failed = run(CoordAndPrepaidECService.class, "doExecute", param.replace("[11, 12]", "[12, 99]"));
        assertTrue(failed.getString("error").contains("99"));
        assertEquals(1, entity(failed, "botp_link").size());
        assertEquals(51L, entity(failed, "botp_link").getJSONObject(0).getLongValue("tbillid"));
    }
}
