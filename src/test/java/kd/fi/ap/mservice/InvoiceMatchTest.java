/*
 * Drives the invoice-matching services through the job runner against the invoice-data.json
 * example and checks the results and stored entities they return. Each test builds a JSON request,
 * hands it to Jobs.run together with the data set, and reads either the "result" object or the
 * entities from the output. Tests that change the data edit a fresh copy from Jobs.example, so no
 * test sees another's edits. The cases cover entry-by-entry and total matching, request
 * validation, the AI-facing scheme query and auto-match, invoice auto-fill from base-data numbers,
 * and the payable query for an invoice.
 */
package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.Jobs.assertAmt;
import static kd.fi.ap.mservice.Jobs.entity;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.ap.mservice.api.InvoiceAutoFillApi;
import kd.fi.ap.mservice.api.InvoiceMatchAiApi;

class InvoiceMatchTest {

    /**
     * Starts from a valid request with four invoice numbers and overlays the given JSON. putAll
     * replaces whole keys, so "{invoiceBillNos: ['INV-1']}" swaps the list rather than merging it,
     * and "{}" keeps every default.
     */
    private static JSONObject request(String changes) {
        JSONObject request = JSON.parseObject("{orgNumber: '1001', bizType: 'PUR', invoiceBillNos: ['INV-1', 'INV-2', 'INV-3', 'INV-X'],"
                + " matchRelationNumber: 'MR-1', matchSchemeNumber: 'MS-1'}");
        request.putAll(JSON.parseObject(changes));
        return request;
    }

    /**
     * Every call reloads the example data, so a match made here is never seen by a later call
     * unless a test feeds it back in.
     */
    private static JSONObject match(JSONObject request) throws Exception {
        return Jobs.run(Jobs.example("invoice-data.json"), ApInvoiceMatchServiceImpl.class, "matchInvoice", request);
    }

    /**
     * Of the four default invoices only one is matched, and the other three come back in order as
     * unmatched. The single match record pairs two invoice entries with three business-bill rows,
     * and its header total is truncated before being compared with 282. The last step copies the
     * produced record into the data and reruns the same request, which must then match nothing.
     */
    @Test
    void auditedInvoicesAreMatchedEntryByEntry() throws Exception {
        JSONObject out = match(request("{}"));
        JSONObject result = out.getJSONObject("result");
        assertEquals(1, result.getIntValue("matched_count"));
        assertEquals(JSON.parseArray("['INV-2', 'INV-3', 'INV-X']"), result.getJSONArray("unmatched_bills"));
        JSONObject record = entity(out, "ap_matchrecord").getJSONObject(0);
        assertEquals(2, record.getJSONArray("invoice_e").size());
        JSONArray rows = record.getJSONArray("matchobjectentry_a");
        assertEquals(3, rows.size());
        // The first business-bill row carries 113 as its current matched amount, and its supplier
        // is 301.
        assertAmt(113, rows.getJSONObject(0).getBigDecimal("curmatchtotalamt_a"));
        assertEquals(2012L, rows.getJSONObject(2).getLongValue("billentryid_a"));
        assertEquals(301L, rows.getJSONObject(0).getLongValue("asstact_a"));
        // RoundingMode.DOWN truncates, so a total such as 282.75 becomes 282 before the
        // scale-ignoring comparison.
        assertAmt(282, record.getBigDecimal("pricetotal").setScale(0, java.math.RoundingMode.DOWN));
        // The tag field holds a JSON array as a string; the amtTotal of its first element must
        // equal the header's amttotal, compared with compareTo so differing scales still agree.
        JSONObject tag = JSON.parseArray(record.getString("matchentryamtinfo_tag")).getJSONObject(0);
        assertEquals(0, record.getBigDecimal("amttotal").compareTo(tag.getBigDecimal("amtTotal")));
        assertEquals(9L, record.getLongValue("creator"));
        // The copy gets the record from the first run as its ap_matchrecord list, and a second run
        // must then report zero matches for the same invoices.
        JSONObject data = Jobs.example("invoice-data.json");
        data.put("ap_matchrecord", entity(out, "ap_matchrecord"));
        assertEquals(0, Jobs.run(data, ApInvoiceMatchServiceImpl.class, "matchInvoice", request("{}"))
                .getJSONObject("result").getIntValue("matched_count"));
    }

    /**
     * Adds an equality condition between the invoice field material and the business-bill field
     * e_material to scheme 81, then gives invoice 91's first entry and business bill 201's second
     * entry the same material 501. The first match row must then pair invoice entry 911 with bill
     * entry 2012, so the condition is read from the invoice entries.
     */
    @Test
    void conditionsOnInvoiceEntryFieldsReadTheEntry() throws Exception {
        JSONObject data = Jobs.example("invoice-data.json");
        Jobs.dataBill(data, "ap_matchscheme_v2", 81).getJSONArray("matchobject_e").getJSONObject(0).getJSONArray("matchconditon_s")
                .add(JSON.parse("{id: 8113, s_invoicekey: 'material', s_matchobjectkey: 'e_material', s_comparison: '='}"));
        Jobs.dataBill(data, "ap_invoice", 91).getJSONArray("entry").getJSONObject(0).put("material", JSON.parse("{id: 501}"));
        Jobs.dataBill(data, "ap_busbill", 201).getJSONArray("entry").getJSONObject(1).put("e_material", JSON.parse("{id: 501}"));
        JSONArray rows = entity(Jobs.run(data, ApInvoiceMatchServiceImpl.class, "matchInvoice", request("{}")), "ap_matchrecord")
                .getJSONObject(0).getJSONArray("matchobjectentry_a");
        assertEquals(2012L, rows.getJSONObject(0).getLongValue("billentryid_a"));
        assertEquals(911L, rows.getJSONObject(0).getLongValue("invoicebillentryid_a"));
    }

    /**
     * Total mode on INV-1 alone records matchmode "total" and one invoice line carrying the whole
     * 339, while the match rows have invoice entry id 0. The tolerance scheme number TOL-1
     * resolves to the scheme with id 71.
     */
    @Test
    void totalModeSpreadsTheInvoiceTotal() throws Exception {
        JSONObject out = match(request("{invoiceBillNos: ['INV-1'], matchMode: 'TOTAL', toleranceSchemeNumber: 'TOL-1'}"));
        JSONObject record = entity(out, "ap_matchrecord").getJSONObject(0);
        assertEquals("total", record.getString("matchmode"));
        assertEquals(1, record.getJSONArray("invoice_e").size());
        assertAmt(339, record.getJSONArray("invoice_e").getJSONObject(0).getBigDecimal("curmatchtotalamt_i"));
        assertEquals(0L, record.getJSONArray("matchobjectentry_a").getJSONObject(0).getLongValue("invoicebillentryid_a"));
        assertEquals(71L, record.getJSONObject("tolerancescheme").getLongValue("id"));
    }

    /**
     * Each bad field must show up in the error text: a blank orgNumber, a list of 101 invoice
     * numbers (the count appears in the message), and unknown scheme, relation and tolerance
     * numbers echoed back.
     */
    @Test
    void badRequestsAreRejected() throws Exception {
        assertTrue(match(request("{orgNumber: ''}")).getString("error").contains("orgNumber"));
        // Builds 101 numbers, INV-0 to INV-100; a request with this many is rejected.
        List<String> many = new ArrayList<>();
        for (int i = 0; i < 101; i++) {
            many.add("INV-" + i);
        }
        JSONObject tooMany = request("{}");
        tooMany.put("invoiceBillNos", many);
        assertTrue(match(tooMany).getString("error").contains("101"));
        assertTrue(match(request("{matchSchemeNumber: 'NO'}")).getString("error").contains("NO"));
        assertTrue(match(request("{matchRelationNumber: 'NO-REL'}")).getString("error").contains("NO-REL"));
        assertTrue(match(request("{toleranceSchemeNumber: 'NO-TOL'}")).getString("error").contains("NO-TOL"));
    }

    /**
     * Walks the AI-facing API. The scheme query for org 100 reports two schemes, and an empty
     * argument object yields PARAM_ERROR. Auto-matching invoice 91 with scheme 82 ends with
     * matchStatus "confirmed", payable ids returned as strings, and a match record with status "C"
     * whose billno is the returned number. Invoice 92 has nothing to match, giving
     * NO_MATCH_RESULT.
     */
    @Test
    void aiApiListsSchemesAndMatchesThroughToConfirm() throws Exception {
        JSONObject schemes = Jobs.run(Jobs.example("invoice-data.json"), InvoiceMatchAiApi.class, "queryMatchSchemes",
                JSON.parse("{orgId: 100}")).getJSONObject("result");
        assertEquals(2, schemes.getJSONObject("data").getIntValue("total"));
        assertEquals("PARAM_ERROR", Jobs.run(new JSONObject(), InvoiceMatchAiApi.class, "queryMatchSchemes", new JSONObject())
                .getJSONObject("result").getString("errorCode"));
        JSONObject out = Jobs.run(Jobs.example("invoice-data.json"), InvoiceMatchAiApi.class, "autoInvoiceMatch",
                JSON.parse("{invoiceIds: [91], matchSchemeId: 82}"));
        JSONObject data = out.getJSONObject("result").getJSONObject("data");
        assertEquals("confirmed", data.getString("matchStatus"));
        assertEquals(JSON.parseArray("['401', '402']"), data.getJSONArray("finApBillIds"));
        assertEquals("C", entity(out, "ap_matchrecord").getJSONObject(0).getString("billstatus"));
        assertEquals(entity(out, "ap_matchrecord").getJSONObject(0).getString("billno"), data.getString("matchRecordBillNo"));
        assertTrue(data.getString("matchRecordBillNo").startsWith("ap_matchrecord-"));
        JSONObject none = Jobs.run(Jobs.example("invoice-data.json"), InvoiceMatchAiApi.class, "autoInvoiceMatch",
                JSON.parse("{invoiceIds: [92], matchSchemeId: 82}")).getJSONObject("result");
        assertEquals("NO_MATCH_RESULT", none.getString("errorCode"));
        JSONObject disabled = Jobs.example("invoice-data.json");
        // Setting enable to false is enough to produce SCHEME_NOT_FOUND, so the API treats a
        // disabled scheme as missing.
        Jobs.dataBill(disabled, "ap_matchscheme_v2", 82).put("enable", false);
        assertEquals("SCHEME_NOT_FOUND", Jobs.run(disabled, InvoiceMatchAiApi.class, "autoInvoiceMatch",
                JSON.parse("{invoiceIds: [91], matchSchemeId: 82}")).getJSONObject("result").getString("errorCode"));
        // doCustomService reports success even with empty data and no arguments.
        assertTrue(Jobs.run(new JSONObject(), InvoiceMatchAiApi.class, "doCustomService", new JSONObject())
                .getJSONObject("result").getBooleanValue("success"));
    }

    /**
     * Bill 94 supplies base-data numbers in headFields and entryFields, and auto-fill resolves
     * them to ids: supplier SUP-1 becomes 301 on both receivablessupp and asstact, ERT-01 becomes
     * exchange table 1, and the entry gets material 501, unit 7 and tax rate 13. The entry also
     * receives a base-unit quantity of 60 and a tax rate value of 13. The second bill carries only
     * an id, and the pair yields one success and one failure.
     */
    @Test
    void savedInvoicesAreFilledFromBaseDataNumbers() throws Exception {
        JSONObject params = JSON.parseObject("{bills: [{id: 94, billno: 'INV-4', headFields: {receivablessupp_number: 'SUP-1',"
                + " exratetable_number: 'ERT-01'}, entryFields: [{entryId: 941, material_number: 'MAT-1', measureunit_number: 'BOX',"
                + " taxrateid_number: 'V13'}]}, {id: 91}]}");
        JSONObject out = Jobs.run(Jobs.example("invoice-data.json"), InvoiceAutoFillApi.class, "invoiceAutoFill", params);
        JSONObject data = out.getJSONObject("result").getJSONObject("data");
        assertEquals(1, data.getIntValue("successCount"));
        assertEquals(1, data.getIntValue("failCount"));
        JSONObject invoice = Jobs.find(entity(out, "ap_invoice"), 94);
        assertEquals(301L, invoice.getJSONObject("receivablessupp").getLongValue("id"));
        assertEquals(301L, invoice.getJSONObject("asstact").getLongValue("id"));
        assertEquals(1L, invoice.getJSONObject("exratetable").getLongValue("id"));
        JSONObject entry = invoice.getJSONArray("entry").getJSONObject(0);
        assertEquals(501L, entry.getJSONObject("material").getLongValue("id"));
        assertEquals(7L, entry.getJSONObject("measureunit").getLongValue("id"));
        assertEquals(13L, entry.getJSONObject("taxrateid").getLongValue("id"));
        assertAmt(60, entry.getBigDecimal("e_baseunitqty"));
        assertAmt(13, entry.getBigDecimal("taxrate"));
        assertEquals("PARAM_ERROR", Jobs.run(new JSONObject(), InvoiceAutoFillApi.class, "invoiceAutoFill", new JSONObject())
                .getJSONObject("result").getString("errorCode"));
    }

    /**
     * Jobs.run serializes the String "[91]" as a JSON string, so queryApInvoice receives the id
     * list as text. Invoice 91's payables form one group of two bills; bill 401 carries attachment
     * number "abc" and status "3". An empty id list returns an empty string rather than a JSON
     * array.
     */
    @Test
    void payablesOfInvoicesAreGroupedBySerialNumber() throws Exception {
        JSONObject out = Jobs.run(Jobs.example("invoice-data.json"), QueryInvoiceRimService.class, "queryApInvoice", "[91]");
        JSONArray groups = JSON.parseArray(out.getString("result"));
        assertEquals(1, groups.size());
        JSONArray bills = groups.getJSONObject(0).getJSONArray("apBillData");
        assertEquals(2, bills.size());
        JSONObject audited = bills.stream().map(b -> (JSONObject) b).filter(b -> b.getLongValue("billId") == 401).findFirst().get();
        assertEquals(JSON.parseArray("['abc']"), audited.getJSONArray("attachNo"));
        assertEquals("3", audited.getString("billstatus"));
        assertEquals("", Jobs.run(new JSONObject(), QueryInvoiceRimService.class, "queryApInvoice", "[]").getString("result"));
    }
}
