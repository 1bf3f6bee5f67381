package kd.epm.eb.formplugin.reportscheme.command;

import kd.epm.eb.formplugin.task.ReportProcessPlugin;

/**
 * 按编报方案编制报表的页面
 */
public interface IReportBySchemePlugin {

    /**
     * 当前打开的报表
     */
    ReportProcessPlugin getReportProcessPlugin();
}
