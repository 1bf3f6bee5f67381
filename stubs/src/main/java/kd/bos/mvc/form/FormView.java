// Stand-in for the host platform's FormView: one open page holding its show parameter, data model, page cache,
// controls (from "controls" of metadata/<formId>.json, and the model's fields and entries) and plug-ins. It records
// what the plug-ins do (messages, confirmations, forms opened, control changes, data returned, closing, downloads,
// written under target/download/) and raises the events of user actions on the plug-ins. Every open page is
// registered by page id so that other pages can be looked up.
package kd.bos.mvc.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;

public class FormView implements IFormView {

    private static final Map<String, IFormView> PAGES = new ConcurrentHashMap<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.", "kd.bos.list.", "kd.bos.ext.form.control.", "kd.bos.form.mcontrol.mobtable."};

    private final FormShowParameter showParameter;
    private final String entityId;
    private final FormDataModel model;
    private final IPageCache pageCache = new PageCache();
    /** The form's metadata (metadata/<formId>.json), or null. */
    protected final JSONObject meta;
    protected final Map<String, String> controlTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<String> suppliedControls = new ArrayList<>();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final List<String> records = new ArrayList<>();
    private final Map<String, Object> states = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private Object returnedData;
    private boolean closed;

    public FormView(FormShowParameter showParameter) {
        this(showParameter, showParameter.getFormId());
    }

    public FormView(FormShowParameter showParameter, String entityId) {
        this.showParameter = showParameter;
        this.entityId = entityId;
        this.model = new FormDataModel(showParameter.getFormId());
        this.meta = EntityMetadataCache.loadMeta(showParameter.getFormId());
        if (meta != null && meta.getJSONObject("controls") != null) {
            meta.getJSONObject("controls").forEach((k, v) -> controlTypes.put(k, v.toString()));
        }
        PAGES.put(showParameter.getPageId(), this);
    }

    /** The open page with that id, or null. */
    public static IFormView page(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /** Attaches a plug-in: it gets this view and hears the model's changes. */
    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        if (plugin instanceof IDataModelChangeListener) {
            model.addDataModelChangeListener((IDataModelChangeListener) plugin);
        }
    }

    /** Attaches a new plug-in of the named class. */
    public void addPlugin(String className) {
        try {
            addPlugin((IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    /**
     * A new request: the host keeps no plug-in between requests, so each plug-in is made anew of its class; the old
     * ones stop hearing the model and the controls, and the new ones get setView, initialize, are asked again for the
     * controls plug-ins supplied (onGetControl) and get registerListener.
     */
    public void renewPlugins() {
        List<IFormPlugin> old = new ArrayList<>(plugins);
        plugins.clear();
        old.stream().filter(IDataModelChangeListener.class::isInstance)
                .forEach(p -> model.removeDataModelChangeListener((IDataModelChangeListener) p));
        controls.values().forEach(c -> c.resetListeners(null));
        old.forEach(p -> addPlugin(p.getClass().getName()));
        fire(IFormPlugin::initialize);
        for (String key : suppliedControls) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            if (args.getControl() != null && args.getControl().getClass() == controls.get(key).getClass()) {
                controls.get(key).resetListeners(args.getControl());
            }
        }
        fire(p -> p.registerListener(event()));
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** Raises an event on every plug-in, in the order they were attached. */
    public void fire(Consumer<IFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    /** Raises an event on the plug-ins of that type (e.g. the list plug-ins). */
    public <T> void fire(Class<T> type, Consumer<T> event) {
        fire(p -> {
            if (type.isInstance(p)) {
                event.accept(type.cast(p));
            }
        });
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return page(pageId);
    }

    @Override
    public IFormView getParentView() {
        return getViewNoPlugin(showParameter.getParentPageId());
    }

    /** The control: one a plug-in supplies (onGetControl), else one of the type metadata or the model gives it. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            control = args.getControl() != null ? args.getControl() : newControl(key);
            if (control == null) {
                return null;
            }
            if (args.getControl() != null) {
                suppliedControls.add(key);
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control newControl(String key) {
        String type = controlTypes.get(key);
        if (type == null) {
            IDataEntityProperty prop = model.getProperty(key);
            if (prop == null) {
                return null;
            }
            type = prop instanceof EntryProp ? "EntryGrid" : prop instanceof BasedataProp ? "BasedataEdit"
                    : prop instanceof ComboProp ? "ComboEdit" : "FieldEdit";
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + key + " of type " + type, e);
            }
        }
        throw new IllegalStateException("unknown control type " + type + " of " + key);
    }

    public List<String> getRecords() {
        return records;
    }

    /** What plug-ins set on controls, by "key.what" (visible, enable, text, selected, items...). */
    public Map<String, Object> getStates() {
        return states;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public Object getReturnedData() {
        return returnedData;
    }

    public boolean isClosed() {
        return closed;
    }

    public void note(String line) {
        records.add(line);
    }

    public void record(String what, Object value) {
        states.put(what, value);
        note(what + " = " + value);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            record(key + ".visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            record(key + ".enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            record(key + (row < 0 ? "" : "[" + row + "]") + ".enable", enable);
        }
    }

    @Override
    public void updateView(String key) {
        Control control = controls.get(key);
        if (control != null) {
            control.bindData();
        }
    }

    /** After binding, the client draws the controls that fetch their own data (mobile tables). */
    public void drawControls() {
        controlTypes.forEach((key, type) -> {
            if ("MobTable".equals(type)) {
                getControl(key).bindData();
            }
        });
    }

    /** Controls built at run time join the form: their keys are known from now on (of their class's type). */
    @Override
    public void createControlIndex(List<Control> items) {
        items.forEach(c -> controlTypes.put(c.getKey(), c.getClass().getSimpleName()));
    }

    @Override
    public void showTipNotification(String message) {
        note("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int delay) {
        // The delay is ignored in this stub and the tip is only recorded; the platform uses it for
        // how long the tip stays shown.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        note("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        note("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, int delay) {
        // The delay is ignored here too, and the message is only recorded, unlike the platform,
        // which shows it for that time.
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        note("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(listener);
        note("confirm " + listener.getCallBackId() + " (" + options + "): " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        shownForms.add(parameter);
        CloseCallBack callBack = parameter.getCloseCallBack();
        note("open " + parameter.getFormId() + " \"" + parameter.getCaption() + "\" " + parameter.getOpenStyle().getShowType()
                + " params=" + parameter.getCustomParams() + (callBack == null ? "" : " callback=" + callBack.getActionId()));
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
        note("returned " + data);
    }

    /**
     * Closes the page unless a plug-in refuses in beforeClosed; a parent page that opened it with a close callback hears
     * of it with the returned data (a request of its own there: the parent's plug-ins are made anew).
     */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            note("close cancelled");
            return;
        }
        closed = true;
        PAGES.remove(getPageId());
        note("closed");
        fire(IFormPlugin::destory);
        IFormView parent = getParentView();
        if (parent instanceof FormView && showParameter.getCloseCallBack() != null) {
            ((FormView) parent).renewPlugins();
            ((FormView) parent).fireClosedCallBack(showParameter.getCloseCallBack(), returnedData);
        }
    }

    @Override
    public void invokeOperation(String operateKey) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
        fire(p -> p.beforeDoOperation(args));
        if (args.isCancel()) {
            note("op " + operateKey + " cancelled");
            return;
        }
        note("op " + operateKey);
        doOperation(operateKey);
    }

    /** The operation's own work once the plug-ins let it run: "close", and "refresh" of a list's rows. */
    protected void doOperation(String operateKey) {
        if ("close".equals(operateKey)) {
            close();
        } else if ("refresh".equals(operateKey)) {
            refresh();
        }
    }

    /** A list form loads its rows anew; a plain form has none. */
    public void refresh() {
    }

    /** The user clicks a toolbar item; the toolbars of the form (metadata type Toolbar) pass it to their listeners. */
    public void fireItemClick(String itemKey) {
        for (String key : controlTypes.keySet()) {
            Control control = "Toolbar".equals(controlTypes.get(key)) ? getControl(key) : null;
            if (control instanceof Toolbar) {
                ((Toolbar) control).fireItemClick(itemKey);
            }
        }
    }

    /** A form opened with a close callback under this id was closed, returning data. */
    public void fireClosedCallBack(String actionId, Object data) {
        CloseCallBack callBack = shownForms.stream().map(FormShowParameter::getCloseCallBack)
                .filter(c -> c != null && actionId.equals(c.getActionId())).reduce((a, b) -> b)
                .orElse(new CloseCallBack(null, actionId));
        fireClosedCallBack(callBack, data);
    }

    private void fireClosedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        to(callBack.getPlugin(), p -> p.closedCallBack(e));
    }

    /** The user answers the confirmation with this callback id. */
    public void fireConfirm(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.stream().filter(c -> callBackId.equals(c.getCallBackId()))
                .reduce((a, b) -> b).orElse(new ConfirmCallBackListener(callBackId));
        confirms.remove(listener);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result);
        to(listener.getPlugin(), p -> p.confirmCallBack(e));
    }

    /** Raises the event on the current instance of the plug-in's class (on all plug-ins if none is named). */
    private void to(IFormPlugin plugin, Consumer<IFormPlugin> event) {
        if (plugin == null) {
            fire(event);
        } else {
            event.accept(plugins.stream().filter(p -> p.getClass() == plugin.getClass()).findFirst().orElse(plugin));
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record(key + ".metadata", metadata);
    }

    /** The main page: the root of the chain of parent pages. */
    @Override
    public IFormView getMainView() {
        return page(showParameter.getRootPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return getViewNoPlugin(pageId);
    }

    @Override
    public void activate() {
        // Only recorded in this stub; the platform brings the page to the front on the client.
        note("activated");
    }

    @Override
    public void sendFormAction(IFormView view) {
        note("form action sent to " + view.getFormShowParameter().getFormId());
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return serviceClass.cast(pageCache);
        }
        IClientViewProxy proxy = this::clientAction;
        return serviceClass == IClientViewProxy.class ? serviceClass.cast(proxy) : null;
    }

    /** A client action: a download writes the temporary file under target/download/ and records its path. */
    private void clientAction(String actionName, Object param) {
        if (!"download".equals(actionName)) {
            note(actionName + " " + param);
            return;
        }
        String url = String.valueOf(param);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Path file = Path.of("target", "download", url.substring(url.lastIndexOf('/') + 1));
            Files.createDirectories(file.getParent());
            Files.write(file, in.readAllBytes());
            note("download " + file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The event source of the opening events. */
    public EventObject event() {
        return new EventObject(this);
    }
}
