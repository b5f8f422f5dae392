// Stand-in for the shared supply-chain base module's amount plan set-up: the receipt plan field
// mapping of the sales order (and of its change bill); other entities have no amount plan.
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.mpscmm.msbd.common.context.CommonContext;

public class AmountPlanContextHelper {

    public static CommonContext getContext(String entityName) {
        return new CommonContext(entityName, getFieldMapping(entityName));
    }

    /**
     * Amount plan key -> field of the entity: the plan entry, the head total, settlement currency,
     * biz time and receipt condition, and the plan row fields.
     */
    public static Map<String, String> getFieldMapping(String entityName) {
        Map<String, String> mapping = new HashMap<>();
        if ("sm_salorder".equals(entityName) || "sm_xssalorder".equals(entityName)) {
            mapping.put("entrynum", "recplanentry");
            mapping.put("totalallamount", "totalallamount");
            mapping.put("settlecurrency", "settlecurrency");
            mapping.put("biztime", "biztime");
            mapping.put("amountcondition", "reccondition");
            mapping.put("itemname", "r_itemname");
            mapping.put("rate", "r_recadvancerate");
            mapping.put("amount", "r_recadvanceamount");
            mapping.put("isprepay", "r_needrecadvance");
            mapping.put("amountdate", "r_duedate");
            mapping.put("remainamount", "r_remainamount");
            mapping.put("unremainamount", "r_unremainamount");
        }
        return mapping;
    }
}
