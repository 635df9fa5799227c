// Replacement for the shared AR/AP library's settle relations.
package kd.fi.arapcommon.enums;

public enum SettleRelationEnum {
    APPAYSETTLE("appaysettle"), APSELF("apself"), PAYSELF("payself"), APARSETTLE("aparsettle"),
    PAYRECSETTLE("payrecsettle"), APRECSETTLE("aprecsettle"), APWRITEOFF("apwriteoff"), PAYTRANS("paytrans"),
    APLIQUIDATIONSETTLE("apliquidationsettle"), PAYCLEARINGSETTLE("payclearingsettle");

    private final String value;

    SettleRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
