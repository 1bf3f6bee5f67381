// Stand-in for the host platform's FormShowParameter: which form is shown (under which app, page and parent page), with its
// custom params, caption, open style, close callback, status and the plug-ins it opens with.
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.EntityMetadataCache;

public class FormShowParameter implements Serializable {

    private static final long serialVersionUID = 1L;


    private String formId;
    private String appId;
    private String pageId = UUID.randomUUID().toString();
    private String parentPageId;
    private final Map<String, Object> customParams = new HashMap<>();
    private String caption;
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private boolean showTitle = true;
    private boolean hasRight;
    private OperationStatus status = OperationStatus.ADDNEW;
    private FormConfig formConfig;
    private final List<String> custPlugins = new ArrayList<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /** The app the form belongs to: "app" of its metadata. */
    public String getServiceAppId() {
        JSONObject meta = EntityMetadataCache.loadMeta(formId);
        return meta == null ? null : meta.getString("app");
    }

    /** The page at the root of the chain of parent pages (this page when it has no parent). */
    public String getRootPageId() {
        FormShowParameter page = this;
        for (kd.bos.form.IFormView parent = kd.bos.mvc.form.FormView.page(parentPageId); parent != null;
             parent = kd.bos.mvc.form.FormView.page(parent.getFormShowParameter().getParentPageId())) {
            page = parent.getFormShowParameter();
        }
        return page.getPageId();
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** The form's configuration; a form opened without one gets its own (entity type = the form). */
    public FormConfig getFormConfig() {
        if (formConfig == null) {
            formConfig = new FormConfig();
            formConfig.setEntityTypeId(formId);
        }
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    /** Plug-in class names added to the form's own. */
    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }
}
