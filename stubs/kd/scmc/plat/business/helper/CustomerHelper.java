// Stand-in for the supply-chain platform's customer helper. A customer's contacts are rows of state
// entity "bd_customerlinkman": customerid (the "bd_customer" object or id), isdefault, phone, address;
// the customer's default contact is the one marked default, else the first one stored.
package kd.scmc.plat.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CustomerHelper {

    /** Id of the customer's default contact, or null. */
    public static Long getLinkman(DynamicObject customer) {
        DynamicObject linkman = defaultLinkman(customer);
        return linkman == null ? null : linkman.getLong("id");
    }

    /** The address of the customer's default contact, or null. */
    public static String getAddress(DynamicObject customer) {
        DynamicObject linkman = defaultLinkman(customer);
        return linkman == null ? null : linkman.getString("address");
    }

    private static DynamicObject defaultLinkman(DynamicObject customer) {
        if (customer == null) {
            return null;
        }
        DynamicObject[] linkmen = BusinessDataServiceHelper.load("bd_customerlinkman", "",
                new QFilter("customerid", "=", customer.getPkValue()).toArray());
        for (DynamicObject linkman : linkmen) {
            if (linkman.getBoolean("isdefault")) {
                return linkman;
            }
        }
        return linkmen.length == 0 ? null : linkmen[0];
    }
}
