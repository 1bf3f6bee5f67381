/*
 * Builds localized messages through ResManager, where a resource is looked up by its default text,
 * item key and class key. Numbered %N placeholders are then filled from the arguments, and null
 * arguments are turned into empty strings inside the caller's own array. Two further methods
 * format fixed messages under their own keys and pass their arguments on unchanged.
 */
package kd.epm.eb.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 *
 * 多语言工具类，写一些常用方法
 */
public class ResourceUtils {

	public static String loadResFormat(String customChinese, String resItemKey, String resClassKey, Object... args) {
		String result = ResManager.loadKDString(customChinese, resItemKey, resClassKey, args);
		if (args != null) {
			// Going from the last argument down replaces %10 before %1; ascending order would turn
			// %10 into the first argument followed by 0.
			for (int i = args.length - 1; i >= 0; i--) {
				if (args[i] == null) {
					args[i] = "";
				}
				result = result.replace("%" + (i + 1), String.valueOf(args[i]));
			}
		}
		return result;
	}

	/**
	 * Null or empty args skip formatting altogether; otherwise nulls are blanked in place before
	 * ResManager.loadResFormat runs.
	 */
	public static String loadString(String customChinese,String resItemKey,String resClassKey, Object... args){
		if(args == null || args.length == 0 ){
			return ResManager.loadKDString(customChinese,resItemKey,resClassKey);
		}
		// 获取args数组长度
		int length = args.length;
		for (int i = 0; i < length; i++) {
			if (args[i] == null) {
				args[i] = "";
			}
		}
		return ResManager.loadResFormat(customChinese,resItemKey,resClassKey,args);
	}


	public static String repeatProp(String org,String repeatPropName,String repeatAccountName){
		return ResManager.loadResFormat("组织：%1，自定义属性成员：%2，科目：%3，"
						+ "已分配相同科目和自定义维度成员的控制方式，"
						+ "同一个组织关联的多个自定义属性成员不允许"
						+ "分配相同维度成员的控制方式，请检查。","ResourceUtils_58","epm-eb-common",
				org,repeatPropName,repeatAccountName);
	}

	public static String moreCentral(String org,String propName,String central1,String central2){
		return ResManager.loadResFormat("组织：%1，同一个管控方案的管控范围设置了自定义属性成员：%2，"
						+ "导致匹配了多个归口组织：%3、%4，请检查。",
				"ResourceUtils_61","epm-eb-common",org,propName,central1,central2);
	}
}
