/*
 * Holds an approval plan's name, fixed at construction.
 */
package kd.epm.eb.common.centralapproval.entity;

/**
 * 审批方案
 */
public class ApprovePlanDto {

    private final String name;

    public ApprovePlanDto(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
