/*
 * Limits the department F7 list before it opens, using org relation settings passed in the list's
 * "orgRelation" custom parameter. beforeDept reads the business org and relation type, gets the
 * related org ids from the org unit service, adds the org itself when it is administrative, and
 * adds the departments of the bill's sales or deliver operator as chosen by the field key. The
 * combined ids become an "id in" list filter, and the custom parameter is then removed. If the
 * parameter is absent, the list is left unfiltered.
 */
package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;

public class DeptF7Helper
{
	private static final Log logger = LogFactory.getLog(DeptF7Helper.class);

	/**
	 * 部门 F7 打开前，按组织关系与操作员所在部门设置过滤条件
	 * 
	 * @param showParameter
	 * @param dataEntity
	 * @param fieldKey
	 */
	public static void beforeDept(ListShowParameter showParameter, DynamicObject dataEntity, String fieldKey) {
		Map<String, Object> customParams = showParameter.getCustomParams();
		// When the caller sets no relation parameter, the list opens with no extra filter.
		Map<String, Object> orgRelation = (Map<String, Object>) customParams.get("orgRelation");
		if (orgRelation == null) {
			return;
		}
		String bizOrgField = (String) orgRelation.get("orgnumber");
		// 业务字段主组织pkid
		Long orgPkId = (Long) orgRelation.get("orgpkid");
		// Loads only the administrative flag needed later; a missing org ends the method.
		DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id, fisadministrative", new QFilter[] {
				new QFilter("id", "=", orgPkId) });
		if (orgPkId == 0 || org == null) {
			return;
		}
		// 封装查询条件
		Set<Long> orgSet = new HashSet<>();
		// 关系类型编号
		String relationTypeNumber = String.valueOf(orgRelation.get("number"));
		String directType = String.valueOf(orgRelation.get("directtype"));
		String fromType = String.valueOf(orgRelation.get("fromtype"));
		String toType = String.valueOf(orgRelation.get("totype"));
		// 组装查询条件对象
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(orgPkId);
		param.setNumber(relationTypeNumber);
		param.setToViewType(toType);
		param.setFromViewType(fromType);
		param.setDirectViewType(directType);
		List<Long> subDeptIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
		// Maps each department field key to the bill org field it depends on: dept to org,
		// deliverdept to deliverorg.
		Map<String, String> relationField = new HashMap<>(8);
		/* (1)所属部门【部门过滤条件】 */
		relationField.put("dept", "org");
		/* (2)发货部门【部门过滤条件】 */
		relationField.put("deliverdept", "deliverorg");
		// With no related orgs, filtering goes on only if the relation's org field matches the
		// field key. For example, fieldKey "deliverdept" with orgnumber "deliverorg" continues;
		// "dept" with "deliverorg" returns unfiltered.
		if (CollectionUtils.isEmpty(subDeptIds)) { // 无关联组织，业务字段不匹配时不设置过滤
			logger.info("beforeDept subDeptIds isEmpty");
			if (!bizOrgField.equals(relationField.get(fieldKey))) {
				return;
			}
		} else { // 有关联组织，加入关联组织
			logger.info("beforeDept subDeptIds isNotEmpty");
			orgSet.addAll(subDeptIds);
		}
		// 组织是否行政组织
		boolean isAdministrative = org.getBoolean("fisadministrative");
		// 行政组织，加本身组织
		if (isAdministrative) {
			orgSet.add(org.getLong("id"));
		}
		// 操作员所在组织
		List<Long> operatorDeptList = getOperatorDept(dataEntity, fieldKey);
		if (CollectionUtils.isNotEmpty(operatorDeptList)) {
			logger.info("beforeDept operatorDeptList isNotEmpty");
			orgSet.addAll(operatorDeptList);
		}
		// The set may be empty, for example when there are no related orgs, the org is not
		// administrative and no operator is set.
		showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgSet));
		customParams.remove("orgRelation");
	}

	/**
	 * 获取操作员所在部门
	 * 
	 * @param dataEntity
	 * @param fieldKey   绑定字段key
	 * @return List<Long> 部门id列表
	 */
	private static List<Long> getOperatorDept(DynamicObject dataEntity, String fieldKey) {
		// 操作员
		Long userId = 0L;
		// Only "dept" and "deliverdept" select an operator; any other key, or a missing operator,
		// leaves userId at 0 and gives an empty list.
		if ("dept".equals(fieldKey)) {
			DynamicObject operator = dataEntity.getDynamicObject("operator");
			if (operator != null) {
				userId = (Long) operator.getDynamicObject("operatorid").getPkValue();
			}
		} else if ("deliverdept".equals(fieldKey)) {
			DynamicObject operator = dataEntity.getDynamicObject("deliveroperator");
			if (operator != null) {
				userId = (Long) operator.getDynamicObject("operatorid").getPkValue();
			}
		}
		List<Long> operatorDeptList = new ArrayList<>(8);
		// A zero user id skips the department lookup.
		if (userId != 0) {
			operatorDeptList.addAll(UserServiceHelper.getUserDepartments(userId, Boolean.FALSE, Boolean.FALSE));
		}
		return operatorDeptList;
	}
}
