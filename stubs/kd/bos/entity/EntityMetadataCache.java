// Stand-in for the host platform's entity metadata cache. Entity types are the shared types of
// DynamicObjectType.of. Reads state entities "bos_entity_operate": entity (entity number), key
// (operation key), name (OrmLocaleValue, or a plain text taken as the current language's); and
// "bos_tabledefine": tableid, entitynumber.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return (MainEntityType) DynamicObjectType.of(entityName);
    }

    /** {"key": operation key, "name": {language: text}} of the entity's operation, or null. */
    public static Map<String, Object> getDataEntityOperate(String entityName, String operationKey) {
        DynamicObject operate = BusinessDataServiceHelper.loadSingleFromCache("bos_entity_operate",
                new QFilter("entity", "=", entityName).and("key", "=", operationKey).toArray());
        if (operate == null) {
            return null;
        }
        Map<String, Object> name = new HashMap<>();
        if (operate.get("name") instanceof Map) {
            name.putAll((Map<String, ?>) operate.get("name"));
        } else if (operate.get("name") != null) {
            name.put(ResManager.getLanguage(), operate.getString("name"));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("key", operationKey);
        result.put("name", name);
        return result;
    }

    /** The entity a table id belongs to, or null for an unknown id. */
    public static TableDefine loadTableDefine(Long tableId) {
        DynamicObject define = BusinessDataServiceHelper.loadSingleFromCache("bos_tabledefine",
                new QFilter("tableid", "=", tableId).toArray());
        return define == null ? null : new TableDefine(define.getLong("tableid"), define.getString("entitynumber"));
    }
}
