// Stand-in for the host platform's business database: every entity's rows live here in memory.
// Saves store copies and give new objects and entry rows an id; inside TX.required they are kept
// until the transaction handle closes, and dropped when it was marked for rollback. Stored and
// deleted rows are mirrored to the "scm" tables (DB.mirror).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
    private static final Map<String, Map<Object, DynamicObject>> COMMITTED = new HashMap<>();
    private static final ThreadLocal<Map<String, Map<Object, DynamicObject>>> PENDING = new ThreadLocal<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private EntityStore() {
    }

    /** Stores copies of the objects and gives each one and each entry row without an id a new one. */
    public static synchronized void save(DynamicObject[] objects) {
        Map<String, Map<Object, DynamicObject>> target = PENDING.get() != null ? PENDING.get() : COMMITTED;
        for (DynamicObject obj : objects) {
            assignIds(obj);
            target.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(key(obj.getPkValue()), obj.copy());
            if (target == COMMITTED) {
                DB.mirror(obj.getDataEntityType().getName(), key(obj.getPkValue()), obj);
            }
        }
    }

    /** Removes the rows of the entity whose pk is given. */
    public static synchronized void delete(String entity, Object[] pks) {
        Map<String, Map<Object, DynamicObject>> target = PENDING.get() != null ? PENDING.get() : COMMITTED;
        Map<Object, DynamicObject> rows = target.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        for (Object pk : pks) {
            rows.put(key(pk), null);
            if (target == COMMITTED) {
                DB.mirror(entity, key(pk), null);
            }
        }
        if (target == COMMITTED) {
            rows.values().removeIf(v -> v == null);
        }
    }

    /** Copies of the stored objects of an entity that satisfy the filters, in saving order. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>(COMMITTED.getOrDefault(entity, new HashMap<>()));
        if (PENDING.get() != null) {
            rows.putAll(PENDING.get().getOrDefault(entity, new HashMap<>()));
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : rows.values()) {
            if (obj != null && QFilter.matchAll(obj, filters)) {
                result.add(obj.copy());
            }
        }
        return result;
    }

    /** The copy of the stored object with this pk, or null. */
    public static DynamicObject findById(String entity, Object pk) {
        List<DynamicObject> found = find(entity, new QFilter[] {new QFilter("id", "=", pk)});
        return found.isEmpty() ? null : found.get(0);
    }

    /** The copy of the stored object of any entity with this pk (ids are unique across entities), or null. */
    public static synchronized DynamicObject findAnyById(Object pk) {
        Set<String> entities = new LinkedHashSet<>(COMMITTED.keySet());
        if (PENDING.get() != null) {
            entities.addAll(PENDING.get().keySet());
        }
        for (String entity : entities) {
            DynamicObject found = findById(entity, pk);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Starts keeping saves aside; false when a transaction is already open on this thread. */
    public static boolean begin() {
        if (PENDING.get() != null) {
            return false;
        }
        PENDING.set(new HashMap<>());
        return true;
    }

    /** Ends the open transaction: its saves are stored on commit and dropped otherwise. */
    public static synchronized void end(boolean commit) {
        Map<String, Map<Object, DynamicObject>> pending = PENDING.get();
        PENDING.remove();
        if (commit && pending != null) {
            for (Map.Entry<String, Map<Object, DynamicObject>> e : pending.entrySet()) {
                Map<Object, DynamicObject> rows = COMMITTED.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>());
                rows.putAll(e.getValue());
                rows.values().removeIf(v -> v == null);
                e.getValue().forEach((pk, obj) -> DB.mirror(e.getKey(), pk, obj));
            }
        }
    }

    private static void assignIds(DynamicObject obj) {
        if (isEmptyId(obj.getPkValue())) {
            obj.setPkValue(IDS.incrementAndGet());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }

    private static boolean isEmptyId(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }
}
