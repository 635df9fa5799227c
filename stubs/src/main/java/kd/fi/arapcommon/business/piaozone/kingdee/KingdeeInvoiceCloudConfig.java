// Replacement for the shared AR/AP library's invoice-cloud configuration loader: an org's setting
// is its ap_invoicecloudcfg object in the data store (org, taxregnum).
package kd.fi.arapcommon.business.piaozone.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;

public class KingdeeInvoiceCloudConfig {

    public static InvoiceCloudCfg getConfig(DynamicObject org) {
        return getConfig(org.getLong("id"));
    }

    public static InvoiceCloudCfg getConfig(Long orgId) {
        DynamicObject cfg = BusinessDataServiceHelper.loadSingleFromCache("ap_invoicecloudcfg", new QFilter[]{new QFilter("org", "=", orgId)});
        if (cfg == null || cfg.getString("taxregnum") == null) {
            throw new KDBizException(String.format("Org %s has no invoice-cloud setting.", orgId));
        }
        return new InvoiceCloudCfg(cfg.getString("taxregnum"));
    }
}
