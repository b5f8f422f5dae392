/*
 * Supplies change-model settings for a sales order bill. One method maps each editable entry (bill
 * lines, receipt plan, delivery plan) to the keys of its toolbar, row buttons, change-type field
 * and source-id field. The other picks which of four price and amount fields stay editable, based
 * on the bill's tax and amount-input flags.
 */
package kd.scmc.sm.business.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.service.XBillChangeService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 
 * @Description 单据变更
 * 
 */
@SdkDeprecated
public class XSalOrderBillChangeService extends XBillChangeService {

    @Override
    public Map<String, Map<String, String>> getXBillEntryAndOp() {
        // Keyed by each entry's entity key. Each value maps a role name, such as btn_add or srcid,
        // to the field or control key used for that entry.
        Map<String, Map<String, String>> result = new HashMap<>();

        // 单据行
        Map<String, String> billEntry = new HashMap<>();
        billEntry.put("entity", "billentry");
        billEntry.put("entry_toolbar", "tbmainentry");
        billEntry.put("btn_add", "addrow");
        billEntry.put("btn_delete", "deleterow");
        billEntry.put("btn_modify", "modifyrow");
        billEntry.put("changetype", "entrychangetype");
        billEntry.put("srcid", "entrysrcid");
        // A null result counts as off. Only a true result adds rowcancel with the value "false",
        // and only to the bill-line entry; the receipt and delivery entries never get that key.
        Boolean cancelDelete = ChangeModelHelper.isRowCancel("sm_xssalorder");
        if (cancelDelete != null && cancelDelete.booleanValue()) {
            billEntry.put("rowcancel", "false");
        }
        // The key is read back from the map so it always equals the entry's entity value.
        result.put(billEntry.get("entity"), billEntry);

        // 收款计划行
        Map<String, String> recEntry = new HashMap<>();
        recEntry.put("entity", "recplanentry");
        recEntry.put("entry_toolbar", "advcontoolbarap2");
        recEntry.put("btn_add", "rec_addrow");
        recEntry.put("btn_delete", "rec_deleterow");
        recEntry.put("btn_modify", "rec_modifyrow");
        recEntry.put("changetype", "recentrychangetype");
        recEntry.put("srcid", "srcbillrecentryid");
        result.put(recEntry.get("entity"), recEntry);

        // 发货计划行
        Map<String, String> deliverEntry = new HashMap<>();
        deliverEntry.put("entity", "orderdeliverentry");
        deliverEntry.put("entry_toolbar", "tbdeliverentry");
        deliverEntry.put("btn_add", "plan_addrow");
        deliverEntry.put("btn_delete", "plan_deleterow");
        deliverEntry.put("btn_modify", "plan_modifyrow");
        deliverEntry.put("changetype", "delentrychangetype");
        deliverEntry.put("srcid", "srcbilldelentryid");
        result.put(deliverEntry.get("entity"), deliverEntry);
        return result;
    }

    @Override
    public Map<String, Set<String>> getXBillEnablePropertyList(DynamicObject xBill) {

        // The result holds exactly two sets, so it is sized for two.
        Map<String, Set<String>> result = new HashMap<>(2);
        Set<String> billEnableFieldList = new HashSet<>(16);
        Set<String> billUnEnableFieldList = new HashSet<>(16);
        Boolean inputAmount = xBill.getBoolean("inputamount");
        Boolean isTax = xBill.getBoolean("istax");
        // The four branches cover every pairing of the two flags, and each makes exactly one field
        // editable; for example, istax true and inputamount false leaves priceandtax editable and
        // locks amount, price and amountandtax.
        if (isTax && inputAmount) {
            billEnableFieldList.add("amountandtax");
            billUnEnableFieldList.add("priceandtax");
            billUnEnableFieldList.add("price");
            billUnEnableFieldList.add("amount");
        } else if (isTax && !inputAmount) {
            billEnableFieldList.add("priceandtax");
            billUnEnableFieldList.add("amount");
            billUnEnableFieldList.add("price");
            billUnEnableFieldList.add("amountandtax");
        } else if (!isTax && inputAmount) {
            billEnableFieldList.add("amount");
            billUnEnableFieldList.add("price");
            billUnEnableFieldList.add("priceandtax");
            billUnEnableFieldList.add("amountandtax");
        } else if (!isTax && !inputAmount) {
            billEnableFieldList.add("price");
            billUnEnableFieldList.add("amountandtax");
            billUnEnableFieldList.add("amount");
            billUnEnableFieldList.add("priceandtax");
        }
        // Each of the four fields lands in exactly one of the two sets, so callers can enable one
        // and disable the other three.
        result.put("enable", billEnableFieldList);
        result.put("unenable", billUnEnableFieldList);
        return result;
    }

}
