/*
 * Builds alter commands that set each dimension member's storage type and aggregation factors in
 * the Shrek cube. Leaf members become Stored with no factors, while non-leaf members become
 * DynamicCalc and aggregate their eligible children with operators from getOperator. The
 * collection method reads the cube's current members once and feeds each member through the
 * per-member method into one shared item list. That method calls the factor builder for non-leaf
 * members. All items go out in a single alter command, and a failure of that command is logged
 * rather than thrown.
 */
package kd.epm.eb.common.shrek.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggOperators;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.service.interfaces.IDynamicCalc;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;

/**
 * Description
 * <p>
 * DynamicCalc 维度成员动态聚合策略。
 *
 */
public class DynamicCalc implements IDynamicCalc {
    /**
     * Only records failures of the alter command, so callers of the collection method never see
     * those exceptions.
     */
    private final static Log log = LogFactory.getLog(DynamicCalc.class);

    /**
     * Runs the verify checks before the empty test, so an empty collection still passes
     * verification and then returns without contacting the cube. isAccount is true only for the
     * Account dimension of a model where isModelByEB is false; it turns on the dataset filter in
     * the factor builder.
     */
    @Override
    public void syncDynamicCalc(Model model, OlapConnection conn, String cubeNumber,
        String dimension, Collection<Member> members) {
        verifyElement(conn);
        verifyDimensions(dimension);
        verifyMembers(members);
        if (members.size() == 0) {
            return;
        }

        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.alter);
        meta.setMetadataType(MetadataTypes.Member);
        meta.setOwnerUniqueName(cubeNumber + "." + dimension);
        // The member set is fetched once and shared by every per-member call, where it filters out
        // children the cube does not yet have.
        Set<String> existMember = ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn, cubeNumber, dimension, true);

        List<MetadataItem> items = meta.getItems();

        boolean isAccount = !model.isModelByEB() && SysDimensionEnum.Account.getNumber().equals(dimension);
        for (Member member : members) {
            syncDynamicCalc(member, isAccount, existMember, items);
        }

        // Items stays empty only if every member in the collection was null, and then no command
        // is sent.
        if (!items.isEmpty()) {
            ShrekIdCodeUtils.setTraceInfo(meta, null);
            OlapCommand command = null;
            try {
                command = new OlapCommand(conn, meta);
                command.executeNonQuery();
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    /**
     * Appends exactly one item for each non-null member; a null member or a null list adds
     * nothing.
     */
    @Override
    public void syncDynamicCalc(Member member, boolean isAccount,
        Set<String> existMember, List<MetadataItem> items) {
        if (member == null || items == null) {
            return;
        }

        MemberMetadataItem item = new MemberMetadataItem(member.getNumber());
        // 处理成员的叶子和非叶子聚合
        if (member.isLeaf()) {
            item.setStorageType(MemberStorageTypes.Stored);
            item.setFactors(Collections.emptyList());
        } else {
            item.setStorageType(MemberStorageTypes.DynamicCalc);
            // 设置新的子成员
            item = syncDynamicCalc(member, item, existMember, isAccount);
        }
        items.add(item);
    }

    /**
     * Builds the factor list from the member's children in order. A child is dropped if
     * existMembers is non-null and lacks its lowercased number, if its number repeats, if it
     * carries the skip operator, or, for a non-root Account member, if its dataset differs from
     * the parent's. Example: children A with add, B with subtract and C with skip give factors A
     * PLUS and B SUBTRACT.
     */
    @Override
    public MemberMetadataItem syncDynamicCalc(Member member, MemberMetadataItem item, Set<String> existMembers, boolean isAccount) {
        if (member == null || item == null) {
            return item;
        }

        // The Account root itself aggregates children from every dataset; only members below it
        // apply the dataset filter.
        boolean isRoot = isAccount && SysDimensionEnum.Account.getNumber().equals(member.getNumber());

        List<AggFactorMetadataItem> aggItems = Lists.newArrayListWithCapacity(member.getChildren().size());
        Set<String> existChild = Sets.newHashSetWithExpectedSize(member.getChildren().size());
        int in = member.getChildren().size();
        for (int i = 0; i < in; i++) {
            Member _child = member.getChildren().get(i);
            // The child number is lowercased before lookup, so it matches only if the
            // existing-member set holds lowercase names; a null set turns this filter off.
            if (existMembers != null && !existMembers.contains(_child.getNumber().toLowerCase())) {
                continue;
            }
            // 科目维度非根成员只聚合同一数据集的子成员
            if (isAccount && !isRoot) {
                if (!_child.getDatasetId().equals(member.getDatasetId())) {
                    continue;
                }
            }
            // 去重
            if (!existChild.add(_child.getNumber())) {
                continue;
            }

            AggOperators _operator = getOperator(_child);
            // 不参与汇总
            if(_operator.equals(AggOperators.NoConsolidationInCurrentDimension)) {
                continue;
            }
            aggItems.add(new AggFactorMetadataItem(_child.getNumber(), _operator));
        }
        if(!aggItems.isEmpty()) {
            item.repairFactors(aggItems);
        } else {
            //会清空原来的聚合从维集合
            item.setFactors(aggItems);
        }


        return item;
    }
}
