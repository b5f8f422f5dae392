/*
 * Checks the import and API helpers: quantity rounding and conversion on an import row, round
 * modes, unit rates, creation-type flags, and base-data lookups that share one cache map. The
 * static block stores two materials and a one-third conversion between units 61021 and 61022 for
 * material 61001 before any test runs. Lookups go through `find`, which wraps a value the way an
 * import row nests it under "material".
 */
package kd.scmc.sm.business.helper;

import static kd.scmc.sm.business.helper.StoreFixture.obj;
import static kd.scmc.sm.business.helper.StoreFixture.save;
import static kd.scmc.sm.business.helper.BillImportHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.PageCache;
import kd.bos.orm.query.QFilter;

class BillImportHelperTest {
    static {
        save("bd_material", "id", 61001L, "number", "IMP-M1", "createorg", 61010L);
        save("bd_material", "id", 61002L, "number", "IMP-M2");
        // The factor is numerator / denominator = 1 / 3.
        save("bd_measureunitconv", "material", 61001L, "srcunit", 61021L, "desunit", 61022L, "numerator", 1, "denominator", 3);
    }

    private static DynamicObject unit(long id, int precision, int precisionAccount) {
        return obj("bd_measureunit", "id", id, "precision", precision, "precisionaccount", precisionAccount);
    }

    /** Looks up bd_material from an import row {"material": {prop: value}}. */
    private static DynamicObject find(String prop, Object value, String select, QFilter[] filters, Map<String, Object> cache) {
        Map<String, Object> propMap = new HashMap<>();
        propMap.put(prop, value);
        return getBaseDataFromCache(Map.<String, Object>of("material", propMap), "material", "bd_material", select,
                filters, cache);
    }

    @Test
    void importedRowGetsRoundedQtyAndBaseQty() {
        // qty 3.009 in a unit of precision 2 rounds to 3.00, and 3.00 × 1 / 3 gives base qty 1 in
        // a unit of precision 0.
        DynamicObject row = obj("billentry", "qty", new BigDecimal("3.009"), "baseqty", BigDecimal.ZERO,
                "unit", unit(61021L, 2, 2), "baseunit", unit(61022L, 0, 3),
                "material", obj("bd_materialsalinfo", "masterid", obj("bd_material", "id", 61001L)));
        assertTrue(calcBaseQtyAndAuxQty(row));
        assertEquals("3.00/1", row.get("qty") + "/" + row.get("baseqty"));
        // A repeat call on the already rounded row reports false.
        assertFalse(calcBaseQtyAndAuxQty(row));
        row.set("unit", null);
        row.set("baseqty", BigDecimal.TEN);
        // Without a unit nothing is computed and the existing base qty 10 stays.
        assertFalse(calcBaseQtyAndAuxQty(row));
        assertEquals(BigDecimal.TEN, row.get("baseqty"));
    }

    @Test
    void roundModesUnitRatesAndCreationTypes() {
        assertEquals(4, getRoundMode(null));
        // In this argument order the stored 1 / 3 factor comes back as 3 at scale 10; equal units
        // give ONE, and a material with no conversion gives ZERO.
        assertEquals(new BigDecimal("3.0000000000"), getUnitRateConv(61001L, 61022L, 61021L));
        assertEquals(BigDecimal.ONE, getUnitRateConv(61001L, 61021L, 61021L));
        assertEquals(BigDecimal.ZERO, getUnitRateConv(61002L, 61021L, 61022L));
        PageCache cache = new PageCache();
        // A single row with creation type "3" stores "3" in the page cache.
        billCreTypeFlag(cache, List.of(Map.of("billcretype", "3")));
        assertEquals("3", cache.get("billcretype"));
        // When a second row lacks the key, the flag stored becomes "1".
        billCreTypeFlag(cache, List.of(Map.of("billcretype", "3"), Map.of()));
        assertEquals("1", cache.get("billcretype"));
        assertTrue(isImport("1") && isApi("3") && isManual(null) && !isManual("2"));
    }

    @Test
    void importValuesFindTheirBaseData() {
        JSONObject json = new JSONObject();
        json.put("number", "IMP-M1");
        json.put("id", 61001);
        // With both number and id present, "id" is chosen as the import property.
        assertEquals("id", format4ImportAndApi(json).get("importprop"));
        Map<String, Object> cache = new HashMap<>();
        assertEquals(61001L, find("number", "IMP-M1", "id,number", null, cache).getPkValue());
        // An id given as a string still finds the material.
        assertEquals("IMP-M1", find("id", "61001", "id,number", null, cache).getString("number"));
        // With select null only the id is loaded.
        assertEquals("{id=61001}", find("id", 61001L, null, null, cache).getValues().toString());
        // An empty number finds nothing and returns null.
        assertNull(find("number", "", null, null, cache));
        QFilter byId = new QFilter("id", "=", "61002");
        // The id filter wins over the number, so material IMP-M2 is returned even though the
        // number names IMP-M1.
        assertEquals("IMP-M2", find("number", "IMP-M1", "id,number", byId.toArray(), cache).getString("number"));
        // After the lookup the filter passed in holds its value as the Long 61002L, not the string
        // it was built with.
        assertEquals(61002L, byId.getValue());

        // The org filter is cached under the org id plus the field name, and a later call with the
        // same key can reuse it.
        QFilter orgFilter = getBaseDataOrgFilterFromCache(obj("bos_org", "id", 61010L), "material",
                "bd_material", cache);
        assertSame(orgFilter, cache.get("61010_materialOrgFilter"));
        assertTrue(orgFilter.match(obj("bd_material", "createorg", 61010L)) && !orgFilter.match(obj("bd_material", "createorg", 1L)));
    }
}
