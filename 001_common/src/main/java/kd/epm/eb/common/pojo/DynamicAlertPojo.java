/*
 * Mutable parameter bean for a dynamic alert page: a size style plus two title texts, all null
 * until set.
 */
package kd.epm.eb.common.pojo;

/**
 * 动态提示框参数
 */
public class DynamicAlertPojo {

    /**
     * Page height and width. The StylePojo setters chain, so the style can be built in one
     * expression.
     */
    private StylePojo stylePojo;

    /**
     * 页面标题
     */
    private String pageTitleString;

    /**
     * 提示内容标题
     */
    private String titleString;

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    public String getPageTitleString() {
        return pageTitleString;
    }

    public void setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
    }

    public String getTitleString() {
        return titleString;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }
}
