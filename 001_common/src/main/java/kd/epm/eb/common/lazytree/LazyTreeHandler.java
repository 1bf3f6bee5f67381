package kd.epm.eb.common.lazytree;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 懒加载树表格的行内容
 */
public interface LazyTreeHandler<T extends LazyTreeNode> {

    /**
     * 填写节点所在行；parentRow 是上级节点的行，根节点为空
     */
    void fillRow(DynamicObject row, T node, DynamicObject parentRow);
}
