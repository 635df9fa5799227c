// Replacement for the shared AR/AP library's balance types.
package kd.fi.arapcommon.balance;

public enum BalanceType {
    AP_FIN
}
