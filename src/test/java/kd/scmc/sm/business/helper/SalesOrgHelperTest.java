package kd.scmc.sm.business.helper;

import static kd.scmc.sm.business.helper.B6Fixture.obj;
import static kd.scmc.sm.business.helper.B6Fixture.org;
import static kd.scmc.sm.business.helper.B6Fixture.rel;
import static kd.scmc.sm.business.helper.B6Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/** Sales org S 62001 (accounting org A), stock org K 62002 (owners A and default B), dept D 62005. */
class SalesOrgHelperTest {
    static final long S = 62001L, K = 62002L, A = 62003L, B = 62004L, D = 62005L, P = 62006L, K2 = 62007L, D2 = 62008L;

    static {
        org(S, "03,02", false);
        org(K, "05", false);
        org(A, "10,15", true);
        org(B, "10", true);
        org(D, "01", false);
        save("bos_org", "id", P, "orgfunctions", "02", "parent", A);
        org(K2, "05", true);
        org(D2, "01", false);
        rel(S, K, "03", "05", true);
        rel(S, A, "03", "10", true);
        rel(A, K, "10", "05", false);
        rel(B, K, "10", "05", true);
        rel(A, K2, "10", "05", true);
        rel(K, D, "15", "01", true);
        rel(S, D2, "03", "01", true);
        save("perm_userorg", "user", 62900L, "org", S, "entity", "sm_salorder");
        save("perm_userorg", "user", 62900L, "org", K, "entity", "sm_salorder");
        DynamicObjectCollection depts = new DynamicObjectCollection();
        depts.add(obj("entryentity", "dpt", D));
        save("bos_user", "id", 62901L, "entryentity", depts);
    }

    private static DynamicObject bos(long id) {
        return obj("bos_org", "id", id);
    }

    private static long owner(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection("billentry").get(row).getLong("owner");
    }

    private static ListShowParameter deptF7(long orgId, DynamicObject bill, String fieldKey) {
        ListShowParameter param = new ListShowParameter();
        param.getCustomParams().put("orgRelation", new HashMap<>(Map.of("orgnumber", "org", "orgpkid", orgId,
                "fromtype", "03", "totype", "01", "directtype", "toorg")));
        DeptF7Helper.beforeDept(param, bill, fieldKey);
        return param;
    }

    @Test
    void ownersFollowTheSalesOrgsAccountingOrg() {
        DynamicObject bill = obj("sm_salorder", "org", bos(S));
        for (Long stock : new Long[] {K, D, null}) {
            bill.getDynamicObjectCollection("billentry").add(obj("billentry", "e_stockorg", stock == null ? null : bos(stock),
                    "owner", bos(B)));
        }
        DataModel model = new DataModel(bill);
        SalesOrgHelper.setOwner(model);
        assertEquals(A, owner(bill, 0));
        assertNull(model.getValue("owner", 1));
        assertEquals(B, owner(bill, 2));
        assertEquals(B, SalesOrgHelper.getOwnerDefaultValue(D, K));
        assertEquals(B, SalesOrgHelper.getOwnerDefaultValue(K));
        assertEquals(0L, SalesOrgHelper.getOwnerDefaultValue(S, D));

        PageCache cache = new PageCache();
        SalesOrgHelper.setOwner(2, model, bos(S), bos(K), cache);
        assertEquals(String.valueOf(A), cache.get("getOwnerDefaultValue" + S + "_" + K));
        cache.put("getOwnerDefaultValue" + S + "_" + K, String.valueOf(B));
        SalesOrgHelper.setOwner(0, model, bos(S), bos(K), cache);
        assertEquals(B, owner(bill, 0));
        SalesOrgHelper.setOwner(0, model, null, bos(K));
        assertNull(model.getValue("owner", 0));
    }

    @Test
    void defaultsFromOrgRelations() {
        assertEquals(K, SalesOrgHelper.getOrgDefaultValue(S, "03", "05", "toorg"));
        assertEquals(0L, SalesOrgHelper.getOrgDefaultValue(null, "03", "05", "toorg"));
        assertEquals(D, SalesOrgHelper.getDeliverDeptDefaultValue(K).getPkValue());
        assertNull(SalesOrgHelper.getDeliverDeptDefaultValue(S));
        assertNull(SalesOrgHelper.getDeliverDeptDefaultValue(null));
        assertEquals(A, SalesOrgHelper.getAcccountOrg4Org(S));
        assertEquals(B, SalesOrgHelper.getAcccountOrg4Org(B));
        assertEquals(0L, SalesOrgHelper.getAcccountOrg4Org(null));
        assertEquals(List.of(A, B), SalesOrgHelper.getAccountOrgRange(K));
        assertEquals(List.of(A, K2), SalesOrgHelper.getAccountOrgRange(K2));
        assertEquals(List.of(), SalesOrgHelper.getAccountOrgRange(null));

        DynamicObject entry = obj("billentry");
        Map<Long, DynamicObject> owners = new HashMap<>();
        SalesOrgHelper.processBotpOrg(bos(S), entry, null, null, owners);
        assertEquals(K, entry.getLong("e_stockorg"));
        assertEquals(A, entry.getLong("entrysettleorg"));
        assertEquals(A, entry.getLong("owner"));
        assertEquals(A, owners.get(K).getPkValue());
        DynamicObject untouched = obj("billentry");
        SalesOrgHelper.processBotpOrg(null, untouched, null, null, owners);
        assertTrue(untouched.getValues().isEmpty());
    }

    @Test
    void f7RangesAndPermittedOrgs() {
        ListShowParameter settle = new ListShowParameter();
        settle.getCustomParams().put("orgRelation", Map.of());
        SalesOrgHelper.getAccountSettleOrgRange(settle, S);
        assertTrue(settle.getListFilterParameter().getFilter().match(bos(A)));
        assertFalse(settle.getListFilterParameter().getFilter().match(bos(B)));
        assertFalse(settle.getCustomParams().containsKey("orgRelation"));
        SalesOrgHelper.getAccountSettleOrgRange(settle, D);
        assertTrue(settle.getListFilterParameter().getFilter().match(obj("bos_org", "fisaccounting", true)));
        ListShowParameter none = new ListShowParameter();
        none.getCustomParams().put("orgRelation", Map.of());
        SalesOrgHelper.getAccountSettleOrgRange(none, null);
        assertNull(none.getListFilterParameter().getFilter());
        assertTrue(none.getCustomParams().containsKey("orgRelation"));

        assertEquals(Set.of(P, S), SalesOrgHelper.getAllPurOrgs(S, A));
        assertTrue(SalesOrgHelper.checkPurOrg(S, A, P));
        assertFalse(SalesOrgHelper.checkPurOrg(S, A, K));
        assertFalse(SalesOrgHelper.checkPurOrg(null, null, P));

        RequestContext.set(new RequestContext(62900L, "zh_CN", "web", "127.0.0.1"));
        assertEquals(List.of(String.valueOf(S)), SalesOrgHelper.getHasPermissionSalesOrgId("sm_salorder"));
        assertNull(SalesOrgHelper.getHasPermissionSalesOrg("sm_delivernotice"));
    }

    @Test
    void deptF7OffersRelatedAndOperatorDepartments() {
        DynamicObject bill = obj("sm_salorder", "operator", obj("bd_operator", "operatorid", obj("bos_user", "id", 62901L)));
        ListShowParameter param = deptF7(S, bill, "dept");
        assertTrue(param.getListFilterParameter().getFilter().match(bos(D2)));
        assertTrue(param.getListFilterParameter().getFilter().match(bos(D)));
        assertFalse(param.getListFilterParameter().getFilter().match(bos(S)));
        assertFalse(param.getCustomParams().containsKey("orgRelation"));

        ListShowParameter own = deptF7(D, obj("sm_salorder"), "dept");
        assertTrue(own.getListFilterParameter().getFilter().match(bos(D)));
        assertFalse(own.getListFilterParameter().getFilter().match(bos(D2)));
        assertNull(deptF7(D, bill, "deliverdept").getListFilterParameter().getFilter());
        ListShowParameter unknown = deptF7(69999L, bill, "dept");
        assertNull(unknown.getListFilterParameter().getFilter());
        assertTrue(unknown.getCustomParams().containsKey("orgRelation"));
    }
}
