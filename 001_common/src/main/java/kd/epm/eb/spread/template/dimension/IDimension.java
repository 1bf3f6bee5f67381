/*
 * Identifies a template dimension by number and names the entity that holds its members.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;

/**
 * 模板上的维度
 */
public interface IDimension extends Serializable {

    String getNumber();

    /** 成员实体编码 */
    String getMemberModel();
}
