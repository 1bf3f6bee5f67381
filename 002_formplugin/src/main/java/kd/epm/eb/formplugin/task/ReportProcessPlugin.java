/*
 * Builds the template model for one report process. It reads the template that the process record
 * references, fills the basic template info (using the model id given to the constructor), and
 * parses the template's stored JSON layout into an ITemplateModel.
 */
package kd.epm.eb.formplugin.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * 页面中打开的报表（报表实例）：其模板模型
 */
public class ReportProcessPlugin {

    private final Long reportProcessId;

    private final Long modelId;

    public ReportProcessPlugin(Long reportProcessId, Long modelId) {
        this.reportProcessId = reportProcessId;
        this.modelId = modelId;
    }

    /**
     * 报表实例所用模板（eb_templateentity）的模板模型，报表不存在时为空
     */
    public ITemplateModel getTemplateModel() {
        // A single query on the report process reaches the template fields through its template
        // reference; the aliases let the getters below use short names.
        DynamicObject template = QueryServiceHelper.queryOne("eb_reportprocess",
                "template.id id,template.number number,template.name name,template.templatetype templatetype,template.dataset dataset,template.data data",
                new QFilter("id", "=", reportProcessId).toArray());
        // No report process with this id gives null, so callers must handle a missing model.
        if (template == null) {
            return null;
        }
        BgTemplate baseInfo = new BgTemplate();
        baseInfo.setId(template.getLong("id"));
        // The model id comes from the constructor, not from the template row.
        baseInfo.setModelID(modelId);
        baseInfo.setDatasetID(template.getLong("dataset"));
        baseInfo.setNumber(template.getString("number"));
        baseInfo.setName(template.getString("name"));
        baseInfo.setTemplatetype(template.getInt("templatetype"));
        String data = template.getString("data");
        // Empty or missing layout data is parsed as an empty JSON object, so the parser always
        // gets valid JSON.
        return TemplateModelJSONUtil.parseITemplateModel(StringUtils.isEmpty(data) ? "{}" : data, baseInfo);
    }
}
