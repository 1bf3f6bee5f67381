/*
 * Contract for pages that run task toolbar commands: they supply their form view and the current
 * model id.
 */
package kd.epm.eb.formplugin.task.command;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 运行工具栏命令的页面：任务执行页、报表编制列表
 */
public interface IBgTaskExecutePlugin extends IFormPlugin {

    IFormView getView();

    Long getModelId();
}
