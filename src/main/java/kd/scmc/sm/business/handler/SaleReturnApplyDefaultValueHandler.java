/*
 * Adds sales return application defaults on top of the base template handler. For each bill it
 * fills the receiving contact and address from the receiving customer. For each row it sets
 * product type, owner type, owner, inspection organization and settlement organization, in that
 * order. Allowed inspection organizations are cached for the handler's lifetime, and other
 * defaults are cached in a map made fresh for each row.
 */
package kd.scmc.sm.business.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.enums.OwnerTypeEnum;
import kd.scmc.sm.business.helper.CustomerHelper;
import kd.scmc.sm.business.helper.SalesOrgHelper;
import kd.scmc.sm.util.CommonUtils;

public class SaleReturnApplyDefaultValueHandler extends BillTplDefaultValueHandler {
    public SaleReturnApplyDefaultValueHandler(DynamicObject... bill) {
        super(bill);
    }

    //做缓存值
    private final Map<String, List<Long>> orgCache = new HashMap<>(32);

    public SaleReturnApplyDefaultValueHandler(List<DynamicObject> bills) {
        super(bills);
    }

    @Override
    protected void handleHeadDefaultValues(DynamicObject bill) {
        super.handleHeadDefaultValues(bill);
        setCustomerInfo(bill);// 设置客户信息
    }

    @Override
    protected void handleEntryDefaultValues(DynamicObject bill, DynamicObject row) {
        // Because this map is new for each row, values cached in it are reused only within this
        // row's own calls.
        Map<String, Object> cacheMap = new HashMap<>(8);
        super.handleEntryDefaultValues(bill, row);
        DynamicObject bizType = (DynamicObject) bill.get("biztype");
        String bizTypeNum = (String) bizType.get("number");
        DynamicObject saleOrg = bill.getDynamicObject("org");
        // The owner type must be set first, because setOwner acts only on rows whose owner type is
        // the organization type.
        setProductType(row);
        setOwnerType(row, bizTypeNum);
        setOwner(bill, row, cacheMap);
        setInspectOrg(row, cacheMap);
        setSettleOrg(row, saleOrg, cacheMap);
    }

    /**
     * 设置商品类型
     */
    protected void setProductType(DynamicObject row) {
        if (CommonUtils.isNull(row.getString("producttype"))) {
            // 初始标准类型
            row.set("producttype", "standard");
        }
    }

    /**
     * An empty owner type is filled only for business types 2101 and 2102. A filled one becomes
     * bd_supplier for 2401, stays as it is for 2101 and 2102, and becomes bos_org for any other
     * type, such as 2201.
     */
    protected void setOwnerType(DynamicObject row, String bizTypeNum) {
        if (row.get("ownertype") == null) {
            if (bizTypeNum.equals("2101") || bizTypeNum.equals("2102"))
            {
                row.set("ownertype", "bos_org");
            }
        } else {
            if (bizTypeNum.equals("2401"))//业务类型2401时货主类型为供应商
            {
                row.set("ownertype", "bd_supplier");
            }
            else {
                //除2101、2102外的业务类型，货主类型为组织
                if (!bizTypeNum.equals("2101") && !bizTypeNum.equals("2102")) {
                    row.set("ownertype", "bos_org");
                }
            }
        }
    }

    protected void setOwner(DynamicObject bill, DynamicObject entry, Map<String, Object> cacheMap) {
        DynamicObject org = bill.getDynamicObject("org");
        // Runs only for an empty owner with the organization owner type. A row without an
        // inventory organization is left as it is.
        if (entry.get("owner") == null && OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(entry.get("ownertype"))) {
            DynamicObject invOrg = (DynamicObject) entry.get("entryinvorg");
            if (invOrg == null) {
                return;
            }
            // 取货主默认值时优先从缓存获取
            String ownerCacheKey = String.valueOf(org.getPkValue()) + invOrg.getPkValue() + "owner";
            if (isCached(cacheMap, ownerCacheKey)) {
                // 缓存中有，直接设置货主
                entry.set("owner", cacheMap.get(ownerCacheKey));
            } else {
                Long ownerId = SalesOrgHelper.getOwnerDefaultValue((Long) org.getPkValue(),
                        (Long) invOrg.getPkValue());
                if (ownerId == null) {
                    // 缓存null值
                    cacheMap.put(ownerCacheKey, null);
                } else {
                    DynamicObject owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bos_org");
                    cacheMap.put(ownerCacheKey, owner);
                    entry.set("owner", owner);
                }
            }
        }
    }

    private boolean isCached(Map<String, Object> map, String key) {
        return map.containsKey(key);
    }

    // 设置质检组织
    protected void setInspectOrg(DynamicObject row, Map<String, Object> cacheMap) {
        // First clears an inspection organization that OrgHelper does not relate to the row's
        // inventory organization. Then it fills an empty inspection organization with that
        // inventory organization's default.
        DynamicObject inspectOrg = row.getDynamicObject("inspectorg");
        DynamicObject entryInvOrg = row.getDynamicObject("entryinvorg");
        if (entryInvOrg != null && inspectOrg != null) {
            Long entryInvOrgId = (Long) entryInvOrg.getPkValue();
            String key = entryInvOrgId + "inspectorg";
            List<Long> inspectOrgIds = orgCache.get(key);
            if (inspectOrgIds != null && !inspectOrgIds.isEmpty()) {
                if (!inspectOrgIds.contains(inspectOrg.getPkValue())) {
                    row.set("inspectorg", null);
                    inspectOrg = null;
                }
            } else {
                // An empty result is not stored, so it is fetched again next time. A non-empty
                // result serves all later rows and bills of this handler.
                inspectOrgIds = OrgHelper.getOrgRelationIncludeSelf(entryInvOrgId, "", "06", "toorg");
                if (!inspectOrgIds.isEmpty()) {
                    orgCache.put(key, inspectOrgIds);
                    if (!inspectOrgIds.contains(inspectOrg.getPkValue())) {
                        row.set("inspectorg", null);
                        inspectOrg = null;
                    }
                } else {
                    row.set("inspectorg", null);
                    inspectOrg = null;
                }
            }
        }

        // Reached both when the row had no inspection organization and when the step above cleared
        // it; the default may itself be null.
        if (inspectOrg == null && entryInvOrg != null) {
            Long entryInvOrgId = (Long) entryInvOrg.getPkValue();
            String inspectCacheKey = entryInvOrgId + "inspectorg";
            DynamicObject defaultOrg;
            if (cacheMap.containsKey(inspectCacheKey)) {
                defaultOrg = (DynamicObject) cacheMap.get(inspectCacheKey);
            } else {
                defaultOrg = OrgHelper.getOrgForFormDefObjValue(entryInvOrgId,
                        "", "06", "toorg");
                cacheMap.put(inspectCacheKey, defaultOrg);
            }
            row.set("inspectorg", defaultOrg);
        }
    }

    // 设置结算组织
    private void setSettleOrg(DynamicObject row, DynamicObject saleOrg, Map<String, Object> cacheMap) {
        DynamicObject entrySettleOrg = row.getDynamicObject("entrysettleorg");
        // Only an empty settlement organization is filled, using the default for the bill's sales
        // organization.
        if (entrySettleOrg == null && saleOrg != null) {
            Long orgId = (Long) saleOrg.getPkValue();
            String settleCacheKey = orgId + "settleorg";
            // 缓存中有读缓存
            DynamicObject defaultOrg;
            if (cacheMap.containsKey(settleCacheKey)) {
                defaultOrg = (DynamicObject) cacheMap.get(settleCacheKey);
            } else {
                defaultOrg = OrgHelper.getOrgForFormDefObjValue(orgId, "03", "10",
                        "toorg");
                cacheMap.put(settleCacheKey, defaultOrg);
            }
            row.set("entrysettleorg", defaultOrg);
        }
    }

    /**
     * Adds nothing to the base behavior.
     */
    @Override
    protected void setDefaultByQty(DynamicObject row) {
        super.setDefaultByQty(row);
    }

    // 设置客户信息
    protected void setCustomerInfo(final DynamicObject bill) {
        // Each field is filled only when it is empty. Without a receiving customer, nothing
        // changes.
        DynamicObject recCustomer = bill.getDynamicObject("reccustomer");
        if (recCustomer != null) {
            if (bill.get("reclinkman") == null) {
                bill.set("reclinkman", CustomerHelper.getLinkmanObject(recCustomer));
            }
            if (StringUtils.isEmpty(bill.getString("receiveaddress"))) {
                bill.set("receiveaddress", CustomerHelper.getAddress(recCustomer));
            }
        }
    }
}
