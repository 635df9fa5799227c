/*
 * Maps a settle-relation code to a new instance of the matching payable settle service. It
 * compares the code with six SettleRelationEnum values in turn, and the first match wins. Every
 * call builds a fresh service object, so callers never share one.
 */
package kd.fi.ap.mservice;

import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;

/**
 * 按结算关系取应付结算服务
 */
public class SettleServiceFactory {

    public static AbstractSettleTemplate getService(String settleRelation) {
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
            return new ApPaySettleService();
        } else if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
            return new ApSelfSettleService();
        } else if (SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)) {
            return new PaySelfSettleService();
        } else if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
            return new ApArSettleService();
        } else if (SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation)) {
            return new ApRecSettleService();
        } else if (SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation)) {
            return new PayRecSettleService();
        }
        // Any code that matches none of the six lands here. String.format prints a null code as
        // the word null, so the message always names what was passed.
        throw new KDBizException(String.format("No settle service for settle relation %s.", settleRelation));
    }
}
