/*
 * Helps a form whose entry rows have a WBS field and a project field. beforeF7WBS limits the WBS
 * picker to the ids returned for the row's project. changeWBSWithProject copies the project id
 * found for a chosen WBS into the project field, and clearWBS empties the WBS field. Both lookups
 * go through queryBdWbs, which calls "BdWbsService" in the "bd" app and turns its reply map into
 * an SmWBSParam. Every model write is wrapped in PropertyChangeHelper stop and release calls on
 * the view's page cache.
 */
package kd.scmc.sm.business.helper.portal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.pojo.SmWBSParam;

public class SmWBSHelper {
    /**
     * 不可编辑
     * @param model
     * @param view
     * @param wbsKey
     * @param rowIndex
     */
    public static void setWBSEnableIfExist(IDataModel model, IFormView view, String wbsKey, int rowIndex) {
    	// findProperty returns null when the entity type has no field with this key, so forms
    	// without that field are left as they are.
    	IDataEntityProperty inWBSProperty = model.getDataEntityType().findProperty(wbsKey);
        if (inWBSProperty != null) {
            view.setEnable(Boolean.FALSE, rowIndex, new String[] {wbsKey});
        }
    }
    
    /**
     * 清空WBS
     * @param rowIndex
     * @param view
     * @param wbsKey
     */
    public static void clearWBS(int rowIndex,IFormView view,String wbsKey) {
        IDataModel model = view.getModel();
        // setValue runs between stopPropertyChange and releasePropertyChange on the same page
        // cache, so keep any further model writes inside that pair.
        PropertyChangeHelper.stopPropertyChange(view.getPageCache());
        model.setValue(wbsKey,null,rowIndex);
        PropertyChangeHelper.releasePropertyChange(view.getPageCache());
    }
    
    /**
     * 修改WBS，同步给工程项目
     * @param newValue
     * @param rowIndex
     * @param view
     * @param projectKey
     */
    public static void changeWBSWithProject(Object newValue,int rowIndex,IFormView view,String projectKey) {
    	IDataModel model = view.getModel();
        // Only a DynamicObject value is handled; null or any other value leaves the project field
        // unchanged.
        if (newValue instanceof DynamicObject) {
            DynamicObject wbs = (DynamicObject) newValue;
            String wbsNumber = wbs.getString("number");
            // The lookup is by WBS number with no project number and isReturnWBS false, so only
            // the project fields of the result are used.
            SmWBSParam param = queryBdWbs(null, wbsNumber, Boolean.FALSE);
            PropertyChangeHelper.stopPropertyChange(view.getPageCache());
            model.setValue(projectKey, param.getProjectId(), rowIndex);
            PropertyChangeHelper.releasePropertyChange(view.getPageCache());
        }
    }
    
    /**
     * WBS F7筛选
     */
    public static void beforeF7WBS(ListShowParameter showParameter, int rowIndex, IDataModel model, String projectKey) {
        DynamicObject project = (DynamicObject) model.getValue(projectKey, rowIndex);//如果表体未录入工程项目，则不开放筛选
        QFilter qFilter = getF7WBSFilter(project);
        showParameter.getListFilterParameter().setFilter(qFilter);
    }
    
    /**
     * WBS过滤条件
     * @param project 工程项目
     * @return
     */
    private static QFilter getF7WBSFilter(DynamicObject project) {
        if (project != null) {
            String projectNumber = project.getString("number");
            // Asks for the project's WBS rows by project number with isReturnWBS true, and keeps
            // only their wbsId values for an "id in" filter.
            SmWBSParam param = queryBdWbs(projectNumber, null, Boolean.TRUE);
            List<Long> wbsIds = param.getImWBSList().stream().map(SmWBSParam.ImWBS::getWbsId).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", wbsIds);
            return qFilter;
        }
        return null;
    }
    
    /**
     * BD_WBS接口
     * @param projectNumber
     * @param WBSNumber
     * @param isReturnWBS
     * @return
     */
    public static SmWBSParam queryBdWbs(String projectNumber, String WBSNumber, Boolean isReturnWBS){
        // The service receives the project number, the WBS number and three null arguments in that
        // order; its reply is read as a map with "success", "errorMsg" and "data" keys.
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("bd", "bd", "BdWbsService", "queryBdWbs", new Object[]{projectNumber, WBSNumber,null,null,null});
        return convertImWBSParam(resultMap, projectNumber, isReturnWBS);
    }
    
    /**
     * 转成实体
     * @param param
     * @param dataMap
     * @return
     */
    private static SmWBSParam convertImWBSParam(SmWBSParam param, Map<String, Object> dataMap) {
        // When no SmWBSParam is passed, a new one is made; otherwise the given object is filled
        // and returned, so the caller keeps the same instance.
        if (param == null) {
            param = new SmWBSParam();
        }
        param.setProjectId((Long) dataMap.get("projectId"));
        param.setProjectNumber((String) dataMap.get("projectNumber"));
        param.setProjectName((String) dataMap.get("projectName"));
        return param;
    }
    
    /**
     * 转成实体
     * @param resultMap
     * @param projectNum
     * @param isReturnWBS
     * @return
     */
    private static SmWBSParam convertImWBSParam(Map<String, Object> resultMap, String projectNum, Boolean isReturnWBS) {
        // An empty reply, or a missing or empty data list, gives a new SmWBSParam; a reply with
        // success false gives one built from the project number and errorMsg.
        if (resultMap.isEmpty()) {
            return new SmWBSParam();
        }
        Boolean isSuccess = (Boolean) resultMap.get("success");
        if (!isSuccess) {
            String errorMsg = (String) resultMap.get("errorMsg");
            return new SmWBSParam(projectNum, errorMsg);
        }
        List<Map<String, Object>> data = (List<Map<String, Object>>) resultMap.get("data");
        if (data == null || data.isEmpty()) {
            return new SmWBSParam();
        }
        SmWBSParam param = new SmWBSParam(projectNum, null);
        List<SmWBSParam.ImWBS> imWBSList = new ArrayList<>(data.size());
        for (Map<String, Object> dataMap : data) {
            // Project fields are copied from a row only while the param has no project number, so
            // the first row that supplies one fixes them for the rest.
            if (param.getProjectNumber() == null) {
                param = convertImWBSParam(param, dataMap);
            }
            // With isReturnWBS false the loop fills only the project fields and the list set below
            // stays empty; with true, a reply of two rows gives two ImWBS entries in row order.
            if (!isReturnWBS) {
                continue;
            }
            SmWBSParam.ImWBS wbs = new SmWBSParam.ImWBS();
            wbs.setWbsId((Long) dataMap.get("wbsId"));
            wbs.setWbsNumber((String) dataMap.get("wbsNumber"));
            wbs.setWbsName((String) dataMap.get("wbsName"));
            imWBSList.add(wbs);
        }
        param.setImWBSList(imWBSList);
        return param;
    }
}
