/*
 * Node of the Excel-side template catalog tree: a category with its own reports in templates and
 * its sub-categories in childerns, so the whole catalog is a recursive structure of these nodes.
 * parentId links a node upward and childerns links it downward, and the setters do not keep the
 * two in step.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.util.List;

/**
 * Excel 端报表目录的一个模板分类节点：分类下的报表及下级分类
 */
public class TemplateCatalog {

    private Long id;
    private String name;
    private String number;
    private String longNumber;
    /**
     * Primitive int, so an unset desq reads as 0.
     */
    private int desq;
    private Long parentId;
    /**
     * Both lists start null, and the setters store the given list itself, so changes to the
     * caller's list show up in this node.
     */
    private List<ExcelReportList> templates;
    private List<TemplateCatalog> childerns;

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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getDesq() {
        return desq;
    }

    public void setDesq(int desq) {
        this.desq = desq;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public List<ExcelReportList> getTemplates() {
        return templates;
    }

    public void setTemplates(List<ExcelReportList> templates) {
        this.templates = templates;
    }

    public List<TemplateCatalog> getChilderns() {
        return childerns;
    }

    public void setChilderns(List<TemplateCatalog> childerns) {
        this.childerns = childerns;
    }
}
