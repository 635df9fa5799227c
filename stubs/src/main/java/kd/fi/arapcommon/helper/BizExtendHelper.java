// Replacement for the shared AR/AP library's extension hook after an online payment: the
// extension plug-ins are other applications' and not rebuilt, so the call is logged.
package kd.fi.arapcommon.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BizExtendHelper {

    private static final Log LOG = LogFactory.getLog(BizExtendHelper.class);

    public static void casPayBillPayCallbackExt(Object params) {
        LOG.info("casPayBillPayCallbackExt: no extension registered for {}", params);
    }
}
