/*
 * Fills in missing header, row, delivery and receipt-plan defaults on sales order bills and then
 * recalculates their amounts. completeBillInfoWithCondition walks each bill. It sets header
 * defaults (status, business type, operator, department, settle org, customer, currency, version),
 * then goes through the billentry rows in order to fill kit, status, line type, material,
 * organisation, quantity and delivery data. After that it recalculates amounts and the receipt
 * plan. A cacheMap created per call is shared by all bills and rows of that call, so repeated org,
 * line type, lot and owner lookups hit the platform once. Flags in conditionMap can switch off
 * single steps; a flag that is absent counts as true.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.business.helper.BillTypeHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupHelper;
import kd.mpscmm.msbd.common.enums.BizCancelStatusEnum;
import kd.mpscmm.msbd.common.enums.BizCloseStatusEnum;
import kd.mpscmm.msbd.common.enums.ChangeStatusEnum;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;
import kd.mpscmm.msbd.common.enums.OwnerTypeEnum;
import kd.mpscmm.msbd.common.enums.PayModeEnum;
import kd.mpscmm.msbd.common.enums.RowCloseStatusEnum;
import kd.mpscmm.msbd.common.enums.RowTerminateStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.enums.UnitConvertDirEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.sm.consts.BizKitConst;
import kd.scmc.sm.enums.ProductTypeEnum;

/**
 * Stateless static helper; the only state shared between its methods is the cacheMap and
 * conditionMap that completeBillInfoWithCondition passes down to them.
 */
public class SalOrderBillHelper {


    // 是否补全数量
    private final static String IS_SET_DEFAULT_QTY = "isSetDefaultQty";
    // 是否补全单据收款计划信息
    private final static String IS_SET_DEFAULT_REC_PLAN_ENTRY = "isSetDefaultRecPlanEntry";
    // 是否补全收货数量上下限
    private final static String IS_SET_DEFAULT_RECEIVE_QTY = "isSetDefaultReceiveQty";
    // 是否补全收货天数上下限
    private final static String IS_SET_DEFAULT_RECEIVE_DAY = "isSetDefaultReceiveDay";
    // 是否补全物料数量单位等信息
    private final static String IS_SET_DEFAULT_MATERIAL_QTY_UNIT = "isSetDefaultMaterialQtyUnit";
    /**
     * 补充单据信息
     *
     */
    public static List<DynamicObject> completeBillInfo(List<DynamicObject> bills){
        // An empty condition map makes every getOrDefault lookup fall back to true, so every
        // optional step runs.
        return completeBillInfoWithCondition(bills, Collections.EMPTY_MAP);
    }

    /**
     * 补充单据信息
     * 不按照默认所有都补充,以conditionMap为准
     *
     */
    public static List<DynamicObject> completeBillInfo(List<DynamicObject> bills, Map<Object, Object> conditionMap){
        // Only keys present in conditionMap change behaviour: a flag mapped to false skips that
        // step, and a missing flag still runs it. Each flag value is cast to Boolean when read.
        return completeBillInfoWithCondition(bills, conditionMap);
    }


    /**
     * 根据map条件补全单据,默认全部补全
     *
     */
    public static List<DynamicObject> completeBillInfoWithCondition(List<DynamicObject> bills, Map<Object, Object> conditionMap){
        // The result holds only the bills that were actually processed, in input order; bills
        // skipped below are silently left out.
        List<DynamicObject> result = new ArrayList<>(8);
        // 处理缓存
        Map<String , Object> cacheMap = new HashMap<>(8);
        // 判空
        if(bills == null || bills.size() == 0){
            // Null or empty input yields a new empty list, never null.
            return result;
        }
        // 循环处理单据
        for(DynamicObject bill : bills){
            // 如果单据组织未空,不处理
            DynamicObject org = bill.getDynamicObject("org");
            if(org == null){
                // Bills without an org are skipped because the later steps read the org's primary
                // key directly.
                continue;
            }

            // 如果单据单据类型为空,不处理
            DynamicObject billType = bill.getDynamicObject("billtype");
            if(billType == null){
                // 获取默认单据类型
                billType = BillTypeHelper.getDefaultBillTypeObject(bill.getDataEntityType().getName());
                if(billType == null){
                    continue;
                }
                // Writing the default back matters because setDefaultBizType reads billtype's
                // primary key without checking it again.
                bill.set("billtype",billType);
            }
            // 设置单据状态默认值
            setDefaultHeadStatus(bill);
            // 设置业务类型默认值
            setDefaultBizType(bill);
            // 设置销售组织、职员、职员组的默认值
            setDefaultOperatorGroup(bill);
            // 设置部门
            setDefaultDept(bill);
            // 设置结算组织
            setDefaultSettleOrg(bill, cacheMap);
            // 客户
            CustomerHelper.setDefaultCustomer(bill, conditionMap);
            // 财务信息
            setDefaultFinancialInfo(bill);
            // 其他信息
            setDefaultOtherInfo(bill);
            // The header defaults above run first because the row steps read them: line type uses
            // biztype, entry org and owner use org, and the department depends on the operator
            // chosen earlier. The kit-sale switch is read once per bill and applied to every row.
            boolean isKitSales = KitSalesHelper.isKitSale();
            // 单据明细
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            // 当前父件行信息
            DynamicObject currentParentInfo = null;
            // A null billentry collection counts as zero rows. Rows are walked strictly in index
            // order because kit child rows inherit from the most recent parent row seen before
            // them.
            for (int i=0; i < (entries == null ? 0 : entries.size()); i++){
                DynamicObject entry = entries.get(i);
                // 套件信息
                if(isKitSales) {
                    // currentParentInfo is threaded through the loop and reset for each bill. It
                    // stays set across following rows until another kit parent row replaces it.
                    currentParentInfo = setEntryKitInfo(entry, currentParentInfo);
                }
                // 单据状态
                setDefaultEntryStatus(bill, entry);
                // 设置行类型
                setDefaultLineType(bill, entry, cacheMap);

                // 物料相关信息
                setDefaultMaterialInfo(entry, cacheMap, conditionMap);
                // 明细相关组织和部门信息
                setDefaultEntryOrg(bill, entry, cacheMap);

                // 按条件设置数量
                if ((Boolean)conditionMap.getOrDefault(IS_SET_DEFAULT_QTY, true)) {
                    // Runs after setDefaultMaterialInfo so that unit, baseunit and auxunit are
                    // already filled when quantities are converted.
                    setDefaultQty(entry);
                }

                // 交货信息
                setDefaultDeliverInfo(bill, entry, cacheMap, conditionMap);
                // 其他行信息
                setDefaultOtherEntryInfo(bill, entry);
            }

            // 重新计算金额
            if((Boolean)conditionMap.getOrDefault("isCalAmount", true)){
                // Amounts are recalculated only after every row is complete, since tax rates, gift
                // discounts and whole-bill totals depend on the row quantities set above. This
                // flag key is a literal string, not one of the class constants.
                calcuAmount(bill, conditionMap);
            }

            // 设置单据默认收款计划
            if((Boolean)conditionMap.getOrDefault(IS_SET_DEFAULT_REC_PLAN_ENTRY, true)) {
                // Plan amounts are recalculated first and defaults filled afterwards. The settle
                // org of the first detail row is the fallback for plan rows that have none.
                SalOrderRecPlanHelper.reCalcuRecPlanAmountByContion(bill);
                Object billEntrySettleOrg = null;
                if (entries != null && entries.size() > 0) {
                    // Only row 0 is consulted. With no rows the fallback stays null and plan rows
                    // keep an empty settle org.
                    billEntrySettleOrg = entries.get(0).get("entrysettleorg");
                }
                setDefaultRecPlanEntry(bill, billEntrySettleOrg );
            }

            // The bill instance passed in is changed in place and that same instance is added to
            // the result.
            result.add(bill);
        }
        return result;
    }

    /**
     * 设置单据状态默认值
     *
     * @param bill
     */
    private static void setDefaultHeadStatus(DynamicObject bill){
        // 单据状态处理
        String billStatus = bill.getString("billstatus");
        // A blank status becomes the SAVE value. The local variable is updated too, so the checks
        // below compare against the new value instead of null.
        if (CommonUtils.isNull(billStatus)) {
            billStatus = StatusEnum.SAVE.getValue();
            bill.set("billstatus", StatusEnum.SAVE.getValue());
        }

        Date bizTime = bill.getDate("biztime");
        if (CommonUtils.isNull(bizTime)) {
            // A missing business time is stamped with the current time of the running server.
            bill.set("biztime", new Date());
        }
        // 暂存或提交状态的单据,清空审核、关闭、作废、变更信息
        if(billStatus.equals(StatusEnum.SAVE.getValue()) || billStatus.equals(StatusEnum.SUBMIT.getValue())){
            // For SAVE or SUBMIT bills the audit, close, cancel and change fields are all reset,
            // whatever values were supplied, so a bill in these states carries no auditor, closer,
            // canceler or changer.
            bill.set("auditor",null);
            bill.set("auditdate",null);
            bill.set("closer",null);
            bill.set("closedate",null);
            bill.set("closestatus",BizCloseStatusEnum.UNCLOSE.getValue());
            bill.set("canceler",null);
            bill.set("canceldate",null);
            bill.set("cancelstatus",BizCancelStatusEnum.UNCANCEL.getValue());
            bill.set("changer",null);
            bill.set("changedate",null);
            bill.set("changestatus",ChangeStatusEnum.UNCHANGE.getValue());
        }else {
            // For any other status the supplied values are kept. Only a blank status field gets
            // its default, and its person and date fields are cleared with it so the three stay
            // consistent.
            if (CommonUtils.isNull(bill.getString("closestatus"))) {
                bill.set("closestatus", BizCloseStatusEnum.UNCLOSE.getValue());
                bill.set("closer", null);
                bill.set("closedate", null);
            }
            if (CommonUtils.isNull(bill.getString("cancelstatus"))) {
                bill.set("cancelstatus", BizCancelStatusEnum.UNCANCEL.getValue());
                bill.set("canceler", null);
                bill.set("canceldate", null);
            }
            if (CommonUtils.isNull(bill.getString("changestatus"))) {
                bill.set("changestatus", ChangeStatusEnum.UNCHANGE.getValue());
                bill.set("changer", null);
                bill.set("changedate", null);
            }
        }

    }

    /**
     * 设置业务类型默认值
     *
     * @param bill
     */
    private static void setDefaultBizType(DynamicObject bill) {
        DynamicObject bizType = bill.getDynamicObject("biztype");
        // Only a missing business type is filled. The default is looked up for this bill type,
        // always passing sm_salorder as the entity and sm_billtypeparam as the parameter entity.
        if (bizType == null) {
            // 单据类型
            DynamicObject billType = bill.getDynamicObject("billtype");
            // 获取默认业务类型
            bizType = kd.mpscmm.msbd.business.helper.BizTypeHelper.getDefaultBizTypeObject("sm_salorder",
                    (Long) billType.getPkValue(), "sm_billtypeparam");
            // May store null when no default exists; later steps such as setDefaultLineType and
            // setDefaultOwner check biztype for null.
            bill.set("biztype",bizType);
        }
    }

    /**
     * 设置业务员、业务组的默认值
     *
     * @param bill
     */
    private static void setDefaultOperatorGroup(DynamicObject bill){
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject operator = bill.getDynamicObject("operator");
        DynamicObject operatorGroup = bill.getDynamicObject("operatorgroup");

        // When no current user can be resolved (id 0), neither operator nor operator group is
        // defaulted.
        long userId = UserServiceHelper.getCurrentUserId();
        if (0L == userId){
            return ;
        }
        // With no operator, both operator and group come from the org's sales operator group for
        // the current user; an existing group on the bill is never overwritten.
        if(operator == null){
            // 获取操作人和自己的操作组结果
            Map<String, DynamicObject> operatorAndGroup = OperatorGroupHelper.getDefaultOperatorAndGroupByOrg(
                    (Long)org.getPkValue(), userId, OperatorGrpTypeEnum.SALEGRP.getValue());

            // 赋值操作人和操作组
            if(!operatorAndGroup.isEmpty()){
                // An empty result map leaves both fields untouched.
                bill.set("operator",operatorAndGroup.get("operator"));
                if(operatorGroup == null){
                    bill.set("operatorgroup",operatorAndGroup.get("operatorgroup"));
                }
            }
        }else {
            if (operatorGroup == null){
                // With an operator already set, only a missing group is filled, loaded through the
                // platform cache from the operator's operatorgrpid.
                operatorGroup = BusinessDataServiceHelper.loadSingleFromCache(operator.get("operatorgrpid"), "bd_operatorgroup");
                bill.set("operatorgroup",operatorGroup);
            }
        }

    }

    /**
     * 设置部门默认值
     *
     * @param bill
     */
    private static void setDefaultDept(DynamicObject bill){
        DynamicObject dept = bill.getDynamicObject("dept");
        DynamicObject operator = bill.getDynamicObject("operator");
        // The department is derived only when it is missing and an operator exists. It is the
        // default department of the user behind the operator's operatorid, and it may be null.
        if (dept == null && operator != null){
            DynamicObject user = operator.getDynamicObject("operatorid");
            if (user != null){
                dept = kd.mpscmm.msbd.business.helper.OrgHelper.getDefaultDepartmentObject((Long) user.getPkValue());
                bill.set("dept",dept);
            }
        }
    }

    /**
     * 设置结算组织默认值
     *
     * @param bill
     * @param cacheMap 缓存
     */
    private static void setDefaultSettleOrg(DynamicObject bill, Map<String, Object> cacheMap){
        // org is non-null here because the caller skipped bills without one.
        Long orgId = (Long)bill.getDynamicObject("org").getPkValue();
        DynamicObject settleOrg = bill.getDynamicObject("settleorg");
        if(orgId != null && settleOrg == null){
            // The cache key is the org id followed by settleorg, e.g. org 100 gives 100settleorg,
            // so later bills of the same org reuse the first lookup.
            String settleCacheKey = orgId+"settleorg";
            if(isCached(cacheMap, settleCacheKey)){
                settleOrg = (DynamicObject)cacheMap.get(settleCacheKey);
            }else {
                // Resolves the related org through OrgHelper with fixed relation codes.
                // setDefaultEntryOrg uses the same codes for the row settle org but under its own
                // cache key.
                settleOrg = kd.mpscmm.msbd.business.helper.OrgHelper.getOrgForFormDefObjValue(orgId, "03", "10", "toorg");
                cacheMap.put(settleCacheKey, settleOrg);
            }
            bill.set("settleorg", settleOrg);
        }
    }

    /**
     * 设置财务信息的默认值
     *
     * @param bill
     */
    private static void setDefaultFinancialInfo(DynamicObject bill){
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        DynamicObject exRateTable = bill.getDynamicObject("exratetable");
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        Date exRateTime = bill.getDate("exratedate");
        String exchangeType = bill.getString("exchangetype");
        Boolean isTax = bill.getBoolean("istax");

        // 默认币别:组织对应主本位币
        if(currency == null){
            // Currency defaults from the org through CurrencyHelper. If it stays null, the
            // exchange-rate block below is skipped.
            currency = CurrencyHelper.getCurrency((Long)org.getPkValue());
            bill.set("currency",currency);
        }
        // 默认结算币别
        if(settleCurrency == null){
            // The settlement currency copies the currency when missing, so by default the rate is
            // looked up from a currency to itself.
            settleCurrency = currency;
            bill.set("settlecurrency",currency);
        }

        // 汇率表
        if(exRateTable == null){
            // The exchange-rate table also defaults per org; a null table skips the rate block
            // just like a null currency.
            exRateTable = CurrencyHelper.getExRateTable((Long)org.getPkValue());
            bill.set("exratetable", exRateTable);
        }
        // 汇率日期
        if(exRateTime == null){
            // The rate date falls back to bizdate when missing, and it may itself be null when
            // passed to the rate lookups.
            exRateTime = bill.getDate("bizdate");
            bill.set("exratedate",exRateTime);
        }
        if (isTax == null){
            // istax defaults to true only when the field reads as null; calcuAmount later branches
            // on this value.
            bill.set("istax",Boolean.TRUE);
        }
        // 币别和汇率表存在,才去处理汇率
        if (currency != null && exRateTable != null){
            // 汇率
            BigDecimal exRate = null;
            // 如果汇率类型为空,去设置汇率和汇率类型
            if (StringUtils.isEmpty(exchangeType)){
                // When the exchange type is blank, one lookup from settle currency to currency
                // returns both rate and type. The rate is kept in exRate so the block below does
                // not query a second time.
                Map<String, Object> exRateMap = kd.mpscmm.msbd.business.helper.CurrencyHelper.
                        getExChangeRateMap((Long)settleCurrency.getPkValue(), (Long)currency.getPkValue(),
                                (Long)exRateTable.getPkValue(), exRateTime);
                exRate = (BigDecimal)exRateMap.get("exchangerate");
                exchangeType = (String) exRateMap.get("exchangetype");
                bill.set("exchangetype",exchangeType);
            }
            // 汇率为空,去设置汇率
            if (BigDecimalUtil.isBlank(exchangeRate)){
                // 若设置汇率类型时已取到汇率,直接使用
                if (exRate != null){
                    // The rate is filled only when blank. An existing rate is kept even if the
                    // type was just defaulted above.
                    exchangeRate = exRate;
                }else {
                    // The second lookup happens only when the type was already present and exRate
                    // is therefore still null; it uses that stored type.
                    exchangeRate = kd.mpscmm.msbd.business.helper.CurrencyHelper.getExChangeRate((Long)settleCurrency.getPkValue(),
                            (Long)currency.getPkValue(), (Long)exRateTable.getPkValue(), exRateTime, exchangeType);
                }
                bill.set("exchangerate",exchangeRate);
            }
        }

        if(bill.getString("paymode")==null){
            // Payment mode defaults to credit only when the field reads as null.
            bill.set("paymode",PayModeEnum.CREDIT.getValue());
        }

    }

    /**
     * 设置明细的套件信息,返回当前的父件行信息
     *
     * @param entry
     * @param currentParentInfo
     * @return 当前的父件行信息
     */
    private static DynamicObject setEntryKitInfo(DynamicObject entry, DynamicObject currentParentInfo){
        // 获取产品类型
        String productType = entry.getString("producttype");
        // 当前行为父件,去标识当前行信息
        if(ProductTypeEnum.KITPARENT.getValue().equals(productType)){
            // A kit parent row becomes the current parent for the rows that follow, replacing any
            // earlier parent.
            currentParentInfo = entry;
        }else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)){
            // 如果前面已经设置当前套件的父件行信息
            if(currentParentInfo != null){
                // 获取套件传递方式
                String transferModel = currentParentInfo.getString("kittransfermodel");
                // 判断属于那个套件,属于同一个套件从父件行里面再次复制
                if(currentParentInfo.getLong("kitpid") == entry.getLong("kitpid")){
                    //套件传递方式为按整件传递,复制关键信息
                    if(KitTransferModelEnum.KIT.getValue().equals(transferModel)){
                        // 复制关键字段信息
                        for(String field : BizKitConst.getSycKitParentFields_suite()){
                            // A child row copies from the parent only when a parent has been seen
                            // and both share the same kitpid. With whole-kit transfer mode the
                            // suite field list is copied first.
                            entry.set(field,currentParentInfo.get(field));
                        }
                    }
                    // 复制套件父件公用信息
                    for(String field : BizKitConst.getSycKitParentFields()){
                        // The common parent fields are copied for any transfer mode. A child of a
                        // different kit, or a child before any parent, keeps its own values.
                        entry.set(field,currentParentInfo.get(field));
                    }
                }
            }
        }
        // 非标准商品,判断货主类型
        if(!ProductTypeEnum.STANDARD.getValue().equals(productType) &&
                OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue().equals(entry.get("ownertype"))){
            // 设置货主默认值
            entry.set("owner", null);
            // For any non-standard row, supplier ownership is reset to org ownership with the
            // owner cleared, so setDefaultOwner can fill the owner later from the stock org.
            entry.set("ownertype", OwnerTypeEnum.OWNERTYPE_ORG.getValue());
        }

        // The returned value feeds the next row's call. A standard row returns the parent
        // unchanged, so a later child still links to it.
        return currentParentInfo;
    }


    /**
     * 设置单据明细状态的默认值
     *
     * @param bill
     * @param entry
     */
    private static void setDefaultEntryStatus(DynamicObject bill, DynamicObject entry){
        // 单据状态
        String billStatus = bill.getString("billstatus");
        //行关闭状态
        String rowCloseStatus = entry.getString("rowclosestatus");
        // 行终止状态
        String rowTerminateStatus = entry.getString("rowterminatestatus");

        // 暂存或提交状态的单据,处理行状态
        if(billStatus.equals(StatusEnum.SAVE.getValue()) || billStatus.equals(StatusEnum.SUBMIT.getValue())){
            // SAVE or SUBMIT bills force every row to not-closed and not-terminated, matching the
            // header reset in setDefaultHeadStatus.
            entry.set("rowclosestatus",RowCloseStatusEnum.UNROWCLOSE.getValue());
            entry.set("rowterminatestatus",RowTerminateStatusEnum.UNROWTERMINATE.getValue());
        }else {
            // 行关闭状态为空,给予默认值
            if(StringUtils.isEmpty(rowCloseStatus)){
                // For other statuses only a blank close or terminate status is defaulted; a
                // supplied value is kept.
                entry.set("rowclosestatus",RowCloseStatusEnum.UNROWCLOSE.getValue());
            }
            // 行终止状态为空,给予默认值
            if(StringUtils.isEmpty(rowTerminateStatus)){
                entry.set("rowterminatestatus",RowTerminateStatusEnum.UNROWTERMINATE.getValue());
            }
        }

        String billEntity = bill.getDataEntityType().getName();
        // Change-type handling applies only to the sm_salorder entity; bills of other entities
        // keep their row change types.
        if ("sm_salorder".equals(billEntity)){
            // 行变更类型为非作废
            if (!ChangeTypeEnum.CANCEL.getValue().equals(entry.getString("entrychangetype"))) {
                // Any row not already marked as cancelled is marked as updated.
                entry.set("entrychangetype", ChangeTypeEnum.UPDATE.getValue());
            }
        }

        // 处理点交货计划部分状态
        DynamicObjectCollection deliverEntrys = entry.getDynamicObjectCollection("orderdeliverentry");
        // Each delivery-plan row under the entry gets the same cancelled-or-updated rule as its
        // parent row.
        for(DynamicObject dEntry : deliverEntrys){
            if ("sm_salorder".equals(billEntity)){
                // 行变更类型为非作废
                if (!ChangeTypeEnum.CANCEL.getValue().equals(dEntry.getString("delentrychangetype"))) {
                    dEntry.set("delentrychangetype", ChangeTypeEnum.UPDATE.getValue());
                }
            }
        }

    }

    /**
     * 设置单据行类型默认值
     *
     * @param bill
     * @param entry
     * @param cacheMap 缓存
     */
    private static void setDefaultLineType(DynamicObject bill, DynamicObject entry, Map<String, Object> cacheMap){
        DynamicObject bizType = bill.getDynamicObject("biztype");
        if(bizType != null && entry.get("linetype") == null){
            // Missing line types default per business type. The key is the biztype id plus
            // linetype, e.g. 42linetype, so rows with the same business type share one lookup.
            String cacheKey = bizType.getPkValue() + "linetype";
            DynamicObject defLineType;
            if(isCached(cacheMap, cacheKey)){
                defLineType = (DynamicObject)cacheMap.get(cacheKey);
            }else {
                defLineType = kd.mpscmm.msbd.business.helper.BizTypeHelper.getDefaultLineTypeObject((Long)bizType.getPkValue());
                cacheMap.put(cacheKey, defLineType);
            }
            // May set null when the business type has no default line type; that null is cached as
            // well.
            entry.set("linetype", defLineType);
        }
    }

    /**
     * 设置物料相关默认值
     *
     * @param entry
     * @param cacheMap 缓存
     */
    private static void setDefaultMaterialInfo(DynamicObject entry, Map<String , Object> cacheMap, Map<Object, Object> conditionMap){
        // 物料不存在,不处理
        DynamicObject material = entry.getDynamicObject("material");
        if(material == null){
            // Rows without a material, or whose material has no master, get no material defaults
            // at all, including lot and product line.
            return;
        }
        DynamicObject masterMaterial = material.getDynamicObject("masterid");
        if(masterMaterial == null){
            return;
        }
        // 物料主档
        entry.set("materialmasterid", masterMaterial);

        // 获取配置开关设置默认值
        if((Boolean)conditionMap.getOrDefault(IS_SET_DEFAULT_MATERIAL_QTY_UNIT, true)) {
            // For disposable materials a name typed on the row is kept; for all other materials
            // the row name is overwritten with the master name.
            if (masterMaterial.getBoolean("isdisposable")){
                if (StringUtils.isEmpty(entry.getString("materialname"))) {
                    entry.set("materialname", masterMaterial.getString("name"));
                }
            }else {
                entry.set("materialname", masterMaterial.getString("name"));
            }


            // 基本单位
            DynamicObject baseUnit = masterMaterial.getDynamicObject("baseunit");
            // The base unit is always taken from the master, overwriting any row value, while the
            // sales unit is filled only when the row has none.
            entry.set("baseunit", masterMaterial.getDynamicObject("baseunit"));
            // 销售单位
            if (entry.getDynamicObject("unit") == null) {
                entry.set("unit", material.getDynamicObject("salesunit"));
            }

            // 获取辅助单位的值
            DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
            // A master without an auxiliary unit clears both aux unit and aux qty, so
            // setDefaultQty later sees no aux unit and sets aux qty to zero.
            if (auxptyUnit == null) {
                // 为空时数量清空
                entry.set("auxunit", null);
                entry.set("auxqty", null);
            } else {
                entry.set("auxunit", auxptyUnit);
            }
            // 获取是否启用辅助属性的值
            Boolean isuseauxpty = masterMaterial.getBoolean("isuseauxpty");
            // auxpty is cleared only when the master explicitly reports false; null keeps the row
            // value.
            if (Boolean.FALSE.equals(isuseauxpty)) {
                entry.set("auxpty", null);
            }

            // 赠品,默认为否
            Boolean isPresent = entry.getBoolean("ispresent");
            if (isPresent == null) {
                // The gift flag defaults to false; calcuAmount later uses it to pick gift
                // discounts.
                entry.set("ispresent", Boolean.FALSE);
            }
            //最小起订量
            BigDecimal minOrderQty = material.getBigDecimal("minorderqty");
            //销售单位
            DynamicObject salesUnit = material.getDynamicObject("salesunit");
            // The minimum order base qty is computed only when both units exist and the minimum is
            // nonzero, e.g. a minimum of 2 in a sales unit worth 12 base units gives 24. A zero or
            // null minimum leaves the field as it is.
            if (baseUnit != null && salesUnit != null
                    && minOrderQty != null && BigDecimal.ZERO.compareTo(minOrderQty) != 0) {
                BigDecimal minOrderBaseQty = BillTplHelper.getDesQtyConv(masterMaterial, salesUnit, minOrderQty, baseUnit);
                entry.set("minorderbaseqty",minOrderBaseQty);
            }
        }
        // The product line is filled outside the material flag, so it defaults even when
        // isSetDefaultMaterialQtyUnit is false.
        if(entry.get("productline") == null){
            entry.set("productline", masterMaterial.getDynamicObject("productline"));
        }

        // 配置属性不为2时,清空配置号
        String configproperties = masterMaterial.getString("configproperties");
        // The configured code is kept only when configproperties equals the string 2; any other
        // value, including null, clears it.
        if(!"2".equals(configproperties)){
            entry.set("configuredcode", null);
        }

        String lotNumber = entry.getString("lotnumber");
        if (StringUtils.isNotEmpty(lotNumber)) {
            // The lot cache key joins lot number, master id and lot, e.g. number L01 with master 7
            // gives L017lot.
            String cacheKey = lotNumber + masterMaterial.getPkValue() + "lot";
            DynamicObject lot = null;
            if (isCached(cacheMap, cacheKey)) {
                lot = (DynamicObject) cacheMap.get(cacheKey);
            } else {
                // 判断批号主文件是否已启用
                if (LotHelper.isUseLotMainFile()) {
                    // When the lot main file is not in use, nothing is loaded or cached, so the
                    // lot field stays unchanged and the check repeats for each row.
                    QFilter qFilter = new QFilter("number", "=", lotNumber).and(new QFilter("material", "=", masterMaterial.getPkValue()));
                    lot = BusinessDataServiceHelper.loadSingleFromCache("bd_lot", new QFilter[]{qFilter});
                    cacheMap.put(cacheKey, lot);
                }
            }
            if (lot != null) {
                // A lot is set only when found; a lot number with no match leaves the existing lot
                // field.
                entry.set("lot", lot);
            }
        }

    }

    /**
     * 设置单据明细组织相关信息默认值
     *
     * @param bill
     * @param entry
     * @param cacheMap
     */
    private static void setDefaultEntryOrg(DynamicObject bill, DynamicObject entry, Map<String, Object> cacheMap){
        // 获取单据组织
        DynamicObject org = bill.getDynamicObject("org");
        // The row sales org is always overwritten with the header org.
        entry.set("salesorg", org);
        DynamicObject stockOrg = (DynamicObject)entry.get("e_stockorg");
        // 出库组织为空的时候,设置默认值
        if(stockOrg == null){
            // A missing stock org is resolved per header org and cached under the org id plus
            // e_stockorg.
            String cacheKey = org.getPkValue() + "e_stockorg";
            if(isCached(cacheMap, cacheKey)){
                stockOrg = (DynamicObject) cacheMap.get(cacheKey);
            }else {
                // Fixed relation codes select the stock org related to the sales org; a null
                // result is stored on the row and in the cache.
                stockOrg = kd.mpscmm.msbd.business.helper.OrgHelper.getOrgForFormDefObjValue((Long)org.getPkValue(), "03", "05", "toorg");
                cacheMap.put(cacheKey, stockOrg);
            }
            entry.set("e_stockorg", stockOrg);
        }

        // 明细结算组织
        DynamicObject entrySettleOrg = entry.getDynamicObject("entrysettleorg");
        if(entrySettleOrg == null){
            // The row settle org uses its own cache key, separate from the header settleorg key,
            // though both lookups use the same codes.
            String cacheKey = org.getPkValue()+"entrysettleorg";
            if(isCached(cacheMap, cacheKey)){
                entrySettleOrg = (DynamicObject)cacheMap.get(cacheKey);
            }else {
                entrySettleOrg = kd.mpscmm.msbd.business.helper.OrgHelper.getOrgForFormDefObjValue((Long)org.getPkValue(), "03", "10", "toorg");
                cacheMap.put(cacheKey, entrySettleOrg);
            }
            entry.set("entrysettleorg", entrySettleOrg);
        }

        // 结算部门
        DynamicObject settleDept = (DynamicObject) entry.get("settledept");
        // The settle department needs the row's settle org. Its cache key uses that org's id, so
        // rows with different settle orgs look up separately.
        if(settleDept == null && entrySettleOrg != null){
            String cacheKey = entrySettleOrg.getPkValue() + "settledept";
            if(isCached(cacheMap, cacheKey)){
                settleDept = (DynamicObject)cacheMap.get(cacheKey);
            }else {
                settleDept = kd.mpscmm.msbd.business.helper.OrgHelper.getOrgForFormDefObjValue((Long)entrySettleOrg.getPkValue(), "15", "01", "toorg");
                cacheMap.put(cacheKey,settleDept);
            }
            entry.set("settledept", settleDept);
        }

    }

    /**
     * 设置交货信息
     *
     * @param bill
     * @param entry
     * @param cacheMap
     * @param conditionMap
     */
    private static void setDefaultDeliverInfo( DynamicObject bill, DynamicObject entry, Map<String, Object> cacheMap, Map<Object, Object> conditionMap){
        // 设置货主
        setDefaultOwner(bill, entry, cacheMap);

        // 交货日期
        Date deliverDate = entry.getDate("deliverydate");
        // 交货日期为空,写入日期默认值
        if(deliverDate == null){
            // The owner is set first because it reads e_stockorg, filled earlier by
            // setDefaultEntryOrg. The delivery date then falls back to the header bizdate.
            entry.set("deliverydate", bill.getDate("bizdate"));
        }
        // 设置收货数量上下限
        setDefaultReceiveQty(entry, conditionMap);
        // 设置收货天数上下限
        if ((Boolean)conditionMap.getOrDefault(IS_SET_DEFAULT_RECEIVE_DAY, true)){
            // The receive quantity limits always run, and their flag only decides where blank
            // rates come from. The day limits run only when isSetDefaultReceiveDay is not false.
            setDefaultReceiveDay(entry);
        }
    }

    /**
     * 设置单据数量、基本数量及辅助数量
     *
     * @param entry
     */
    private static void setDefaultQty(DynamicObject entry){
        // 物料
        DynamicObject material = entry.getDynamicObject("material");
        if(material == null){
            // Rows without a material keep their quantities as they are.
            return;
        }
        // 获取物料主档
        DynamicObject masterMaterial = material.getDynamicObject("masterid");

        // 数量
        BigDecimal qty = entry.getBigDecimal("qty");
        // 基本单位数量
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        // 销售单位
        DynamicObject unit = entry.getDynamicObject("unit");
        // 基本单位
        DynamicObject baseUnit = entry.getDynamicObject("baseunit");
        // 辅助单位
        DynamicObject auxUnit = entry.getDynamicObject("auxunit");

        // 判断是否录入辅助数量
        if(auxUnit == null){
            //如果没有辅助单位，辅助数量字段清空
            entry.set("auxqty", BigDecimal.ZERO);
        }else {
            // 获取当前辅助数量值
            BigDecimal auxQty = entry.getBigDecimal("auxqty");
            // 维护方向
            String unitConvertDir = masterMaterial.getString("unitconvertdir");
            // With an aux unit and a blank aux qty, the aux qty is derived only for the UINV_U2ND
            // or UINVANDU2ND conversion directions. The base qty is first derived from qty if
            // needed and then converted to aux; other directions leave the aux qty blank.
            if (BigDecimalUtil.isBlank(auxQty)){
                if(UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir) ||
                        UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)){
                    // 计算基本单位值
                    if(BigDecimalUtil.isBlank(baseQty) && BigDecimalUtil.isNotBlank(qty)){
                        baseQty = BillQuantityHelper.getDesQtyConv(
                                (Long)masterMaterial.getPkValue(), unit, qty, baseUnit);
                        entry.set("baseqty", baseQty);
                    }
                    // 计算辅助单位值
                    auxQty = BillQuantityHelper.getDesQtyConv((Long)masterMaterial.getPkValue(),
                            baseUnit, baseQty, auxUnit);
                    entry.set("auxqty", auxQty);
                }
            }else {
                // 数量 和基本数量都为空,并且辅助单位到库存单位定义
                if(BigDecimalUtil.isBlank(qty)&& BigDecimalUtil.isBlank(baseQty) &&
                        UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)){
                    // 获取基本单位数量
                    baseQty = BillQuantityHelper.getDesQtyConv(
                            (Long)masterMaterial.getPkValue(), auxUnit, auxQty, baseUnit);
                    // When an aux qty is given but qty and base qty are both blank and the
                    // direction is U2ND_UINV, the base qty is derived from the aux qty. The block
                    // below then derives qty from it.
                    entry.set("baseqty", baseQty);
                }
            }
        }
        // Fills whichever of qty and base qty is blank from the other, e.g. qty blank and base qty
        // 24 with a unit worth 12 base units gives qty 2. When both are blank, neither is set.
        if(BigDecimalUtil.isBlank(qty) &&  BigDecimalUtil.isNotBlank(baseQty)){
            qty = BillQuantityHelper.getDesQtyConv((Long)masterMaterial.getPkValue(), baseUnit, baseQty, unit);
            entry.set("qty", qty);
        }else if(BigDecimalUtil.isBlank(baseQty) && BigDecimalUtil.isNotBlank(qty)){
            baseQty = BillQuantityHelper.getDesQtyConv((Long)masterMaterial.getPkValue(), unit, qty, baseUnit);
            entry.set("baseqty", baseQty);
        }
    }

    /**
     * 设置收货数量上下限和基本数量区间
     *
     * @param entry
     */
    private static void setDefaultReceiveQty(DynamicObject entry, Map<Object, Object> conditionMap){
        // 物料
        DynamicObject material = entry.getDynamicObject("material");
        if(material == null){
            return;
        }

        // With quantity control, tolerance rates produce the limits; without it the limits simply
        // equal the current quantities.
        Boolean iscontrolqty = entry.getBoolean("iscontrolqty");
        BigDecimal qty = entry.getBigDecimal("qty");
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        // 控制点交货数量
        if(iscontrolqty){
            BigDecimal deliverRateUp;
            BigDecimal deliverRateDown;

            // 判断上下限设置是否为空
            boolean isDeliverRateUpBlank = BigDecimalUtil.isBlank(entry.getBigDecimal("deliverrateup"));
            boolean isDeliverRateDownBlank = BigDecimalUtil.isBlank(entry.getBigDecimal("deliverratedown"));

            // 点交货数量上限百分比
            if(isDeliverRateUpBlank) {
                // A blank upper rate comes from the material's dlivrateceiling unless
                // isSetDefaultReceiveQty is false. In that case the blank row value is kept, and a
                // null rate stops the calculation below.
                if((Boolean)conditionMap.getOrDefault(IS_SET_DEFAULT_RECEIVE_QTY, true)){
                    // 从物料中获取值
                    deliverRateUp = material.getBigDecimal("dlivrateceiling");
                    entry.set("deliverrateup",deliverRateUp);
                }else {
                    // 在单据上取值
                    deliverRateUp = entry.getBigDecimal("deliverrateup");
                }
            }else {
                // 如果有值在单据上取值
                deliverRateUp = entry.getBigDecimal("deliverrateup");
                // A non-blank row rate is written back unchanged.
                entry.set("deliverrateup",deliverRateUp);
            }
            // 点交货数量下限百分比

            if(isDeliverRateDownBlank){
                if((Boolean)conditionMap.getOrDefault(IS_SET_DEFAULT_RECEIVE_QTY, true)){
                    // The lower rate follows the same rule as the upper, taking the material's
                    // dlivratefloor when blank.
                    deliverRateDown = material.getBigDecimal("dlivratefloor");
                    entry.set("deliverratedown", deliverRateDown);
                }else {
                    // 在单据上取值
                    deliverRateDown = entry.getBigDecimal("deliverratedown");
                }
            }else {
                deliverRateDown = entry.getBigDecimal("deliverratedown");
                entry.set("deliverratedown",deliverRateDown);
            }

            // 基本单位
            DynamicObject baseUnit = entry.getDynamicObject("baseunit");
            // 库存单位
            DynamicObject unit = entry.getDynamicObject("unit");
            // 如果单位数据不存在,直接不处理
            if(unit == null || baseUnit == null || qty == null || baseQty == null
                    || deliverRateUp == null || deliverRateDown == null){
                // Any missing unit, quantity or rate leaves all four limit fields untouched.
                return ;
            }
            //单位精度
            int precision = unit.getInt("precision");
            //单位舍入规则
            int precisionaccount = BillTplHelper.getRoundMode(unit);
            //基本单位精度
            int basePrecision = baseUnit.getInt("precision");
            //基本单位舍入规则
            int basePrecisionaccount = BillTplHelper.getRoundMode(baseUnit);
            //上限计算_交货数量上限
            BigDecimal deliverqtyup = (qty.multiply(BigDecimalUtil.HUNDRED.add(deliverRateUp)))
                    .divide(BigDecimalUtil.HUNDRED, precision, precisionaccount);
            //上限计算_交货基本数量上限
            BigDecimal deliverbaseqtyup = (baseQty.multiply(BigDecimalUtil.HUNDRED.add(deliverRateUp)))
                    .divide(BigDecimalUtil.HUNDRED, basePrecision, basePrecisionaccount);
            // The upper limit is qty × (100 + rate) / 100, rounded to the unit's precision and
            // rounding mode, e.g. qty 100, rate 10, precision 2 gives 110.00. The base limit uses
            // the base unit's precision.
            entry.set("deliverqtyup",deliverqtyup);
            entry.set("deliverbaseqtyup",deliverbaseqtyup);
            //下限计算_交货数量下限
            BigDecimal deliverqtydown = (qty.multiply(BigDecimalUtil.HUNDRED.subtract(deliverRateDown)))
                    .divide(BigDecimalUtil.HUNDRED, precision, precisionaccount);
            //下限计算_交货基本数量下限
            BigDecimal deliverbaseqtydown = (baseQty.multiply(BigDecimalUtil.HUNDRED.subtract(deliverRateDown)))
                    .divide(BigDecimalUtil.HUNDRED, basePrecision, basePrecisionaccount);
            // The lower limit is qty × (100 − rate) / 100, e.g. qty 100, rate 5 gives 95.00.
            entry.set("deliverqtydown",deliverqtydown);
            entry.set("deliverbaseqtydown",deliverbaseqtydown);
        }else {
            // 存储基本数量为上下限默认值
            entry.set("deliverqtyup",qty);
            entry.set("deliverbaseqtyup",baseQty);
            entry.set("deliverqtydown",qty);
            entry.set("deliverbaseqtydown",baseQty);
        }
    }

    /**
     * 设置收货天数上下限
     *
     * @param entry
     */
    private static void setDefaultReceiveDay(DynamicObject entry){
        DynamicObject material = entry.getDynamicObject("material");
        if(material == null){
            // Rows without a material keep their day limits unchanged.
            return;
        }
        // 上限
        int receiveDayUp = entry.getInt("deliveradvdays");
        // 下限
        int receiveDayDown = entry.getInt("deliverdelaydays");
        // 如果天数下限上限都为0,判断控制天数字段,若是控制,则采用物料上的天数
        if(receiveDayUp == 0 && receiveDayDown == 0){
            // Values are copied from the material only when both day fields are 0 and day control
            // is on. A single nonzero row value keeps both as entered.
            boolean isControlDay = entry.getBoolean("iscontrolday");
            if(isControlDay){
                receiveDayUp = material.getInt("deliveradvdays");
                receiveDayDown = material.getInt("deliverdelaydays");
                // 设置默认值
                entry.set("deliveradvdays", receiveDayUp);
                entry.set("deliverdelaydays", receiveDayDown);
            }
        }
    }

    /**
     * 设置货主默认值
     *
     * @param bill
     * @param entry
     * @param cacheMap 缓存
     */
    private static void setDefaultOwner(DynamicObject bill, DynamicObject entry, Map<String, Object> cacheMap){
        DynamicObject bizType = bill.getDynamicObject("biztype");
        // 获取单据组织
        DynamicObject org = bill.getDynamicObject("org");

        if(bizType != null){
            // A business type whose domain is the string 6 forces supplier ownership. Others force
            // org ownership, except number 210, which keeps the row's owner type. With no business
            // type the row value is kept.
            if("6".equals(bizType.getString("domain"))){
                entry.set("ownertype", OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue());
            }else if(!"210".equals(bizType.getString("number"))){
                entry.set("ownertype", OwnerTypeEnum.OWNERTYPE_ORG.getValue());
            }
        }

        // The owner is filled only for org ownership with no owner set and a stock org present.
        if(entry.get("owner") == null &&
                OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(entry.get("ownertype"))){
            DynamicObject stockOrg = (DynamicObject)entry.get("e_stockorg");
            if(stockOrg != null){
                // The cache key joins sales org id, stock org id and owner, e.g. 100 and 200 give
                // 100200owner.
                String ownerCacheKey = String.valueOf(org.getPkValue()) + stockOrg.getPkValue() + "owner";
                if(isCached(cacheMap, ownerCacheKey)){
                    entry.set("owner", cacheMap.get(ownerCacheKey));
                }else {
                    Long ownerId = SalesOrgHelper.getOwnerDefaultValue((Long)org.getPkValue(),(Long)stockOrg.getPkValue());
                    if(ownerId == null){
                        // A null owner id is cached as null so the lookup is not repeated; later
                        // rows with that key then set owner to null.
                        cacheMap.put(ownerCacheKey, null);
                    }else {
                        // The owner org is loaded through the platform cache by id from bos_org.
                        DynamicObject owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bos_org");
                        cacheMap.put(ownerCacheKey, owner);
                        entry.set("owner", owner);
                    }
                }
            }
        }
    }

    /**
     * 计算单据金额:
     * 补全税率及赠品折扣后,按是否手工录入价税合计计算整单金额
     *
     * @param bill
     * @param conditionMap
     */
    public static void calcuAmount(DynamicObject bill, Map<Object, Object> conditionMap){
        DynamicObject customer = bill.getDynamicObject("customer");
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        Integer settlePricePrecision = settleCurrency == null ? null : settleCurrency.getInt("priceprecision");
        // 是否含税
        Boolean isTax = bill.getBoolean("istax");
        // 是否手工录入价税合计,默认为否
        if(bill.get("inputamount") == null){
            // inputamount defaults to false before the branch below reads it.
            bill.set("inputamount", false);
        }
        // 按条件补全税率及赠品折扣
        if((Boolean)conditionMap.getOrDefault(IS_SET_DEFAULT_MATERIAL_QTY_UNIT, true)){
            // 遍历明细,设置税率及赠品折扣
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            // Tax rate and gift discount defaults run only when isSetDefaultMaterialQtyUnit is not
            // false, the same flag that governs material defaults.
            for(int i = 0; i<entries.size(); i++){
                DynamicObject entry = entries.get(i);
                DynamicObject taxRateId = entry.getDynamicObject("taxrateid");
                if(taxRateId == null){
                    DynamicObject material = entry.getDynamicObject("material");
                    // 获取默认税率id
                    DynamicObject defaultTaxRate = MaterialHelper.getDefaultTaxRate(customer, material);
                    if(defaultTaxRate != null){
                        entry.set("taxrateid", defaultTaxRate);
                        // 税率
                        entry.set("taxrate", defaultTaxRate.getBigDecimal("taxrate"));
                    }
                }else {
                    // An existing tax rate object refreshes the numeric taxrate from it.
                    entry.set("taxrate", taxRateId.getBigDecimal("taxrate"));
                }



                //赠品，根据单据头的是否含税及行上的价格，设置默认折扣类型及折扣率
                Boolean isPresent = entry.getBoolean("ispresent");
                // Gift rows get a discount based on the price that matches istax. A zero price
                // means no discount at rate 0; any other price means a discount rate of 100.
                if(Boolean.TRUE.equals(isPresent)){
                    if(isTax){
                        if(BigDecimalUtil.isZero(entry.getBigDecimal("priceandtax"))){
                            entry.set("discounttype",DiscountTypeEnum.NULL.getValue());
                            entry.set("discountrate",BigDecimalUtil.ZERO);
                        }else {
                            entry.set("discounttype",DiscountTypeEnum.DISRATE.getValue());
                            entry.set("discountrate",BigDecimalUtil.HUNDRED);
                        }
                    }else{
                        if(BigDecimalUtil.isZero(entry.getBigDecimal("price"))){
                            entry.set("discounttype",DiscountTypeEnum.NULL.getValue());
                            entry.set("discountrate",BigDecimalUtil.ZERO);
                        }else {
                            entry.set("discounttype",DiscountTypeEnum.DISRATE.getValue());
                            entry.set("discountrate",BigDecimalUtil.HUNDRED);
                        }
                    }
                }

            }
        }


        //判断是否手工录入价税合计
        Boolean inputAmount = (Boolean) bill.get("inputamount");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        //手工录入价税合计时，非赠品行折扣类型为折扣率且折扣率为 100 的，清空折扣
        for(int i = 0; i<entries.size(); i++){
            DynamicObject entry = entries.get(i);
            String discountType = entry.getString("discounttype");
            //折扣率
            BigDecimal discountRate = entry.getBigDecimal("discountrate");
            Boolean isPresent = entry.getBoolean("ispresent");

            // With a hand-entered total, non-gift rows with discount type DISRATE at exactly 100
            // have the discount cleared. For example, a regular row at DISRATE 100 becomes no
            // discount at rate 0.
            if (inputAmount && !isPresent && DiscountTypeEnum.DISRATE.getValue().equals(discountType)
                    && discountRate != null && BigDecimalUtil.HUNDRED.compareTo(discountRate) == 0) {
                entry.set("discounttype",DiscountTypeEnum.NULL.getValue());
                entry.set("discountrate",BigDecimalUtil.ZERO);
            }
        }
        // 非手工录入价税合计,按整单计算金额
        if(!(boolean)bill.get("inputamount")){
            // Without a hand-entered total, amounts are computed forward over the whole bill.
            // Otherwise the row amounts are back-calculated from the entered totals and the header
            // totals are then computed from the rows.
            BillTplHelper.calculateAmount4WholeBill( bill, null );
        }else{
            // 手工录入价税合计,反算整单明细金额
            BackCalculationHelper.backCalculationWholeBillIsTax(bill, isTax, null);
            // 反算汇总价税合计等金额/数量头字段
            BackCalculationHelper.calHeadAmount(bill,isTax);
        }

    }

    /**
     * 设置其他单据相关默认值
     *
     * @param bill
     */
    private static void setDefaultOtherInfo(DynamicObject bill){
        // 单据状态
        String billStatus = bill.getString("billstatus");
        String version = bill.getString("version");
        // For SAVE or SUBMIT bills, version and subversion are reset to 1 even when already set;
        // other bills get 1 only when the field is null.
        if(version == null || billStatus.equals(StatusEnum.SAVE.getValue())
                || billStatus.equals(StatusEnum.SUBMIT.getValue())){
            bill.set("version","1");
        }
        String subVersion = bill.getString("subversion");
        if(subVersion == null || billStatus.equals(StatusEnum.SAVE.getValue())
                || billStatus.equals(StatusEnum.SUBMIT.getValue())){
            bill.set("subversion","1");
        }
    }


    /**
     * 设置其他单据行相关默认值
     *
     * @param bill
     * @param entry
     */
    private static void setDefaultOtherEntryInfo(DynamicObject bill, DynamicObject entry){
        String returnType = entry.getString("returntype");
        // returntype and supplytrans get defaults only when null; returntype is set to the string
        // 2.
        if(returnType == null){
            entry.set("returntype", "2"); //默认退货类型
        }
        Boolean supplytrans = entry.getBoolean("supplytrans");
        if(supplytrans == null){
            entry.set("supplytrans", Boolean.FALSE);
        }
    }

    /**
     * 设置单据收款计划默认值
     *
     * @param bill
     * @param billEntrySettleOrg 明细首行结算组织
     */
    private static void setDefaultRecPlanEntry(DynamicObject bill, Object billEntrySettleOrg ){
        DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("recplanentry");
        for (DynamicObject entry : payEntrys){
            // Plan rows follow the same change-type rule as detail rows, and only for the
            // sm_salorder entity.
            if ("sm_salorder".equals(bill.getDataEntityType().getName())) {
                // 收款行变更类型为非作废
                if(!ChangeTypeEnum.CANCEL.getValue().equals(entry.get("recentrychangetype"))){
                    entry.set("recentrychangetype",ChangeTypeEnum.UPDATE.getValue());
                }
            }
            // 是否需要预收款默认为否
            Boolean isPrePay = entry.getBoolean("r_needrecadvance");
            if(isPrePay == null){
                // The advance-required flag defaults to false only when it reads as null.
                entry.set("r_needrecadvance",Boolean.FALSE);
            }
            // 收款结算组织
            DynamicObject entrySettleOrg = entry.getDynamicObject("r_recsettleorg");
            // Plan rows without a settle org take the first detail row's settle org; with a null
            // fallback they stay empty.
            if(entrySettleOrg == null && billEntrySettleOrg != null){
                entry.set("r_recsettleorg",billEntrySettleOrg);
            }

            // 未清预收款
            BigDecimal unRemainAmount = entry.getBigDecimal("r_unremainamount");
            // 预收款金额
            BigDecimal recAmount = entry.getBigDecimal("r_recadvanceamount");
            // The outstanding advance is derived only when it is blank and an advance amount
            // exists: the advance minus the amount already applied, e.g. 500 and 200 give 300.
            if(BigDecimalUtil.isBlank(unRemainAmount) && BigDecimalUtil.isNotBlank(recAmount)){
                BigDecimal remainAmount = entry.getBigDecimal("r_remainamount");
                unRemainAmount = recAmount.subtract(remainAmount);
                entry.set("r_unremainamount",unRemainAmount);
            }
        }
    }

    private static boolean isCached(Map<String, Object>map, String key){
        // Uses containsKey instead of a null check, so a key whose cached value is null still
        // counts as cached and skips the lookup.
        return map.containsKey(key);
    }

}
