/*
 * Looks up the bill-type parameter object of a form, or one property value from it. The form's
 * metadata must be a bill entity type to supply the parameter form id. Otherwise the lookups
 * return null.
 */
package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.sm.util.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class BillTypeParameterHelper {

    /**
     * Resolves the parameter form id from metadata, then delegates the same lookup as the
     * three-argument overload.
     */
    public static DynamicObject getBillTypeParameter(String formId, long billTypeId){
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
        if(dataEntityType instanceof BillEntityType){
            String paramFormId = ((BillEntityType)dataEntityType).getBillTypePara();
            DynamicObject billTypeParam = (DynamicObject)SystemParamServiceHelper.getBillTypeParameter(formId,
                    paramFormId, billTypeId);

            return billTypeParam;
        }
        return null;
    }

    /**
     * Skips the metadata step, so the caller must supply the parameter form id.
     */
    public static DynamicObject getBillTypeParameter(String formId, String paramFormId, long billTypeId){
        DynamicObject billTypeParam = (DynamicObject)SystemParamServiceHelper.getBillTypeParameter(formId,
                paramFormId, billTypeId);
        return billTypeParam;
    }

    public static Object getBillTypeParameterValue(String formId, long billTypeId, String propertyName){
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
        if(dataEntityType instanceof BillEntityType){
            String paramFormId = ((BillEntityType)dataEntityType).getBillTypePara();
            DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter(formId,paramFormId,billTypeId);
            // Returns the value only when the parameter object exists, the property is a field of
            // its type and the value passes CommonUtils.isNull. In every other case the method
            // returns null.
            if(!CommonUtils.isNull(billTypeParam) && MetaDataHelper.isExistField(billTypeParam.getDataEntityType(),propertyName) && !CommonUtils.isNull(billTypeParam.get(propertyName))){
                return billTypeParam.get(propertyName);
            }
        }
        return null;
    }
}
