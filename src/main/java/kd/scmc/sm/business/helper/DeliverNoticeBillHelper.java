/*
 * Fills in default values on delivery notice bills, changing the passed objects in place and
 * returning the bills that were processed. completeBillInfo visits each bill and skips null bills
 * and bills with no sales org. For the rest it fills header fields in a fixed order (currency and
 * exchange rate, customer parties, sales operator, deliver org, deliver operator), then fills each
 * billentry row (units, quantities, delivery date and limits, entry orgs). The order matters:
 * later steps read fields that earlier steps fill, such as deliverorg, unit, baseunit, qty and
 * baseqty. Most setters write only fields that are still empty, but base unit, aux unit and the
 * delivery limits are always rewritten.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupHelper;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.sm.enums.EnableStatusEnum;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.util.CommonUtils;

public class DeliverNoticeBillHelper
{
    /**
     * 补齐默认信息
     * 
     * @param bills
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> completeBillInfo(List<DynamicObject> bills)
    {
        // Only bills that pass the null and org checks are added, so the result can be shorter
        // than the input while the input objects are still changed in place.
        List<DynamicObject> result = new ArrayList<>(8);
        // Null or empty input gives a new empty list, never null.
        if (bills == null || bills.size() == 0)
        {
            return result;
        }
        for (DynamicObject bill : bills)
        {
            if (bill == null)
            {
                continue;
            }
            // 销售组织
            DynamicObject org = bill.getDynamicObject("org");
            // This skip is required because setDefaultFinancialInfo casts the org's primary key
            // without a null check.
            if (org == null)
            {
                continue;
            }
            setDefaultFinancialInfo(bill);
            setDefaultCustomerInfo(bill);
            setDefaultSaleInfo(bill);
            // This must run before setDefaultOperatorInfo, which reads the deliverorg that this
            // step may fill.
            setDefaultDeliverOrg(bill);
            setDefaultOperatorInfo(bill);
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            // Created per bill and keyed by deliver org id; null lookup results are cached too, so
            // a deliver org with no inspection org is queried only once per bill.
            Map<Long, DynamicObject> inspectOrgCache = new HashMap<>(4);// 检验组织缓存
            // A null entry collection counts as zero rows.
            for (int i = 0; i < (entries != null ? entries.size() : 0); i++)
            {
                // The row steps run in order: material fills unit and baseunit for the quantity
                // conversion, which fills qty or baseqty for the delivery limits.
                DynamicObject entry = entries.get(i);
                // 物料
                setDefaultMaterialInfo(entry);
                // 数量
                setDefaultQty(entry);
                // 交货信息
                setDefaultDeliverInfo(bill, entry);
                // 交货组织、货主、检验组织
                setDefaultEntryOrgInfo(bill, entry, inspectOrgCache);
            }
            result.add(bill);
        }
        return result;
    }

    /**
     * 默认币别、结算币别、汇率表、汇率日期、汇率类型、汇率、付款方式
     */
    private static void setDefaultFinancialInfo(DynamicObject bill)
    {
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject currency = bill.getDynamicObject("currency");// 币别
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");// 结算币别
        DynamicObject exRateTable = bill.getDynamicObject("exratetable");// 汇率表
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");// 汇率
        Date exRateTime = bill.getDate("exratedate");// 汇率日期
        String exchangeType = bill.getString("exchangetype");// 汇率类型
        // Assumes the org primary key is a Long; the caller has already checked that org is not
        // null.
        Long orgId = (Long)org.getPkValue();
        if (currency == null)
        {
            currency = CurrencyHelper.getCurrency(orgId);
            bill.set("currency", currency);
        }
        if (settleCurrency == null)
        {
            // Settlement currency defaults to the bill currency, so whenever currency is set,
            // settleCurrency is also set for the lookups below.
            settleCurrency = currency;
            bill.set("settlecurrency", currency);
        }
        if (exRateTable == null)
        {
            exRateTable = CurrencyHelper.getExRateTable(orgId);
            bill.set("exratetable", exRateTable);
        }
        /* 汇率日期默认单据日期 */
        if (exRateTime == null)
        {
            // May stay null if the bill has no bizdate; the rate lookups then receive a null date.
            exRateTime = bill.getDate("bizdate");
            bill.set("exratedate", exRateTime);
        }
        // Without a currency or exchange rate table no rate is looked up, and exchangetype and
        // exchangerate keep their values.
        if (currency == null || exRateTable == null)
        {
            /* 币别或汇率表为空的情况下，不能取到汇率 */
        }
        else
        {
            BigDecimal exRate = null;
            // 取汇率信息
            if (StringUtils.isEmpty(exchangeType))
            {
                Map<String, Object> exRateMap = CurrencyHelper.getExchangeRateMap((Long)settleCurrency.getPkValue(),
                    (Long)currency.getPkValue(), (Long)exRateTable.getPkValue(), exRateTime);
                if (exRateMap != null)
                {
                    exRate = (BigDecimal)exRateMap.get("exchangerate");
                    Boolean quoteType = (Boolean)exRateMap.get("quoteType");
                    if (quoteType != null)
                    {
                        exchangeType = quoteType ? "1" : "0";
                    }
                    bill.set("exchangetype", exchangeType);
                }
            }
            // An existing non-blank rate is kept. Otherwise the rate from the map is used, or, if
            // there is none, a second lookup runs with the original or newly derived exchangeType.
            if (BigDecimalUtil.isBlank(exchangeRate))
            {// 汇率
                if (exRate != null)
                {
                    exchangeRate = exRate;
                }
                else
                {
                    exchangeRate = CurrencyHelper.getExRate((Long)settleCurrency.getPkValue(),
                        (Long)currency.getPkValue(), (Long)exRateTable.getPkValue(), exRateTime, exchangeType);
                }
                bill.set("exchangerate", exchangeRate);
            }
        }
        // 付款方式，默认：赊销
        if (bill.getString("paymode") == null)
        {
            bill.set("paymode", "CREDIT");
        }
    }

    /**
     * 物料，获取基本单位、销售单位、辅助单位
     * 
     * @param entry
     */
    private static void setDefaultMaterialInfo(DynamicObject entry)
    {
        DynamicObject material = entry.getDynamicObject("material");
        if (material == null)
        {
            return;
        }
        DynamicObject masterMaterial = material.getDynamicObject("masterid");
        if (masterMaterial == null)
        {
            return;
        }
        // 基本单位
        DynamicObject baseUnit = masterMaterial.getDynamicObject("baseunit");
        if (baseUnit != null)
        {
            entry.set("baseunit", baseUnit);
        }
        // 销售单位
        if (entry.getDynamicObject("unit") == null)
        {
            DynamicObject salesUnit = material.getDynamicObject("salesunit");
            if (salesUnit != null)
            {
                entry.set("unit", salesUnit);
            }
        }
        // 辅助单位
        DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
        // With no aux unit on the master material, both auxunit and auxqty are cleared; otherwise
        // auxunit is overwritten and auxqty is left alone.
        if (auxptyUnit == null)
        {
            entry.set("auxunit", null);
            entry.set("auxqty", null);
        }
        else
        {
            entry.set("auxunit", auxptyUnit);
        }
    }

    /**
     * 默认数量-基本单位数量
     * 
     * @param entry
     * @return void
     */
    private static void setDefaultQty(DynamicObject entry)
    {
        DynamicObject material = entry.getDynamicObject("material");
        if (material == null)
        {
            return;
        }
        DynamicObject masterMaterial = material.getDynamicObject("masterid");
        if (masterMaterial == null)
        {
            return;
        }
        BigDecimal qty = entry.getBigDecimal("qty");
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        DynamicObject unit = entry.getDynamicObject("unit");
        DynamicObject baseUnit = entry.getDynamicObject("baseunit");
        // Conversion needs both units; without them qty and baseqty stay as given.
        if (unit == null || baseUnit == null)
        {
            return;
        }
        // Only the missing side is converted. For example, qty 10 with blank baseqty gives baseqty
        // = 10 converted from unit to baseunit for this master material. If both are filled or
        // both are blank, nothing changes.
        if (BigDecimalUtil.isNotBlank(qty) && BigDecimalUtil.isBlank(baseQty))
        {
            baseQty = BillQuantityHelper.getDesQtyConv((Long)masterMaterial.getPkValue(), unit, qty, baseUnit);
            entry.set("baseqty", baseQty);
        }
        else if (BigDecimalUtil.isBlank(qty) && BigDecimalUtil.isNotBlank(baseQty))
        {
            qty = BillQuantityHelper.getDesQtyConv((Long)masterMaterial.getPkValue(), baseUnit, baseQty, unit);
            entry.set("qty", qty);
        }
    }

    /**
     * 交货信息
     * 
     * @param bill
     * @param entry
     * @return void
     */
    private static void setDefaultDeliverInfo(DynamicObject bill, DynamicObject entry)
    {
        // 交货日期
        Date deliveryDate = entry.getDate("deliverydate1");
        // Delivery date defaults to the bill's business date.
        if (deliveryDate == null)
        {
            entry.set("deliverydate1", bill.getDate("bizdate"));
        }
        // 交货上下限
        setDefaultReceiveQty(entry);
    }

    /**
     * 交货上下限
     * 
     * @param entry
     * @return void
     */
    private static void setDefaultReceiveQty(DynamicObject entry)
    {
        DynamicObject material = entry.getDynamicObject("material");
        if (material == null)
        {
            return;
        }
        Boolean isControlQty = entry.getBoolean("iscontrolqty");// 控制数量
        BigDecimal qty = entry.getBigDecimal("qty");// 数量
        BigDecimal baseQty = entry.getBigDecimal("baseqty");// 基本单位数量
        // A null iscontrolqty counts as false and takes the else branch.
        if (isControlQty != null && isControlQty)
        {
            BigDecimal deliverRateUp = entry.getBigDecimal("deliverrateup");// 交货比例上限%
            BigDecimal deliverRateDown = entry.getBigDecimal("deliverratedown");// 交货比例下限%
            // Blank rate percentages come from the material's ceiling and floor and are written to
            // the row even if they are null.
            if (BigDecimalUtil.isBlank(deliverRateUp))
            {
                deliverRateUp = material.getBigDecimal("dlivrateceiling");
                entry.set("deliverrateup", deliverRateUp);
            }
            if (BigDecimalUtil.isBlank(deliverRateDown))
            {
                deliverRateDown = material.getBigDecimal("dlivratefloor");
                entry.set("deliverratedown", deliverRateDown);
            }
            DynamicObject unit = entry.getDynamicObject("unit");// 销售单位
            DynamicObject baseUnit = entry.getDynamicObject("baseunit");// 基本单位
            // If any input is missing, the method returns and the limit fields keep their old
            // values; they are not copied from qty.
            if (unit == null || baseUnit == null || qty == null || baseQty == null || deliverRateUp == null
                || deliverRateDown == null)
            {
                return;
            }
            // Each quantity is rounded to its own unit's precision using that unit's rounding
            // mode, passed as scale and mode to BigDecimal.divide.
            int precision = unit.getInt("precision");// 单位精度
            int precisionaccount = BillTplHelper.getRoundMode(unit);// 进位规则
            int basePrecision = baseUnit.getInt("precision");// 单位精度
            int basePrecisionaccount = BillTplHelper.getRoundMode(baseUnit);// 进位规则
            BigDecimal hundred = new BigDecimal(100);
            // 可交货上限
            BigDecimal deliverQtyUp = qty.multiply(hundred.add(deliverRateUp)).divide(hundred, precision,
                precisionaccount);
            BigDecimal deliverBaseQtyUp = baseQty.multiply(hundred.add(deliverRateUp)).divide(hundred, basePrecision,
                basePrecisionaccount);
            entry.set("deliverqtyup", deliverQtyUp);
            entry.set("deliverbaseqtyup", deliverBaseQtyUp);
            // 可交货下限
            BigDecimal deliverQtyDown = qty.multiply(hundred.subtract(deliverRateDown)).divide(hundred, precision,
                precisionaccount);
            BigDecimal deliverBaseQtyDown = baseQty.multiply(hundred.subtract(deliverRateDown)).divide(hundred,
                basePrecision, basePrecisionaccount);
            entry.set("deliverqtydown", deliverQtyDown);
            entry.set("deliverbaseqtydown", deliverBaseQtyDown);
        }
        else
        {
            // Without quantity control both limits equal the quantity, so a null qty or baseqty
            // gives null limits.
            entry.set("deliverqtyup", qty);
            entry.set("deliverbaseqtyup", baseQty);
            entry.set("deliverqtydown", qty);
            entry.set("deliverbaseqtydown", baseQty);
        }
    }

    /**
     * 设置客户、收货客户、联系人、地址等默认信息
     * 
     * @param bill
     * @return void
     */
    private static void setDefaultCustomerInfo(DynamicObject bill)
    {
        DynamicObject customer = bill.getDynamicObject("customer"); // 客户
        if (customer == null)
        {
            // No customer means no customer-related header defaults at all, including the
            // settlement type.
            return;
        }
        if (bill.getDynamicObject("linkman") == null)
        { // 联系人
            Long linkmanId = kd.scmc.plat.business.helper.CustomerHelper.getLinkman(customer);
            if (linkmanId != null)
            {
                // The phone is copied only when the bill has no phone and the linkman record was
                // actually loaded.
                DynamicObject linkman = BusinessDataServiceHelper.loadSingleFromCache(linkmanId,
                    "bd_customerlinkman");
                bill.set("linkman", linkman);
                if (StringUtils.isBlank(bill.getString("linkmanphone")) && linkman != null)
                {
                    bill.set("linkmanphone", linkman.getString("phone"));
                }
            }
        }
        // 地址
        if (StringUtils.isBlank(bill.getString("address")))
        {
            String address = kd.scmc.plat.business.helper.CustomerHelper.getAddress(customer);
            if (StringUtils.isNotBlank(address))
            {
                bill.set("address", address);
            }
        }
        // 收货客户，默认为 交货客户
        DynamicObject deliverCustomer = customer.getDynamicObject("delivercustomerid");// 交货客户
        DynamicObject recCustomer = bill.getDynamicObject("reccustomer");
        if (recCustomer == null)
        {
            // The receiving customer is the customer's deliver customer when one is set and has a
            // different id; otherwise it is the customer itself.
            if (deliverCustomer != null && customer.getLong("id") != deliverCustomer.getLong("id"))
            {
                recCustomer = deliverCustomer;
            }
            else
            {
                recCustomer = customer;
            }
            bill.set("reccustomer", recCustomer);
        }
        if (recCustomer != null)
        {
            // The receiving linkman and address come from the receiving customer, which may differ
            // from the ordering customer.
            if (bill.getDynamicObject("reclinkman") == null)
            {// 收货联系人
                Long recLinkmanId = kd.scmc.plat.business.helper.CustomerHelper.getLinkman(recCustomer);
                if (recLinkmanId != null)
                {
                    DynamicObject recLinkman = BusinessDataServiceHelper.loadSingleFromCache(recLinkmanId,
                        "bd_customerlinkman");
                    bill.set("reclinkman", recLinkman);
                }
            }
            // 收货地址
            if (StringUtils.isBlank(bill.getString("receiveaddress")))
            {
                String recAddress = kd.scmc.plat.business.helper.CustomerHelper.getAddress(recCustomer);
                if (StringUtils.isNotBlank(recAddress))
                {
                    bill.set("receiveaddress", recAddress);
                }
            }
        }
        if (bill.getDynamicObject("payingcustomer") == null)
        {// 付款客户
            DynamicObject payCustomer = customer.getDynamicObject("paymentcustomerid");
            // The paying customer falls back to the customer itself when none is set on it.
            if (payCustomer == null)
            {
                payCustomer = customer;
            }
            bill.set("payingcustomer", payCustomer);
        }
        if (bill.getDynamicObject("settlecustomer") == null)
        {// 结算客户，默认《开票客户》
            DynamicObject invoiceCustomer = customer.getDynamicObject("invoicecustomerid");
            // The settlement customer is the customer's invoice customer, or the customer itself.
            if (invoiceCustomer == null)
            {
                invoiceCustomer = customer;
            }
            bill.set("settlecustomer", invoiceCustomer);
        }
        {// 结算方式
            if (bill.getDynamicObject("settletype") == null)
            {
                DynamicObject settlementType = customer.getDynamicObject("settlementtypeid");
                // Falls back to the enabled default settlement type. The result may be null, and
                // it is still written to the bill.
                if (settlementType == null)
                {
                    // 客户未设置结算方式时，取启用的默认结算方式
                    QFilter isDefault = new QFilter("isdefault", "=", Boolean.TRUE);
                    QFilter isEnable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()); // 启用
                    settlementType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype",
                        new QFilter[] {isDefault.and(isEnable)});
                }
                bill.set("settletype", settlementType);
            }
        }
    }

    /**
     * 默认销售业务员、销售组、部门
     * 
     * @param bill
     * @return void
     */
    private static void setDefaultSaleInfo(DynamicObject bill)
    {
        DynamicObject org = bill.getDynamicObject("org"); // 销售组织
        DynamicObject operator = bill.getDynamicObject("operator");// 销售业务员
        DynamicObject operatorGroup = bill.getDynamicObject("operatorgroup");// 销售组
        // 当前用户
        long userId = UserServiceHelper.getCurrentUserId();
        // With no current user, this returns before any operator, group or department default,
        // including dept.
        if (0L == userId)
        {
            return;
        }
        if (operator == null && org != null)
        {
            // Looks up the sales-group operator and group for this org and user. The group is
            // written only if the bill has none, while operator is set from the map even if that
            // entry is null.
            Map<String, DynamicObject> operatorAndGroup = OperatorGroupHelper.getDefaultOperatorAndGroupByOrg(
                (Long)org.getPkValue(), userId, OperatorGrpTypeEnum.SALEGRP.getValue());
            if (operatorAndGroup != null && !operatorAndGroup.isEmpty())
            {
                bill.set("operator", operatorAndGroup.get("operator"));
                if (operatorGroup == null)
                {
                    bill.set("operatorgroup", operatorAndGroup.get("operatorgroup"));
                }
            }
        }
        else if (operator != null && operatorGroup == null)
        {
            // If an operator is set but has no group, the group is loaded from the operator's own
            // group id.
            Object operatorGrpId = operator.get("operatorgrpid");
            if (operatorGrpId != null)
            {
                operatorGroup = BusinessDataServiceHelper.loadSingleFromCache(operatorGrpId, "bd_operatorgroup");
                bill.set("operatorgroup", operatorGroup);
            }
        }
        // Reread because operator may have just been filled above.
        operator = bill.getDynamicObject("operator");
        DynamicObject dept = bill.getDynamicObject("dept");
        if (dept == null && operator != null)
        {
            DynamicObject user = operator.getDynamicObject("operatorid");
            if (user != null)
            {
                // The department is the default department of the operator's user, not of the
                // current user.
                dept = kd.mpscmm.msbd.business.helper.OrgHelper.getDefaultDepartmentObject((Long)user.getPkValue());
                bill.set("dept", dept);
            }
        }
    }

    /**
     * 设置默认发货组织
     * 
     * @param bill
     * @return void
     */
    private static void setDefaultDeliverOrg(DynamicObject bill)
    {
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject deliverOrg = bill.getDynamicObject("deliverorg");
        if (deliverOrg == null && org != null)
        {
            Long deliverOrgId =
                SalesOrgHelper.getOrgDefaultValue((Long)org.getPkValue(), "03", "05", "toorg");
            // Null or 0 both mean no default deliver org was found.
            if (deliverOrgId != null && deliverOrgId != 0)
            {
                deliverOrg =
                    BusinessDataServiceHelper.loadSingleFromCache(deliverOrgId, "bos_org");
                bill.set("deliverorg", deliverOrg);
            }
        }
    }

    /**
     * 默认发货业务员、发货部门、库存组
     * 
     * @param bill
     * @return void
     */
    private static void setDefaultOperatorInfo(DynamicObject bill)
    {
        DynamicObject deliverOrg = bill.getDynamicObject("deliverorg");
        if (deliverOrg == null)
        {
            return;
        }
        Long deliverOrgId = (Long)deliverOrg.getPkValue();
        // 当前用户
        long userId = UserServiceHelper.getCurrentUserId();
        if (0L == userId)
        {
            return;
        }
        // An existing deliver operator stops the whole method, so deliverdept and invgroup are not
        // defaulted either.
        DynamicObject operator = bill.getDynamicObject("deliveroperator");
        if (operator != null)
        {
            return;
        }
        String operatorGrpType = OperatorGrpTypeEnum.INVENTORYGRP.getValue(); // 库存组
        // (1)过滤出当前发货组织下相应类型操作组
        QFilter qFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", deliverOrgId);
        QFilter qFilter02 = new QFilter("operatorgrouptype", "=", operatorGrpType);
        QFilter qFilter03 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // Step 1 loads the enabled inventory-type operator groups visible to the deliver org;
        // their ids, the map keys, bound the search in step 2.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
            new QFilter[] {qFilter01, qFilter02, qFilter03});
        if (map == null || map.size() == 0)
        {
            return;
        }
        // (2)过滤出当前用户在这些操作组中的有效业务员，不存在则不补充
        QFilter qFilter11 = new QFilter("operatorgrpid", "in", map.keySet());
        QFilter qFilter12 = new QFilter("operatorid", "=", userId);
        QFilter qFilter13 = new QFilter("invalid", "=", Boolean.FALSE);
        // Step 2 looks for a valid operator row for the current user in any of those groups; if
        // none is found, nothing is set.
        operator = BusinessDataServiceHelper.loadSingle("bd_operator",
            "operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype",
            new QFilter[] {qFilter11, qFilter12, qFilter13});
        if (CommonUtils.isNull(operator))
        {
            return;
        }
        // (3)发货业务员
        bill.set("deliveroperator", operator.getLong("id"));
        // (4)发货部门
        Long deptId = UserServiceHelper.getUserMainOrgId(userId);
        bill.set("deliverdept", deptId);
        // (5)库存组
        bill.set("invgroup", operator.getLong("operatorgrpid"));
        
    }

    /**
     * 根据首层的发货组织、业务组织设置交货组织、货主类型、货主、检验组织默认值
     * 
     * @param bill
     * @param entry
     * @param inspectOrgCache
     * @return void
     */
    private static void setDefaultEntryOrgInfo(DynamicObject bill, DynamicObject entry, Map<Long, DynamicObject> inspectOrgCache)
    {
        DynamicObject org = bill.getDynamicObject("org"); // 销售组织
        DynamicObject deliverOrg = bill.getDynamicObject("deliverorg");
        // (交货组织)e_deliverorg
        if (entry.getDynamicObject("e_deliverorg") == null)
        {
            // Copies the header deliver org, which may be null if none was found.
            entry.set("e_deliverorg", deliverOrg);
        }
        // (货主类型)entry.ownertype
        String ownerType = entry.getString("ownertype");
        if (ownerType == null || ownerType.isEmpty())
        {
            DynamicObject bizType = bill.getDynamicObject("biztype");
            // Business type domain "6" selects supplier ownership; anything else, including a
            // missing business type, selects org.
            if (bizType != null && "6".equals(bizType.getString("domain")))
            {// 业务类型领域为"6"时设置为供应商
                entry.set("ownertype", OwnerTypeEnum.SUPPLIER.getValue());
            }
            else
            {// 默认为组织
                entry.set("ownertype", OwnerTypeEnum.ORG.getValue());
            }
        }
        // (货主)owner(entry.owner)
        DynamicObject owner = entry.getDynamicObject("owner");
        if (owner == null)
        {
            // Uses the entry deliver org just defaulted above, so an entry without one gets no
            // owner.
            DynamicObject stockOrg = entry.getDynamicObject("e_deliverorg");// 交货组织
            if (stockOrg != null && org != null)
            {
                Long ownerId = SalesOrgHelper.getOwnerDefaultValue((Long)org.getPkValue(),
                    (Long)stockOrg.getPkValue());
                if (ownerId != null && ownerId != 0)
                {
                    owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bos_org");
                    entry.set("owner", owner);
                }
            }
        }
        // (检验组织)inspectorg
        DynamicObject inspectOrg = entry.getDynamicObject("inspectorg");
        if (inspectOrg == null && deliverOrg != null)
        {
            Long deliverOrgId = (Long)deliverOrg.getPkValue();
            // The value is read before containsKey so that a cached null can be told apart from a
            // missing key and is not queried again.
            inspectOrg = inspectOrgCache.get(deliverOrgId);
            if (!inspectOrgCache.containsKey(deliverOrgId))
            {
                // Queries the org relation for the deliver org; any id of 0 or below means no
                // inspection org, and null is then cached.
                long inspectOrgId = OrgHelper.getDefaultOrgRelation("", "06", deliverOrgId, "toorg");
                if (inspectOrgId > 0)
                {
                    inspectOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(inspectOrgId), "bos_org");
                }
                inspectOrgCache.put(deliverOrgId, inspectOrg);
            }
            if (inspectOrg != null)
            {
                entry.set("inspectorg", inspectOrg);
            }
        }
    }
}
