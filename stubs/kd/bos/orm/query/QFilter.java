// Stand-in for the host platform's query filter: "property cp value" conditions joined with and/or,
// evaluated against stored objects (dotted paths through references and entry rows).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        ors.add(other);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** True when every filter holds for the object (no filters: true). */
    public static boolean matchAll(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.match(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean match(DynamicObject obj) {
        boolean result = matchSelf(obj);
        for (QFilter and : ands) {
            result = result && and.match(obj);
        }
        for (QFilter or : ors) {
            result = result || or.match(obj);
        }
        return result;
    }

    private boolean matchSelf(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        collect(obj, property, found);
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp);
        if (negative) {
            for (Object v : found) {
                if (!test(v)) {
                    return false;
                }
            }
            return true;
        }
        for (Object v : found) {
            if (test(v)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object current, String path, List<Object> found) {
        if (current instanceof Collection) {
            for (Object row : (Collection<?>) current) {
                collect(row, path, found);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            found.add(path.isEmpty() ? current : null);
            return;
        }
        if (path.isEmpty()) {
            found.add(current);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? "" : path.substring(dot + 1);
        Object next = obj.getValues().get(head);
        if (next == null && dot < 0 && !obj.getValues().containsKey(head)) {
            // a field of an entry row named without its entry
            for (Object v : obj.getValues().values()) {
                if (v instanceof Collection) {
                    collect(v, head, found);
                }
            }
        }
        if (next == null && !rest.isEmpty()) {
            found.add(null);
            return;
        }
        collect(next, rest, found);
    }

    private boolean test(Object left) {
        switch (cp) {
            case "=":
                return same(left, value);
            case "!=":
            case "<>":
                return !same(left, value);
            case "in":
                return inValues(left);
            case "not in":
                return !inValues(left);
            case "is null":
                return left == null || "".equals(left) || Long.valueOf(0).equals(norm(left));
            case "is not null":
                return !(left == null || "".equals(left));
            case "like":
                // Only % becomes a wildcard, and the rest of the pattern is read as a Java regular
                // expression. This differs from SQL LIKE, where _ matches any single character and
                // every other character stands for itself.
                return left != null && left.toString().matches(value.toString().replace("%", ".*"));
            case "not like":
                return left == null || !left.toString().matches(value.toString().replace("%", ".*"));
            case ">":
                return compare(left, value) > 0;
            case ">=":
                return compare(left, value) >= 0;
            case "<":
                return compare(left, value) < 0;
            case "<=":
                return compare(left, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private boolean inValues(Object left) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            List<Object> longs = new ArrayList<>();
            for (long l : (long[]) value) {
                longs.add(l);
            }
            values = longs;
        } else {
            values = Collections.singletonList(value);
        }
        for (Object v : values) {
            if (same(left, v)) {
                return true;
            }
        }
        return false;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v).stripTrailingZeros();
        }
        return v;
    }

    private static boolean same(Object left, Object right) {
        Object l = norm(left);
        Object r = norm(right);
        if (l == null || r == null) {
            return l == r || (l == null && BigDecimal.ZERO.equals(r)) || (r == null && BigDecimal.ZERO.equals(l));
        }
        if (l instanceof BigDecimal && r instanceof BigDecimal) {
            return ((BigDecimal) l).compareTo((BigDecimal) r) == 0;
        }
        return l.toString().equals(r.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object left, Object right) {
        Object l = norm(left);
        Object r = norm(right);
        if (l == null || r == null) {
            return l == r ? 0 : (l == null ? -1 : 1);
        }
        if (l instanceof Comparable && l.getClass() == r.getClass()) {
            return ((Comparable) l).compareTo(r);
        }
        return l.toString().compareTo(r.toString());
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands) + (ors.isEmpty() ? "" : " or " + ors);
    }
}
