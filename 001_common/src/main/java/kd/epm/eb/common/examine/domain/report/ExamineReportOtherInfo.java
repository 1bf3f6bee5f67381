/*
 * Plain getter and setter bean for the otherinfo payload. It holds the examine definition map, the
 * members shared by all rows, the iterated dimensions, a map of string keys to dimension lists,
 * and the result items. Its fields match those of ExamineCheckResultForExamine by name and type.
 * The no-argument constructor and public accessors let a JSON mapper read and write every field.
 */
package kd.epm.eb.common.examine.domain.report;

import java.util.List;
import java.util.Map;

/**
 * 勾稽报告明细中以JSON保存的信息（otherinfo）
 */
public class ExamineReportOtherInfo {

    private Map<String, Object> examineDto;

    /**
     * Dimension number mapped to member number, for members that are identical in every row.
     */
    private Map<String, String> sameMembers;

    /**
     * The order matters: it must match the order of the iterated members inside each result item.
     */
    private List<String> diffDimensions;

    private Map<String, List<String>> memberKeyUsedDimMap;

    private List<ExamineCheckResultItem> examineCheckResultItemList;

    public Map<String, Object> getExamineDto() {
        return examineDto;
    }

    public void setExamineDto(Map<String, Object> examineDto) {
        this.examineDto = examineDto;
    }

    public Map<String, String> getSameMembers() {
        return sameMembers;
    }

    public void setSameMembers(Map<String, String> sameMembers) {
        this.sameMembers = sameMembers;
    }

    public List<String> getDiffDimensions() {
        return diffDimensions;
    }

    public void setDiffDimensions(List<String> diffDimensions) {
        this.diffDimensions = diffDimensions;
    }

    public Map<String, List<String>> getMemberKeyUsedDimMap() {
        return memberKeyUsedDimMap;
    }

    public void setMemberKeyUsedDimMap(Map<String, List<String>> memberKeyUsedDimMap) {
        this.memberKeyUsedDimMap = memberKeyUsedDimMap;
    }

    public List<ExamineCheckResultItem> getExamineCheckResultItemList() {
        return examineCheckResultItemList;
    }

    public void setExamineCheckResultItemList(List<ExamineCheckResultItem> examineCheckResultItemList) {
        this.examineCheckResultItemList = examineCheckResultItemList;
    }
}
