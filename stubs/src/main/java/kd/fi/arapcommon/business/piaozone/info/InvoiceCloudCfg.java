// Replacement for the shared AR/AP library's invoice-cloud configuration of an org.
package kd.fi.arapcommon.business.piaozone.info;

public class InvoiceCloudCfg {

    private final String taxRegnum;

    public InvoiceCloudCfg(String taxRegnum) {
        this.taxRegnum = taxRegnum;
    }

    public String getTaxRegnum() {
        return taxRegnum;
    }
}
