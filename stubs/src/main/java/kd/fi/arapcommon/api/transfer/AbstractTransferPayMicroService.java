// Replacement for the shared AR/AP library's transfer-pay microservice base; the module gives it
// its settings and calls nothing else on it.
package kd.fi.arapcommon.api.transfer;

import kd.bos.logging.Log;

public abstract class AbstractTransferPayMicroService {

    protected abstract String getEntity();

    protected abstract String getEntryEntity();

    protected abstract String getSupplierEntity();

    protected abstract String getServiceName();

    protected abstract Log getLogger();

    protected abstract String getPlanEntity();

    protected abstract String getPlanPayRateField();

    protected abstract boolean isAr();

    protected abstract String getEntryPriceTaxTotalField();

    protected abstract String getEntryTaxRateField();

    protected abstract String getDefaultTransferType();
}
