// Stand-in for the shared supply-chain base module's currency helper. Rates are rows of state entity
// "bd_exrate_tree": exratetable, orgcur (source currency), cur (target currency) (objects or ids),
// excval (direct rate: 1 source = excval target), indirectexrate (1 target = indirectexrate source),
// quotation (ExchangeTypeEnum code: "0" direct, also when empty; "1" indirect), effectdate, expirydate
// (either may be empty). The row in force on the date with the latest effectdate wins; the same
// currency on both sides gives 1, direct.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;

public class CurrencyHelper {

    /** {"exchangerate": the rate of the row's quotation type, "exchangetype": that type}; empty when no rate is set. */
    public static Map<String, Object> getExChangeRateMap(Long srcCurrencyId, Long desCurrencyId, Long exRateTableId,
            Date date) {
        Map<String, Object> result = new HashMap<>();
        if (srcCurrencyId != null && srcCurrencyId.equals(desCurrencyId)) {
            result.put("exchangerate", BigDecimal.ONE);
            result.put("exchangetype", ExchangeTypeEnum.DIRECT.getValue());
            return result;
        }
        DynamicObject rate = findRate(srcCurrencyId, desCurrencyId, exRateTableId, date);
        if (rate != null) {
            String type = quotation(rate);
            result.put("exchangetype", type);
            result.put("exchangerate", rate.getBigDecimal(ExchangeTypeEnum.isIndirectRate(type) ? "indirectexrate" : "excval"));
        }
        return result;
    }

    /** The rate of the given quotation type (the row's own type when empty), or null when no rate is set. */
    public static BigDecimal getExChangeRate(Long srcCurrencyId, Long desCurrencyId, Long exRateTableId, Date date,
            String exchangeType) {
        if (srcCurrencyId != null && srcCurrencyId.equals(desCurrencyId)) {
            return BigDecimal.ONE;
        }
        DynamicObject rate = findRate(srcCurrencyId, desCurrencyId, exRateTableId, date);
        if (rate == null) {
            return null;
        }
        String type = exchangeType == null || exchangeType.isEmpty() ? quotation(rate) : exchangeType;
        return rate.getBigDecimal(ExchangeTypeEnum.isIndirectRate(type) ? "indirectexrate" : "excval");
    }

    private static String quotation(DynamicObject rate) {
        String type = rate.getString("quotation");
        return type == null || type.isEmpty() ? ExchangeTypeEnum.DIRECT.getValue() : type;
    }

    private static DynamicObject findRate(Long srcCurrencyId, Long desCurrencyId, Long exRateTableId, Date date) {
        Date day = date == null ? new Date() : date;
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("orgcur", "=", srcCurrencyId)
                .and("cur", "=", desCurrencyId);
        DynamicObject found = null;
        for (DynamicObject rate : BusinessDataServiceHelper.load("bd_exrate_tree", "", filter.toArray())) {
            Date effect = rate.getDate("effectdate");
            Date expiry = rate.getDate("expirydate");
            if ((effect == null || !effect.after(day)) && (expiry == null || !expiry.before(day))
                    && (found == null || found.getDate("effectdate") == null
                        || (effect != null && effect.after(found.getDate("effectdate"))))) {
                found = rate;
            }
        }
        return found;
    }
}
