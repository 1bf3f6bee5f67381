// Stand-in for the host platform's part in running forms, for the launcher and for tests: loads the stores, sets the
// user, opens a form from metadata/<formId>.json (its plug-ins attached by class name, the opening events raised)
// and plays the user's actions on the open view, whose records tell what the plug-ins did.
package kd.bos.launch;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.DataStore;

public final class Host {

    /** The page whose field the last step edited, if it was an edit. */
    private static FormView edited;

    private Host() {
    }

    /**
     * Loads {"<entity>": [rows], "sql": {"<table>": [rows]}, "olap": {"<server URL>": {"<cube>": {"dimensions": [...],
     * "cells": [[members..., value]]}}}} into the data store, the SQL database and the OLAP server.
     */
    public static String data(Path file) throws IOException {
        JSONObject data = JSON.parseObject(Files.readString(file, StandardCharsets.UTF_8));
        StringJoiner loaded = new StringJoiner(", ");
        for (String name : data.keySet()) {
            if ("sql".equals(name)) {
                JSONObject tables = data.getJSONObject(name);
                for (String table : tables.keySet()) {
                    List<Map<String, Object>> rows = new ArrayList<>();
                    tables.getJSONArray(table).forEach(r -> rows.add((JSONObject) r));
                    DB.insertRows(table, rows);
                    loaded.add(table + " " + rows.size());
                }
            } else if ("olap".equals(name)) {
                JSONObject servers = data.getJSONObject(name);
                for (String url : servers.keySet()) {
                    JSONObject cubes = servers.getJSONObject(url);
                    cubes.keySet().forEach(c -> loaded.add("cube " + c + " " + cube(url, c, cubes.getJSONObject(c))));
                }
            } else {
                JSONArray rows = data.getJSONArray(name);
                rows.forEach(r -> DataStore.insert(name, (JSONObject) r));
                loaded.add(name + " " + rows.size());
            }
        }
        return "loaded " + loaded;
    }

    /**
     * Creates the cube (measure FMONEY, its "dimensions", each with default member "<dim>None") on the OLAP server of
     * the URL and saves its "cells", each [member per dimension..., value]; returns the number of cells.
     */
    private static int cube(String url, String cube, JSONObject spec) {
        OlapConnection conn = new OlapConnection("Data Source=" + url + ";Initial Catalog=" + cube + ";");
        conn.setUserName("launcher");
        conn.Open();
        List<String> dims = spec.getJSONArray("dimensions").toJavaList(String.class);
        meta(conn, MetadataTypes.Cube, cube, null, null);
        meta(conn, MetadataTypes.Measure, "FMONEY", cube, null);
        dims.forEach(d -> meta(conn, MetadataTypes.Dimension, d, cube, d + "None"));
        SaveCommandInfo save = new SaveCommandInfo();
        save.addDimensions(dims.toArray(new String[0]));
        save.setMeasures(new String[]{"FMONEY"});
        OlapDataWriter writer = new OlapCommand(conn, save).CreateWriter();
        JSONArray cells = spec.getJSONArray("cells");
        for (Object c : cells) {
            JSONArray cell = (JSONArray) c;
            String[] members = new String[dims.size()];
            for (int i = 0; i < members.length; i++) {
                members[i] = cell.getString(i);
            }
            writer.write(members, new Object[]{cell.get(members.length)});
        }
        writer.close();
        conn.Close();
        return cells.size();
    }

    private static void meta(OlapConnection conn, MetadataTypes type, String name, String owner, String defaultMember) {
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setMetadataType(type);
        meta.setAction(CommandTypes.create);
        meta.setName(name);
        meta.setOwnerUniqueName(owner);
        meta.setDefaultMemberName(defaultMember);
        new OlapCommand(conn, meta).executeNonQuery();
    }

    public static void user(long userId) {
        RequestContext.get().setCurrUserId(userId);
    }

    /**
     * Opens the form (in the app its metadata's "app" names): a form with a bill list control is a list of its "entity". Raises setView, initialize,
     * registerListener, preOpenForm, loadCustomControlMetas, getEntityType, then afterCreateNewData (the values set there raise
     * no change events; or loads custom param "pkId" from the entity), beforeBindData and afterBindData; a list then sets up its
     * filters and loads its rows, a report list (metadata "dataplugin") has its data plug-in query the rows.
     */
    public static FormView open(String formId, Map<String, Object> params) {
        return open(formId, params, null);
    }

    /**
     * Opens the form from the parent page (none if null), as that page's plug-ins show it; a picker form (metadata
     * "picker": true) gets a list show parameter, as its callers open it with. Opened with no params, a form the parent
     * page has shown (showForm) opens with the show parameter the parent built (its params, caption, close callback).
     */
    public static FormView open(String formId, Map<String, Object> params, FormView parent) {
        JSONObject meta = EntityMetadataCache.loadMeta(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata/" + formId + ".json");
        }
        String entity = meta.getString("entity");
        boolean list = meta.getJSONObject("controls") != null && meta.getJSONObject("controls").containsValue("BillList");
        FormShowParameter shown = parent == null || !params.isEmpty() ? null : parent.getShownForms().stream()
                .filter(p -> formId.equals(p.getFormId())).reduce((x, y) -> y).orElse(null);
        FormShowParameter parameter = shown != null ? shown
                : list || meta.getBooleanValue("picker") ? new ListShowParameter() : new FormShowParameter();
        if (shown == null) {
            parameter.setFormId(formId);
            parameter.setCustomParams(params);
            parameter.setAppId(meta.getString("app"));
        }
        parameter.setParentPageId(parent == null ? null : parent.getPageId());
        FormView view;
        if (list) {
            if (entity != null) {
                ((ListShowParameter) parameter).setBillFormId(entity);
            }
            view = new ListView((ListShowParameter) parameter);
        } else if (meta.containsKey("dataplugin")) {
            view = new ReportView(parameter);
        } else {
            view = new FormView(parameter, entity == null ? formId : entity);
        }
        JSONArray plugins = meta.getJSONArray("plugins");
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            view.addPlugin(plugins.getString(i));
        }
        run(view, () -> {
            view.fire(IFormPlugin::initialize);
            view.fire(p -> p.registerListener(view.event()));
            PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
            view.fire(p -> p.preOpenForm(preOpen));
            if (preOpen.isCancel()) {
                view.note("open cancelled: " + preOpen.getCancelMessage());
                return;
            }
            LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
            view.fire(p -> p.loadCustomControlMetas(metas));
            GetEntityTypeEventArgs entityType = new GetEntityTypeEventArgs((MainEntityType) view.getModel().getDataEntity().getDataEntityType());
            view.fire(p -> p.getEntityType(entityType));
            if (entityType.getNewEntityType() != null) {
                ((FormDataModel) view.getModel()).setEntityType(entityType.getNewEntityType());
            }
            if (parameter.getCustomParam("pkId") != null) {
                ((FormDataModel) view.getModel()).load(parameter.getCustomParam("pkId"), view.getEntityId());
            } else {
                // new data is made in the model's init state: what the plug-ins set raises no change events
                view.getModel().beginInit();
                view.fire(p -> p.afterCreateNewData(view.event()));
                view.getModel().endInit();
            }
            view.fire(p -> p.beforeBindData(view.event()));
            view.fire(p -> p.afterBindData(view.event()));
            view.drawControls();
            if (view instanceof ListView) {
                ((ListView) view).initList();
            }
            if (view instanceof ReportView) {
                ((ReportView) view).refresh();
            }
        });
        return view;
    }

    /** The user enters a value in a field (of entry row "row" for an entry field). */
    public static void set(FormView view, String field, Object value, int row) {
        edited = null;
        act(view, () -> view.getModel().setValue(field, value, row));
        edited = view;
    }

    /** The user opens the picker (F7) of a reference field. */
    public static void f7(FormView view, String field) {
        act(view, () -> control(view, field, BasedataEdit.class).fireF7(0));
    }

    public static void click(FormView view, String key) {
        act(view, () -> control(view, key, Control.class).fireClick());
    }

    public static void item(FormView view, String itemKey) {
        act(view, () -> view.fireItemClick(itemKey));
    }

    /**
     * The user selects rows: entry grid rows by index, bill list rows by primary key (the last one clicked); on a
     * tree, ticks nodes by id; on a tab, its page by key.
     */
    public static void select(FormView view, String key, List<?> rowsOrIds) {
        if (view.getControl(key) instanceof Tab) {
            act(view, () -> ((Tab) view.getControl(key)).activeTab(String.valueOf(rowsOrIds.get(0))));
            return;
        }
        if (view.getControl(key) instanceof TreeView) {
            act(view, () -> ((TreeView) view.getControl(key)).fireCheck(rowsOrIds.stream().map(String::valueOf).toList()));
            return;
        }
        Control control = control(view, key, AbstractGrid.class);
        if (control instanceof BillList) {
            BillList list = (BillList) control;
            act(view, () -> {
                list.selectIds(rowsOrIds);
                int[] selected = list.getSelectRows();
                if (selected.length > 0) {
                    list.entryRowClick(selected[selected.length - 1]);
                }
            });
        } else {
            act(view, () -> ((EntryGrid) control).fireSelect(rowsOrIds.stream().mapToInt(r -> ((Number) r).intValue()).toArray()));
        }
    }

    /** The user expands a tree node by id, or in a tree grid the row of that index. */
    public static void expand(FormView view, String key, String nodeId) {
        Control control = view.getControl(key);
        if (control instanceof TreeEntryGrid) {
            TreeNodeEvent e = new TreeNodeEvent(control, null, null);
            e.setRowKey(Integer.parseInt(nodeId));
            act(view, () -> view.fire(TreeNodeQueryListener.class, p -> p.queryTreeNodeChildren(e)));
        } else {
            act(view, () -> control(view, key, TreeView.class).fireExpand(nodeId));
        }
    }

    /** An event of a control that is not a click: on a selected list, "remove" of an item's value or "removeall". */
    public static void custom(FormView view, String key, String event, Object args) {
        F7SelectedList list = control(view, key, F7SelectedList.class);
        act(view, () -> list.fireRemove("removeall".equals(event) ? null : args));
    }

    /** The user clicks a tree node. */
    public static void node(FormView view, String key, String nodeId) {
        act(view, () -> control(view, key, TreeView.class).fireNodeClick(nodeId));
    }

    /** The user enters text in a search box. */
    public static void search(FormView view, String key, String text) {
        act(view, () -> control(view, key, Search.class).fireEnter(text));
    }

    /** The user double-clicks a row of a grid. */
    public static void dblclick(FormView view, String key, int row) {
        act(view, () -> control(view, key, AbstractGrid.class).fireCellDoubleClick(row));
    }

    /** The user clicks a hyperlink cell; on a list form the list plug-ins hear it first and may cancel. */
    public static void link(FormView view, String key, String field, int row) {
        AbstractGrid grid = control(view, key, AbstractGrid.class);
        act(view, () -> {
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(grid, field, row));
            if (grid instanceof BillList) {
                ((BillList) grid).setFocusRow(row);
                view.fire(IListPlugin.class, p -> p.billListHyperLinkClick(args));
            }
            if (!args.isCancel()) {
                grid.fireHyperLinkClick(field, row);
            }
        });
    }

    /**
     * The user uploads the file to an attachment panel: it is kept as a temporary file and handed over as the
     * attachment {"url": ..., "name": ...}.
     */
    public static void upload(FormView view, String key, Path file) throws IOException {
        AttachmentPanel panel = control(view, key, AttachmentPanel.class);
        try (InputStream in = Files.newInputStream(file)) {
            String name = file.getFileName().toString();
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, 5000);
            act(view, () -> panel.fireUpload(new Object[]{Map.of("url", url, "name", name)}));
        }
    }

    public static void op(FormView view, String operateKey) {
        act(view, () -> view.invokeOperation(operateKey));
    }

    public static void confirm(FormView view, String callBackId, MessageBoxResult result) {
        act(view, () -> view.fireConfirm(callBackId, result));
    }

    /** The form opened for the callback closes with the returned data; a whole number is handed as Long, as the host hands ids. */
    public static void closed(FormView view, String actionId, Object returnData) {
        Object data = returnData instanceof Integer ? Long.valueOf((Integer) returnData) : returnData;
        act(view, () -> view.fireClosedCallBack(actionId, data));
    }

    public static void close(FormView view) {
        act(view, view::close);
    }

    /** The user searches a list with a value in one of its common filter columns. */
    public static void filter(FormView view, String field, String value) {
        act(view, () -> ((ListView) view).fireFilterSearch(field, value));
    }

    /**
     * Runs a user action as one request: the host makes the view's plug-ins anew for it (FormView.renewPlugins). An
     * action right after a field edit goes in the edit's request, as the client sends a pending edit with the action.
     */
    private static void act(FormView view, Runnable action) {
        if (edited != view) {
            view.renewPlugins();
        }
        edited = null;
        run(view, action);
    }

    /** Runs a request; a business exception a plug-in throws is shown as an error, as the host does. */
    private static void run(FormView view, Runnable action) {
        try {
            action.run();
        } catch (KDBizException e) {
            view.note("error: " + e.getMessage());
        }
    }

    private static <T extends Control> T control(FormView view, String key, Class<T> type) {
        Control control = view.getControl(key);
        if (!type.isInstance(control)) {
            throw new IllegalArgumentException("no " + type.getSimpleName() + " " + key + " on " + view.getFormShowParameter().getFormId());
        }
        return type.cast(control);
    }

    /** The whole view: fields, entries, control states, list rows and filters, page cache. */
    public static String show(FormView view) {
        StringBuilder out = new StringBuilder();
        DynamicObject data = view.getModel().getDataEntity();
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                out.append("entry ").append(p.getName()).append(":\n");
                view.getModel().getEntryEntity(p.getName()).forEach(r -> out.append("  ").append(r).append('\n'));
            } else {
                out.append("field ").append(p.getName()).append(" = ").append(data.get(p.getName())).append('\n');
            }
        }
        view.getStates().forEach((k, v) -> out.append("control ").append(k).append(" = ").append(v).append('\n'));
        if (view instanceof ListView) {
            for (FilterColumn c : ((ListView) view).getCommonFilterColumns()) {
                CommonFilterColumn column = (CommonFilterColumn) c;
                out.append("filter ").append(c.getFieldName()).append(" = ").append(column.getDefaultValue())
                        .append(" of ").append(column.getComboItems()).append('\n');
            }
            BillList list = view.getControl(ListView.BILL_LIST);
            list.getRows().forEach(r -> out.append("row ").append(r).append('\n'));
        }
        view.getPageCache().getAll().forEach((k, v) -> out.append("cache ").append(k).append(" = ").append(v).append('\n'));
        return out.toString();
    }
}
