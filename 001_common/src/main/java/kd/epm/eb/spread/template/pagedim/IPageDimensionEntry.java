/*
 * Pairs a page dimension with the members offered for it, each carrying its own scope.
 */
package kd.epm.eb.spread.template.pagedim;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 模板的页面维度及其可选成员（成员带范围）
 */
public interface IPageDimensionEntry extends Serializable {

    IDimension getDimension();

    List<IDimensionMember> getMembers();
}
