// Stand-in for the platform's save helper: new ids written back into the objects, copies stored.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DataStore.save(obj);
        }
        return objs;
    }
}
