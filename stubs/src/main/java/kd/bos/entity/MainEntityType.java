// Stand-in for the platform's main entity metadata: the entity and the entry collections made on its objects.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {

    private final Map<String, EntityType> entities = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
        entities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return entities;
    }

    public synchronized EntityType getEntryType(String entryName) {
        return entities.computeIfAbsent(entryName.toLowerCase(), EntityType::new);
    }
}
