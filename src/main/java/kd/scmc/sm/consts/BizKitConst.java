/*
 * Holds the entry field names that a kit child row copies from its parent row: one list that
 * always applies and a second that applies only when the kit is passed as a whole suite.
 */
package kd.scmc.sm.consts;

/**
 * 套件销售常量：子件行从父件行同步的分录字段
 */
public class BizKitConst {

    /**
     * 子件行始终随父件行的字段：交货日期、组织、货主、赠品
     */
    private static final String[] SYC_KIT_PARENT_FIELDS = new String[] { "deliverydate", "e_stockorg",
            "entrysettleorg", "settledept", "ownertype", "owner", "ispresent" };

    /**
     * 按整套传递时子件行另外随父件行的交货控制字段
     */
    private static final String[] SYC_KIT_PARENT_FIELDS_SUITE = new String[] { "iscontrolqty", "deliverrateup",
            "deliverratedown", "iscontrolday", "deliveradvdays", "deliverdelaydays" };

    public static String[] getSycKitParentFields() {
        // Returns a copy so callers cannot change the shared array.
        return SYC_KIT_PARENT_FIELDS.clone();
    }

    public static String[] getSycKitParentFields_suite() {
        return SYC_KIT_PARENT_FIELDS_SUITE.clone();
    }
}
