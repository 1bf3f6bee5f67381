/*
 * Serializable option set shared by member-selection dialogs and extended by the tree and
 * left-tree parameter classes; flags start false and the data-set list starts null.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;
import java.util.List;

/**
 * 成员选择界面的打开参数
 */
public class BaseF7Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 科目维可选的数据集 */
    private List<Long> dataSetIds;

    /** 是否显示借贷方向 */
    private boolean showDrcrdirect;

    /** 是否由按钮打开（不记录视图） */
    private boolean openByButto;

    /**
     * Returns the stored list itself, not a copy, so changes made through it show in this object.
     */
    public List<Long> getDataSetIds() {
        return dataSetIds;
    }

    public void setDataSetIds(List<Long> dataSetIds) {
        this.dataSetIds = dataSetIds;
    }

    public boolean isShowDrcrdirect() {
        return showDrcrdirect;
    }

    public void setShowDrcrdirect(boolean showDrcrdirect) {
        this.showDrcrdirect = showDrcrdirect;
    }

    public boolean isOpenByButto() {
        return openByButto;
    }

    public void setOpenByButto(boolean openByButto) {
        this.openByButto = openByButto;
    }
}
