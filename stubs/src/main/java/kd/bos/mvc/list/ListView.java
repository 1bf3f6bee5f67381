// Stand-in for the host platform's ListView: the page of a list form. Its bill list ("billlistap") shows the rows of
// the listed entity that the list's filters select: the show parameter's filter, the common filter columns
// ("filters" of the form's metadata: field names; a column on "x.name" filters "x.id") with their values, the filter a
// plug-in sets on the bill list, and what the plug-ins add in setFilter.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {

    public static final String BILL_LIST = "billlistap";

    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

    public ListView(ListShowParameter showParameter) {
        super(showParameter, showParameter.getBillFormId());
        controlTypes.putIfAbsent(BILL_LIST, "BillList");
        JSONArray filters = meta.getJSONArray("filters");
        if (filters != null) {
            filters.forEach(f -> commonFilterColumns.add(new CommonFilterColumn(f.toString())));
        }
    }

    public String getBillFormId() {
        return getEntityId();
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /** Sets up the filter container, then loads the list. */
    public void initList() {
        FilterContainerInitArgs args = new FilterContainerInitArgs(commonFilterColumns);
        fire(IListPlugin.class, p -> p.filterContainerInit(args));
        refresh();
    }

    /** The user searches with a value in a common filter column, then the list loads again. */
    public void fireFilterSearch(String fieldName, String value) {
        commonFilterColumns.stream().filter(c -> c.getFieldName().equalsIgnoreCase(fieldName))
                .forEach(c -> ((CommonFilterColumn) c).setDefaultValue(value));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(
                new SearchClickEvent(this, new ArrayList<>()), new ListFilterParameter(columnFilters(), null));
        fire(IListPlugin.class, p -> p.filterContainerSearchClick(args));
        refresh();
    }

    private List<QFilter> columnFilters() {
        List<QFilter> filters = new ArrayList<>();
        for (FilterColumn c : commonFilterColumns) {
            String value = ((CommonFilterColumn) c).getDefaultValue();
            if (value != null && !value.isEmpty()) {
                String field = c.getFieldName();
                filters.add(new QFilter(field.endsWith(".name") ? field.substring(0, field.length() - 5) + ".id" : field, "=", value));
            }
        }
        return filters;
    }

    /** Loads the list's rows through the merged filters and the plug-ins' setFilter. */
    @Override
    public void refresh() {
        List<QFilter> merged = new ArrayList<>(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        merged.addAll(columnFilters());
        BillList billList = getControl(BILL_LIST);
        if (billList.getFilter() != null) {
            merged.add(billList.getFilter());
        }
        SetFilterEvent e = new SetFilterEvent(billList, merged);
        fire(IListPlugin.class, p -> p.setFilter(e));
        billList.getSetFilterListeners().stream().filter(l -> !getPlugins().contains(l)).forEach(l -> l.setFilter(e));
        List<QFilter> all = new ArrayList<>(merged);
        all.addAll(e.getQFilters());
        List<DynamicObject> rows = DataStore.find(getBillFormId(), all.toArray(new QFilter[0]), e.getOrderBy());
        billList.setRows(rows);
        record(BILL_LIST + ".rows", rows.stream().map(DynamicObject::getPkValue).toList());
    }
}
