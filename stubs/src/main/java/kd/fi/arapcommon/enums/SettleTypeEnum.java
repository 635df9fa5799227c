// Replacement for the shared AR/AP library's settle types.
package kd.fi.arapcommon.enums;

public enum SettleTypeEnum {
    MANUAL("manual"), AUTO("auto");

    private final String value;

    SettleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
