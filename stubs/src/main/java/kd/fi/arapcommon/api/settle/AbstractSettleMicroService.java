// Replacement for the shared AR/AP library's settle microservice base; the module gives it its
// relation map, logger and settle record entity and calls nothing else on it.
package kd.fi.arapcommon.api.settle;

import java.util.Map;

import kd.bos.logging.Log;

public abstract class AbstractSettleMicroService {

    protected abstract Map<String, String> getSettleRelationToServiceNameMap();

    protected abstract Log getLogger();

    protected abstract String getSettleRecordEntity();
}
