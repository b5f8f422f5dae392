// Stand-in for the host platform's save service: stores copies in the in-memory EntityStore.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

public class SaveServiceHelper {

    /** Saves the objects (new ones get an id) and returns them. */
    public static Object[] save(DynamicObject[] objects) {
        EntityStore.save(objects);
        return objects;
    }

    /** Writes the objects over their stored rows. */
    public static void update(DynamicObject[] objects) {
        EntityStore.save(objects);
    }
}
