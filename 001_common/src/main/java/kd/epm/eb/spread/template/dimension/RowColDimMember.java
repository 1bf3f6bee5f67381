/*
 * Serializable setting for one dimension on a template row or column. It holds the member list,
 * the float and quick-add flags and an optional default parent, and it has a compact text form.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 模板行或列上一个维度的成员设置：成员及范围、是否浮动、是否快速新增及新增成员的默认上级
 */
public class RowColDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Final but mutable: members are added through getMembers and the list is never replaced.
     */
    private final List<IDimensionMember> members = new ArrayList<>(16);
    private boolean isFloat;
    private boolean quickAddNew;
    /**
     * May stay null, in which case toString prints null.
     */
    private IDimensionMember defaultParent;

    public List<IDimensionMember> getMembers() {
        return members;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public void setFloat(boolean isFloat) {
        this.isFloat = isFloat;
    }

    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public IDimensionMember getDefaultParent() {
        return defaultParent;
    }

    public void setDefaultParent(IDimensionMember defaultParent) {
        this.defaultParent = defaultParent;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("float=").append(isFloat).append(", quickAddNew=").append(quickAddNew)
                .append(", defaultParent=").append(defaultParent == null ? null : defaultParent.getNumber()).append(", members=");
        // For example, float true, no parent and members A with scope 2 and B with scope 0 give
        // "float=true, quickAddNew=false, defaultParent=null, members=A 2;B 0;".
        members.forEach(m -> text.append(m.getNumber()).append(' ').append(m.getScope()).append(';'));
        return text.toString();
    }
}
