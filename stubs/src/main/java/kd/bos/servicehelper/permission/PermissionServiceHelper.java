// Stand-in for the platform's permission service: grants are perm_grant objects of the data store
// (role, entity, permitem). Each row {entity, old item, entity, new item, name} grants the new item
// to every role that holds the old item on the entity.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;

public class PermissionServiceHelper {

    public static PermResult appendPermItemAuthUpgrade(List<Object[]> permItemMaps, StringBuilder processInfo) {
        for (Object[] map : permItemMaps) {
            for (DynamicObject grant : DataStore.load("perm_grant", grants(map[0], map[1], null))) {
                if (!DataStore.load("perm_grant", grants(map[2], map[3], grant.get("role"))).isEmpty()) {
                    continue;
                }
                DynamicObject added = DataStore.newObject("perm_grant");
                added.set("role", grant.get("role"));
                added.set("entity", map[2]);
                added.set("permitem", map[3]);
                DataStore.save(added);
                processInfo.append(String.format("role %s: %s %s -> %s%n", grant.get("role"), map[2], map[1], map[3]));
            }
        }
        return new PermResult(true);
    }

    private static QFilter[] grants(Object entity, Object permItem, Object role) {
        QFilter filter = new QFilter("entity", "=", entity).and(new QFilter("permitem", "=", permItem));
        return new QFilter[]{role == null ? filter : filter.and(new QFilter("role", "=", role))};
    }
}
