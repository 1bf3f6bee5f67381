/*
 * Plain bean with a single name field; Lombok generates its getter and setter.
 */
package kd.epm.eb.common.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 预算控制体系的维度
 */
@Getter
@Setter
public class Dimension {

    private String name;
}
