/*
 * Compares old and new field values of a sales order and renders each change as grid text, using
 * "**" for emphasis and HTML entities for arrows, pipes and blanks. compareField decides whether
 * two values count as equal. displayCompareFieldValue builds "old >> **new**" by calling
 * displayFieldValue on each side, and displayFieldValue passes names and plain text through
 * getTransString. The static arrays hold the field names to log and are shared by every caller.
 * Each setCanLog* setter replaces its array only when the new array is non-null, non-empty and
 * differs by position from the current one, as judged by isSame.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SalOrderBillModelHelper {
    /**
     * Header field names; not final, so setCanLogField can swap in a new array.
     */
    protected static String[]  getCanLogBillField  = new String[] { "comment", "receiveaddress", "reclinkman",
            "operatorgroup", "operator", "dept", "linkman", "address", };
    /**
     * Entry field names, replaced through setCanLogBillEntryField.
     */
    protected static String[]  getCanLogBillEntryField  = new String[] { "entrychangetype", "linetype", "materialname",
            "qty", "auxqty", "price", "taxrate", "priceandtax", "iscontrolqty", "deliverratedown", "deliverrateup",
            "supplier", "remark", };

    /**
     * Delivery plan entry field names, replaced through setCanLogDeliverEntryField.
     */
    protected static String[]  getCanLogDeliverEntryField  = new String[] { "delentrychangetype", "d_plandeliverydate",
            "d_planqty", "d_remark" };
    /**
     * Receipt plan entry field names, replaced through setCanLogRecEntryField; the two "enable"
     * arrays below are final and have no setter.
     */
    protected static String[]  getCanLogRecEntryField  = new String[] { "recentrychangetype", "r_itemname",
            "r_recadvancerate", "r_recadvanceamount", "r_needrecadvance" };
    /********** 收款计划/发货计划启用字段 *********/
    protected final static String[]  getEnableRecEntryField  = new String[] { "r_itemname", "r_duedate",
            "r_recadvancerate", "r_recadvanceamount", "r_needrecadvance", "r_relbillno" };
    protected final static String[]  getEnableDeliverEntryField  = new String[] { "d_plandeliverydate", "d_planqty",
            "d_remark", "d_plandate" };

    /**
     * 比较字段值，值均为空|值相同返回true（针对各种不好比较的类型，转换成字符串比较）
     * @param srcField
     * @param newField
     * @return
     */
    public static boolean compareField(Object srcField, Object newField) {
        // Two nulls are equal, while exactly one null skips the block below and ends at the final
        // false.
        if (srcField == null && newField == null) {
            return true;
        }
        // The checks run from strictest to loosest: empty multilingual values, equals both ways,
        // numeric value, base data primary key, and finally the toString text.
        if (srcField != null && newField != null) {
            // 针对空多语字段
            if (srcField instanceof OrmLocaleValue && ((OrmLocaleValue)srcField).isEmpty()
                    && newField instanceof OrmLocaleValue && ((OrmLocaleValue)newField).isEmpty()) {
                return true;
            }
            if (newField != null && newField.equals(srcField)) {
                return true;
            }
            if (srcField != null && srcField.equals(newField)) {
                return true;
            }
            // 针对值相同数值计较-BigDecimal(精度不一致的情况)
            if (srcField instanceof BigDecimal && newField instanceof BigDecimal) {
                // BigDecimal.equals also compares scale, so 2.50 and 2.5 only match here, where
                // compareTo gives 0.
                if (((BigDecimal)srcField).compareTo((BigDecimal)newField) == 0) {
                    return true;
                }
            }
            // 针对字段类型为基础资料
            if (srcField instanceof DynamicObject && newField instanceof DynamicObject) {
                // Base data objects with the same primary key are equal even if their other
                // properties differ; two null keys also match through Objects.equals.
                if (Objects.equals(((DynamicObject)srcField).getPkValue(), ((DynamicObject)newField).getPkValue())) {
                    return true;
                }
            }
            if (srcField != null && newField != null) {
                // Last fallback, for example a Long 5 and an Integer 5 are not equal by equals but
                // both print as "5".
                String srcFieldText = srcField.toString();
                if (srcFieldText != null && srcFieldText.equals(newField.toString())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * 与上一版本比较，显示值(引用)
     * @param srcField
     * @param newField
     * @return
     */
    public static String displayCompareFieldValue(Object srcField, Object newField) {
        // An empty result means "no change". Unlike compareField, there is no primary key or
        // toString check, so two base data objects that fail equals still produce a "before >>
        // **after**" string.
        if (srcField == null && newField == null) {
            return "";
        }
        // 比较类型为OrmLocaleValue(防止出现美元>>美元 类似的记录)
        if (srcField instanceof OrmLocaleValue && ((OrmLocaleValue)srcField).isEmpty()
                && newField instanceof OrmLocaleValue && ((OrmLocaleValue)newField).isEmpty()) {
            return "";
        }
        if (newField != null && newField.equals(srcField)) {
            return "";
        }
        if (srcField != null && srcField.equals(newField)) {
            return "";
        }
        // 针对值不同数值比较 上下箭头显示变化
        if (srcField instanceof BigDecimal && newField instanceof BigDecimal) {
            if (((BigDecimal)srcField).compareTo((BigDecimal)newField) == 0) {
                return "";
            } else if (((BigDecimal)srcField).compareTo((BigDecimal)newField) < 0) {
                // For example, 10 then 12 gives "10 >> **12**&uarr;".
                return displayFieldValue(null, srcField) + " >> " + "**" + displayFieldValue(null, newField)
                        + "**" + "&uarr;";
            } else if (((BigDecimal)srcField).compareTo((BigDecimal)newField) > 0) {
                // For example, 12 then 10 gives "12 >> **10**&darr;".
                return displayFieldValue(null, srcField) + " >> " + "**" + displayFieldValue(null, newField)
                        + "**" + "&darr;";
            }
        }
        // A null side is rendered as &nbsp; by displayFieldValue.
        return displayFieldValue(null, srcField) + " >> " + "**" + displayFieldValue(null, newField) + "**";
    }

    /**
     * 值，类型转换（用于转Grid格式化显示字符串）
     * @param newFieldName
     * @param newField
     * @return
     */
    public static String displayFieldValue(String newFieldName, Object newField) {
        // 当字段值均为空时，返回该值
        if (newField != null && !"".equals(newField)) {
            // 判断变更类型直接返回对应的值
            if ("entrychangetype".equals(newFieldName)
                    || "recentrychangetype".equals(newFieldName)
                    || "delentrychangetype".equals(newFieldName)) {
                // For the three change type fields the value must be a String code, which
                // ChangeTypeEnum maps to its display name.
                return "**" + ChangeTypeEnum.getName((String)newField) + "**";
            }
            // 判断字段类型为日期
            if (newField instanceof Date) {
                Date d = (Date)newField;
                // 获取当前用户的日期类型
                String format = InteServiceHelper.getUserFormat(UserServiceHelper.getCurrentUserId())
                        .getDateFormat().getDateFormat();
                // Uses the current user's date pattern, looked up on every call, with a new
                // formatter each time.
                SimpleDateFormat df = new SimpleDateFormat(format);
                return df.format(d);
            }
            // 针对布尔类型
            if (newField instanceof Boolean) {
                Boolean b = (Boolean)newField;
                // Localized yes/no texts loaded from the scmc-sm-business resources.
                return b ? ResManager.loadKDString("是", "SalOrderBillModelHelper_0", "scmc-sm-business",
                        new Object[0])
                        : ResManager.loadKDString("否", "SalOrderBillModelHelper_1", "scmc-sm-business",
                                new Object[0]);
            }
            // 判断新值为基础资料
            if (newField instanceof DynamicObject) {
                // Display text is the first non-null of Name, contactperson and operatorname,
                // otherwise toString; only Name is escaped through getTransString.
                DynamicObject dyo = (DynamicObject)newField;
                // 判断是否基础资料
                if (MetaDataHelper.isExistProperty(dyo, "Name") && dyo.getString("Name") != null) {
                    // 多语转义
                    return SalOrderBillModelHelper.getTransString(dyo.getString("Name"));
                }
                if (MetaDataHelper.isExistProperty(dyo, "contactperson")
                        && dyo.getString("contactperson") != null) {
                    return dyo.getString("contactperson");
                }
                if (MetaDataHelper.isExistProperty(dyo, "operatorname")
                        && dyo.getString("operatorname") != null) {
                    return dyo.getString("operatorname");
                }
                return dyo.toString();
            }
            // Other types, such as numbers, use toString and then the same escaping.
            return SalOrderBillModelHelper.getTransString(newField.toString());
        }
        // Null or an empty string becomes &nbsp; instead of empty text.
        return "&nbsp;";
    }

    /**
     * 对多语言进行特殊字符转义处理
     * @param str
     * @return
     */
    public static String getTransString(String str) {
        // Null or empty input is returned unchanged.
        if (StringUtils.isNotEmpty(str)) {
            if (str.contains("|")) {
                // A pipe is replaced with its entity &#124; and newlines with two spaces, so the
                // value stays on one line of the formatted text.
                str = str.replaceAll("\\|", "&#124;");
            }
            if (str.contains("\n")) {
                str = str.replaceAll("\n", "  ");
            }
        }
        return str;
    }

    /**
     * 设置单据关键信息获取字段
     * @param newLogBillField
     */
    public static void setCanLogField(String[] newLogBillField) {
        // A null or empty array is ignored, so the current list stays.
        if (newLogBillField == null || newLogBillField.length == 0) {
            return;
        }
        boolean isSame = isSame(newLogBillField, getCanLogBillField);
        if (!isSame) {
            // Stores the caller's array reference, so later changes to that array also change the
            // logged fields.
            getCanLogBillField = newLogBillField;
        }
    }

    /**
     * 设置单据分录信息获取字段
     * @param newLogBillField
     */
    public static void setCanLogBillEntryField(String[] newLogBillField) {
        // Same rule as setCanLogField, for the entry fields.
        if (newLogBillField == null || newLogBillField.length == 0) {
            return;
        }
        boolean isSame = isSame(newLogBillField, getCanLogBillEntryField);
        if (!isSame) {
            getCanLogBillEntryField = newLogBillField;
        }
    }

    /**
     * 设置发货分录信息获取字段
     * @param newLogBillField
     */
    public static void setCanLogDeliverEntryField(String[] newLogBillField) {
        // Same rule, for the delivery plan fields.
        if (newLogBillField == null || newLogBillField.length == 0) {
            return;
        }
        boolean isSame = isSame(newLogBillField, getCanLogDeliverEntryField);
        if (!isSame) {
            getCanLogDeliverEntryField = newLogBillField;
        }
    }

    /**
     * 设置收款分录信息获取字段
     * @param newLogBillField
     */
    public static void setCanLogRecEntryField(String[] newLogBillField) {
        // Same rule, for the receipt plan fields.
        if (newLogBillField == null || newLogBillField.length == 0) {
            return;
        }
        boolean isSame = isSame(newLogBillField, getCanLogRecEntryField);
        if (!isSame) {
            getCanLogRecEntryField = newLogBillField;
        }
    }

    /**
     * 每50个字符插入分隔空格
     * @param str
     * @return
     */
    @Deprecated
    public static String appendLineFeed(String str) {
        // Unlike getTransString, null or empty input gives "" here.
        if (StringUtils.isNotEmpty(str)) {
            StringBuffer sb = new StringBuffer(str);
            // blockCount is the number of full 50-character blocks. For example, 120 characters gives 2
            // insertions of two spaces.
            int blockCount = str.length() / 50;
            if (blockCount >= 1) {
                for (int i = 0; i < blockCount; i++) {
                    // Each insert shifts later text by two, hence the 2 * i term: for 120
                    // characters the spaces go in at 50, then at 102, that is after the 100th
                    // original character. A 100-character string gets its second pair at the very
                    // end.
                    sb = sb.insert(50 * (i + 1) + 2 * i, "  ");
                }
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * 判断字段设置是否有变更
     * @param newLogBillField
     * @param getCanLogBillField
     * @return
     */
    private static boolean isSame(String[] newLogBillField, String[] getCanLogBillField) {
        // Order matters, so the same names in another order count as different; the current array
        // must hold no null elements, since each one is called with equals.
        boolean isSame = true;
        if (getCanLogBillField.length == newLogBillField.length) {
            for (int i = 0; i < getCanLogBillField.length; i++) {
                if (!getCanLogBillField[i].equals(newLogBillField[i])) {
                    isSame = false;
                }
            }
        } else {
            isSame = false;
        }
        return isSame;
    }
}
