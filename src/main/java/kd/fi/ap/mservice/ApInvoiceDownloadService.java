/*
 * Contract for downloading cloud invoices, taking a request map and returning a result map.
 */
package kd.fi.ap.mservice;

import java.util.Map;

/**
 * 发票云发票下载服务
 */
public interface ApInvoiceDownloadService {

    Map<String, Object> downloadInvoice(Map<String, Object> requestBody);
}
