/*
 * Sets a request context for user 1, saves a small set of orgs, org relations, a customer, units,
 * a material and its box-to-pcs conversion, then runs six scenarios against the sm business
 * classes and prints what they produced. Each scenario builds its bills with newDynamicObject and
 * the shared save helper, which persists each record at once so later lookups can find it. The
 * scenarios depend on their order: salesOrder returns the saved order that rowClose then works on,
 * and salesOrder also gives the accounting org a base currency and a rate table. kpiTask writes
 * raw rows into the scm database through DB rather than through the entity store.
 */
package example;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sm.business.custom.ext.bizextplugin.XSalOrderSynOrderStatusImpl;
import kd.scmc.sm.business.handler.SaleReturnApplyDefaultValueHandler;
import kd.scmc.sm.business.helper.RowOPHelper;
import kd.scmc.sm.business.helper.SalOrderBillHelper;
import kd.scmc.sm.business.pojo.RowCloseActionResult;
import kd.scmc.sm.business.productvalue.task.SalProductValueCalculatorTask;
import kd.scmc.sm.business.service.XSalOrderBillChangeService;

/**
 * Does the host's part: sets the user, puts a small data set into the store and the scm database,
 * runs the hosted classes and a few helpers, and prints what each computed.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The context must be set before anything else, since kpiTask passes RequestContext.get()
        // on; user id 1 is the same id saved as bos_user in salesOrder and as the perm_userorg
        // user in rowClose.
        RequestContext.set(new RequestContext(1L, "zh_CN", "web", "127.0.0.1"));
        // Each org gets an orgfunctions code, and relation() later reuses the same codes as the
        // from and to view types.
        DynamicObject sales = save("bos_org", "id", 101L, "number", "SO-01", "name", "Sales org", "orgfunctions", "03");
        // Only this org is flagged fisaccounting; salesOrder later loads its base currency and
        // rate table onto it and saves it again.
        DynamicObject account = save("bos_org", "id", 102L, "number", "AC-01", "name", "Accounting org",
                "orgfunctions", "10", "fisaccounting", true);
        DynamicObject stock = save("bos_org", "id", 103L, "number", "IN-01", "name", "Inventory org", "orgfunctions", "05");
        DynamicObject inspect = save("bos_org", "id", 104L, "number", "QC-01", "name", "Inspection org",
                "orgfunctions", "06");
        // Four default relations: sales to accounting, sales to inventory, accounting to
        // inventory, and inventory to inspection.
        relation(sales, "03", account, "10");
        relation(sales, "03", stock, "05");
        relation(account, "10", stock, "05");
        relation(stock, "05", inspect, "06");
        // The customer has no deliver, invoice or payment customer set, so
        // CustomerHelper.setDefaultCustomer falls back to the customer itself for the receiving,
        // settlement and paying customer.
        DynamicObject customer = save("bd_customer", "number", "CU-01", "name", "Customer");
        // The isdefault flag marks this contact as the customer's default linkman, the one a
        // default-contact lookup is expected to return.
        save("bd_customerlinkman", "customerid", customer, "isdefault", true, "phone", "555-0100",
                "address", "1 Harbour Road");
        // Both units use precisionaccount "1", which BillTplHelper.getRoundMode maps to HALF_UP;
        // pcs rounds to 0 decimals, box to 2.
        DynamicObject pcs = save("bd_measureunits", "number", "pcs", "precision", 0, "precisionaccount", "1");
        DynamicObject box = save("bd_measureunits", "number", "box", "precision", 2, "precisionaccount", "1");
        // The tax rate is stored as 13, a percentage; BillTplHelper divides it by 100 to get 0.13.
        DynamicObject material = save("bd_material", "number", "MA-01", "name", "Bolt", "baseunit", pcs,
                "taxrate", save("bd_taxrate", "number", "VAT13", "taxrate", new BigDecimal(13)));
        // Numerator 12 over denominator 1 from box to pcs is what turns the order's 2 boxes into
        // the 24 pieces rowClose works with.
        save("bd_measureunitconv", "material", material, "srcunit", box, "desunit", pcs, "numerator", 12,
                "denominator", 1);
        // Bill rows reference this sales-info record rather than the material itself: handlers
        // reach the material through masterid and take the row unit from salesunit (box).
        DynamicObject salMaterial = save("bd_materialsalinfo", "masterid", material, "salesunit", box);

        // rowClose needs the order that salesOrder has saved, so these two must stay in this
        // order.
        kpiTask();
        orderCloseSync();
        changeService();
        returnApply(sales, stock, customer, salMaterial);
        DynamicObject order = salesOrder(sales, account, customer, salMaterial);
        rowClose(sales, order);
    }

    /** Two audited orders of the sales org in 2030-05, one audited 2 hours after its creation, one 4. */
    private static void kpiTask() throws Exception {
        // Rows go straight into t_sm_salorder on the scm route; the six time values bind to the
        // placeholders in order as bizdate, create time and audit date for order 1, then for order
        // 2.
        sql("insert into t_sm_salorder (fid, forgid, fbillstatus, fbizdate, fcreatetime, fauditdate) values"
                + " (1, 101, 'C', ?, ?, ?), (2, 101, 'C', ?, ?, ?)", time("2030-05-02T00:00"), time("2030-05-02T08:00"),
                time("2030-05-02T10:00"), time("2030-05-03T00:00"), time("2030-05-03T08:00"), time("2030-05-03T12:00"));
        // One period row per indicator number, for the same month as the inserted orders' biz
        // dates.
        for (String number : new String[] {"docs_add_saleorder_m", "approval_timeliness_saleorder_m"}) {
            save("gbs_indicat_period", "number", number, "period", "2030-05");
        }
        // The task gets an empty parameter map; its results are read back from the store below.
        new SalProductValueCalculatorTask().execute(RequestContext.get(), new HashMap<>());
        System.out.println("== Sales KPI task: pushed indicator values");
        // No filter, so every indicator data row in the store is printed.
        for (DynamicObject row : BusinessDataServiceHelper.load("gbs_indicat_data", "", null)) {
            System.out.println("  " + row.getString("number") + " " + row.getString("period") + " "
                    + row.getString("orgnumber") + " (" + row.getString("orgname") + ") = " + row.getString("value"));
        }
        // Counts the indicator schedules whose enable flag is false after the task ran.
        System.out.println("  schedules disabled: "
                + BusinessDataServiceHelper.load("gbs_indicat_schedule", "", new QFilter("enable", "=", false).toArray()).length);
    }

    /** A goods row fully shipped and an amount-controlled row not yet fully invoiced. */
    private static void orderCloseSync() {
        DynamicObject goods = save("bd_linetype", "number", "010");
        // Only the second line type sets controlcriterion ("1"), which makes row2 the
        // amount-controlled row.
        DynamicObject service = save("bd_linetype", "number", "020", "controlcriterion", "1");
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        DynamicObject row1 = order.getDynamicObjectCollection("billentry").addNew();
        row1.set("linetype", goods);
        // Equal delivered and inventory base quantities (10 and 10) are what make the goods row
        // count as fully shipped.
        row1.set("deliverbaseqtydown", new BigDecimal("10"));
        row1.set("invbaseqty", new BigDecimal("10"));
        DynamicObject row2 = order.getDynamicObjectCollection("billentry").addNew();
        row2.set("linetype", service);
        // With 500 ordered and 200 receivable, 300 stays uninvoiced, so row2 is not fully
        // invoiced.
        row2.set("amountandtax", new BigDecimal("500"));
        row2.set("aramount", new BigDecimal("200"));
        // Close statuses are written into the in-memory rows and order, which are read back
        // without saving.
        new XSalOrderSynOrderStatusImpl().activeSynOrderBillStatus(order);
        System.out.println("== Order close sync: row close status " + row1.getString("rowclosestatus") + "/"
                + row2.getString("rowclosestatus") + ", bill close status " + order.getString("closestatus"));
    }

    private static void changeService() {
        // Only istax and inputamount are set on an unsaved order; the result depends on these two
        // flags alone.
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        order.set("istax", true);
        order.set("inputamount", false);
        System.out.println("== Change service: editable price fields of a tax-inclusive order "
                + new XSalOrderBillChangeService().getXBillEnablePropertyList(order));
    }

    /** A return apply of biz type 2101 with two rows: owner, inspection and settle orgs come from org relations. */
    private static void returnApply(DynamicObject sales, DynamicObject stock, DynamicObject customer,
            DynamicObject material) {
        DynamicObject apply = BusinessDataServiceHelper.newDynamicObject("sm_returnapply");
        apply.set("org", sales);
        apply.set("biztype", save("bd_biztype", "number", "2101"));
        apply.set("reccustomer", customer);
        // With the box-to-pcs conversion of 12, base quantities derived from these quantities of 1
        // and 2 boxes come out as 12 and 24 pieces.
        for (int qty = 1; qty <= 2; qty++) {
            DynamicObject row = apply.getDynamicObjectCollection("billentry").addNew();
            row.set("material", material);
            row.set("qty", new BigDecimal(qty));
            row.set("entryinvorg", stock);
        }
        // The handler changes the apply in place; the printed fields are read back from the same
        // object.
        new SaleReturnApplyDefaultValueHandler(apply).handleDefaultValues();
        System.out.println("== Return apply defaults: receiving linkman " + apply.getLong("reclinkman") + ", address "
                + apply.getString("receiveaddress"));
        for (DynamicObject row : apply.getDynamicObjectCollection("billentry")) {
            System.out.println("  row: product type " + row.getString("producttype") + ", owner " + row.getString("ownertype")
                    + " " + row.getLong("owner") + ", inspection org " + row.getLong("inspectorg") + ", settle org "
                    + row.getLong("entrysettleorg") + ", unit " + row.getString("unit.number") + ", base qty "
                    + plain(row, "baseqty"));
        }
    }

    /** An order with only org, customer, bizdate and one row: the rest comes from the data set. */
    private static DynamicObject salesOrder(DynamicObject sales, DynamicObject account, DynamicObject customer,
            DynamicObject material) {
        // Amount precision 2 and price precision 4 are the figures BillTplHelper rounds amounts
        // and prices to when this is the settlement currency.
        DynamicObject cny = save("bd_currency", "number", "CNY", "amtprecision", 2, "priceprecision", 4);
        // The accounting org was saved in main, so it is changed and saved again here before any
        // order looks up its currency.
        account.set("basecurrency", cny);
        account.set("exratetable", save("bd_exratetable", "number", "ER-01"));
        SaveServiceHelper.save(new DynamicObject[] {account});
        // A new 010 line type record, separate from the one created in orderCloseSync, becomes the
        // biz type's default line type.
        DynamicObject bizType = save("bd_biztype", "number", "211", "defaultlinetype", save("bd_linetype", "number", "010"));
        // The default bill type for sm_salorder; the billtypeparam row below ties it to the 211
        // biz type.
        DynamicObject billType = save("bos_billtype", "number", "SO-STD", "billformid", "sm_salorder", "isdefault", true);
        save("sm_billtypeparam", "billtype", billType, "defaultbiztype", bizType);
        DynamicObject dept = save("bos_org", "number", "DE-01", "name", "Sales dept", "orgfunctions", "01");
        // User 1 is the request context user; its first entry row puts it in the DE-01 department.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 1L);
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept);
        SaveServiceHelper.save(new DynamicObject[] {user});
        // An enabled operator group of the sales org; OP-01 links user 1 into it.
        DynamicObject group = save("bd_operatorgroup", "number", "SG-01", "createorg", sales, "operatorgrouptype", "XSZ",
                "enable", "1");
        save("bd_operator", "number", "OP-01", "operatorgrpid", group, "operatorid", user);

        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        order.set("org", sales);
        order.set("customer", customer);
        order.set("bizdate", new Date());
        DynamicObject row = order.getDynamicObjectCollection("billentry").addNew();
        row.set("material", material);
        // For a tax-exclusive price at 13%, BillTplHelper's formula gives amount 2 × 100 = 200,
        // tax 26 and total 226.
        row.set("qty", new BigDecimal(2));
        row.set("price", new BigDecimal(100));
        // completeBillInfo fills the order in place; the prints below read the filled fields from
        // it.
        SalOrderBillHelper.completeBillInfo(Collections.singletonList(order));
        System.out.println("== Sales order completion: status " + order.getString("billstatus") + ", bill type "
                + order.getString("billtype.number") + ", biz type " + order.getString("biztype.number") + ", operator "
                + order.getString("operator.number") + ", dept " + order.getString("dept.number") + ", settle org "
                + order.getString("settleorg.number") + ", currency " + order.getString("currency.number") + ", rate "
                + order.getBigDecimal("exchangerate").stripTrailingZeros().toPlainString());
        System.out.println("  row: stock org " + row.getString("e_stockorg.number") + ", owner "
                + row.getLong("owner") + ", base qty " + plain(row, "baseqty") + ", tax rate " + plain(row, "taxrate")
                + ", amount " + plain(row, "amount") + " + tax " + plain(row, "taxamount") + " = " + plain(row, "amountandtax"));
        System.out.println("  totals: " + plain(order, "totalamount") + " + " + plain(order, "totaltaxamount") + " = "
                + plain(order, "totalallamount"));
        return order;
    }

    /**
     * An audited delivery notice for 12 of the order's 24 pieces, 5 of them already shipped: closing its
     * row takes the 7 unshipped pieces off the order row's associated quantity.
     */
    private static void rowClose(DynamicObject sales, DynamicObject order) {
        // Permission row for user 1 at the sales org for the sm app and the delivery notice
        // entity; opkey is left unset.
        save("perm_userorg", "user", 1L, "org", sales, "app", "sm", "entity", "sm_delivernotice");
        save("bos_app_param", "app", "/JJVQ13HQZAJ", "org", sales, "closetoupdate", true);
        DynamicObject orderRow = order.getDynamicObjectCollection("billentry").get(0);
        // The order row is marked as already associated with 12 pieces (1 box), the same
        // quantities as the notice row below.
        orderRow.set("associatedbaseqty", new BigDecimal(12));
        orderRow.set("associatedqty", new BigDecimal(1));
        SaveServiceHelper.save(new DynamicObject[] {order});
        DynamicObject notice = BusinessDataServiceHelper.newDynamicObject("sm_delivernotice");
        notice.set("billno", "DN-0001");
        notice.set("org", sales);
        notice.set("billstatus", "C");
        notice.set("closestatus", "A");
        DynamicObject row = notice.getDynamicObjectCollection("billentry").addNew();
        for (Object[] fieldValue : new Object[][] {{"rowclosestatus", "A"}, {"rowterminatestatus", "A"},
                {"srcbillentity", "sm_salorder"}, {"srcbillid", order.getPkValue()}, {"srcbillentryid", orderRow.getPkValue()},
                {"baseqty", new BigDecimal(12)}, {"qty", new BigDecimal(1)}, {"associatedbaseqty", new BigDecimal(5)}}) {
            row.set((String) fieldValue[0], fieldValue[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {notice});
        // The notice's primary key exists only after the save above, so loading must come after
        // it.
        DynamicObject[] bills = RowOPHelper.getDeliverBills(Collections.singleton((Long) notice.getPkValue()), true);
        // The check result is passed to doRowClose, so the check has to run first.
        RowCloseActionResult result = RowOPHelper.checkRowClose(bills,
                Collections.singletonList((Long) row.getPkValue()));
        System.out.println("== Row close: " + RowOPHelper.doRowClose(bills, result));
        // Both bills are reloaded so the prints show what was saved, not the objects held in
        // memory.
        DynamicObject closed = BusinessDataServiceHelper.loadSingle(notice.getPkValue(), "sm_delivernotice");
        DynamicObject savedOrderRow = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "sm_salorder")
                .getDynamicObjectCollection("billentry").get(0);
        System.out.println("  notice close status " + closed.getString("closestatus") + ", row close status "
                + closed.getDynamicObjectCollection("billentry").get(0).getString("rowclosestatus")
                + "; order row associated base qty " + plain(savedOrderRow, "associatedbaseqty") + " (in boxes "
                + plain(savedOrderRow, "associatedqty") + ")");
    }

    private static String plain(DynamicObject obj, String field) {
        // stripTrailingZeros alone can give exponent form, e.g. 200.00 becomes 2E+2; toPlainString
        // prints it as "200".
        return obj.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    private static void relation(DynamicObject from, String fromView, DynamicObject to, String toView) {
        // Every relation is saved as the default one for its pair of orgs and view types.
        save("bos_org_biz_relation", "fromorg", from, "toorg", to, "fromviewtype", fromView, "toviewtype", toView,
                "isdefault", true);
    }

    /** Saves a new object of the entity with the given field/value pairs and returns it. */
    static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments are read as name/value pairs; an odd count makes fieldValues[i + 1] go past
        // the end of the array.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        // Saving at once lets later code in the same run load the record or use its primary key.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static void sql(String sql, Object... params) {
        // Runs the statement on the scm database route with positional parameters.
        DB.execute(DBRoute.of("scm"), sql, params);
    }

    private static LocalDateTime time(String text) {
        // Parses ISO local date-times such as 2030-05-02T08:00, with no time zone.
        return LocalDateTime.parse(text);
    }
}
