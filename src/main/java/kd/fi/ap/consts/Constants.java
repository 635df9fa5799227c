/*
 * Holds a shared BigDecimal zero that is BigDecimal.ZERO itself.
 */
package kd.fi.ap.consts;

import java.math.BigDecimal;

/**
 * 应付常量
 */
public class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;
}
