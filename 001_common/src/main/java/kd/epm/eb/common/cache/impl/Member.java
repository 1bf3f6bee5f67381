package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * 维度成员
 */
public class Member extends BaseCache {

    private static final long serialVersionUID = 1L;

    Member parent;

    private final List<Member> children = new ArrayList<>(10);

    public Member(Long id, String number, String name) {
        super(id, number, name);
    }

    public List<Member> getChildren() {
        return children;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    void addChild(Member child) {
        child.parent = this;
        children.add(child);
    }
}
