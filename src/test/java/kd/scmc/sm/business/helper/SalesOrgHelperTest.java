/*
 * Tests SalesOrgHelper's org defaults, F7 ranges and permission lookups, and DeptF7Helper's
 * department filter. They run against a small org graph saved once in the static block: seven
 * orgs, their business relations, and permissions plus a department for user 62900. Owner defaults
 * come from the sales org's relation to an accounting org, falling back to the stock org's default
 * owner. A page cache can override that default. Tests that read permissions or the operator's
 * department install a request context for user 62900 first.
 */
package kd.scmc.sm.business.helper;

import static kd.scmc.sm.business.helper.StoreFixture.obj;
import static kd.scmc.sm.business.helper.StoreFixture.save;
import static kd.scmc.sm.business.helper.SalesOrgHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.PageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** SalesOrgHelper and DeptF7Helper: sales org S (accounting org A), stock org K (owners A, default B), depts D, D2. */
class SalesOrgHelperTest {
    /**
     * The ids are consecutive from 62001, so the static loop reaches each one as S + i: index 0 is
     * S, 5 is P, 6 is D2.
     */
    static final long S = 62001L, K = 62002L, A = 62003L, B = 62004L, D = 62005L, P = 62006L, D2 = 62007L;

    static {
        // Function codes in the same index order as the ids, saved exactly as given.
        String[] functions = {"03,02", "05", "10", "10", "01", "02", "01"};
        for (int i = 0; i < 7; i++) {
            // Only index 5 (P) has a parent, A. Indexes 1 to 3 (K, A, B) are accounting orgs, and
            // index 4 (D) is administrative.
            save("bos_org", "id", S + i, "orgfunctions", functions[i], "parent", i == 5 ? A : null,
                    "fisaccounting", i > 0 && i < 4, "fisadministrative", i == 4);
        }
        // Each row is from org, to org, from view type, to view type and a default flag. A to K is
        // the only non-default relation.
        long[][] relations = {{S, K, 3, 5, 1}, {S, A, 3, 10, 1}, {A, K, 10, 5, 0}, {B, K, 10, 5, 1},
                {K, D, 15, 1, 1}, {S, D2, 3, 1, 1}};
        for (long[] r : relations) {
            // View types are zero-padded to two digits, so 3 is saved as "03".
            save("bos_org_biz_relation", "fromorg", r[0], "toorg", r[1], "fromviewtype", String.format("%02d", r[2]),
                    "toviewtype", String.format("%02d", r[3]), "isdefault", r[4] == 1);
        }
        // User 62900 may use sm_salorder in S and K, and belongs to department D.
        save("perm_userorg", "user", 62900L, "org", S, "entity", "sm_salorder");
        save("perm_userorg", "user", 62900L, "org", K, "entity", "sm_salorder");
        DynamicObjectCollection depts = new DynamicObjectCollection();
        depts.add(obj("entryentity", "dpt", D));
        save("bos_user", "id", 62900L, "entryentity", depts);
    }

    private static DynamicObject bos(long id) {
        // An org object carrying only its id.
        return obj("bos_org", "id", id);
    }

    private static long owner(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection("billentry").get(row).getLong("owner");
    }

    /**
     * Builds the F7 parameter with an orgRelation custom param, runs beforeDept and asserts
     * whether that param was removed. It returns the resulting list filter, which is null when
     * none was set.
     */
    private static QFilter deptF7(long orgId, DynamicObject bill, String fieldKey, boolean consumed) {
        ListShowParameter param = new ListShowParameter();
        param.getCustomParams().put("orgRelation", new HashMap<>(Map.of("orgnumber", "org", "orgpkid", orgId,
                "fromtype", "03", "totype", "01", "directtype", "toorg")));
        DeptF7Helper.beforeDept(param, bill, fieldKey);
        assertEquals(consumed, !param.getCustomParams().containsKey("orgRelation"));
        return param.getListFilterParameter().getFilter();
    }

    @Test
    void ownersFollowTheSalesOrgsAccountingOrg() {
        DynamicObject bill = obj("sm_salorder", "org", bos(S));
        // Three rows with stock orgs K, D and none, each starting with owner B.
        for (Long stock : new Long[] {K, D, null}) {
            bill.getDynamicObjectCollection("billentry").add(obj("billentry", "e_stockorg",
                    stock == null ? null : bos(stock), "owner", bos(B)));
        }
        DataModel model = new DataModel(bill);
        setOwner(model);
        // The K row takes A, the sales org's accounting org. The D row's owner is cleared, and the
        // row without a stock org keeps B.
        assertEquals(A, owner(bill, 0));
        assertNull(model.getValue("owner", 1));
        assertEquals(B, owner(bill, 2));
        // Passing D alongside K gives the same B as the one-argument form for K.
        assertEquals(B, getOwnerDefaultValue(D, K));
        assertEquals(B, getOwnerDefaultValue(K));
        // no sales org yet: the stock org's default owner
        DynamicObject noOrg = obj("sm_salorder");
        noOrg.getDynamicObjectCollection("billentry").add(obj("billentry", "e_stockorg", bos(K)));
        setOwner(new DataModel(noOrg));
        assertEquals(B, owner(noOrg, 0));

        PageCache cache = new PageCache();
        // The computed default A is cached under "getOwnerDefaultValue" + sales org id + "_" +
        // stock org id.
        setOwner(2, model, bos(S), bos(K), cache);
        assertEquals(String.valueOf(A), cache.get("getOwnerDefaultValue" + S + "_" + K));
        // A cached value beats the relations: caching B makes row 0 take B.
        cache.put("getOwnerDefaultValue" + S + "_" + K, String.valueOf(B));
        setOwner(0, model, bos(S), bos(K), cache);
        assertEquals(B, owner(bill, 0));
    }

    @Test
    void defaultsFromOrgRelations() {
        // A null org yields 0, not null.
        assertEquals(0L, getOrgDefaultValue(null, "03", "05", "toorg"));
        // K relates to D by default under view types 15 to 01, giving D. S yields null even though
        // it relates to D2 under 03 to 01.
        assertEquals(D, getDeliverDeptDefaultValue(K).getPkValue());
        assertNull(getDeliverDeptDefaultValue(S));
        // B, itself an accounting org, maps to itself.
        assertEquals(B, getAcccountOrg4Org(B));
        // The range for K lists A and B, which both relate to it (A's relation not being the
        // default), then K itself.
        assertEquals(List.of(A, B, K), getAccountOrgRange(K));

        DynamicObject entry = obj("billentry");
        Map<Long, DynamicObject> owners = new HashMap<>();
        // From sales org S alone, the entry gets stock org K, settle org A and owner A. The map
        // records A as owner for K.
        processBotpOrg(bos(S), entry, null, null, owners);
        assertEquals(List.of(K, A, A), List.of(entry.getLong("e_stockorg"), entry.getLong("entrysettleorg"),
                entry.getLong("owner")));
        assertEquals(A, owners.get(K).getPkValue());
    }

    @Test
    void f7RangesAndPermittedOrgs() {
        ListShowParameter settle = new ListShowParameter();
        // For S the filter accepts A, and the orgRelation param is removed.
        settle.getCustomParams().put("orgRelation", Map.of());
        getAccountSettleOrgRange(settle, S);
        assertTrue(settle.getListFilterParameter().getFilter().match(bos(A)));
        assertFalse(settle.getCustomParams().containsKey("orgRelation"));
        // D falls back to a filter that matches any accounting org.
        getAccountSettleOrgRange(settle, D);
        assertTrue(settle.getListFilterParameter().getFilter().match(obj("bos_org", "fisaccounting", true)));
        // A null org sets no filter at all.
        getAccountSettleOrgRange(settle = new ListShowParameter(), null);
        assertNull(settle.getListFilterParameter().getFilter());

        // For S with A the purchase orgs are P, whose parent is A, and S itself; K is not among
        // them.
        assertEquals(Set.of(P, S), getAllPurOrgs(S, A));
        assertTrue(checkPurOrg(S, A, P) && !checkPurOrg(S, A, K));

        RequestContext.set(new RequestContext(62900L, "zh_CN", "web", "127.0.0.1"));
        // User 62900 holds sm_salorder rights in S and K, but only S is returned. An entity with
        // no rights gives null.
        assertEquals(List.of(String.valueOf(S)), getHasPermissionSalesOrgId("sm_salorder"));
        assertNull(getHasPermissionSalesOrg("sm_delivernotice"));
    }

    @Test
    void deptF7OffersRelatedAndOperatorDepartments() {
        DynamicObject bill = obj("sm_salorder", "operator", obj("bd_operator", "operatorid", obj("bos_user", "id", 62900L)));
        // With an operator for user 62900, the filter from S takes D2, related to S, and D, the
        // user's department, but not S.
        QFilter related = deptF7(S, bill, "dept", true);
        assertTrue(related.match(bos(D2)) && related.match(bos(D)));
        assertFalse(related.match(bos(S)));
        // Without an operator, starting from D only D itself is offered.
        QFilter own = deptF7(D, obj("sm_salorder"), "dept", true);
        assertTrue(own.match(bos(D)));
        assertFalse(own.match(bos(D2)));
        // The deliverdept key and an unknown org id both leave orgRelation untouched and set no
        // filter.
        assertNull(deptF7(D, bill, "deliverdept", false));
        assertNull(deptF7(69999L, bill, "dept", false));
    }
}
