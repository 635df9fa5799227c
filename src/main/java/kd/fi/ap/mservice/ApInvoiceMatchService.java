/*
 * Contract for matching receive invoices, taking a request map and returning a result map.
 */
package kd.fi.ap.mservice;

import java.util.Map;

/**
 * 收票单自动匹配服务
 */
public interface ApInvoiceMatchService {

    Map<String, Object> matchInvoice(Map<String, Object> requestBody);
}
