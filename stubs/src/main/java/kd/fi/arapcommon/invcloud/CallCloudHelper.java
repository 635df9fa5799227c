// Replacement for the invoice cloud's query API, a server that cannot be had here: the invoices of
// each org's buyer tax number with the given serial numbers (comma-separated), from the runner
// data file's "@invoicecloud" setting.
package kd.fi.arapcommon.invcloud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

public class CallCloudHelper {

    public static List<InvoiceVO> queryCloudInvoice(Map<Long, String> orgIdToSerialNos) {
        List<InvoiceVO> found = new ArrayList<>();
        orgIdToSerialNos.forEach((orgId, serialNos) -> {
            String buyerTaxNo = KingdeeInvoiceCloudConfig.getConfig(orgId).getTaxRegnum();
            List<String> serials = Arrays.asList(serialNos.split("\\s*,\\s*"));
            found.addAll(APIHelper.invoices(vo -> buyerTaxNo.equals(vo.getBuyerTaxNo()) && serials.contains(vo.getSerialNo())));
        });
        return found;
    }
}
