/*
 * Collects query filters one call at a time and returns them as an array.
 */
package kd.scmc.sm.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件构造器：收集多个条件，toArray 后按“且”使用
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        // Returning this lets calls be chained.
        return this;
    }

    public void clear() {
        filters.clear();
    }

    public QFilter[] toArray() {
        // Builds a fresh array on each call, so later adds do not change an array already
        // returned.
        return filters.toArray(new QFilter[0]);
    }
}
