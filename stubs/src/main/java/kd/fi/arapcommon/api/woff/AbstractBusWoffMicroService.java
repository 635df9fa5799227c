// Replacement for the shared AR/AP library's business write-off microservice base; the module
// gives it its settings and calls nothing else on it.
package kd.fi.arapcommon.api.woff;

import kd.bos.logging.Log;

public abstract class AbstractBusWoffMicroService {

    protected abstract boolean isAr();

    protected abstract String getBusEntity();

    protected abstract String getEntryEntity();

    protected abstract String getServiceName();

    protected abstract Log getLogger();
}
