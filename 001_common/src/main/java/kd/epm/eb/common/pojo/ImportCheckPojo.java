/*
 * Immutable pairing of the form view that started an import with its import data. Both are set
 * only in the constructor.
 */
package kd.epm.eb.common.pojo;

import kd.bos.form.IFormView;

/**
 * 引入校验参数：发起引入的页面与引入数据
 */
public class ImportCheckPojo {

    private IFormView formView;

    private ImportPojo importPojo;

    public ImportCheckPojo(IFormView formView, ImportPojo importPojo) {
        this.formView = formView;
        this.importPojo = importPojo;
    }

    public IFormView getFormView() {
        return formView;
    }

    public ImportPojo getImportPojo() {
        return importPojo;
    }
}
