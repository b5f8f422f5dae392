/*
 * Fills default values into bills: for each non-null bill it fills the head first, then calls the
 * entry hook for each billentry row, so entry logic can read head values set in the same pass.
 * Subclasses extend the two hooks. The base entry hook fills the master material, units and the
 * missing one of qty or baseqty, converting through BillTplHelper.getDesQtyConv.
 */
package kd.scmc.sm.business.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.CurrencyHelper;
import kd.scmc.sm.enums.StatusEnum;
import kd.scmc.sm.util.CommonUtils;

/**
 * 单据默认值处理基类：逐张单据补表头默认值，再逐行（billentry）补分录默认值，只补空字段。
 * 子类覆盖 handleHeadDefaultValues、handleEntryDefaultValues 补各自的字段。
 */
public abstract class BillTplDefaultValueHandler {

    /**
     * The list holds the caller's bill objects; defaults are written into them and not into
     * copies.
     */
    protected final List<DynamicObject> bills;

    public BillTplDefaultValueHandler(DynamicObject... bills) {
        // A null array becomes an empty list; otherwise Arrays.asList wraps the given array in a
        // fixed-size list.
        this(bills == null ? null : Arrays.asList(bills));
    }

    public BillTplDefaultValueHandler(List<DynamicObject> bills) {
        // The given list is kept as is, so handleDefaultValues returns the same list the caller
        // passed in.
        this.bills = bills == null ? new ArrayList<>() : bills;
    }

    /**
     * 对每张单据及其每个分录行补默认值，返回处理后的单据（原对象）
     */
    public List<DynamicObject> handleDefaultValues() {
        for (DynamicObject bill : bills) {
            if (bill == null) {
                // Null entries in the list are skipped without error.
                continue;
            }
            handleHeadDefaultValues(bill);
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                handleEntryDefaultValues(bill, row);
            }
        }
        return bills;
    }

    /**
     * 表头：单据状态默认暂存；币别默认组织本位币，结算币别默认币别
     */
    protected void handleHeadDefaultValues(DynamicObject bill) {
        if (CommonUtils.isNull(bill.getString("billstatus"))) {
            bill.set("billstatus", StatusEnum.SAVE.getValue());
        }
        DynamicObject org = bill.getDynamicObject("org");
        // The currency is looked up only when an org is set; with no org and no currency,
        // settlecurrency stays null as well.
        if (bill.get("currency") == null && org != null) {
            bill.set("currency", CurrencyHelper.getCurrency((Long) org.getPkValue()));
        }
        if (bill.get("settlecurrency") == null) {
            // This runs after the currency default, so an empty settlement currency takes the
            // currency just filled.
            bill.set("settlecurrency", bill.get("currency"));
        }
    }

    /**
     * 分录：物料主档、基本单位、计量单位（物料销售单位），再按数量补基本数量
     */
    protected void handleEntryDefaultValues(DynamicObject bill, DynamicObject row) {
        DynamicObject material = row.getDynamicObject("material");
        DynamicObject masterMaterial = material == null ? null : material.getDynamicObject("masterid");
        if (masterMaterial != null) {
            // The materialmasterid field is set from the master whenever one exists, even if the
            // row already had a value.
            row.set("materialmasterid", masterMaterial);
            if (row.get("baseunit") == null) {
                row.set("baseunit", masterMaterial.getDynamicObject("baseunit"));
            }
            if (row.get("unit") == null) {
                // The row unit defaults to the sales unit on the row's material record, not on the
                // master.
                row.set("unit", material.getDynamicObject("salesunit"));
            }
        }
        setDefaultByQty(row);
    }

    /**
     * 数量与基本数量只录了一个时，按物料单位换算补另一个
     */
    protected void setDefaultByQty(DynamicObject row) {
        // Reads the master through the path material.masterid, so it works even when a subclass
        // overrides the entry hook.
        DynamicObject masterMaterial = row.getDynamicObject("material.masterid");
        DynamicObject unit = row.getDynamicObject("unit");
        DynamicObject baseUnit = row.getDynamicObject("baseunit");
        if (masterMaterial == null || unit == null || baseUnit == null) {
            return;
        }
        BigDecimal qty = row.getBigDecimal("qty");
        BigDecimal baseQty = row.getBigDecimal("baseqty");
        // Only one direction runs: with qty 2 boxes at 12 pcs per box and baseqty 0, baseqty
        // becomes 24; when both are nonzero or both zero, neither changes.
        if (qty.signum() != 0 && baseQty.signum() == 0) {
            row.set("baseqty", BillTplHelper.getDesQtyConv(masterMaterial, unit, qty, baseUnit));
        } else if (qty.signum() == 0 && baseQty.signum() != 0) {
            row.set("qty", BillTplHelper.getDesQtyConv(masterMaterial, baseUnit, baseQty, unit));
        }
    }
}
