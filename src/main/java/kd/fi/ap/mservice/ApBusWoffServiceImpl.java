/*
 * Supplies the payable-side settings that AbstractBusWoffMicroService uses for business write-off:
 * not receivable, entity ap_busbill with entry entity "entry", its service name and its logger.
 * Everything else is inherited from the base class.
 */
package kd.fi.ap.mservice;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.woff.AbstractBusWoffMicroService;

/**
 * <p>应付业务核销服务</p>
 * <p>实现对外的BusWoffService</p>
 * 
 */
public class ApBusWoffServiceImpl extends AbstractBusWoffMicroService implements ApBusWoffService {
    private static final Log logger = LogFactory.getLog(ApBusWoffServiceImpl.class);

	@Override
	protected boolean isAr() {
		return false;
	}

	@Override
	protected String getBusEntity() {
		return "ap_busbill";
	}

	@Override
	protected String getEntryEntity() {
		return "entry";
	}

	@Override
	protected String getServiceName() {
		return ServiceNameEnum.BUSAPWOFF.getValue();
	}

    @Override
    protected Log getLogger() {
        return logger;
    }
}
