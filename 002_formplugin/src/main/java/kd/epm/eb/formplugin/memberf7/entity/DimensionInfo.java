/*
 * Holds one dimension of a model: its model id, dimension id, number, name, system flag and member
 * model key, plus an ordered map from view id to view name. One constructor only stores the values
 * it is given. A second looks the dimension up by model and id. A third looks it up by model and
 * number and also loads the views. Only the number-based constructor fills the view map; the other
 * two leave it null unless setViewids is called.
 */
package kd.epm.eb.formplugin.memberf7.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.QFBuilder;

public class DimensionInfo implements Serializable {
    private static final long serialVersionUID = -8448208079002256918L;

    /** 模型id */
    private Long modelId;
    /** 维度id */
    private Long dimensionId;
    /** 维度编码 */
    private String dimensionNumber;
    /** 维度名称 */
    private String dimensionName;
    /** 是否系统维度 */
    private boolean isSysDimension;
    /** 成员模型 */
    private String memberKey;

    //视图id -> 视图名称
    private Map<String,String> viewids;


    /**
     * Runs no query; viewids stays null.
     */
    public DimensionInfo(Long modelId, Long dimensionId,
                         String dimensionNumber, String dimensionName, boolean isSysDimension, String memberKey) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.dimensionNumber = dimensionNumber;
        this.dimensionName = dimensionName;
        this.isSysDimension = isSysDimension;
        this.memberKey = memberKey;
    }

    /**
     * If no row matches, name, number and memberKey stay null and isSysDimension stays false, with
     * no error raised.
     */
    public DimensionInfo(Long modelId, Long dimensionId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        QFBuilder qfb = new QFBuilder("model","=",modelId);
        qfb.add(new QFilter("id","=",dimensionId));
        DynamicObject dimensionObj = QueryServiceHelper.queryOne("epm_dimension", "name,number,membermodel,issysdimension", qfb.toArrays());
        if(dimensionObj != null) {
            this.dimensionName = dimensionObj.getString("name");
            this.dimensionNumber = dimensionObj.getString("number");
            this.memberKey = dimensionObj.getString("membermodel");
            this.isSysDimension = dimensionObj.getBoolean("issysdimension");
        }
    }

    public DimensionInfo(Long modelId, String dimensionNumber) {
        this.modelId = modelId;
        this.dimensionNumber = dimensionNumber;
        QFBuilder qfb = new QFBuilder("model","=",modelId);
        qfb.add(new QFilter("number","=",dimensionNumber));
        // The filter combines model and number, so a number that exists only in another model
        // counts as missing and raises the exception below.
        DynamicObject dimensionObj = QueryServiceHelper.queryOne("epm_dimension","id,name,number,membermodel,issysdimension",qfb.toArrays());
        if(dimensionObj==null) {
            throw new KDBizException(ResManager.loadKDString("维度不存在。", "DimensionInfo_0", "epm-eb-formplugin", new Object[0]));
        }
        this.dimensionName = dimensionObj.getString("name");
        // dimensionId must be set here, before queryView is called below with it.
        this.dimensionId=dimensionObj.getLong("id");
        memberKey = dimensionObj.getString("membermodel");
        // A member model beginning with "bcm_" is replaced by the enum's tree model, but only when
        // the dimension number matches a SysDimensionEnum entry. Otherwise the stored value is
        // kept.
        if (memberKey.startsWith("bcm_")) {
            SysDimensionEnum sysDimensionEnum = SysDimensionEnum.getEnumByNumber(dimensionNumber);
            if (sysDimensionEnum != null) {
                memberKey = sysDimensionEnum.getMemberTreemodel();
            }
        }
        this.isSysDimension = dimensionObj.getBoolean("issysdimension");

        // LinkedHashMap keeps insertion order, so the "0" base view comes first, followed by the
        // custom views in query order.
        viewids = new LinkedHashMap<>(16);
        // The base view label embeds dimensionName, which is why the name is loaded before this
        // line.
        viewids.put("0",ResManager.loadResFormat("基准视图%1", "DimensionInfo_1", "epm-eb-formplugin", new Object[] { dimensionName }));
        queryView(modelId,dimensionId,viewids);
    }

    /**
     * 查询维度自定义视图表
     */
    private void queryView(long modelId,long dimensionId,Map<String,String> viewids){
        // Adds each view row of this model and dimension to the map passed in, as id to name. A
        // repeated id overwrites the earlier entry.
        QFBuilder qfb = new QFBuilder("model","=",modelId);
        qfb.add("dimension","=",dimensionId);
        DynamicObjectCollection view = QueryServiceHelper.query("eb_dimensionview", "id,name", qfb.toArray());
        if(view != null){
            for (DynamicObject dy : view) {
                viewids.put(dy.getString("id"), dy.getString("name"));
            }
        }
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public boolean isSysDimension() {
        return isSysDimension;
    }

    public void setSysDimension(boolean sysDimension) {
        isSysDimension = sysDimension;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    /**
     * Returns the stored map itself rather than a copy, so callers that change it also change this
     * object.
     */
    public Map<String,String> getViewids() {
        return viewids;
    }

    public void setViewids(Map<String,String> viewids) {
        this.viewids = viewids;
    }
}
