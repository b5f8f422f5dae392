package kd.scmc.sm.business.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 应用参数获取帮助类
 *
 */
public class AppParameterHelper {
	/**
	 * 获取应用参数值
	 * 
	 * @param orgId    业务组织id
	 * @param fieldKey 参数key
	 * @return 参数值
	 */
	@SdkDeprecated
	public static Object getSmAppParameter(Long orgId, String fieldKey) {

		// 应用编码
		String appId = "/JJVQ13HQZAJ";
		// 视图类型
		String viewType = "03";

		// 参数描述
		AppParam appParam = new AppParam(appId, viewType, orgId, 0L);
		// Reads through the parameter cache for the given org; the last AppParam argument is fixed
		// at 0.
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam, fieldKey);
	}
}
