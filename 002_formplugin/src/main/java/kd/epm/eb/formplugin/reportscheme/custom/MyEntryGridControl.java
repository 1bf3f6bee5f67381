/*
 * Entry grid that reads schemecondition from its form model and casts it to DynamicObject, so an
 * unset value comes back as null.
 */
package kd.epm.eb.formplugin.reportscheme.custom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;

/**
 * 报表编制列表的报表表格，知道所属的编报方案
 */
public class MyEntryGridControl extends EntryGrid {

    /**
     * 页面上选中的编报方案（schemecondition）
     */
    public DynamicObject getSchemeObj() {
        return (DynamicObject) getModel().getValue("schemecondition");
    }
}
