/*
 * Creates an empty data object of the given entity type by casting what createInstance returns to
 * DynamicObject.
 */
package kd.fi.ap.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * 按实体类型创建空白数据包
 */
public class DynamicObjectInvoker {

    public static DynamicObject getDynamicObject(MainEntityType type) {
        return (DynamicObject) type.createInstance();
    }
}
