/*
 * Fills the shared transfer-pay microservice with payable-specific names: finance payable bills
 * with their detail entries, supplier data, plan entries with their pay rate field, and the entry
 * price-tax total and tax rate fields.
 */
package kd.fi.ap.mservice;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.transfer.AbstractTransferPayMicroService;

public class ApTransferPayServiceImpl extends AbstractTransferPayMicroService implements ApTransferPayService {

  private static final Log logger = LogFactory.getLog(ApTransferPayServiceImpl.class);

  @Override
  protected String getEntity() {
    return "ap_finapbill";
  }

  @Override
  protected String getEntryEntity() {
    return "detailentry";
  }

  @Override
  protected String getSupplierEntity() {
    return "bd_supplier";
  }

  @Override
  protected String getServiceName() {
    return ServiceNameEnum.FINAPTRANSFER.getValue();
  }

  @Override
  protected Log getLogger() {
    return logger;
  }

  @Override
  protected String getPlanEntity() {
    return "planentity";
  }

  @Override
  protected String getPlanPayRateField() {
    return "p_payrate";
  }

  /**
   * False marks this service as the payable side.
   */
  @Override
  protected boolean isAr() {
    return false;
  }

  @Override
  protected String getEntryPriceTaxTotalField() {
    return "e_pricetaxtotal";
  }

  @Override
  protected String getEntryTaxRateField() {
    return "taxrate";
  }

  /**
   * Used when no transfer type is given.
   */
  @Override
  protected String getDefaultTransferType() {
    return "summary";
  }
}
