/*
 * Display step describing how many detail rows to query, how to show and fill them, and which
 * fields to lay out. It also holds default page-dimension members keyed by dimension number.
 * selectQuote scans the field layouts and reads each show field as an id. It records the id as a
 * referenced dimension group or condition depending on the field type; other field types add
 * nothing.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.utils.IDUtils;

@JsonTypeName("ShowLayout")
public class ShowLayout extends FunctionStepData {
    private static final long serialVersionUID = 3276247496279347329L;

    /**
     * 查询的明细条数
     */
    private int showAmount;

    /**
     * 显示方式
     */
    private String showWay;

    /**
     * 填充方式
     */
    private String fillWay;

    /**
     * 填充方式名称
     */
    private String fillWayText;

    /**
     * 布局字段定义
     */
    private List<FieldLayout> fieldLayoutList;

    /**
     * 页面维度成员的默认值，key是维度编码，value是成员id
     */
    private Map<String, Long> pageDimMembers = new HashMap<>(16);

    public int getShowAmount() {
        return showAmount;
    }

    public void setShowAmount(int showAmount) {
        this.showAmount = showAmount;
    }

    public String getShowWay() {
        return showWay;
    }

    public void setShowWay(String showWay) {
        this.showWay = showWay;
    }

    public String getFillWay() {
        return fillWay;
    }

    public void setFillWay(String fillWay) {
        this.fillWay = fillWay;
    }

    /**
     * Created lazily and kept, so selectQuote can iterate even after null was set.
     */
    public List<FieldLayout> getFieldLayoutList() {
        if(fieldLayoutList == null){
            fieldLayoutList = new ArrayList<>(16);
        }
        return fieldLayoutList;
    }

    public void setFieldLayoutList(List<FieldLayout> fieldLayoutList) {
        this.fieldLayoutList = fieldLayoutList;
    }

    @Override
    @JSONField(serialize = false, deserialize = false)
    public FunctionStepEnum getStepType() {
        return FunctionStepEnum.SHOWSETTING;
    }

    public String getFillWayText() {
        return fillWayText;
    }

    public void setFillWayText(String fillWayText) {
        this.fillWayText = fillWayText;
    }

    @Override
    public void selectQuote(VarQuoteInfo quoteInfo) {
        getFieldLayoutList().forEach(fieldLayout -> {
            // Putting the constant first means a null field type counts as no match instead of
            // throwing.
            if(FieldTypeEnum.DIMGROUP.getValue().equals(fieldLayout.getFieldType())){
                // For dimension-group and condition fields, the show field holds the referenced id
                // as text, converted here to a Long.
                quoteInfo.addDimGroupId(IDUtils.toLong(fieldLayout.getShowField()));
            }else if(FieldTypeEnum.CONDITION.getValue().equals(fieldLayout.getFieldType())){
                quoteInfo.addConditionId(IDUtils.toLong(fieldLayout.getShowField()));
            }
        });
    }

    /**
     * Returns the live map, so changes made through it show up in this step.
     */
    public Map<String, Long> getPageDimMembers() {
        return pageDimMembers;
    }

    /**
     * A repeated dimension number replaces the earlier member id.
     */
    public void addPageDimMember(String dimNum, Long memberId) {
        this.pageDimMembers.put(dimNum, memberId);
    }
}
