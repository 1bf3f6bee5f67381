/*
 * Pairs a viewpoint dimension with the single member the template fixes for it.
 */
package kd.epm.eb.spread.template.viewpointdim;

import java.io.Serializable;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 模板的视点维度及其固定成员
 */
public interface IViewPointDimensionEntry extends Serializable {

    IDimension getDimension();

    IDimensionMember getMember();
}
