/*
 * Checks invoice download and the cloud invoice query API against the cloud example data. download
 * returns the whole output, including saved ap_invoice rows, while api returns only the result
 * object of an InvoiceCloudQueryApi method. The cases cover download by number and by date range,
 * refused requests, the three cloud queries, and saving a cloud invoice locally and finding it
 * again.
 */
package kd.fi.ap.mservice;

import static kd.fi.ap.mservice.Jobs.entity;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.ap.mservice.api.InvoiceCloudQueryApi;

class InvoiceCloudTest {

    private static JSONObject download(String request) throws Exception {
        return Jobs.run(Jobs.example("cloud-data.json"), ApInvoiceDownloadServiceImpl.class, "downloadInvoice", JSON.parse(request));
    }

    /**
     * Unwraps to result, where the API's data, errorCode and success fields sit.
     */
    private static JSONObject api(String method, String params) throws Exception {
        return Jobs.run(Jobs.example("cloud-data.json"), InvoiceCloudQueryApi.class, method, JSON.parse(params)).getJSONObject("result");
    }

    @Test
    void invoicesAreDownloadedByNumberOrByDateAndSaved() throws Exception {
        // By number alone one invoice is saved, with supplier SUP-1, org 1001 and one entry line.
        JSONObject byNo = download("{orgNumber: '1001', bizType: 'PUR', invoiceNo: '00000001'}");
        assertEquals(1, byNo.getJSONObject("result").getJSONArray("id").size());
        JSONObject invoice = entity(byNo, "ap_invoice").getJSONObject(0);
        assertEquals("SN-1", invoice.getString("serialno"));
        assertEquals("SUP-1", invoice.getJSONObject("asstact").getString("number"));
        assertEquals("1001", invoice.getJSONObject("org").getString("number"));
        assertEquals(1, invoice.getJSONArray("entry").size());
        // Adding an invoice code that none of the example invoices matches yields no ids.
        assertEquals(0, download("{orgNumber: '1001', bizType: 'PUR', invoiceNo: '00000001', invoiceCode: '044009'}")
                .getJSONObject("result").getJSONArray("id").size());
        // By date with a supplier filter, only the SUP-2 invoice comes back, with its supplier
        // also set on receivablessupp.
        JSONObject byDate = download("{orgNumber: '1001', bizType: 'PUR', beginDate: '2026-11-01', endDate: '2026-11-30', supplierNumbers: ['SUP-2']}");
        assertEquals("SN-2", entity(byDate, "ap_invoice").getJSONObject(0).getString("serialno"));
        assertEquals("SUP-2", entity(byDate, "ap_invoice").getJSONObject(0).getJSONObject("receivablessupp").getString("number"));
        assertEquals(1, entity(byDate, "ap_invoice").size());
    }

    @Test
    void badDownloadRequestsAreRefused() throws Exception {
        // Each refusal names its cause: no orgNumber, an org without invoice-cloud settings, or
        // neither an invoice number nor a date range.
        assertTrue(download("{bizType: 'PUR'}").getString("error").contains("orgNumber"));
        assertTrue(download("{orgNumber: '2002', bizType: 'PUR', invoiceNo: '1'}").getString("error").contains("invoice-cloud setting"));
        assertTrue(download("{orgNumber: '1001', bizType: 'PUR'}").getString("error").contains("beginDate"));
    }

    @Test
    void cloudInvoicesAreQueriedBySerialAndByDate() throws Exception {
        // Only one of the two serial numbers is found, so the total is 1, and omitting serialNos
        // gives PARAM_ERROR.
        JSONObject bySerial = api("queryInvoiceBySerialNo", "{orgId: 100, serialNos: 'SN-1,SN-3'}").getJSONObject("data");
        assertEquals(1, bySerial.getIntValue("total"));
        assertEquals("PARAM_ERROR", api("queryInvoiceBySerialNo", "{orgId: 100}").getString("errorCode"));
        JSONObject byDate = api("queryInvoiceByDownload", "{orgId: 100, startTime: '2026-11-01', endTime: '2026-11-30', pageSize: 1}").getJSONObject("data");
        assertEquals(1, byDate.getIntValue("total"));
        assertEquals("SN-1", byDate.getJSONArray("invoices").getJSONObject(0).getString("serialNo"));
        assertEquals(2, api("queryCloudInvoiceByDate", "{orgId: 100, startTime: '2026-11-01', endTime: '2026-11-30', invoiceType: '1,2'}")
                .getJSONObject("data").getIntValue("total"));
        // Org 200 gets QUERY_ERROR instead of data.
        assertEquals("QUERY_ERROR", api("queryInvoiceByDownload", "{orgId: 200, startTime: '2026-11-01', endTime: '2026-11-30'}").getString("errorCode"));
    }

    @Test
    void cloudInvoicesAreSavedAsLocalAndFoundAgain() throws Exception {
        JSONObject data = Jobs.example("cloud-data.json");
        // The request-level remark is what gets saved, while the invoice's own remark stays
        // visible as remark_vo_original.
        JSONObject saved = Jobs.run(data, InvoiceCloudQueryApi.class, "saveCloudInvoiceAsLocal",
                JSON.parse("{orgId: 100, remark: 'checked', invoices: [{serialNo: 'SN-9', invoiceNo: '9', invoiceDate: '2026-12-01',"
                        + " remark: 'raw', salerTaxNo: '91300000SELL1', totalAmount: 10, invoiceAmount: 10, totalTaxAmount: 0,"
                        + " items: [{goodsName: 'Nut', amount: 9, taxAmount: 1}]}]}"));
        JSONObject item = saved.getJSONObject("result").getJSONObject("data").getJSONArray("invoices").getJSONObject(0);
        assertEquals("checked", item.getString("remark_saved"));
        assertEquals("raw", item.getString("remark_vo_original"));
        // The saved ap_invoice rows go back into the data so that queryLocalInvoice can find SN-9.
        // Org id 100 shows as org number 1001, and the item's goods name and tax amount are kept
        // on the entry.
        data.put("ap_invoice", entity(saved, "ap_invoice"));
        JSONArray local = Jobs.run(data, InvoiceCloudQueryApi.class, "queryLocalInvoice", JSON.parse("{serialNo: 'SN-9'}"))
                .getJSONObject("result").getJSONObject("data").getJSONArray("invoices");
        assertEquals("9", local.getJSONObject(0).getString("invoiceno"));
        assertEquals("1001", local.getJSONObject(0).getString("org_number"));
        JSONObject entry = local.getJSONObject(0).getJSONArray("entries").getJSONObject(0);
        assertEquals("Nut", entry.getString("e_goodsname"));
        assertEquals(1, entry.getIntValue("e_taxamount"));
        // Empty query params and a save without invoices both give PARAM_ERROR, while
        // doCustomService with no params succeeds.
        assertEquals("PARAM_ERROR", api("queryLocalInvoice", "{}").getString("errorCode"));
        assertEquals("PARAM_ERROR", api("saveCloudInvoiceAsLocal", "{orgId: 100}").getString("errorCode"));
        assertTrue(api("doCustomService", "{}").getBooleanValue("success"));
    }
}
