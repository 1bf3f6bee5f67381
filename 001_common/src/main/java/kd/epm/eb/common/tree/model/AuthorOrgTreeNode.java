/*
 * A LazyTreeNode for organizations, built from an id, a name and a parent node.
 */
package kd.epm.eb.common.tree.model;

import kd.epm.eb.common.lazytree.LazyTreeNode;

/**
 * 用户有权限的组织树的节点
 */
public class AuthorOrgTreeNode extends LazyTreeNode {

    /**
     * Fixes the version of the serialized form.
     */
    private static final long serialVersionUID = 1L;

    public AuthorOrgTreeNode(Long id, String name, AuthorOrgTreeNode parent) {
        super(id, name, parent);
    }
}
