// Replacement for the shared AR/AP library's ArApHelper: the AP and AR initialisation state is read
// from the ap_init and ar_init objects of the data store (an org counts as initialised when its
// isfinishinit is set). An org's parameters are its ap_sysparam / ar_sysparam object.
package kd.fi.arapcommon.helper;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApHelper {

    public static boolean queryApIsNotInit() {
        return !QueryServiceHelper.exists("ap_init", new QFilter[]{new QFilter("isfinishinit", "=", Boolean.TRUE)});
    }

    public static boolean queryArIsNotInit() {
        return !QueryServiceHelper.exists("ar_init", new QFilter[]{new QFilter("isfinishinit", "=", Boolean.TRUE)});
    }

    /** The payable settle entry parameter of an org: 1 settles detail entries (the default), else plan entries. */
    public static int getApSettleParam(Object orgId) {
        DynamicObject param = orgParam("ap_sysparam", orgId);
        return param == null || param.getInt("settleentryparam") == 0 ? 1 : param.getInt("settleentryparam");
    }

    /** The receivable settle entry parameter of an org, 0 when not set. */
    public static int getArSettleParam(long orgId) {
        DynamicObject param = orgParam("ar_sysparam", orgId);
        return param == null ? 0 : param.getInt("settleentryparam");
    }

    static DynamicObject orgParam(String entity, Object orgId) {
        return BusinessDataServiceHelper.loadSingleFromCache(entity, new QFilter[]{new QFilter("org", "=", orgId)});
    }

    public static String getStackTraceMessage(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
