// Replacement for the shared AR/AP library's StdConfig: the value of a key of the ap_stdconfig
// objects in the data store, null when the key is not set.
package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StdConfig {

    public static String get(String key) {
        DynamicObject config = QueryServiceHelper.queryOne("ap_stdconfig", "value", new QFilter[]{new QFilter("key", "=", key)});
        return config == null ? null : config.getString("value");
    }
}
