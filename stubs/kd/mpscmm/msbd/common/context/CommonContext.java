// Stand-in for the shared supply-chain base module's context of an amount plan: the bill entity and
// the mapping from amount plan keys (entrynum, totalallamount, amount, rate, ...) to its field names.
package kd.mpscmm.msbd.common.context;

import java.util.Map;

public class CommonContext {
    private final String entityName;
    private final Map<String, String> fieldMapping;

    public CommonContext(String entityName, Map<String, String> fieldMapping) {
        this.entityName = entityName;
        this.fieldMapping = fieldMapping;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The bill's field for an amount plan key, or null when the bill has none. */
    public String getField(String key) {
        return fieldMapping.get(key);
    }
}
