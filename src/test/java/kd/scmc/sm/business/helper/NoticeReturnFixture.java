/*
 * Stores the base data shared by the delivery notice and return apply tests, and builds unsaved
 * bills and rows on top of it. `setUp` must run once before bills are built, and `user` sets the
 * request user the helpers read. `save` writes an object and returns a fresh load of it, so the
 * references wired between records are stored ones. Orgs are linked through default business
 * relations, and customers, linkmen, settlement types, operator groups, units and one material's
 * sale info supply the defaults that the tests expect.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Shared data of the delivery notice and return apply tests (ids 30000-39999). */
public class NoticeReturnFixture {
    /**
     * All ids lie in 30000-39999 so they cannot collide with the other test classes.
     */
    public static final long SO = 30001, ACC = 30002, INV = 30003, QC = 30004, DEPT = 30005, SO2 = 30006,
        INV2 = 30007, QC2 = 30008, CNY = 30010, USD = 30011, CUST = 30020, CUST2 = 30021, CUST3 = 30022,
        MAT = 30091, BOX = 30081, PCS = 30080, USER = 30050;

    public static DynamicObject save(String entity, long id, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        // Every saved record gets number "DN-" plus its id unless the pairs set another.
        o.set("number", "DN-" + id);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        // Returns the record as loaded back from the store, not the object just built.
        return get(entity, id);
    }

    public static DynamicObject get(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    public static DynamicObject org(long id) {
        return get("bos_org", id);
    }

    /** A new bill with the given head values. */
    public static DynamicObject bill(String entity, Object... kv) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            bill.set((String) kv[i], kv[i + 1]);
        }
        return bill;
    }

    /** Adds a billentry row of the test material with the given values. */
    public static DynamicObject row(DynamicObject bill, Object... kv) {
        // Each row starts with the sale info of MAT, and the pairs can replace it, as the
        // exact-conversion test does.
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("material", get("bd_materialsalinfo", MAT));
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
        return row;
    }

    public static void user(long userId) {
        // Tests call this before building bills so that the helpers see the given user id.
        RequestContext.set(new RequestContext(userId, "zh_CN", "web", "127.0.0.1"));
    }

    public static void setUp() {
        DynamicObject cny = save("bd_currency", CNY);
        DynamicObject usd = save("bd_currency", USD);
        DynamicObject table = save("bd_exratetable", 30012);
        // USD to CNY carries both a direct 7.1 and an indirect 0.14, with quotation "1".
        save("bd_exrate_tree", 30013, "exratetable", table, "orgcur", usd, "cur", cny, "excval", new BigDecimal("7.1"),
            "indirectexrate", new BigDecimal("0.14"), "quotation", "1");
        // Each org carries one function code, and the relations below use the same codes as their
        // view types.
        DynamicObject so = save("bos_org", SO, "orgfunctions", "03");
        DynamicObject acc = save("bos_org", ACC, "orgfunctions", "10", "fisaccounting", true, "basecurrency", cny,
            "exratetable", table);
        DynamicObject inv = save("bos_org", INV, "orgfunctions", "05");
        DynamicObject qc = save("bos_org", QC, "orgfunctions", "06");
        DynamicObject dept = save("bos_org", DEPT, "orgfunctions", "01");
        DynamicObject so2 = save("bos_org", SO2, "orgfunctions", "03");
        save("bos_org", INV2, "orgfunctions", "05");
        save("bos_org", QC2, "orgfunctions", "06");
        // These relations are all saved as defaults through `relation`.
        relation(30100, so, acc, "03", "10");
        relation(30101, so, inv, "03", "05");
        relation(30102, acc, inv, "10", "05");
        relation(30103, inv, qc, "05", "06");
        relation(30104, so2, acc, "03", "10");
        // This second 05 to 06 relation from INV is saved without the default flag, so only QC
        // counts as INV's default.
        save("bos_org_biz_relation", 30105, "fromorg", inv, "toorg", org(QC2), "fromviewtype", "05", "toviewtype", "06");

        // The user is stored directly rather than through `save`, so it gets no number; its one
        // entry links it to DEPT.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", USER);
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept);
        SaveServiceHelper.save(new DynamicObject[] {user});
        user = get("bos_user", USER);
        // One operator group per org: 30060 for sales org SO and 30061 for INV, with the same user
        // in each.
        DynamicObject saleGroup = save("bd_operatorgroup", 30060, "createorg", so, "operatorgrouptype", "XSZ", "enable", "1");
        DynamicObject invGroup = save("bd_operatorgroup", 30061, "createorg", inv, "operatorgrouptype", "KCZ", "enable", "1");
        save("bd_operator", 30070, "operatorgrpid", saleGroup, "operatorid", user);
        save("bd_operator", 30071, "operatorgrpid", invGroup, "operatorid", user);

        DynamicObject cust2 = save("bd_customer", CUST2);
        // CUST2 is saved first so CUST can point at it as delivery customer.
        DynamicObject cust = save("bd_customer", CUST, "delivercustomerid", cust2);
        DynamicObject settleType = save("bd_settlementtype", 30042);
        DynamicObject cust3 = save("bd_customer", CUST3);
        // CUST3 is saved twice: the first save lets the second one name CUST3 itself as its own
        // delivery customer.
        save("bd_customer", CUST3, "invoicecustomerid", cust2, "delivercustomerid", cust3, "settlementtypeid", settleType);
        save("bd_customerlinkman", 30030, "customerid", cust, "isdefault", true, "phone", "DN-P1", "address", "DN-A1");
        save("bd_customerlinkman", 30031, "customerid", cust2, "isdefault", true, "phone", "DN-P2", "address", "DN-A2");
        // Two default settlement types that differ only in their enable value.
        save("bd_settlementtype", 30041, "isdefault", true, "enable", "0");
        save("bd_settlementtype", 30040, "isdefault", true, "enable", "1");

        // Pieces have precision 0 with rounding "2", boxes precision 2 with rounding "3"; one box
        // converts to 12 pieces.
        DynamicObject pcs = save("bd_measureunits", PCS, "precision", 0, "precisionaccount", "2");
        DynamicObject box = save("bd_measureunits", BOX, "precision", 2, "precisionaccount", "3");
        DynamicObject mat = save("bd_material", 30090, "baseunit", pcs);
        save("bd_measureunitconv", 30092, "material", mat, "srcunit", box, "desunit", pcs, "numerator", 12,
            "denominator", 1);
        // MAT sells in boxes with a 10 % upper and 5 % lower delivery rate.
        save("bd_materialsalinfo", MAT, "masterid", mat, "salesunit", box, "dlivrateceiling", new BigDecimal(10),
            "dlivratefloor", new BigDecimal(5));
    }

    private static void relation(long id, DynamicObject from, DynamicObject to, String fromView, String toView) {
        save("bos_org_biz_relation", id, "fromorg", from, "toorg", to, "fromviewtype", fromView, "toviewtype", toView,
            "isdefault", true);
    }
}
