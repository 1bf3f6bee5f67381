/*
 * Plain bean for a number, name and creator; Lombok generates the getters and setters.
 */
package kd.epm.eb.common.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 预算控制体系
 */
@Getter
@Setter
public class BizModel {

    private String number;

    private String name;

    private String creator;
}
