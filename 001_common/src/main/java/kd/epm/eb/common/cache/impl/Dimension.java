package kd.epm.eb.common.cache.impl;

/**
 * 维度，持有基准视图的成员树
 */
public class Dimension extends BaseCache {

    private static final long serialVersionUID = 1L;

    private final MemberTree tree = new MemberTree();

    public Dimension(Long id, String number, String name) {
        super(id, number, name);
    }

    MemberTree getTree() {
        return tree;
    }

    public Member getMember(String number) {
        return tree.getMember(number);
    }

    public Member getMember(Long id) {
        return tree.getMember(id);
    }
}
