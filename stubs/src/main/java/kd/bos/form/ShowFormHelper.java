// Stand-in for the host platform's ShowFormHelper: builds the show parameter of an entity's list, or of a mobile
// tree-list picker of an entity from the picker parameter of a field (its filters and selected rows carried over).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** The show parameter of the list of the entity (a picker when isLookUp; f7Style unused here). */
    public static FormShowParameter createShowListForm(String entityNumber, Boolean isLookUp, int f7Style, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entityNumber);
        parameter.setLookUp(isLookUp);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }

    public static FormShowParameter createCustomMobileTreeListF7ShowForm(String entityNumber, ListShowParameter f7Parameter,
                                                                         String primaryField, int pageRow) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityNumber);
        parameter.setListFilterParameter(f7Parameter.getListFilterParameter());
        parameter.setListSelectedRowCollection(f7Parameter.getListSelectedRowCollection());
        parameter.setCustomParam("primaryField", primaryField);
        parameter.setCustomParam("pageRow", pageRow);
        return parameter;
    }
}
