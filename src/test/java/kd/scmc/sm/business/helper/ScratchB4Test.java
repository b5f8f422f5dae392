package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sm.business.pojo.RowCloseActionResult;

public class ScratchB4Test {
    static DynamicObject obj(String entity, long id, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], kv[i + 1]);
        return o;
    }
    static void save(DynamicObject... o) { SaveServiceHelper.save(o); }

    @Test
    void run() {
        RequestContext.set(new RequestContext(40001L, "zh_CN", "web", "127.0.0.1"));
        DynamicObject org = obj("bos_org", 40010L, "number", "B4-ORG", "name", "B4 org", "orgfunctions", "01,03");
        save(org);
        save(obj("perm_userorg", 40011L, "user", 40001L, "org", org, "app", "sm", "entity", "sm_delivernotice"));
        save(obj("bos_app_param", 40012L, "app", "/JJVQ13HQZAJ", "org", org, "closetoupdate", true));
        DynamicObject pcs = obj("bd_measureunits", 40020L, "number", "B4-PCS", "precision", 2);
        DynamicObject box = obj("bd_measureunits", 40021L, "number", "B4-BOX", "precision", 2);
        save(pcs, box);
        DynamicObject mat = obj("bd_material", 40030L, "number", "B4-MAT");
        save(mat);
        DynamicObject matSal = obj("bd_materialsalinfo", 40031L, "masterid", mat);
        save(obj("bd_measureunitconv", 40032L, "material", mat, "srcunit", box, "desunit", pcs, "numerator", 10, "denominator", 1));
        DynamicObject so = obj("sm_salorder", 40100L, "billno", "B4-SO-1");
        DynamicObject soe = so.getDynamicObjectCollection("billentry").addNew();
        soe.set("id", 40101L); soe.set("material", matSal); soe.set("unit", box); soe.set("baseunit", pcs);
        soe.set("associatedbaseqty", new BigDecimal("50")); soe.set("associatedqty", new BigDecimal("5"));
        soe.set("basedeliqty", new BigDecimal("50")); soe.set("deliqty", new BigDecimal("5"));
        save(so);
        DynamicObject n1 = notice(40200L, "B4-DN-1", org, 40201L, 40202L);
        DynamicObject n2 = notice(40300L, "B4-DN-2", org, 40301L, 40302L);
        save(n1, n2);
        Set<Long> ids = new HashSet<>(Arrays.asList(40200L, 40300L));
        DynamicObject[] bills = RowOPHelper.getDeliverBills(ids, true);
        RowCloseActionResult r = RowOPHelper.checkRowClose(bills, Arrays.asList(40201L, 40301L));
        System.out.println("ok bills " + r.getSuccessBillID() + " entries " + r.getSuccessEntryID() + " err " + r.getErrorMsg() + " so " + r.getSalOrders());
        String msg = RowOPHelper.doRowClose(bills, r);
        System.out.println(msg);
        System.out.println(BusinessDataServiceHelper.loadSingle(40100L, "sm_salorder"));
        System.out.println(BusinessDataServiceHelper.loadSingle(40200L, "sm_delivernotice"));
        DB.execute(DBRoute.of("scm"), "insert into t_sm_salorderentry (fentryid, fdeliverbaseqtyup) values (?, ?)", new Object[] {40101L, new BigDecimal("100")});
        DB.execute(DBRoute.of("scm"), "insert into t_sm_salorderentry_r (fentryid, fid, fassociatedbaseqty) values (?, ?, ?)", new Object[] {40101L, 40100L, new BigDecimal("30")});
        bills = RowOPHelper.getDeliverBills(ids, true);
        r = RowOPHelper.checkRowUnClose(bills, Arrays.asList(40201L, 40301L));
        System.out.println("ok bills " + r.getSuccessBillID() + " entries " + r.getSuccessEntryID() + " err " + r.getErrorMsg() + " so " + r.getSalOrders());
        System.out.println(RowOPHelper.doRowUnClose(bills, r));
        System.out.println(BusinessDataServiceHelper.loadSingle(40100L, "sm_salorder"));
        System.out.println(BusinessDataServiceHelper.loadSingle(40200L, "sm_delivernotice"));
    }

    static DynamicObject notice(long id, String no, DynamicObject org, long e1, long e2) {
        DynamicObject n = obj("sm_delivernotice", id, "billno", no, "org", org, "billstatus", "C", "closestatus", "A");
        DynamicObject a = n.getDynamicObjectCollection("billentry").addNew();
        a.set("id", e1); a.set("rowclosestatus", "A"); a.set("rowterminatestatus", "A"); a.set("srcbillentity", "sm_salorder");
        a.set("srcbillid", 40100L); a.set("srcbillentryid", 40101L); a.set("baseqty", new BigDecimal("20")); a.set("associatedbaseqty", new BigDecimal("5"));
        a.set("qty", new BigDecimal("2")); a.set("associatedqty", new BigDecimal("0.5")); a.set("amountandtax", new BigDecimal("200"));
        DynamicObject b = n.getDynamicObjectCollection("billentry").addNew();
        b.set("id", e2); b.set("rowclosestatus", "A"); b.set("rowterminatestatus", "A");
        b.set("qty", new BigDecimal("1")); b.set("baseqty", new BigDecimal("10"));
        return n;
    }
}
