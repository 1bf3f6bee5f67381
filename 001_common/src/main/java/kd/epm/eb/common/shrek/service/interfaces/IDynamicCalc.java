package kd.epm.eb.common.shrek.service.interfaces;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.olap.dataSources.AggOperators;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.AggOprtEnum;

/**
 * Description: 
 * <p>
 * IDynamicCalc 维度成员动态聚合策略。
 *
 */
public interface IDynamicCalc extends IShrekVerify {
    /**
     * 维度成员动态聚合策略同步。
     *
     * @param model 主数据上下文缓存
     * @param conn Shrek操作上下文对象
     * @param cubeNumber 立方体号
     * @param dimension   维度
     * @param members  被同步维度成员集合
     */
    void syncDynamicCalc(Model model, OlapConnection conn, String cubeNumber,
        String dimension, Collection<Member> members);
    /**
     * 维度成员动态聚合策略同步。
     *
     * @param member  被同步的维度成员
     * @param isAccount   是否是维度：科目
     * @param existMember   Shrek当前维度成员集合
     * @param items 被同步维度集合
     */
    void syncDynamicCalc(Member member, boolean isAccount, Set<String> existMember, List<MetadataItem> items);

    /**
     * 维度成员动态聚合策略同步。
     *
     * @param member  被同步的维度成员
     * @param item   成员元数据
     * @param existMembers   Shrek当前维度成员集合
     * @param isAccount   是否是维度：科目
     *
     */
    MemberMetadataItem syncDynamicCalc(Member member, MemberMetadataItem item, Set<String> existMembers, boolean isAccount);
    /**
     * 
     * Description 获取默认聚合策略
     * @param member
     * @return AggOperators
     */
    default AggOperators getOperator(Member member) {
		// A null member or an unrecognised aggregation sign falls back to addition, so only
		// explicit subtract and skip signs change the operator.
		if (member == null) {
			return AggOperators.PLUS;
		}
		String aggType = member.getAggType();
		// The sign constants are compared first, so a null aggregation type gives addition instead
		// of an exception.
		if (AggOprtEnum.ADD.getSign().equals(aggType)) {
			return AggOperators.PLUS;
		} else if (AggOprtEnum.SUBSTRACT.getSign().equals(aggType)) {
			return AggOperators.SUBTRACT;
		} else if (AggOprtEnum.SKIP.getSign().equals(aggType)) {
			// This value tells the caller to leave the child out of its parent's factors.
			return AggOperators.NoConsolidationInCurrentDimension;
		}

		return AggOperators.PLUS;
	}
}
