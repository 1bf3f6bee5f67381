/*
 * Gathers every option of the member range dialog in one serializable object. Every field is
 * non-transient, so Java serialization writes all of them, lists and filters included. When unset,
 * pattern is NORMAL, showView and returnDataByCancel are true, other flags false and references
 * null.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * 成员范围选择界面的打开参数（Base64 序列化后作为 parameter 传入）
 */
public class RangeF7Param implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setRangeType is called; no default range type is chosen here.
     */
    private F7RangeTypeEnum rangeType;
    /** 可选范围（RangeEnum 的整数值），第一个为默认 */
    private List<String> userRange;
    /**
     * Defaults to NORMAL, index "0", when setPattern is never called.
     */
    private F7PatternEnum pattern = F7PatternEnum.NORMAL;
    /** Base64 序列化的 RowColDimMember，回显及取消时返回 */
    private String memberInfo;
    /**
     * checkFloat and enableView start false, unlike showView below.
     */
    private boolean checkFloat;
    private boolean enableView;
    /**
     * True by default, so isShowView reports true until setShowView(false) is called.
     */
    private boolean showView = true;
    /** 父页面缓存已选成员及视图的标识 */
    private String sign;
    /** 固定的范围，设置后不可修改 */
    private RangeEnum defaultRange;
    private boolean singleSelect;
    /**
     * Also true by default; it turns off only if a caller sets it false.
     */
    private boolean returnDataByCancel = true;
    /** 只允许选择的成员 id */
    private List<Long> idQfilter;
    /**
     * Held as text, not a boolean; null when unset.
     */
    private String isNeedVar;
    private boolean needPermCheck;
    /**
     * Typed with the formula-package MemberCondition subclass, so plain f7 MemberCondition objects
     * cannot be added to this list.
     */
    private List<MemberCondition> con_list;
    private Long bizModelId;
    private List<QFilter> qFilters;
    private boolean queryDecompose;
    private boolean openProperty;
    private boolean multiVariable;
    /**
     * Serialized with the other fields, so a stored callback that is not serializable makes
     * encoding this object fail.
     */
    private CloseCallBack closeCallBack;

    public F7RangeTypeEnum getRangeType() {
        return rangeType;
    }

    public void setRangeType(F7RangeTypeEnum rangeType) {
        this.rangeType = rangeType;
    }

    /**
     * Returns the stored list itself, not a copy; an entry "50" stands for RangeEnum.ALL and "10"
     * for ONLY.
     */
    public List<String> getUserRange() {
        return userRange;
    }

    public void setUserRange(List<String> userRange) {
        this.userRange = userRange;
    }

    public F7PatternEnum getPattern() {
        return pattern;
    }

    public void setPattern(F7PatternEnum pattern) {
        this.pattern = pattern;
    }

    public String getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(String memberInfo) {
        this.memberInfo = memberInfo;
    }

    public boolean isCheckFloat() {
        return checkFloat;
    }

    public void setCheckFloat(boolean checkFloat) {
        this.checkFloat = checkFloat;
    }

    public boolean isEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public boolean isShowView() {
        return showView;
    }

    public void setShowView(boolean showView) {
        this.showView = showView;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public RangeEnum getDefaultRange() {
        return defaultRange;
    }

    public void setDefaultRange(RangeEnum defaultRange) {
        this.defaultRange = defaultRange;
    }

    public boolean isSingleSelect() {
        return singleSelect;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    public boolean isReturnDataByCancel() {
        return returnDataByCancel;
    }

    public void setReturnDataByCancel(boolean returnDataByCancel) {
        this.returnDataByCancel = returnDataByCancel;
    }

    /**
     * Returns the stored list; it stays null if setIdQfilter is never called.
     */
    public List<Long> getIdQfilter() {
        return idQfilter;
    }

    public void setIdQfilter(List<Long> idQfilter) {
        this.idQfilter = idQfilter;
    }

    public String getIsNeedVar() {
        return isNeedVar;
    }

    public void setIsNeedVar(String isNeedVar) {
        this.isNeedVar = isNeedVar;
    }

    public boolean isNeedPermCheck() {
        return needPermCheck;
    }

    public void setNeedPermCheck(boolean needPermCheck) {
        this.needPermCheck = needPermCheck;
    }

    /**
     * Returns the stored list itself, so changes made through it show in this object.
     */
    public List<MemberCondition> getCon_list() {
        return con_list;
    }

    public void setCon_list(List<MemberCondition> con_list) {
        this.con_list = con_list;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public boolean isQueryDecompose() {
        return queryDecompose;
    }

    public void setQueryDecompose(boolean queryDecompose) {
        this.queryDecompose = queryDecompose;
    }

    public boolean isOpenProperty() {
        return openProperty;
    }

    public void setOpenProperty(boolean openProperty) {
        this.openProperty = openProperty;
    }

    public void setMultiVariable(boolean multiVariable) {
        this.multiVariable = multiVariable;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
