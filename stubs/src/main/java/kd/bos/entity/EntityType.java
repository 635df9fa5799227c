// Stand-in for the platform's entity metadata type: a name that creates blank objects of it.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class EntityType {

    private final String name;

    public EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
