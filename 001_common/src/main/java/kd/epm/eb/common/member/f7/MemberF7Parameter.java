/*
 * Collects the options for opening a member F7. The form id, model id and dimension number are
 * fixed at construction, while the business model id, view id and boolean switches can change. By
 * default canSelectRoot is true, the other flags are false, busModelId is 0 and viewId is null.
 * customFilters starts empty and grows only through addCustomFilter, while getCustomFilters
 * exposes the live list. As a Serializable class, all its fields, including the QFilter entries,
 * are serialized with it.
 */
package kd.epm.eb.common.member.f7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 成员F7的打开参数：F7表单、体系、维度、业务模型、能否选根成员、附加的成员过滤
 */
public class MemberF7Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String formId;

    private final Long modelId;

    private final String dimensionNumber;

    private long busModelId;

    /**
     * This is the only switch that is on by default.
     */
    private boolean canSelectRoot = true;

    private final List<QFilter> customFilters = new ArrayList<>(4);

    private boolean showAnalyseMember;

    private boolean enableView;

    /**
     * Boxed and null by default, unlike busModelId, which is a primitive that starts at 0.
     */
    private Long viewId;

    private boolean onlySelLeaf;

    public MemberF7Parameter(String formId, Long modelId, String dimensionNumber) {
        this.formId = formId;
        this.modelId = modelId;
        this.dimensionNumber = dimensionNumber;
    }

    public String getFormId() {
        return formId;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public long getBusModelId() {
        return busModelId;
    }

    public void setBusModelId(long busModelId) {
        this.busModelId = busModelId;
    }

    public boolean isCanSelectRoot() {
        return canSelectRoot;
    }

    public void setCanSelectRoot(boolean canSelectRoot) {
        this.canSelectRoot = canSelectRoot;
    }

    public List<QFilter> getCustomFilters() {
        return customFilters;
    }

    public void addCustomFilter(QFilter filter) {
        customFilters.add(filter);
    }

    public boolean isShowAnalyseMember() {
        return showAnalyseMember;
    }

    public void setShowAnalyseMember(boolean showAnalyseMember) {
        this.showAnalyseMember = showAnalyseMember;
    }

    public boolean isEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public boolean isOnlySelLeaf() {
        return onlySelLeaf;
    }

    public void setOnlySelLeaf(boolean onlySelLeaf) {
        this.onlySelLeaf = onlySelLeaf;
    }
}
