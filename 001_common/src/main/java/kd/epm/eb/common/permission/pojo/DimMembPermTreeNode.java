/*
 * Tree node holding a member id, a member number and a child list. The getter returns the live
 * list, which is how builders append children. The permission tree's root uses id 0 and the
 * dimension number.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 带数据权限的成员树节点
 */
public class DimMembPermTreeNode {

    private final Long membId;

    private final String membNumber;

    private final List<DimMembPermTreeNode> children = new ArrayList<>(10);

    public DimMembPermTreeNode(Long membId, String membNumber) {
        this.membId = membId;
        this.membNumber = membNumber;
    }

    public Long getMembId() {
        return membId;
    }

    public String getMembNumber() {
        return membNumber;
    }

    public List<DimMembPermTreeNode> getChildren() {
        return children;
    }
}
