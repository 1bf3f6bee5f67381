/*
 * Describes a column whose cell holds a base-data number. Its key is the field plus ".number", so
 * field "account" gives key "account.number" while the field stays "account".
 */
package kd.epm.eb.business.billimpexp.col;

/**
 * 基础资料列：按编码找到基础资料
 */
public class BaseDataCol extends ExcelCol {

    private final String baseEntity;

    /**
     * Defaults to true, so columns share one query unless this is switched off.
     */
    private boolean combineQ = true;

    public BaseDataCol(String field, String baseEntity) {
        super(field + ".number", field);
        this.baseEntity = baseEntity;
    }

    public String getBaseEntity() {
        return baseEntity;
    }

    /**
     * 同一基础资料的各列是否合并成一次查询（共用过滤条件）；为 false 时本列单独查询
     */
    public boolean isCombineQ() {
        return combineQ;
    }

    public void setCombineQ(boolean combineQ) {
        this.combineQ = combineQ;
    }
}
