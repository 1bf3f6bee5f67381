/*
 * Builds a template model from a template row by copying the row's base columns into a BgTemplate
 * and parsing its data column with that base info attached. It also tests whether a cell carries a
 * dimension property.
 */
package kd.epm.eb.spread.report.excel.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * 模板行（eb_templateentity）解析为模板
 */
public class TemplateHelper {

    /**
     * The result's getModelId comes from the JSON's modelId, while its base info holds the row's
     * model column; the two are read separately.
     */
    public static ITemplateModel parseTemplateModel(DynamicObject template) {
        BgTemplate baseInfo = new BgTemplate();
        baseInfo.setModelID(template.getLong("model"));
        baseInfo.setDatasetID(template.getLong("dataset"));
        baseInfo.setNumber(template.getString("number"));
        baseInfo.setName(template.getString("name"));
        baseInfo.setTemplatetype(template.getInt("templatetype"));
        baseInfo.setVarBase(template.getString("varbaseforeb"));
        baseInfo.setDataunit(template.getString("dataunit"));
        return TemplateModelJSONUtil.parseITemplateModel(template.getString("data"), baseInfo);
    }

    /**
     * 显示维度属性的单元格（附加信息 property 为其属性）
     */
    public static boolean checkPropertyCell(ECell cell) {
        // Any non-null value stored under that key qualifies, and the value is not inspected.
        return cell.getUserObject("property") != null;
    }
}
