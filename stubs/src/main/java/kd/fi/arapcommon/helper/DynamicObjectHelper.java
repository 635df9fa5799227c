// Replacement for the shared AR/AP library's DynamicObjectHelper.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectHelper {

    public static List<Object> getIdList(DynamicObject[] objs) {
        List<Object> ids = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            ids.add(obj.getPkValue());
        }
        return ids;
    }
}
