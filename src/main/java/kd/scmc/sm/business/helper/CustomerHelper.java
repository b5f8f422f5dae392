/*
 * Fills a bill's customer-related fields from its customer, only where they are empty. The
 * receiving, settlement and paying customers come from the customer's deliver, invoice and payment
 * customers or the customer itself; linkman and address come from the customer, and the receiving
 * linkman and address from the receiving customer. Contact and address lookups go to the plat
 * CustomerHelper.
 */
package kd.scmc.sm.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 客户帮助类：按单据客户补全收货、结算、付款客户及联系人、地址
 */
public class CustomerHelper {

    /**
     * 按客户补全单据的客户信息，只补空字段。
     * conditionMap 中 isSetDefaultCustomer 为 false 时不处理，未设置视为 true。
     */
    public static void setDefaultCustomer(DynamicObject bill, Map<Object, Object> conditionMap) {
        DynamicObject customer = bill.getDynamicObject("customer");
        // conditionMap must not be null; a value stored under isSetDefaultCustomer must be a
        // Boolean because of the cast.
        if (customer == null || !(Boolean) conditionMap.getOrDefault("isSetDefaultCustomer", true)) {
            return;
        }
        // 收货客户默认交货客户，结算客户默认开票客户，付款客户默认付款客户，均无时取客户本身
        setIfEmpty(bill, "reccustomer", customer.getDynamicObject("delivercustomerid"), customer);
        setIfEmpty(bill, "settlecustomer", customer.getDynamicObject("invoicecustomerid"), customer);
        setIfEmpty(bill, "payingcustomer", customer.getDynamicObject("paymentcustomerid"), customer);
        if (bill.get("linkman") == null) {
            bill.set("linkman", getLinkmanObject(customer));
        }
        if (isBlank(bill.getString("address"))) {
            bill.set("address", getAddress(customer));
        }
        // The receiving customer is read after it was defaulted above, so the receiving linkman
        // and address follow a receiving customer filled in this same call.
        DynamicObject recCustomer = bill.getDynamicObject("reccustomer");
        if (bill.get("reclinkman") == null) {
            bill.set("reclinkman", getLinkmanObject(recCustomer));
        }
        if (isBlank(bill.getString("receiveaddress"))) {
            bill.set("receiveaddress", getAddress(recCustomer));
        }
    }

    /**
     * 客户的默认联系人（bd_customerlinkman），没有时返回null
     */
    public static DynamicObject getLinkmanObject(DynamicObject customer) {
        if (customer == null) {
            return null;
        }
        Long linkmanId = kd.scmc.plat.business.helper.CustomerHelper.getLinkman(customer);
        // A null or 0 id both mean there is no default linkman.
        if (linkmanId == null || linkmanId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(linkmanId, "bd_customerlinkman");
    }

    /**
     * 客户的默认地址，没有时返回null
     */
    public static String getAddress(DynamicObject customer) {
        if (customer == null) {
            return null;
        }
        return kd.scmc.plat.business.helper.CustomerHelper.getAddress(customer);
    }

    private static void setIfEmpty(DynamicObject bill, String field, DynamicObject value, DynamicObject defaultValue) {
        // An existing value is kept, even if it differs from the customer's own reference.
        if (bill.get(field) == null) {
            bill.set(field, value != null ? value : defaultValue);
        }
    }

    private static boolean isBlank(String value) {
        // Whitespace-only addresses count as empty and are replaced.
        return value == null || value.trim().isEmpty();
    }
}
