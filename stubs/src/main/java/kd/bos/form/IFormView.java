// Stand-in for the host platform's IFormView: the open form a plug-in works on (its model, show parameter, page
// cache, controls, other pages) and what it can show, open, change and close.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    String getEntityId();

    String getPageId();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IFormView getViewNoPlugin(String pageId);

    IFormView getParentView();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Enables or locks the fields of one entry row (-1: of every row). */
    void setEnable(Boolean enable, int row, String... keys);


    void updateView(String key);

    /** Makes controls built at run time known to the form. */
    void createControlIndex(List<Control> items);

    void showTipNotification(String message);

    void showTipNotification(String message, int delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int delay);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void invokeOperation(String operateKey);

    /** Changes the control's metadata (e.g. an attachment panel's "maxatmcount"). */
    void updateControlMetadata(String key, Map<String, Object> metadata);

    /** Sends what was done on the other page (e.g. a tip on the parent) to the client with this request. */
    void sendFormAction(IFormView view);

    /** The main page the tabs open in; none in the stand-in (null). */
    IFormView getMainView();

    /** The open page with this page id, or null. */
    IFormView getView(String pageId);

    /** Brings the page to the front. */
    void activate();

    /** The page's services: its page cache (IPageCache) or the client proxy (IClientViewProxy). */
    <T> T getService(Class<T> serviceClass);
}
