/*
 * Holds one examine item: a member key, the dataset it belongs to and a string-to-string member
 * map, plus two flags set after construction.
 */
package kd.epm.eb.common.examine.bo;

import java.util.Map;

public class ExamineItem {
    private Long datasetId;

    private String memberKey;

    /**
     * Both flags start false, relate by the primitive default.
     */
    private boolean left = false;

    private boolean relate;

    private Map<String, String> members;

    /**
     * Stores the caller's map itself, not a copy, so later changes to it show through getMembers.
     */
    public ExamineItem(String memberKey, Long datasetId, Map<String, String> members) {
        this.memberKey = memberKey;
        this.datasetId = datasetId;
        this.members = members;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public boolean isLeft() {
        return left;
    }

    public void setLeft(boolean left) {
        this.left = left;
    }

    public boolean isRelate() {
        return relate;
    }

    public void setRelate(boolean relate) {
        this.relate = relate;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public Map<String, String> getMembers() {
        return members;
    }
}
