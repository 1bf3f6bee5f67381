/*
 * Defines the report functions that templates can use; ORDER is the sole constant. Each constant
 * carries an ordered array of setup steps and localized name and specification texts, which are
 * loaded from their bridges each time a getter is called. Lookup by constant name returns null
 * when nothing matches.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @Description: 函数定义
 */
public enum FunctionEnum {
    /**
     * Steps run in this array order: member filter, then sort way, then show setting.
     */
    ORDER(new FunctionStepEnum[]{
            FunctionStepEnum.MEMBERFILTER,FunctionStepEnum.SORTWAY,FunctionStepEnum.SHOWSETTING},
            new MultiLangEnumBridge("ORDER函数","FunctionEnum_1","epm-eb-common"),
            new MultiLangEnumBridge("按条件过滤成员范围，并按照指定排序方式显示","FunctionEnum_1","epm-eb-common"))
            ;

    private FunctionStepEnum[] steps;
    private MultiLangEnumBridge nameBridge;
    private MultiLangEnumBridge specificationBridge;


    FunctionEnum(FunctionStepEnum[] steps, MultiLangEnumBridge name, MultiLangEnumBridge specification) {
        this.steps = steps;
        this.nameBridge = name;
        this.specificationBridge = specification;
    }

    public FunctionStepEnum[] getSteps() {
        return steps;
    }

    public String getSpecification() {
        return specificationBridge.loadKDString();
    }

    public String getName() {
        return nameBridge.loadKDString();
    }
    /**
     * Matches name() exactly and case-sensitively, so "ORDER" finds ORDER but "order" returns
     * null; a null fullName also returns null, since equals(null) is false.
     */
    public static FunctionEnum getFunctionEnumByFullName(String fullName) {
        for(FunctionEnum functionEnum:FunctionEnum.values()) {
            if(functionEnum.name().equals(fullName)) {
                return functionEnum;
            }
        }
        return null;
    }
}
