package example;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sm.business.custom.ext.bizextplugin.XSalOrderSynOrderStatusImpl;
import kd.scmc.sm.business.productvalue.task.SalProductValueCalculatorTask;
import kd.scmc.sm.business.service.XSalOrderBillChangeService;

/**
 * Does the host's part: sets the user, puts a small data set into the store and the scm database,
 * runs the hosted classes and a few helpers, and prints what each computed.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        RequestContext.set(new RequestContext(1L, "zh_CN", "web", "127.0.0.1"));
        DynamicObject sales = save("bos_org", "id", 101L, "number", "SO-01", "name", "Sales org", "orgfunctions", "03");
        DynamicObject account = save("bos_org", "id", 102L, "number", "AC-01", "name", "Accounting org",
                "orgfunctions", "10", "fisaccounting", true);
        save("bos_org_biz_relation", "fromorg", sales, "toorg", account, "fromviewtype", "03", "toviewtype", "10",
                "isdefault", true);

        kpiTask();
        orderCloseSync();
        changeService();
    }

    /** Two audited orders of the sales org in 2030-05, one audited 2 hours after its creation, one 4. */
    private static void kpiTask() throws Exception {
        sql("insert into t_sm_salorder (fid, forgid, fbillstatus, fbizdate, fcreatetime, fauditdate) values"
                + " (1, 101, 'C', ?, ?, ?), (2, 101, 'C', ?, ?, ?)", time("2030-05-02T00:00"), time("2030-05-02T08:00"),
                time("2030-05-02T10:00"), time("2030-05-03T00:00"), time("2030-05-03T08:00"), time("2030-05-03T12:00"));
        for (String number : new String[] {"docs_add_saleorder_m", "approval_timeliness_saleorder_m"}) {
            save("gbs_indicat_period", "number", number, "period", "2030-05");
        }
        new SalProductValueCalculatorTask().execute(RequestContext.get(), new HashMap<>());
        System.out.println("== Sales KPI task: pushed indicator values");
        for (DynamicObject row : BusinessDataServiceHelper.load("gbs_indicat_data", "", null)) {
            System.out.println("  " + row.getString("number") + " " + row.getString("period") + " "
                    + row.getString("orgnumber") + " (" + row.getString("orgname") + ") = " + row.getString("value"));
        }
        System.out.println("  schedules disabled: "
                + BusinessDataServiceHelper.load("gbs_indicat_schedule", "", new QFilter("enable", "=", false).toArray()).length);
    }

    /** A goods row fully shipped and an amount-controlled row not yet fully invoiced. */
    private static void orderCloseSync() {
        DynamicObject goods = save("bd_linetype", "number", "010");
        DynamicObject service = save("bd_linetype", "number", "020", "controlcriterion", "1");
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        DynamicObject row1 = order.getDynamicObjectCollection("billentry").addNew();
        row1.set("linetype", goods);
        row1.set("deliverbaseqtydown", new BigDecimal("10"));
        row1.set("invbaseqty", new BigDecimal("10"));
        DynamicObject row2 = order.getDynamicObjectCollection("billentry").addNew();
        row2.set("linetype", service);
        row2.set("amountandtax", new BigDecimal("500"));
        row2.set("aramount", new BigDecimal("200"));
        new XSalOrderSynOrderStatusImpl().activeSynOrderBillStatus(order);
        System.out.println("== Order close sync: row close status " + row1.getString("rowclosestatus") + "/"
                + row2.getString("rowclosestatus") + ", bill close status " + order.getString("closestatus"));
    }

    private static void changeService() {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        order.set("istax", true);
        order.set("inputamount", false);
        System.out.println("== Change service: editable price fields of a tax-inclusive order "
                + new XSalOrderBillChangeService().getXBillEnablePropertyList(order));
    }

    /** Saves a new object of the entity with the given field/value pairs and returns it. */
    static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("scm"), sql, params);
    }

    private static LocalDateTime time(String text) {
        return LocalDateTime.parse(text);
    }
}
