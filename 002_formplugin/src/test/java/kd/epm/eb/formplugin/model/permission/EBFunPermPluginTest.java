/*
 * Checks that the function-permission form, opened over one BG model and one BGMD model, puts the
 * budget apps' numbers in the page cache under FormShowParam_appNum. It also checks that the form
 * sets the model dimension and the right flag on its show parameter and shows the dimension field.
 * Selecting rows of orglist then replaces the cached list with the apps of the clicked row's model
 * type.
 */
package kd.epm.eb.formplugin.model.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

class EBFunPermPluginTest {

    @Test
    void offersBudgetAppsThenTheClickedModelsApps() {
        // Clearing first leaves exactly the two models below, so orglist row 0 is the BG model and
        // row 1 the BGMD model, as the later selections expect.
        DataStore.clear();
        DataStore.insert("epm_model", Map.of("number", "M1", "name", "BG", "reporttype", ApplicationTypeEnum.BG.getIndex()));
        DataStore.insert("epm_model", Map.of("number", "M2", "name", "BGMD", "reporttype", ApplicationTypeEnum.BGMD.getIndex()));

        FormView view = Host.open("eb_funpermission", new HashMap<>());
        assertEquals("eb,bgmd,bgc,bgm,bgbd", view.getPageCache().get("FormShowParam_appNum"));
        assertEquals("DIM_EPM_MODEL", view.getFormShowParameter().getCustomParam("FormShowParam_dimension"));
        assertTrue(view.getFormShowParameter().isHasRight());
        assertEquals(true, view.getStates().get("dim_num.visible"));

        Host.select(view, "orglist", List.of(1));
        assertEquals("bgmd,bgm,bgc,bgbd", view.getPageCache().get("FormShowParam_appNum"));
        Host.select(view, "orglist", List.of(0));
        assertEquals("eb,bgc", view.getPageCache().get("FormShowParam_appNum"));
        // with two rows selected, the clicked (last) row's model counts
        Host.select(view, "orglist", List.of(0, 1));
        assertEquals("bgmd,bgm,bgc,bgbd", view.getPageCache().get("FormShowParam_appNum"));
    }
}
