// Stand-in for the host platform's entity type: one type per entity name, knowing every property its objects were given
// (property names are not case-sensitive).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    protected DynamicObjectType(String name) {
        this.name = name;
    }

    /** The one shared type of an entity (or entry) name. */
    public static DynamicObjectType of(String name) {
        return TYPES.computeIfAbsent(name, kd.bos.entity.BillEntityType::new);
    }

    public String getName() {
        return name;
    }

    /** A property of this type, or of one of its entry types. */
    public synchronized IDataEntityProperty findProperty(String propertyName) {
        IDataEntityProperty property = properties.get(propertyName);
        for (Map.Entry<String, IDataEntityProperty> held : properties.entrySet()) {
            if (property == null && held.getKey().equalsIgnoreCase(propertyName)) {
                property = held.getValue();
            }
        }
        for (DynamicObjectType entry : entries.values()) {
            if (property == null) {
                property = entry.findProperty(propertyName);
            }
        }
        return property;
    }

    public synchronized Map<String, IDataEntityProperty> getProperties() {
        return new LinkedHashMap<>(properties);
    }

    public synchronized void registerProperty(String propertyName) {
        properties.computeIfAbsent(propertyName, DynamicProperty::new);
    }

    public synchronized void registerEntry(DynamicObjectType entryType) {
        entries.put(entryType.getName(), entryType);
    }
}
