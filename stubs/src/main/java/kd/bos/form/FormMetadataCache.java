// Stand-in for the host platform's FormMetadataCache: a form's configuration read from metadata/<formId>.json.
package kd.bos.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {

    /** A new configuration holding the form's plug-ins ("plugins" of its metadata). */
    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        JSONObject meta = EntityMetadataCache.loadMeta(formId);
        JSONArray plugins = meta == null ? null : meta.getJSONArray("plugins");
        if (plugins != null) {
            plugins.forEach(p -> config.getPlugins().add(p.toString()));
        }
        return config;
    }
}
