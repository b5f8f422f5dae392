/*
 * Picks a default tax rate for an order line from customer data first, then material data.
 */
package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料帮助类
 */
public class MaterialHelper {

    /**
     * 默认税率：取客户的税率，客户未设置时取物料（销售信息，再到物料主档）的税率，都没有时返回null
     * @param customer 客户
     * @param material 物料销售信息
     */
    public static DynamicObject getDefaultTaxRate(DynamicObject customer, DynamicObject material) {
        // A null customer skips straight to the material fallback.
        DynamicObject taxRate = customer == null ? null : customer.getDynamicObject("taxrate");
        if (taxRate == null && material != null) {
            taxRate = material.getDynamicObject("taxrate");
            if (taxRate == null) {
                // The dotted path reads the rate through the material's masterid reference.
                taxRate = material.getDynamicObject("masterid.taxrate");
            }
        }
        return taxRate;
    }
}
