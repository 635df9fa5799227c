/*
 * Loads one match relation of entity ap_matchrelation through the platform's cached loader,
 * filtered only by its number field.
 */
package kd.fi.ap.business.invoicematchv2.service.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 匹配关系查询
 */
public class MatchRelationServiceHelper {

    /**
     * 按编码加载匹配关系，不存在时返回 null
     */
    public static DynamicObject loadSingleMatchRelationByNumber(String number) {
        return BusinessDataServiceHelper.loadSingleFromCache("ap_matchrelation", new QFilter[]{new QFilter("number", "=", number)});
    }
}
