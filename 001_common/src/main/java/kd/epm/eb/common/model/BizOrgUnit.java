/*
 * Plain bean with a single name field; Lombok generates its getter and setter.
 */
package kd.epm.eb.common.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 预算控制组织
 */
@Getter
@Setter
public class BizOrgUnit {

    private String name;
}
