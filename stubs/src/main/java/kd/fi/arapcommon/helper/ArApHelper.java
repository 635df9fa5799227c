// Replacement for the shared AR/AP library's ArApHelper: the AP and AR initialisation state is read
// from the ap_init and ar_init objects of the data store (an org counts as initialised when its
// isfinishinit is set).
package kd.fi.arapcommon.helper;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApHelper {

    public static boolean queryApIsNotInit() {
        return !QueryServiceHelper.exists("ap_init", new QFilter[]{new QFilter("isfinishinit", "=", Boolean.TRUE)});
    }

    public static boolean queryArIsNotInit() {
        return !QueryServiceHelper.exists("ar_init", new QFilter[]{new QFilter("isfinishinit", "=", Boolean.TRUE)});
    }

    public static String getStackTraceMessage(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
