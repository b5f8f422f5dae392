/*
 * Looks up currency data for sales bills. The base currency and rate table come from the org's
 * accounting org, found through OrgHelper and loaded from the bos_org cache; rate queries go to
 * the msbd currency helper, and getExchangeRateMap reshapes its answer into an exchange rate plus
 * a quote-type flag.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;

/**
 * 币别、汇率帮助类。本位币与汇率表取自组织所属核算组织（bos_org 的 basecurrency、exratetable），
 * 汇率取自 msbd 的汇率服务。
 */
public class CurrencyHelper {

    /**
     * 组织的本位币，没有时返回null
     */
    public static DynamicObject getCurrency(Long orgId) {
        return getAccountingOrgField(orgId, "basecurrency");
    }

    /**
     * 组织的汇率表，没有时返回null
     */
    public static DynamicObject getExRateTable(Long orgId) {
        return getAccountingOrgField(orgId, "exratetable");
    }

    /**
     * 汇率及报价方式：exchangerate 汇率，quoteType 是否间接报价；取不到汇率时返回null
     */
    public static Map<String, Object> getExchangeRateMap(Long srcCurrencyId, Long desCurrencyId, Long exRateTableId,
            Date exRateDate) {
        Map<String, Object> exRateMap = kd.mpscmm.msbd.business.helper.CurrencyHelper.getExChangeRateMap(srcCurrencyId,
                desCurrencyId, exRateTableId, exRateDate);
        if (exRateMap == null || exRateMap.get("exchangerate") == null) {
            // A null map or a missing rate both give null, so callers must check for null before
            // reading the result.
            return null;
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("exchangerate", exRateMap.get("exchangerate"));
        String exchangeType = (String) exRateMap.get("exchangetype");
        // quoteType is present only when the rate service reports a nonblank exchange type;
        // otherwise the key is absent.
        if (exchangeType != null && !exchangeType.isEmpty()) {
            result.put("quoteType", ExchangeTypeEnum.isIndirectRate(exchangeType));
        }
        return result;
    }

    /**
     * 按汇率类型取汇率
     */
    public static BigDecimal getExRate(Long srcCurrencyId, Long desCurrencyId, Long exRateTableId, Date exRateDate,
            String exchangeType) {
        // Delegates directly; the exchangeType argument picks which rate is returned.
        return kd.mpscmm.msbd.business.helper.CurrencyHelper.getExChangeRate(srcCurrencyId, desCurrencyId,
                exRateTableId, exRateDate, exchangeType);
    }

    /**
     * 组织所属核算组织上的引用字段
     */
    private static DynamicObject getAccountingOrgField(Long orgId, String field) {
        Map<String, Object> company = OrgHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
        // Without a company id there is no accounting org to read, so the result is null.
        if (company.get("id") == null) {
            return null;
        }
        // The accounting org is read from cache; a missing record or an unset field gives null.
        DynamicObject accountingOrg = BusinessDataServiceHelper.loadSingleFromCache(company.get("id"), "bos_org");
        if (accountingOrg == null) {
            return null;
        }
        return accountingOrg.getDynamicObject(field);
    }
}
