package kd.epm.eb.formplugin.report.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;

/**
 * 报表查询列表页面
 */
public class ReportQueryListPagePlugin extends AbstractFormPlugin {

    /** 状态页签的标签标识 */
    public static final Collection<String> LAB_KEYS = Arrays.stream(ReportQueryStatusEnum.values())
            .map(ReportQueryStatusEnum::getLabKey).collect(Collectors.toList());
}
