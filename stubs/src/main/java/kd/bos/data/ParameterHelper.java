// Stand-in for the host platform's ParameterHelper: the bill parameters of an entity, from "mobilef7" of its metadata
// ({"primaryfield": <field the mobile picker shows>, "pagerow": <rows a page>}; the host's "name" and 20 when not given).
package kd.bos.data;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.BillParam;

public class ParameterHelper {

    public static BillParam getBillParam(String entityNumber) {
        JSONObject meta = EntityMetadataCache.loadMeta(entityNumber);
        JSONObject f7 = meta == null || meta.getJSONObject("mobilef7") == null ? new JSONObject() : meta.getJSONObject("mobilef7");
        return new BillParam(f7.containsKey("primaryfield") ? f7.getString("primaryfield") : "name",
                f7.containsKey("pagerow") ? f7.getIntValue("pagerow") : 20);
    }
}
