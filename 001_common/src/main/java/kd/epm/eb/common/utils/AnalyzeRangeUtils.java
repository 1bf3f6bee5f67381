/*
 * Turns a list of member conditions for one dimension into the set of member numbers they cover.
 * Plain conditions are expanded through the model cache by member number and a numeric range code,
 * and property conditions are expanded into the members that carry that property value. Both
 * results are merged, optionally kept to leaf members only, and reduced to distinct numbers. The
 * first method also resolves dimension variables before expanding them; the second takes another
 * condition type and expands numbers directly.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.common.var.TemplateVarCommonUtil;

/**
 * 解释成员
 */
public class AnalyzeRangeUtils {

	/**
	 * 解释成员范围
	 */
	public static Set<String> analyzeMemberConditionToMember(String dimNumber,
															 Long viewId,
															 List<MemberCondition> memberList,
															 IModelCacheHelper modelCache,
															 MemberPropCache memberPropCache,
															 Map<String, Map<String, Set<String>>> varValues,
															 DynamicObjectCollection varList,
															 boolean onlyLeaf) {
		// 区分真实成员与属性值条件
		List<MemberCondition> realMemberList = memberList.stream()
				.filter(e -> !e.isProp())
				.collect(Collectors.toList());
		// Property conditions are handled after all plain conditions, so their members always come
		// last in the merged list.
		List<MemberCondition> propValueList = memberList.stream()
				.filter(MemberCondition::isProp)
				.collect(Collectors.toList());

		// 处理真实成员
		List<Member> members = new LinkedList<>();
		for (MemberCondition memberCondition : realMemberList) {
			String number = "";
			// A condition whose number is a variable of this dimension is first resolved to
			// concrete member numbers using the supplied variable values and variable list. The
			// formatted message names the dimension and the variable.
			if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimNumber)) {
				String msg = String.format(ResManager.loadKDString("规则上设置的%1$s维度变量%2$s没有设置值，请在规则列表-变量赋值中设置。", "RuleService_1", "epm-eb-olap",
                        new Object[0]), dimNumber, memberCondition.getNumber());
				Set<String> numbers = ReportVarUtil.getRealDimByVar(modelCache.getModelobj().getId(), memberCondition.getNumber(), dimNumber,
						varValues,
						msg,
						varList);
				// Each resolved number is expanded with the same range code as the variable
				// condition itself.
				for (String memberNumber : numbers) {
					String range = memberCondition.getRange();
					// The range string must parse as an int; a null or non-numeric range throws
					// NumberFormatException and aborts the whole call.
					List<Member> currentRangeMembers = modelCache.getMember(dimNumber, viewId, memberNumber, Integer.parseInt(range));
					members.addAll(currentRangeMembers);
				}
			} else {
				number = memberCondition.getNumber();
				String range = memberCondition.getRange();
				List<Member> currentRangeMembers = modelCache.getMember(dimNumber, viewId, number, Integer.parseInt(range));
				members.addAll(currentRangeMembers);
			}
		}

		// 处理属性范围
		if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(propValueList)) {
			List<Member> propMembers = new ArrayList<>(10);
			for (MemberCondition prop : propValueList) {
				// The lookup key is the dimension number joined to the property long number with
				// "!", e.g. dimension "Account" and long number "P1" give "Account!P1".
				CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache.getModelId(), String.join("!", dimNumber, prop.getLongnumber()));
				List<Member> propMemberList = MemberPropCache.getMembersByPropValues(memberPropCache.getModelId(), customPropertyValue);
				propMembers.addAll(propMemberList);
			}
			members.addAll(propMembers);
		}

		// The leaf filter runs after merging, so it also drops non-leaf members found through
		// property values.
		if (onlyLeaf) {
			members = members.stream()
					.filter(Member::isLeaf)
					.collect(Collectors.toList());
		}

		// Collecting into a set removes duplicates when ranges or properties overlap; an empty
		// condition list yields an empty set.
		return members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
	}


	/**
	 * 解释成员范围
	 */
	public static Set<String> analyzeMemberConditionToMember2(String dimNumber,
															  Long viewId,
															  List<kd.epm.eb.common.dao.formula.MemberCondition> memberList,
															  IModelCacheHelper modelCache,
															  MemberPropCache memberPropCache,
															  Map<String, Map<String, Set<String>>> varValues,
															  boolean onlyLeaf) {
		List<kd.epm.eb.common.dao.formula.MemberCondition> realMemberList = memberList.stream()
				.filter(e -> !e.isProp())
				.collect(Collectors.toList());
		List<kd.epm.eb.common.dao.formula.MemberCondition> propValueList = memberList.stream()
				.filter(kd.epm.eb.common.dao.formula.MemberCondition::isProp)
				.collect(Collectors.toList());

		// 处理真实成员
		List<Member> members = new LinkedList<>();
		// Unlike the first method, numbers here are never checked for variables, and the variable
		// values passed in are not read.
		for (kd.epm.eb.common.dao.formula.MemberCondition memberCondition : realMemberList) {
			String number = "";

			number = memberCondition.getNumber();
			String range = memberCondition.getRange();
			// As above, the range must be an integer string or parsing fails.
			List<Member> currentRangeMembers = modelCache.getMember(dimNumber, viewId, number, Integer.parseInt(range));
			members.addAll(currentRangeMembers);

		}

		// 处理属性范围
		if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(propValueList)) {
			List<Member> propMembers = new ArrayList<>(10);
			for (kd.epm.eb.common.dao.formula.MemberCondition prop : propValueList) {
				// Same "dimension!longnumber" key as in the first method.
				CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache.getModelId(), String.join("!", dimNumber, prop.getLongnumber()));
				List<Member> propMemberList = MemberPropCache.getMembersByPropValues(memberPropCache.getModelId(), customPropertyValue);
				propMembers.addAll(propMemberList);
			}
			members.addAll(propMembers);
		}

		if (onlyLeaf) {
			members = members.stream()
					.filter(Member::isLeaf)
					.collect(Collectors.toList());
		}

		// Overlapping ranges and property matches collapse to one number each.
		return members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
	}
}
