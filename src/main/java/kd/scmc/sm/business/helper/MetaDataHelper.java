/*
 * Checks whether a field name exists on an entity type, or on the type of a data object, treating
 * any null input as absent.
 */
package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 元数据帮助类
 */
public class MetaDataHelper {

    /**
     * 实体类型上是否有该属性
     */
    public static boolean isExistField(DynamicObjectType entityType, String fieldName) {
        return entityType != null && fieldName != null && entityType.findProperty(fieldName) != null;
    }

    /**
     * 数据对象的类型上是否有该属性
     */
    public static boolean isExistProperty(DynamicObject obj, String propertyName) {
        // Delegates to isExistField so both checks share the same null rules.
        return obj != null && isExistField(obj.getDataEntityType(), propertyName);
    }
}
