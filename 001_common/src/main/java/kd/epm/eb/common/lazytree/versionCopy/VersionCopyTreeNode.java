/*
 * A LazyTreeNode subtype that also carries execution records, each a map from column name to
 * value. The list starts empty and is filled through getRecords, which returns the live list.
 */
package kd.epm.eb.common.lazytree.versionCopy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.lazytree.LazyTreeNode;

/**
 * 版本复制组织树的节点：组织成员与它的执行记录（executor、executetime、status、msg，新的在前）
 */
public class VersionCopyTreeNode extends LazyTreeNode {

    private static final long serialVersionUID = 1L;

    private final List<Map<String, Object>> records = new ArrayList<>(4);

    public VersionCopyTreeNode(Long id, String name, VersionCopyTreeNode parent) {
        super(id, name, parent);
    }

    public List<Map<String, Object>> getRecords() {
        return records;
    }
}
