/*
 * Describes a template column that pairs a column key with a bill field name. The title starts as
 * the key until setTitle replaces it, and mustInput defaults to false.
 */
package kd.epm.eb.business.billimpexp.col;

/**
 * 引入模板的一列，对应单据的一个字段
 */
public class ExcelCol {

    private final String key;

    private final String field;

    private String title;

    private boolean mustInput;

    public ExcelCol(String key, String field) {
        this.key = key;
        this.field = field;
        // Without setTitle, the header shows the raw key, such as account.number.
        this.title = key;
    }

    /**
     * 列标识，如 adjustdata、account.number
     */
    public String getKey() {
        return key;
    }

    public String getField() {
        return field;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
