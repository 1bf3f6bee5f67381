/*
 * Writes each organization's name, number and record count, then copies every key of its first
 * record into the row column with the same name.
 */
package kd.epm.eb.common.lazytree.versionCopy;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.lazytree.LazyTreeHandler;

/**
 * 版本复制组织行：组织与最近一次执行（执行人、时间、状态、信息）及执行次数
 */
public class VersionCopyLazyTreeHandler implements LazyTreeHandler<VersionCopyTreeNode> {

    public VersionCopyLazyTreeHandler(IDataModel model) {
    }

    @Override
    public void fillRow(DynamicObject row, VersionCopyTreeNode node, DynamicObject parentRow) {
        row.set("orgname", node.getName());
        row.set("orgnumber", node.getNumber());
        row.set("times", node.getRecords().size());
        if (!node.getRecords().isEmpty()) {
            // Records are newest first, so index 0 is the latest run; with no records the
            // execution columns stay unset.
            Map<String, Object> last = node.getRecords().get(0);
            last.forEach(row::set);
        }
    }
}
