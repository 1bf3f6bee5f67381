/*
 * Task helpers. isTaskClosed reads a task's enable flag and status. getOrgAndChildren walks the
 * organization tree level by level from one org, running one query per level, and collects the ids
 * in discovery order.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 任务执行公共方法
 */
public class BgTaskExecuteHelper {

    /**
     * 任务（eb_task）不存在、已禁用或已完成时为关闭
     */
    public static boolean isTaskClosed(Long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne("eb_task", "enable,status", new QFilter("id", "=", taskId).toArray());
        // A missing task, a disabled task, or a status string equal to the completed state's
        // number all count as closed.
        return task == null || !task.getBoolean("enable") || BgTaskStateEnum.COMPLETED.getNumber().equals(task.getString("status"));
    }

    /**
     * 组织及其所有下级组织的 id
     */
    public static Set<Long> getOrgAndChildren(Long orgId) {
        // LinkedHashSet keeps discovery order: the starting org first, then each deeper level in
        // turn.
        Set<Long> orgIds = new LinkedHashSet<>(16);
        Set<Long> level = new HashSet<>(16);
        level.add(orgId);
        // addAll returns false once a level adds nothing new, which ends the loop. Example: org 1
        // with children 2 and 3, where 2 has child 4, gives levels {1}, {2, 3}, {4}, then an empty
        // level, so the result is 1, 2, 3, 4 (order within a level follows the HashSet).
        while (orgIds.addAll(level)) {
            Set<Long> children = new HashSet<>(16);
            for (DynamicObject row : QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id",
                    new QFilter("parent", "in", level).toArray())) {
                children.add(row.getLong("id"));
            }
            // Dropping ids already seen stops a parent cycle from looping forever.
            children.removeAll(orgIds);
            level = children;
        }
        return orgIds;
    }
}
