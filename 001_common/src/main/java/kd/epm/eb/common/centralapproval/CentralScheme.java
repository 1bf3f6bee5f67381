/*
 * Holds one central approval scheme. The scalar fields have getters and setters. The entity
 * members, account members and approver ids live in collections created empty with the object and
 * returned directly, so callers fill them in place.
 */
package kd.epm.eb.common.centralapproval;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Member;

/**
 * 归口方案：编码、名称、业务模型、归口组织、状态，及审批组织、审批科目和审批人
 */
public class CentralScheme {

    private String number;

    private String name;

    private Long bizRangeId;

    private Long centralEntity;

    /**
     * Boxed, so it stays null until set.
     */
    private Boolean status;

    private final List<Member> entityMembers = new ArrayList<>(16);

    private final List<Member> accountMembers = new ArrayList<>(16);

    /**
     * A set, so adding the same approver id twice keeps one entry, and insertion order is not
     * kept.
     */
    private final Set<Long> approvers = new HashSet<>(16);

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getBizRangeId() {
        return bizRangeId;
    }

    public void setBizRangeId(Long bizRangeId) {
        this.bizRangeId = bizRangeId;
    }

    public Long getCentralEntity() {
        return centralEntity;
    }

    public void setCentralEntity(Long centralEntity) {
        this.centralEntity = centralEntity;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public List<Member> getEntityMembers() {
        return entityMembers;
    }

    public List<Member> getAccountMembers() {
        return accountMembers;
    }

    public Set<Long> getApprovers() {
        return approvers;
    }
}
