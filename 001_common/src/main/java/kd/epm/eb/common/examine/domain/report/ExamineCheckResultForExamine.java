/*
 * Carries the outcome of checking one examine relation: its id and number, the overall result, and
 * the per-item results. sameMembers and diffDimensions split the dimensions into those fixed for
 * every row and those iterated per item. The examineDto, sameMembers, diffDimensions,
 * memberKeyUsedDimMap and item-list fields have the same names and types as those in
 * ExamineReportOtherInfo. This lets the two hold the same content, and each value is passed in by
 * reference through its setter.
 */
package kd.epm.eb.common.examine.domain.report;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

/**
 * 单个勾稽关系的校验结果
 */
public class ExamineCheckResultForExamine {

    private Long examineId;

    private String examineNumber;

    /**
     * Overall result, null until set; compare candidates with ExamineCheckResultEnum.worse, which
     * treats a null current value as better than any result.
     */
    private ExamineCheckResultEnum examineCheckResultEnum;

    private Map<String, Object> examineDto;

    /**
     * 所有行相同的成员 <维度编码, 成员编码>
     */
    private Map<String, String> sameMembers;

    /**
     * 迭代的维度，顺序与结果项的迭代成员一致
     */
    private List<String> diffDimensions;

    private Map<String, List<String>> memberKeyUsedDimMap;

    /**
     * The list passed to the setter is stored by reference, so later changes to it show through
     * the getter.
     */
    private List<ExamineCheckResultItem> examineCheckResultItemList;

    public Long getExamineId() {
        return examineId;
    }

    public void setExamineId(Long examineId) {
        this.examineId = examineId;
    }

    public String getExamineNumber() {
        return examineNumber;
    }

    public void setExamineNumber(String examineNumber) {
        this.examineNumber = examineNumber;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public void setExamineCheckResultEnum(ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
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
