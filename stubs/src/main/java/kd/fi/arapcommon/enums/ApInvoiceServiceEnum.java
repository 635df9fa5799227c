// Replacement for the shared AR/AP library's payable-invoice services: each names the class that
// implements it.
package kd.fi.arapcommon.enums;

public enum ApInvoiceServiceEnum {
    CLOUDJSONRESOLVE("kd.fi.ap.business.invoice.Invoice4CloudResolveService");

    private final String value;

    ApInvoiceServiceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
