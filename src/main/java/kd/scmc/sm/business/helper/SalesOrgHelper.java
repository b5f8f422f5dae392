/*
 * Static helpers that look up organization defaults and ranges for sales documents through the
 * organization relation service, then apply the results to data models, bill entries and list
 * filters. Most lookups build a relation query with getOrgRelationParam and run it with
 * getOrgRelationMap. They then read the returned map's "orgId" list and its "data" entries flagged
 * "isDefault". Owner resolution builds on this: getOwnerDefaultValue prefers the sales org's
 * accounting org when it is among the stock org's related orgs, and otherwise takes the flagged
 * default. The setOwner overloads and processBotpOrg write that owner onto entry rows, some of
 * them through a per-call or per-page cache. Id lookups such as getOrgDefaultValue and
 * getAcccountOrg4Org report "nothing found" as 0L rather than null.
 */
package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.org.api.IOrgService;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.sm.util.CommonUtils;

public class SalesOrgHelper {

    /**
     * 获取当前用户在当前组织(对应的业务类型组织)下权限内的单据所有组织列表(有效用户有效组织)
     * @return
     */
    public static List<Map<String, String>> getHasPermissionSalesOrg(String entityName) {
        //默认销售组织类型
        String orgViewType = "03";
        //获取数据实体元数据
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        //获取当前用户当前组织类型权限内的所有组织(有效组织)
        List<Map<String, String>> hasPermissionSalesOrgs = OrgHelper.getAllPermissionOrgs(dataEntityType, orgViewType);
        // When CommonUtils.isNull judges the permission list empty, the caller gets null instead
        // of a list, so callers must test for null.
        if(CommonUtils.isNull(hasPermissionSalesOrgs)){
            return null;
        }
        return hasPermissionSalesOrgs;
    }

    /**
     * 获取当前用户当前组织(对应的业务类型组织)在当前单据权限内的所有组织id(有效用户有效组织)
     * @return
     */
    public static List<Object> getHasPermissionSalesOrgId(String entityName) {
        List<Map<String, String>> hasPermissionSalesOrgs= getHasPermissionSalesOrg(entityName);
        if(CommonUtils.isNull(hasPermissionSalesOrgs)){
            return null;
        }
        if(hasPermissionSalesOrgs!=null&&hasPermissionSalesOrgs.size()>0){
            // Collects the "id" value of each permitted org map in list order; for example, maps
            // with ids 100 and 200 give [100, 200].
            List<Object> orgIds = new ArrayList<>(hasPermissionSalesOrgs.size());
            for (Map<String, String> org : hasPermissionSalesOrgs) {
                orgIds.add(org.get("id"));
            }
            return orgIds;
        }
        return null;
    }

    /**
     * 交货部门默认值
     * @param deliverorg
     * @return
     */
    public static DynamicObject getDeliverDeptDefaultValue(Long deliverorg){
        //交货组织不为空时，获取默认值
        OrgRelationParam param = null;
        Long deptId = 0L;
        if(deliverorg==null){
            return null;
        }
        // Queries the delivery org's relation from view type "15" to "01" with the target as main
        // view; the resulting id picks the bos_org record loaded on return.
        param = getOrgRelationParam(deliverorg, "15", "01", "toorg");
        if(param!=null){
            deptId = OrgUnitServiceHelper.getOrgForFormDefValue(param);
        }
        return BusinessDataServiceHelper.loadSingleFromCache(deptId, "bos_org");
    }

    /**
     * 获取与org对应的targetOrgViewType组织类型的默认值.
     * @param org 来源组织
     * @param fromViewType 来源组织类型 03：销售组织
     * @param toViewType 目标组织类型 05：库存组织
     * @param directViewType 主视图类型 toorg：目标主视图 / fromorg：来源主视图
     * @return
     */
    public static Long getOrgDefaultValue(Long org, String fromViewType, String toViewType, String directViewType){
        //默认参数
        OrgRelationParam param = null;
        // A null org short-circuits to 0L, the same "no value" id the other lookups here use, so
        // callers compare with 0L rather than null.
        if(org==null){
            return 0L;
        }
        param = getOrgRelationParam(org, fromViewType, toViewType, directViewType);
        return OrgUnitServiceHelper.getOrgForFormDefValue(param);
    }

    /**
     * 获取库存组织对应的货主默认值
     * @param stockOrgId
     * @return
     */
    public static Long getOwnerDefaultValue(Long stockOrgId) {
        if (stockOrgId == null) {
            return 0L;
        }
        // Uses the same "10"/"05"/"fromorg" relation as the two-argument overload and
        // getAccountOrgRange, and returns the entry flagged as default.
        return getOrgRelationDefaultValue(stockOrgId, "10", "05", "fromorg");
    }

    /**
     * 获取某个组织对应的货主默认值，即判断该组织是不是该库存组织的货主，如果是则货主默认值就取该组织， 否则取库存组织的货主默认值
     *
     * @param stockOrgId
     * @return
     */
    public static Long getOwnerDefaultValue(Long orgId, Long stockOrgId) {
        // The relation map carries an "orgId" list of candidate owners and a "data" list of maps
        // holding "orgId" and "isDefault"; a null or empty map, or an empty id list, falls through
        // to 0L.
        Map<String, Object> allToOrg = getOrgRelationMap(stockOrgId, "10", "05", "fromorg");
        if (allToOrg != null && !allToOrg.isEmpty() && !((List) allToOrg.get("orgId")).isEmpty()) {
            // The given org's accounting org wins when it is a candidate: with candidates [101,
            // 102] and accounting org 102, the result is 102 even if 101 is flagged default.
            Long accountingOrg = getAcccountOrg4Org(orgId);
            // 如果有会计主体，并且有货主返回
            List<Long> orgIds = (List) allToOrg.get("orgId");
            if (orgIds.contains(accountingOrg)) {
                return accountingOrg;
            }

            // Otherwise the first "data" entry flagged isDefault is returned, in list order.
            List<Map<String, Object>> detailList = (List<Map<String, Object>>) allToOrg.get("data");
            for (Map<String, Object> detailMap : detailList) {
                Boolean isDefault = (Boolean) detailMap.get("isDefault");
                if (isDefault) {
                    return (Long) detailMap.get("orgId");
                }
            }
        }
        // 没有会计主体，或者不是默认货主都返回0L
        return 0L;
    }

    public static Long getAcccountOrg4Org(Long orgId) {

        if (orgId == null) {
            return 0L;
        }

        // Stays 0L when no company map comes back, so a missing accounting org reads the same as a
        // null orgId; otherwise it takes the map's "id".
        Long accountOrgPK = 0L;
        // 1.获取单据组织对应的会计主体信息
        Map<String, Object> orgMap = OrgHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
        // 2.设置默认会计主体单据属性为分单组织对应的默认会计主体
        if(!CommonUtils.isNull(orgMap)){
            //如果获取成功,那么说明有值
            accountOrgPK = (Long)orgMap.get("id");
        }
        return accountOrgPK;
    }

    /**
     * 设置货主默认值
     * @param model
     */
    public static void setOwner(IDataModel model){
        //销售组织
        DynamicObject org = (DynamicObject)model.getValue("org");
        //交货行
        int entryRowCount = model.getEntryRowCount("billentry");
        //库存组织对应的货主默认值(这里是为了存取本次调用的结果,避免多次取值)
        Map<Long,Long> ownerMap = new HashMap<>(8);//利用hashmap里的内容来判断是否为0L
        // Rows are handled in order; each row with a stock org has its owner overwritten, possibly
        // to null, while rows without one keep their current owner.
        for (int i=0;i<entryRowCount;i++){
            //库存组织为空则跳过
            DynamicObject stockOrg = (DynamicObject)model.getValue("e_stockorg",i);
            if(stockOrg!=null){
                Long ownerId;
                // Keyed by stock org alone because the sales org is the same for every row of this
                // call; storing 0L for a stock org with no owner keeps it from being queried
                // again.
                if (ownerMap.get(stockOrg.getPkValue())==null) {
                    ownerId = SalesOrgHelper.getOwnerDefaultValue(org == null ? null : (Long) org.getPkValue(), (Long) stockOrg.getPkValue());
                    if(ownerId==null){
                        ownerMap.put((Long) stockOrg.getPkValue(),0L);
                    }else{
                        ownerMap.put((Long) stockOrg.getPkValue(),ownerId);
                    }
                }else{//如果含有主键,則从快照中取出货主信息赋值
                    ownerId = ownerMap.get(stockOrg.getPkValue());
                }
                // Both null and 0L clear the row's owner.
                if (ownerId != null && ownerId != 0L) {
                    model.setValue("owner", ownerId,i);
                }else{
                    model.setValue("owner", null, i);
                }
            }
        }
    }
    /**
     * 设置货主默认值(这里的rowIndex是从0开始)
     * @param rowIndex
     * @param model
     * @param org
     * @param stockOrg
     */
    public static void setOwner(int rowIndex,IDataModel model,DynamicObject org,DynamicObject stockOrg){
        // This overload keeps no cache, so every call queries the relation service; a missing
        // sales or stock org clears the owner.
        if(stockOrg!=null&&org!=null) {
            Long owner = SalesOrgHelper.getOwnerDefaultValue((Long) org.getPkValue(), (Long) stockOrg.getPkValue());
            if (owner != 0L) {
                model.setValue("owner", owner, rowIndex);
            }else{
                model.setValue("owner", null, rowIndex);
            }
        }else{
            model.setValue("owner", null, rowIndex);
        }
    }

    /**
     * 设置货主默认值(这里的rowIndex是从0开始)
     * @param rowIndex
     * @param model
     * @param org
     * @param stockOrg
     */
    public static void setOwner(int rowIndex, IDataModel model, DynamicObject org, DynamicObject stockOrg,
                                IPageCache pageCache){
        if(stockOrg!=null&&org!=null) {
            // The key joins both ids: sales org 100 and stock org 200 give
            // "getOwnerDefaultValue100_200", so each pair is looked up once per page cache.
            String cacheKey = "getOwnerDefaultValue" + org.getPkValue() + "_" + stockOrg.getPkValue();
            Long owner;
            if(pageCache.get(cacheKey) == null){
                owner = SalesOrgHelper.getOwnerDefaultValue((Long) org.getPkValue(), (Long) stockOrg.getPkValue());
                //owner为null时缓存0L
                if(owner == null){
                    // The page cache holds strings, so the id is stored as text and parsed back
                    // below; "0" marks a pair already found to have no owner.
                    pageCache.put(cacheKey, String.valueOf(0L));
                }else{
                    pageCache.put(cacheKey, String.valueOf(owner));
                }
            }else{
                owner = Long.valueOf(pageCache.get(cacheKey));
            }
            if (owner != null && owner != 0L) {
                model.setValue("owner", owner, rowIndex);
            }else{
                model.setValue("owner", null, rowIndex);
            }
        }else{
            model.setValue("owner", null, rowIndex);
        }
    }
    /**
     * 获取组织关系map对象
     * @param org
     * @param fromViewType
     * @param toViewType
     * @param directViewType
     * @return
     */
    public static Map<String, Object> getOrgRelationMap(Long org, String fromViewType, String toViewType, String directViewType) {
        //默认参数
        OrgRelationParam param = null;
        // A null org returns null instead of a map, which callers test for before reading "orgId"
        // or "data".
        if (org == null) {
            return null;
        }
        param = getOrgRelationParam(org, fromViewType, toViewType, directViewType);
        return OrgUnitServiceHelper.getOrgRelation(param);
    }

    /**
     * 获取组织关系默认参数
     * @param org
     * @param fromViewType
     * @param toViewType
     * @param directViewType
     * @return
     */
    public static OrgRelationParam getOrgRelationParam(Long org, String fromViewType, String toViewType, String directViewType){
        //默认参数
        OrgRelationParam param = new OrgRelationParam();
        // Only "fromorg" and "toorg" set a direct view type; any other value, including null,
        // leaves it unset on the parameter.
        param.setOrgId(org);//标准组织
        param.setFromViewType(fromViewType);//来源组织类型
        param.setToViewType(toViewType);//目标组织类型

        //直接查找来源主视图/目标主视图,获取另一个主视图对应的类型
        if ("fromorg".equals(directViewType)) {
            param.setDirectViewType("fromorg");//直接查找来源主视图
        } else if ("toorg".equals(directViewType)) {
            param.setDirectViewType("toorg");//直接查找目标主视图
        }
        return param;
    }

    /**
     * 根据所传入的关系，查询默认值
     * @param org 来源组织
     * @param fromViewType 来源组织类型 03：销售组织
     * @param toViewType 目标组织类型 05：库存组织
     * @param directViewType 主视图类型 toorg：目标主视图 / fromorg：来源主视图
     * @return
     */
    public static Long getOrgRelationDefaultValue(Long org, String fromViewType, String toViewType, String directViewType){
        Map<String, Object> allToOrg = getOrgRelationMap(org,fromViewType,toViewType,directViewType);
        // Returns the orgId of the first "data" entry flagged isDefault, e.g. entries (101, false)
        // and (102, true) give 102; with no map or no flagged entry the result is 0L.
        if (allToOrg != null) {
            List<Map<String, Object>> detailList = (List<Map<String, Object>>) allToOrg.get("data");
            for (Map<String, Object> detailMap : detailList) {
                Boolean isDefault = (Boolean)detailMap.get("isDefault");
                if (isDefault) {
                    return (Long)detailMap.get("orgId");
                }
            }
        }
        return 0L;
    }

    /**
     * 根据所传入的库存组织对应库存组织的货主，判断是不是本身含有会计主体。如果有则添加会计主体，如果没有则不含有。
     * @param stockOrgId
     * @return
     */
    public static List<Long> getAccountOrgRange(Long stockOrgId){
        // Candidate owners come from the same "10"/"05"/"fromorg" relation as
        // getOwnerDefaultValue; with no map, the empty list created below is returned.
        Map<String, Object> allToOrg = getOrgRelationMap(stockOrgId,"10","05","fromorg");
        List<Long> orgIds = new ArrayList<>(16);//默认值16
        if (allToOrg != null) {
            // From here orgIds is the list held in the relation map; the stock org's accounting
            // org is appended to it only when the list has entries and does not already contain
            // that id.
            orgIds = (List<Long>) allToOrg.get("orgId");
            if (orgIds != null && orgIds.size() > 0) {
                //如果库存组织没有货主，则不添加会计主体
                Map<String, Object> companyMap = OrgHelper.getCompanyByOrg(stockOrgId, Boolean.FALSE, Boolean.TRUE);
                if (companyMap != null && companyMap.get("id") != null &&!orgIds.contains(companyMap.get("id"))) {
                    orgIds.add((Long) companyMap.get("id"));
                }
            }
        }
        return orgIds;
    }

    /**
     * 根据所传入的组织，设置结算组织的过滤范围
     * @param showParameter
     * @param orgId
     */
    public static void getAccountSettleOrgRange(ListShowParameter showParameter,Long orgId){
        // Queries the org's relation from "03" to "10" with the target as main view; when no map
        // comes back, the list filter and custom params are left unchanged.
        Map<String, Object> allToOrg = getOrgRelationMap(orgId,"03","10","toorg");
        List<Long> orgIds;
        if (allToOrg != null) {
            orgIds = (List<Long>) allToOrg.get("orgId");
            if (orgIds != null && orgIds.size() > 0) {
                //有对应的结算组织时，追加该组织的会计主体
                Map<String, Object> companyMap = OrgHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
                if (companyMap != null && companyMap.get("id") != null &&!orgIds.contains(companyMap.get("id"))) {
                    orgIds.add((Long) companyMap.get("id"));
                }
                // Restricts the list to the related orgs plus the org's accounting org; for
                // example, related [201] with company 300 gives id in [201, 300].
                QFilter ownerFilter = new QFilter("id", "in", orgIds);
                showParameter.getListFilterParameter().setFilter(ownerFilter);
            }
            //没有对应的结算组织时，只使用核算组织
            else {
                // With no related orgs, the list falls back to every org whose fisaccounting flag
                // is true.
                QFilter ownerFilter = new QFilter("fisaccounting", "=", true);
                showParameter.getListFilterParameter().setFilter(ownerFilter);
            }
            //把不需要的数据剔除
            Map<String, Object> customParams = showParameter.getCustomParams();
            // "orgRelation" is removed from the custom params in both filtered cases, so it no
            // longer reaches the list being shown.
            customParams.remove("orgRelation");
        }
    }

    /**
     * 检查并设置库存组织货主
     * @param entry
     * @param settleOrg
     * @param stockOrg
     * @param ownerMap
     */
    public static void processBotpOrg(DynamicObject org, DynamicObject entry, DynamicObject settleOrg, DynamicObject stockOrg,
                                      Map<Long,DynamicObject> ownerMap) {
        //销售组织判空
        if (org == null) {
            // Without a sales org none of the defaults can be looked up, so the entry is left
            // untouched.
            return;
        }
        //当单据行上的库存组织为空时，优先使用传入的库存组织
        if (entry.get("e_stockorg") == null) {
            //如果未传入库存组织,则找出默认库存组织
            if(stockOrg==null){
                // The default stock org comes from the sales org's "03" to "05" relation; a 0L
                // result leaves e_stockorg empty. A passed stockOrg is used only when the entry
                // has none.
                Long stockOrgPK =  SalesOrgHelper.getOrgDefaultValue((Long) org.getPkValue(),"03","05","toorg");
                //将默认库存组织加载成dynamicObject再赋值
                if(stockOrgPK!=0L){
                    stockOrg = BusinessDataServiceHelper.loadSingleFromCache(stockOrgPK, "bos_org");
                    entry.set("e_stockorg", stockOrg);
                }
            }else{
                entry.set("e_stockorg", stockOrg);
            }
        }
        //结算组织同理
        if (entry.get("entrysettleorg") == null) {
            //如果未传入结算组织,则找出默认结算组织
            if(settleOrg==null){
                // The settlement org follows the same rule through the "03" to "10" relation; a 0L
                // result leaves entrysettleorg empty.
                Long settleOrgPK =  SalesOrgHelper.getOrgDefaultValue((Long) org.getPkValue(),"03","10","toorg");
                //将默认结算组织加载成dynamicObject再赋值
                if(settleOrgPK!=0L){
                    settleOrg = BusinessDataServiceHelper.loadSingleFromCache(settleOrgPK, "bos_org");
                    entry.set("entrysettleorg", settleOrg);
                }
            }else{
                entry.set("entrysettleorg", settleOrg);
            }
        }
        //当单据行上货主存为空时,为其设置默认值
        if(entry.get("owner")==null){
            //获取库存组织
            stockOrg = entry.getDynamicObject("e_stockorg");
            // The stock org is re-read from the entry, which may just have been filled above, so
            // the owner follows the row's final stock org.
            if(stockOrg!=null){
                //获取缓存中是否含有此orgId相对应的货主
                if(ownerMap==null){
                    // A map created here stays local to this call, so cached owners reach later
                    // calls only when the caller passes its own map.
                    ownerMap=new HashMap<>(8);
                }
                //如果含有主键,则为该行货主赋上之前设置过的货主
                if(ownerMap.get(stockOrg.getPkValue())!=null){
                    entry.set("owner",ownerMap.get(stockOrg.getPkValue()));
                }else{
                    //如果没有则调用SalesOrgHelper方法,取出该行货主一个有用值,然后放入快照中
                    Long ownerPK =  SalesOrgHelper.getOwnerDefaultValue((Long) org.getPkValue(), (Long) stockOrg.getPkValue());
                    if(ownerPK!=0L){
                        DynamicObject owner = BusinessDataServiceHelper.loadSingleFromCache(ownerPK, "bos_org");
                        entry.set("owner",owner);
                        ownerMap.putIfAbsent((Long)stockOrg.getPkValue(),owner);
                    }
                }
            }
        }
    }

    public static Set<Long> getAllPurOrgs(Long salOrgId, Long settleOrgId) {
        OrgTreeParam param = new OrgTreeParam();
        Set<Long> orgs = new HashSet<>(16);
        if(settleOrgId != null) {
            param.setOrgViewNumber("02");
            param.setId(settleOrgId);
            // Adds the id of each child returned for the settlement org in the "02" org view tree.
            List<Map<String, Object>> rootInfoMap = ServiceFactory.getService(IOrgService.class).getTreeChildrenMap(param);
            for (Map<String, Object> map : rootInfoMap) {
                orgs.add((Long) map.get("id"));
            }
        }
        // The settlement and sales orgs themselves join the set when checkOrgFunction passes for
        // "02"; the HashSet drops duplicates, so a sales org equal to the settlement org appears
        // once.
        if (OrgHelper.checkOrgFunction(settleOrgId, "02")){
            orgs.add(settleOrgId);
        }
        if (salOrgId != null && OrgHelper.checkOrgFunction(salOrgId, "02")){
            orgs.add(salOrgId);
        }

        return orgs;
    }

    public static boolean checkPurOrg(Long salOrgId, Long settleOrgId, Long purOrg) {
        Set<Long> orgs = getAllPurOrgs(salOrgId,settleOrgId);
        // True only when purOrg is in the gathered set; an empty set gives false.
        if (!(orgs == null || orgs.size() <= 0)&&orgs.contains(purOrg)){
            return true;
        }
        return false;
    }
}
