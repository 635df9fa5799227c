// Stand-in for the platform's entry collection: a list of rows of one entry type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final EntityType type;

    public DynamicObjectCollection(EntityType type, Object parent) {
        this.type = type;
    }

    public DynamicObjectCollection() {
        this(new EntityType("row"), null);
    }

    public EntityType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
