/*
 * Plain bean with a number and a name; Lombok generates the accessors.
 */
package kd.epm.eb.common.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 预算控制体系的维度成员
 */
@Getter
@Setter
public class Member {

    private String number;

    private String name;
}
