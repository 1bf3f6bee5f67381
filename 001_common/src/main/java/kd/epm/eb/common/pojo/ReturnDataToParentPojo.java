/*
 * Mutable bean that carries one String, the clicked button key, back to the parent page.
 */
package kd.epm.eb.common.pojo;

/**
 * 子页面返回给父页面的数据：typeString为用户点击的按钮标识，如btnok
 */
public class ReturnDataToParentPojo {

    private String typeString;

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }
}
