/*
 * Pairs one column setting's id and name with its AnalysePreColType. All three fields start as
 * null and change only through the setters.
 */
package kd.epm.eb.common.execanalyse;

/**
 * 执行分析方案的列设置
 */
public class SchemeColSetting {

    private Long id;

    private String name;

    private AnalysePreColType colType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AnalysePreColType getColType() {
        return colType;
    }

    public void setColType(AnalysePreColType colType) {
        this.colType = colType;
    }
}
