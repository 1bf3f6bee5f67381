/*
 * check opens a form view of a test entity with the given name and number. It then calls
 * saveValidate on a SaveCheck that supplies that view, a model id and a record id, and returns the
 * first error message, or null when there is none. The cases cover a blank name, the number rule
 * and duplicate numbers within a model.
 */
package kd.epm.eb.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SaveCheckTest {

    private static final String ENTITY = "eb_savecheck_test";

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    /**
     * A null pkId stands for a record that is not yet saved.
     */
    private static String check(String name, String number, Long modelId, Long pkId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(ENTITY);
        IFormView view = new FormView(param);
        view.getModel().setValue("name", name);
        view.getModel().setValue("number", number);
        return new SaveCheck() {
            public IFormView getView() {
                return view;
            }

            public Long getModelId() {
                return modelId;
            }

            public Long getPkId() {
                return pkId;
            }
        }.saveValidate();
    }

    @Test
    void saveValidateGivesFirstError() {
        DynamicObject saved = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        saved.set("name", "Travel");
        saved.set("number", "D001");
        saved.set("model", 10L);
        SaveServiceHelper.save(new DynamicObject[]{saved});
        long savedId = saved.getLong("id");

        // D-01 also breaks the number rule, but the whitespace-only name is reported first.
        assertEquals("名称或编码不允许为纯空格。", check("   ", "D-01", 10L, null));
        // The expected text comes from NumberCheckUtils itself, so the test does not restate it.
        // The name Travel already exists, yet only the number rule is reported.
        assertEquals(NumberCheckUtils.checkNumberRule("D-01"), check("Travel", "D-01", 10L, null));
        // A different name with a number already used in model 10 gives the duplicate message.
        assertEquals("编码已存在，请重新输入。", check("Other", "D001", 10L, null));
        // the record itself and other models do not count as duplicates
        assertNull(check("Travel", "D001", 10L, savedId));
        assertNull(check("Travel", "D001", 20L, null));
    }
}
