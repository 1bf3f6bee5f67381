// Stand-in for the host platform's FormConfig: a form's configuration, here the class names of its plug-ins.
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FormConfig implements Serializable {

    private static final long serialVersionUID = 1L;


    private final List<String> plugins = new ArrayList<>();
    private String entityTypeId;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public List<String> getPlugins() {
        return plugins;
    }
}
