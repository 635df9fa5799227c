/*
 * Reads the bill type numbers registered for the ap_busbill form from bos_billtype, optionally
 * only the enabled ones.
 */
package kd.fi.ap.helper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 暂估应付单业务
 */
public class ApBusBillBusiness {

    /**
     * 暂估应付单的单据类型编码
     *
     * @param onlyEnable 只取启用的单据类型
     */
    public static Set<String> getBillTypes(boolean onlyEnable) {
        QFilter filter = new QFilter("billformid", "=", "ap_busbill");
        if (onlyEnable) {
            filter.and(new QFilter("enable", "=", Boolean.TRUE));
        }
        // Results land in a set, so duplicate numbers collapse and no order is kept.
        return QueryServiceHelper.query("bos_billtype", "number", filter.toArray()).stream()
                .map(row -> row.getString("number")).collect(Collectors.toSet());
    }
}
