// Stand-in for the platform's service dispatcher: services of other applications are not rebuilt,
// so the call is logged and answers null.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DispatchServiceHelper {

    private static final Log LOG = LogFactory.getLog(DispatchServiceHelper.class);

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        LOG.info("invokeBizService {}/{}/{}.{} with {}", cloudId, appId, serviceName, methodName, Arrays.deepToString(params));
        return null;
    }
}
