package kd.epm.eb.formplugin.templateImport;

/**
 * 模板导出插件（此处只用作日志名）
 */
public class ExportTemplatePlugin {
}
