/*
 * Caches, per thread, two lookups for organization ids: the legal-entity organization each one
 * maps to and the number and name read from bos_org. get() creates the thread's instance on first
 * use, and both lookup methods share one pattern: they split the requested ids into cached and
 * uncached ones, query only for the uncached ones, and store what comes back. Callers must call
 * close() when done, typically in a finally block, or the instance and its maps stay bound to a
 * pooled thread.
 */
package kd.scmc.sm.business.productvalue.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.core.common.args.IndicatBizOrgArgs;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;

/**
 * @Title : OrgCache
 * @Description : 组织缓存
 */
public class OrgCache {

    /**
     * Each thread sees only its own instance, so the two plain HashMaps below are never shared
     * across threads.
     */
    private static final ThreadLocal<OrgCache> ORG_CACHE_LOCAL = new ThreadLocal<>();


    /**
     * 组织对应的法人组织缓存，key为视图类型与获取类型的组合
     */
    private Map<String, Map<Long, Long>> corporateCache;
    /**
     * 组织对应的编码名称缓存
     */
    private Map<Long, IndicatBizOrgArgs> orgArgCache;


    private OrgCache() {
        this.corporateCache = new HashMap<>(16);
        this.orgArgCache = new HashMap<>(16);
    }

    /**
     * Lazily creates the instance, so repeated calls on one thread return the same cache until
     * close() removes it.
     */
    public static OrgCache get() {
        if (ORG_CACHE_LOCAL.get() == null) {
            ORG_CACHE_LOCAL.set(new OrgCache());
        }

        return ORG_CACHE_LOCAL.get();
    }

    /**
     * 从缓存中获取组织对应的法人组织id，未缓存的组织查询后放入缓存
     *
     * @param orgIds           组织id
     * @param fromViewType     源组织视图类型
     * @param toViewType       目标组织视图类型
     * @param getDirectOrgType 获取类型
     * @return Map 组织id与法人组织id的对应关系
     */
    public Map<Long, Long> getCorporatesFromCache(List<Long> orgIds, String fromViewType, String toViewType, String getDirectOrgType) {
        Map<Long, Long> resultMap = new HashMap<>(orgIds.size());
        List<Long> noCacheOrgIds = new ArrayList<>(16);
        // One inner map is kept per combination of the three arguments; for example "01", "02" and
        // "1" give the key "01_02_1", so the same org id can map differently under other view
        // types.
        String key = fromViewType + "_" + toViewType + "_" + getDirectOrgType;
        Map<Long, Long> corporateMap = corporateCache.computeIfAbsent(key, k -> new HashMap<>(16));

        for (Long orgId : orgIds) {
            Long companyId = corporateMap.get(orgId);
            // A missing entry sends the id to the query, and ids the helper returns no mapping for
            // are not cached, so they are queried again on every call.
            if (null != companyId) {
                resultMap.put(orgId, companyId);
            } else {
                noCacheOrgIds.add(orgId);
            }
        }

        if (!noCacheOrgIds.isEmpty()) {
            Map<Long, Long> org2CompanyMap = OrgHelper.getDefaultCorporateOrg(noCacheOrgIds, fromViewType, toViewType, getDirectOrgType);
            // Fresh results go into both the cache and the result, so the returned map covers
            // cached ids plus whatever the helper found.
            corporateMap.putAll(org2CompanyMap);
            resultMap.putAll(org2CompanyMap);
        }
        return resultMap;
    }


    /**
     * 获取组织对应的编码名称
     *
     * @param orgIds orgIds
     * @return Map
     */
    public Map<Long, IndicatBizOrgArgs> getBizOrgArgsFromCache(List<Long> orgIds) {

        Map<Long, IndicatBizOrgArgs> resultMap = new HashMap<>(orgIds.size());
        List<Long> noCacheOrgIds = new ArrayList<>(16);

        for (Long orgId : orgIds) {
            IndicatBizOrgArgs indicatBizOrgArgs = orgArgCache.get(orgId);
            if (null != indicatBizOrgArgs) {
                resultMap.put(orgId, indicatBizOrgArgs);
            } else {
                noCacheOrgIds.add(orgId);
            }
        }

        // Ids with no row in bos_org get no entry in the result and are not cached, so they are
        // looked up again next time.
        QFilter idFilter = new QFilter("id", "in", noCacheOrgIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,number,name", idFilter.toArray(), "")) {
            for (Row row : dataSet) {
                Long orgId = row.getLong("id");
                IndicatBizOrgArgs orgArg = new IndicatBizOrgArgs(row.getString("number"), row.getString("name"), false);
                resultMap.put(orgId, orgArg);
                orgArgCache.put(orgId, orgArg);
            }
        }
        return resultMap;
    }


    /**
     * Removes only the calling thread's instance; the next get() on that thread starts with empty
     * maps.
     */
    public void close() {
        ORG_CACHE_LOCAL.remove();
    }

}
