/*
 * Helpers for bill import and API creation: recording the creation type, rounding quantities to
 * unit precision, and resolving base data from imported values. format4ImportAndApi normalises an
 * imported value into a map whose "importprop" key names which field identifies the record.
 * getBaseDataFromCache then uses that key to look in a caller-held cache and otherwise load the
 * record by id or by field value. getBaseDataOrgFilterFromCache fills the same kind of caller map
 * with organisation filters. The billcretype checks compare a code string against fixed values.
 */
package kd.scmc.sm.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据导入帮助类
 * 
 */
public class BillImportHelper {
    /**
     * Every row writes the same cache key, so the value from the last row wins. A row without
     * billcretype writes "1". An empty list leaves the cache untouched.
     */
    public static void billCreTypeFlag(IPageCache pageCache, List<Map<String, Object>> sourceDataList){
        for(Map<String, Object> sourceData:sourceDataList){
            if(sourceData.get("billcretype") != null){
                pageCache.put("billcretype", (String)sourceData.get("billcretype"));
            }else{
                pageCache.put("billcretype", "1");
            }
        }
    }


    /**
     * 计算基本单位数量和辅单位数量
     * 
     * @param entryInfo
     */
    public static boolean calcBaseQtyAndAuxQty(DynamicObject entryInfo) {
        if (entryInfo == null) {
            return false;
        }
        BigDecimal qty = entryInfo.getBigDecimal("qty");
        BigDecimal baseQty = entryInfo.getBigDecimal("baseqty");
        // Keeps the stored base quantity so the return value can tell whether recalculation
        // changed it.
        BigDecimal orginQty = new BigDecimal(baseQty.toString());
        // 数量信息
        DynamicObject unit = entryInfo.getDynamicObject("unit");
        // These exits return false without writing anything. A missing base unit further down
        // returns false after qty has already been rounded and written.
        if (unit == null || qty == null) {
            return false;
        }
        int precision = unit.getInt("precision");
        int precisionaccount = getRoundMode(unit);
        // Example: qty 2.345 with unit precision 2 and rounding mode 4 (HALF_UP) becomes 2.35.
        qty = qty.setScale(precision, precisionaccount);
        entryInfo.set("qty", qty);

        // 基本单位数量信息
        DynamicObject baseUnit = entryInfo.getDynamicObject("baseunit");
        if (baseUnit == null) {
            return false;
        }
        DynamicObject material = entryInfo.getDynamicObject("material");
        DynamicObject masterMaterial = material.getDynamicObject("masterid");
        baseQty = BigDecimal.ZERO;
        // A zero or negative qty writes a base quantity of 0 without looking up a conversion.
        // Otherwise the result is conversion × qty at the base unit's scale, e.g. 10 × 2.35 at
        // scale 0 gives 24.
        if (qty.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal muConv = MaterialHelper.getMUConv((Long) masterMaterial.getPkValue(), unit, baseUnit, true);
            int basePrecision = baseUnit.getInt("precision");
            int basePrecisionaccount = getRoundMode(baseUnit);
            baseQty = muConv.multiply(qty).setScale(basePrecision, basePrecisionaccount);
        }
        entryInfo.set("baseqty", baseQty);
        // True when the base quantity written differs from the one the row held before.
        return orginQty.compareTo(baseQty) != 0;
    }

    /**
     * Returns a legacy BigDecimal rounding constant for setScale: 1 (DOWN) when precisionaccount
     * is 2, 0 (UP) when it is 3, and 4 (HALF_UP) otherwise or for a null unit.
     */
    public static int getRoundMode(DynamicObject unit) {
        if (unit == null) {
            return 4;
        }
        int precisionaccount = unit.getInt("precisionaccount");
        int baseUnitPrecisionType = 4;
        if (precisionaccount == 2) {
            baseUnitPrecisionType = 1;
        } else if (precisionaccount == 3) {
            baseUnitPrecisionType = 0;
        }
        return baseUnitPrecisionType;
    }

    /**
     * Returns 1 for the same unit, numerator ÷ denominator at 10 places for a found conversion,
     * and 0 when an id is null or no conversion with a non-zero numerator exists.
     */
    @Deprecated
	public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
		BigDecimal unitRate = null;
		if (materialId != null && srcUnitId != null && desUnitId != null) {
			if (srcUnitId.longValue() == desUnitId.longValue()) {
				unitRate = BigDecimal.ONE;
			} else {
				DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
				if (muConv != null && muConv.getInt("numerator") != 0) {
					// Example: numerator 1 and denominator 3 give 0.3333333333.
					unitRate = new BigDecimal(muConv.getInt("numerator"))
							.divide(new BigDecimal(muConv.getInt("denominator")), 10, RoundingMode.HALF_UP);
				}
			}
		} else {
			unitRate = BigDecimal.ZERO;
		}
		if (unitRate == null) {
			unitRate = BigDecimal.ZERO;
		}
		return unitRate;
	}

	/**
	 * 单据 导入/API导入 基本资料处理
	 * 
	 * @param sourceData
	 * @return
	 */
	public static Map<?, ?> format4ImportAndApi(Object sourceData) {
		// 区分是单据“导入数据”还是“内部接口数据”
		if (sourceData instanceof JSONObject) {
			// A fastjson object is converted through its JSON text into a map before normalising.
			// Other map values are normalised in place. Any other type, including null, gives
			// null.
			return format4Api((Map<?, ?>) SerializationUtils.fromJsonString(sourceData.toString(), Map.class));
		} else if (sourceData instanceof Map) {
			return format4Api((Map<?, ?>) sourceData);
		} else {
			return null;
		}
	}

	/**
	 * Sets importprop only when it is absent. The checks run in a fixed order and later ones
	 * overwrite earlier ones, so a map holding both number and phone gets "phone".
	 */
	private static Map<String, Object> format4Api(Map sourceData) {
		if (sourceData != null && sourceData.get("importprop") == null) {
			if (sourceData.get("number") != null) {
				sourceData.put("importprop", "number");
			}
			if (sourceData.get("id") != null) {
				sourceData.put("importprop", "id");
			}
			if (sourceData.get("operatornumber") != null) {
				sourceData.put("importprop", "operatornumber");
			}
			if (sourceData.get("operatorname") != null) {
				sourceData.put("importprop", "operatorname");
			}
			if (sourceData.get("phone") != null) {
				sourceData.put("importprop", "phone");
			}

			// The same map object is returned in both branches, cast to a string-keyed map.
			return (Map<String, Object>) sourceData;
		} else {
			return (Map<String, Object>) sourceData;
		}
	}

	/**
	 * 从缓存中取得基础资料
	 * 
	 * @param sourceData     导入数据
	 * @param propName       源数据属性名称
	 * @param propEntityName 基础资料实体编码
	 * @param select         查询字段
	 * @param qFilters       过滤条件
	 * @param tempCache      临时缓存
	 * @return 基础资料
	 */
	@SuppressWarnings("unchecked")
	public static DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName, String propEntityName, String select, QFilter[] qFilters,
			Map tempCache) {
		if (sourceData == null) {
			return null;
		}
		Map<?, ?> propMap = format4ImportAndApi(sourceData.get(propName));
		if (propMap != null) {
			String importProp = (String) propMap.get("importprop");
			// The cache key is the property name, an underscore and the identifying value, e.g.
			// "unit_1001". This method reads that key but does not store anything under it.
			DynamicObject value = (DynamicObject) tempCache.get(propName + "_" + propMap.get(importProp));
			if (value == null) {
				final String ID = "id";
				select = StringUtils.isEmpty(select) ? ID : select;
				// When both the identifying field and the select list are just id, no query runs.
				// A new object carrying only that id is returned.
				if (ID.equals(importProp) && ID.equals(select)) {
					value = BusinessDataServiceHelper.newDynamicObject(propEntityName);
					value.set(ID, propMap.get(ID));
				} else {
					Object proValue = propMap.get(importProp);
					if (ID.equals(importProp)) {
						// An id given as text or another number is parsed to a long. Any other
						// identifying value is compared as its string form.
						proValue = (proValue instanceof Long) ? ((Long) proValue).longValue() : Long.parseLong(String.valueOf(proValue));
					} else {
						proValue = String.valueOf(propMap.get(importProp));
					}
					if (qFilters != null) {
						for (QFilter filter : qFilters) {
							String property = filter.getProperty();
							// With caller filters, only the first filter on id has its value
							// coerced to a long. The filters are then used as given, without
							// adding the identifying value.
							if (ID.equals(property)) {
								Object filterValue = (filter.getValue() instanceof Long) ? ((Long) filter.getValue()).longValue() : Long.parseLong(String.valueOf(filter.getValue()));
								filter.__setValue(filterValue);
								break;
							}
						}
					} else {
						// Without caller filters, the record is matched by an equality filter on
						// the identifying field.
						qFilters = new QFilter[] { new QFilter(importProp, "=", proValue) };
					}
					value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
				}
			}

			return value;
		} else {
			return null;
		}
	}
	
	
	/**
	 * 从缓存中取得基础资料组织过滤条件
	 * 
	 * @param org            组织
	 * @param propName       源数据属性名称
	 * @param propEntityName 基础资料实体编码
	 * @param tempCache      临时缓存
	 * @return 基础资料组织过滤条件
	 */
	public static QFilter getBaseDataOrgFilterFromCache(DynamicObject org, String propName, String propEntityName, Map tempCache) {
		// The filter is keyed by organisation id and property name, e.g. "100_unitOrgFilter". It
		// is computed once per key and reused from the caller's map afterwards.
		QFilter baseDataOrgFilter = (QFilter) tempCache.get(org.getPkValue() + "_" + propName + "OrgFilter");
		if (baseDataOrgFilter == null) {
			baseDataOrgFilter = BaseDataServiceHelper.getBaseDataFilter(propEntityName, (Long) org.getPkValue());
			tempCache.put(org.getPkValue() + "_" + propName + "OrgFilter", baseDataOrgFilter);
		}
		return baseDataOrgFilter;
	}



    @SdkDeprecated
    public static boolean isImport(String billcretype){
        // True only for the exact code "1". Null gives false.
        if("1".equals(billcretype)){
            return true;
        }
        return false;
    }

    public static boolean isApi(String billcretype){
        // True only for the exact code "3".
        if("3".equals(billcretype)){
            return true;
        }
        return false;
    }

    @SdkDeprecated
    public static boolean isManual(String billcretype){
        // True for every code other than "1", "2" and "3", including null.
        if((!"1".equals(billcretype)) && (!"2".equals(billcretype)) && (!"3".equals(billcretype))){
            return true;
        }
        return false;
    }

}
