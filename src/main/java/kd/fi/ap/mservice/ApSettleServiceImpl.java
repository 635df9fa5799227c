/*
 * Payable-side settle microservice that supplies a lookup from settle relation values to service
 * names, along with its logger and its settle record entity. The base class gets these through the
 * overrides below. The map is built once in a static initializer and is shared by all instances.
 */
package kd.fi.ap.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.settle.AbstractSettleMicroService;
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 应付核销服务
 */
public class ApSettleServiceImpl extends AbstractSettleMicroService implements ApSettleService {

  private static final Log logger = LogFactory.getLog(ApSettleServiceImpl.class);
  /**
   * Keyed by settle relation value, with the service name that handles that relation as the value.
   */
  private static final Map<String, String> AP_SETTLE_RELATION_TO_SERVICE_NAME;
  static {
    AP_SETTLE_RELATION_TO_SERVICE_NAME = new HashMap<>();
    AP_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.APPAYSETTLE.getValue(),
        ServiceNameEnum.APPAYSETTLE.getValue());
    AP_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.APSELF.getValue(), ServiceNameEnum.APSELFSETTLE.getValue());
    AP_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.PAYSELF.getValue(),
        ServiceNameEnum.PAYSELFSETTLE.getValue());
    AP_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.APARSETTLE.getValue(),
        ServiceNameEnum.APARSETTLE.getValue());
    AP_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.PAYRECSETTLE.getValue(),
        ServiceNameEnum.PAYRECSETTLE.getValue());
    AP_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.APRECSETTLE.getValue(),
        ServiceNameEnum.APRECSETTLE.getValue());
    AP_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.APWRITEOFF.getValue(),ServiceNameEnum.FINAPWRITEOFF.getValue());
    AP_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.PAYTRANS.getValue(),ServiceNameEnum.FINAPTRANSFER.getValue());
    // Liquidation settle and pay clearing settle both map to the push-liquidation service, so two
    // keys share one value.
    AP_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.APLIQUIDATIONSETTLE.getValue(),ServiceNameEnum.PUSHAPLIQUIDATION.getValue());
    AP_SETTLE_RELATION_TO_SERVICE_NAME.put(SettleRelationEnum.PAYCLEARINGSETTLE.getValue(),ServiceNameEnum.PUSHAPLIQUIDATION.getValue());
  }

  @Override
  protected Map<String, String> getSettleRelationToServiceNameMap() {
    // Returns the shared HashMap itself, so every caller sees the same mutable map.
    return AP_SETTLE_RELATION_TO_SERVICE_NAME;
  }

  @Override
  protected Log getLogger() {
    return logger;
  }

  @Override
  protected String getSettleRecordEntity() {
    // Entity that holds the payable settle records.
    return "ap_settlerecord";
  }
}
