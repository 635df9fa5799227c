// Replacement for the shared AR/AP library's system parameters: an org's payable parameters are
// the fields of its ap_sysparam object in the data store.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class SystemParameterHelper {

    public static boolean getAPBooleanParam(Long orgId, String paramKey) {
        DynamicObject param = ArApHelper.orgParam("ap_sysparam", orgId);
        return param != null && param.getBoolean(paramKey);
    }
}
