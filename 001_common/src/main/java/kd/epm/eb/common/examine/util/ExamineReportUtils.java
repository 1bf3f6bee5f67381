/*
 * Collects, for each failed examine rule, the full dimension member combinations of the child rows
 * behind its no-pass items, and tests whether an annotated cell matches an examine row.
 * getNoPassMemberGroup filters the report down to NoPass items and walks their row trees through
 * addChildRow. It builds one key per qualifying row in the dataset's dimension order, resolving
 * each member from the row's differing members, then the rule's shared members, then the item's
 * iteration list indexed by the rule's differing dimension order.
 */
package kd.epm.eb.common.examine.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultRow;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ExamineReportUtils {

    /**
     * Returns one group per rule that has at least one item whose main row is NoPass; the whole
     * report, and any single rule, in the NoExamine or Pass state yields nothing.
     */
    public static List<ExamineCheckMemGroup> getNoPassMemberGroup(Long modelId, Long datasetId, ExamineCheckReport examineCheckReport) {
        ExamineCheckResultEnum examineCheckResultEnum = examineCheckReport.getExamineCheckResultEnum();
        if (examineCheckResultEnum == ExamineCheckResultEnum.NoExamine || examineCheckResultEnum == ExamineCheckResultEnum.Pass) {
            return Collections.emptyList();
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        // Every key built below follows this dataset dimension order, so key positions line up
        // with dimNums.
        String[] dimNums = dimensionList.stream().map(BaseCache::getNumber).toArray(String[]::new);

        List<ExamineCheckResultForExamine> examineCheckResultForExamineList = examineCheckReport.getExamineCheckResultForExamineList();
        List<ExamineCheckMemGroup> noPassExamineCheckMemGroup = Lists.newArrayListWithExpectedSize(examineCheckResultForExamineList.size());

        List<ExamineCheckResultRow> relateItemRows = new ArrayList<>(16);
        Set<String> memberKeys = Sets.newHashSetWithExpectedSize(1024);
        StringBuilder sb = new StringBuilder();
        for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckResultForExamineList) {
            ExamineCheckResultEnum childEnum = examineCheckResultForExamine.getExamineCheckResultEnum();
            if (childEnum == ExamineCheckResultEnum.NoExamine || childEnum == ExamineCheckResultEnum.Pass) {
                continue;
            }

            List<ExamineCheckResultItem> examineCheckResultItemList = examineCheckResultForExamine.getExamineCheckResultItemList();
            List<ExamineCheckResultItem> noPassItem = examineCheckResultItemList.stream().filter(item -> {
                ExamineRowCheckResultEnum checkResult = item.getMainRow().getCheckResult();
                return checkResult == ExamineRowCheckResultEnum.NoPass;
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(noPassItem)) {
                continue;
            }

            // The group is added before any keys are set, so a rule whose no-pass items have no
            // qualifying child rows still appears, with an empty key list.
            ExamineCheckMemGroup examineCheckMemGroup = new ExamineCheckMemGroup(dimNums, examineCheckResultForExamine.getExamineNumber());
            noPassExamineCheckMemGroup.add(examineCheckMemGroup);

            Map<String, String> sameMembers = examineCheckResultForExamine.getSameMembers();
            List<String> diffDimensions = examineCheckResultForExamine.getDiffDimensions();
            // Maps each differing dimension to its position, which indexes an item's iteration
            // member list; for diffDimensions [Period, Entity], Entity maps to 1.
            Map<String, Integer> diffDimNumMap = Maps.newHashMapWithExpectedSize(diffDimensions.size());
            for (int i = 0; i < diffDimensions.size(); i++) {
                diffDimNumMap.put(diffDimensions.get(i), i);
            }

            // Cleared once per rule, not per item, so keys accumulate over all no-pass items of
            // the rule and duplicate combinations collapse.
            memberKeys.clear();
            for(ExamineCheckResultItem examineCheckResultItem:noPassItem){
                List<String> itrMemberList = examineCheckResultItem.getItrMemberList();
                relateItemRows.clear();
                List<ExamineCheckResultRow> childRows = examineCheckResultItem.getChildRows();
                for (ExamineCheckResultRow childRow : CollectionUtils.emptyIfNull(childRows)) {
                    addChildRow(childRow, relateItemRows);
                }

                for (ExamineCheckResultRow relateItemRow : relateItemRows) {
                    Map<String, String> diffMembers = relateItemRow.getDiffMembers();
                    // Example: dimensions [Entity, Account, Period], diffMembers {Account: A1},
                    // sameMembers {Entity: E1}, diffDimensions [Period] and itrMemberList [P1]
                    // give E1|A1|P1.
                    sb.setLength(0);
                    for (Dimension dimension : dimensionList) {
                        String memNumber = diffMembers.get(dimension.getNumber());
                        if (StringUtils.isEmpty(memNumber)) {
                            memNumber = sameMembers.get(dimension.getNumber());
                            if (StringUtils.isEmpty(memNumber)) {
                                Integer index = diffDimNumMap.get(dimension.getNumber());
                                memNumber = itrMemberList.get(index);
                            }
                        }
                        sb.append(memNumber).append('|');
                    }
                    // Drops the separator appended after the last dimension.
                    sb.setLength(sb.length() - 1);
                    memberKeys.add(sb.toString());
                }
                // Runs after every item, so each call replaces the group's keys with all keys
                // gathered so far for the rule; the last call holds every no-pass item's keys,
                // split back into member arrays.
                List<String[]> collect = memberKeys.stream().map(memberKey -> memberKey.split("\\|")).collect(Collectors.toList());
                examineCheckMemGroup.setMemberKeys(collect);
            }
        }
        return noPassExamineCheckMemGroup;
    }

    /**
     * Depth-first pre-order walk; a row is collected only with a member key, non-empty differing
     * members and the intersection flag, but rows failing that test are still descended into.
     */
    private static void addChildRow(ExamineCheckResultRow row, List<ExamineCheckResultRow> relateItemRows) {
        if (StringUtils.isNotEmpty(row.getMemberKey()) && MapUtils.isNotEmpty(row.getDiffMembers())
                && row.isIntersection()) {
            relateItemRows.add(row);
        }
        List<ExamineCheckResultRow> childRows = row.getChildRows();
        if (CollectionUtils.isNotEmpty(childRows)) {
            for (ExamineCheckResultRow childRow : childRows) {
                addChildRow(childRow, relateItemRows);
            }
        }
    }

    /**
     * 批注单元格与校验行是否关联，在关注点维度内
     */
    public static boolean checkRelate(Map<String, String> cell, ExamineItem examineItem, Map<String, Set<String>> iterScope) {
        // A dimension the item fixes must match exactly; for any other dimension the cell member
        // must lie in that dimension's iteration scope, and a missing scope accepts any member. An
        // empty cell returns true.
        Map<String, String> members = examineItem.getMembers();
        for (Map.Entry<String, String> entry : cell.entrySet()) {
            String dimNumber = entry.getKey();
            String cellMemNumber = entry.getValue();
            String itemMemNumber = members.get(dimNumber);
            if (itemMemNumber == null) {
                Set<String> scopeMembers = iterScope.get(dimNumber);
                if (scopeMembers == null || scopeMembers.contains(cellMemNumber)) {
                    continue;
                }
                return false;
            }
            if (!cellMemNumber.equals(itemMemNumber)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 批注单元格与校验行是否关联，在关注点维度内
     */
    public static boolean checkRelate(Map<String, String> cell, Map<String, String> sameMembers,
                                      Map<String, Integer> diffDimNumMap, List<String> itrMemberList, Map<String, String> diffMembers) {
        // Looks up shared members before differing members, the reverse of getNoPassMemberGroup,
        // then falls back to the iteration list; returns false at the first mismatch and true for
        // an empty cell.
        for (Map.Entry<String, String> entry : cell.entrySet()) {
            String dimNumber = entry.getKey();
            String cellMemNumber = entry.getValue();

            String memNumber = sameMembers.get(dimNumber);
            if (StringUtils.isEmpty(memNumber)) {
                memNumber = diffMembers.get(dimNumber);
                if (StringUtils.isEmpty(memNumber)) {
                    Integer integer = diffDimNumMap.get(dimNumber);
                    memNumber = itrMemberList.get(integer);
                }
            }

            if (!cellMemNumber.equals(memNumber)) {
                return false;
            }
        }
        return true;
    }
}
