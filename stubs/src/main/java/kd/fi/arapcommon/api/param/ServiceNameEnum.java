// Replacement for the shared AR/AP library's microservice names.
package kd.fi.arapcommon.api.param;

public enum ServiceNameEnum {
    APPAYSETTLE("ApPaySettleService"), APSELFSETTLE("ApSelfSettleService"), PAYSELFSETTLE("PaySelfSettleService"),
    APARSETTLE("ApArSettleService"), PAYRECSETTLE("PayRecSettleService"), APRECSETTLE("ApRecSettleService"),
    FINAPWRITEOFF("FinApWriteOffService"), FINAPTRANSFER("FinApTransferService"), PUSHAPLIQUIDATION("PushApLiquidationService"),
    BUSAPWOFF("BusApWoffService");

    private final String value;

    ServiceNameEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
