package kd.scmc.sm.business.helper;

import static kd.scmc.sm.business.helper.B6Fixture.obj;
import static kd.scmc.sm.business.helper.B6Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        save("bd_material", "id", 61001L, "number", "B6-M1", "createorg", 61010L);
        save("bd_material", "id", 61002L, "number", "B6-M2", "createorg", 61011L);
        save("bd_measureunitconv", "material", 61001L, "srcunit", 61021L, "desunit", 61022L, "numerator", 1, "denominator", 3);
    }

    private static DynamicObject unit(long id, int precision, int precisionAccount) {
        return obj("bd_measureunit", "id", id, "precision", precision, "precisionaccount", precisionAccount);
    }

    private static Map<String, Object> source(String prop, Object value) {
        Map<String, Object> propMap = new HashMap<>();
        propMap.put(prop, value);
        Map<String, Object> source = new HashMap<>();
        source.put("material", propMap);
        return source;
    }

    @Test
    void importedRowGetsRoundedQtyAndBaseQty() {
        DynamicObject row = obj("billentry", "qty", new BigDecimal("3.009"), "baseqty", BigDecimal.ZERO,
                "unit", unit(61021L, 2, 2), "baseunit", unit(61022L, 0, 3),
                "material", obj("bd_materialsalinfo", "masterid", obj("bd_material", "id", 61001L)));
        assertTrue(BillImportHelper.calcBaseQtyAndAuxQty(row));
        assertEquals(new BigDecimal("3.00"), row.get("qty"));
        assertEquals(new BigDecimal("1"), row.get("baseqty"));
        assertFalse(BillImportHelper.calcBaseQtyAndAuxQty(row));
        row.set("qty", new BigDecimal("-2"));
        assertTrue(BillImportHelper.calcBaseQtyAndAuxQty(row));
        assertEquals(BigDecimal.ZERO, row.get("baseqty"));
        row.set("unit", null);
        row.set("baseqty", BigDecimal.TEN);
        assertFalse(BillImportHelper.calcBaseQtyAndAuxQty(row));
        assertEquals(BigDecimal.TEN, row.get("baseqty"));
    }

    @Test
    void roundModesAndUnitRates() {
        assertEquals(4, BillImportHelper.getRoundMode(null));
        assertEquals(1, BillImportHelper.getRoundMode(unit(1, 0, 2)));
        assertEquals(0, BillImportHelper.getRoundMode(unit(1, 0, 3)));
        assertEquals(4, BillImportHelper.getRoundMode(unit(1, 0, 1)));
        assertEquals(new BigDecimal("0.3333333333"), BillImportHelper.getUnitRateConv(61001L, 61021L, 61022L));
        assertEquals(new BigDecimal("3.0000000000"), BillImportHelper.getUnitRateConv(61001L, 61022L, 61021L));
        assertEquals(BigDecimal.ONE, BillImportHelper.getUnitRateConv(61001L, 61021L, 61021L));
        assertEquals(BigDecimal.ZERO, BillImportHelper.getUnitRateConv(61002L, 61021L, 61022L));
        assertEquals(BigDecimal.ZERO, BillImportHelper.getUnitRateConv(null, 61021L, 61022L));
    }

    @Test
    void creationTypeFlagAndKinds() {
        PageCache cache = new PageCache();
        BillImportHelper.billCreTypeFlag(cache, List.of(Map.of("billcretype", "3")));
        assertEquals("3", cache.get("billcretype"));
        BillImportHelper.billCreTypeFlag(cache, List.of());
        assertEquals("3", cache.get("billcretype"));
        BillImportHelper.billCreTypeFlag(cache, List.of(Map.of("billcretype", "3"), Map.of()));
        assertEquals("1", cache.get("billcretype"));
        assertTrue(BillImportHelper.isImport("1") && BillImportHelper.isApi("3") && BillImportHelper.isManual(null));
        assertFalse(BillImportHelper.isManual("2") || BillImportHelper.isApi("1") || BillImportHelper.isImport("3"));
    }

    @Test
    void importValuesFindTheirBaseData() {
        JSONObject json = new JSONObject();
        json.put("number", "B6-M1");
        json.put("id", 61001);
        assertEquals("id", BillImportHelper.format4ImportAndApi(json).get("importprop"));
        assertNull(BillImportHelper.format4ImportAndApi("B6-M1"));
        Map<String, Object> tempCache = new HashMap<>();
        assertEquals(61001L, BillImportHelper.getBaseDataFromCache(source("number", "B6-M1"), "material", "bd_material",
                "id,number", null, tempCache).getPkValue());
        assertEquals("B6-M1", BillImportHelper.getBaseDataFromCache(source("id", "61001"), "material", "bd_material",
                "id,number", null, tempCache).getString("number"));
        DynamicObject idOnly = BillImportHelper.getBaseDataFromCache(source("id", 61001L), "material", "bd_material",
                null, null, tempCache);
        assertEquals(61001L, idOnly.getPkValue());
        assertNull(idOnly.get("number"));
        assertNull(BillImportHelper.getBaseDataFromCache(source("number", ""), "material", "bd_material", null, null, tempCache));
        assertNull(BillImportHelper.getBaseDataFromCache(new HashMap<>(), "material", "bd_material", null, null, tempCache));
        tempCache.put("material_B6-X", idOnly);
        assertSame(idOnly, BillImportHelper.getBaseDataFromCache(source("number", "B6-X"), "material", "bd_material",
                null, null, tempCache));
        QFilter byId = new QFilter("id", "=", "61002");
        assertEquals("B6-M2", BillImportHelper.getBaseDataFromCache(source("number", "B6-M1"), "material", "bd_material",
                "id,number", byId.toArray(), tempCache).getString("number"));
        assertEquals(61002L, byId.getValue());
    }

    @Test
    void orgFilterIsBuiltOncePerOrgAndField() {
        Map<String, Object> tempCache = new HashMap<>();
        QFilter filter = BillImportHelper.getBaseDataOrgFilterFromCache(obj("bos_org", "id", 61010L), "material",
                "bd_material", tempCache);
        assertSame(filter, tempCache.get("61010_materialOrgFilter"));
        assertSame(filter, BillImportHelper.getBaseDataOrgFilterFromCache(obj("bos_org", "id", 61010L), "material",
                "bd_material", tempCache));
        assertTrue(filter.match(obj("bd_material", "createorg", 61010L)));
        assertFalse(filter.match(obj("bd_material", "createorg", 61011L)));
    }
}
