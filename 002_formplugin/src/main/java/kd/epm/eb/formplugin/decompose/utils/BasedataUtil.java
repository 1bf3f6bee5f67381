/*
 * Static helpers for the decompose-adjust pages: localized error texts, form parameters carried as
 * serialized text, and lookup of a dimension member by number within a model. putParam and
 * loadParam work as a pair, because loadParam deserializes exactly the text that putParam stored.
 */
package kd.epm.eb.formplugin.decompose.utils;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;

/**
 * 分解调整页面：序列化的表单参数、按编码取维度成员
 */
public class BasedataUtil {

    public static String getLoadParamErrCn() {
        return ResManager.loadKDString("加载页面参数失败。", "BasedataUtil_0", "epm-eb-formplugin");
    }

    public static String getRowOrColErrCn() {
        return ResManager.loadKDString("行或列维度信息为空。", "BasedataUtil_1", "epm-eb-formplugin");
    }

    /**
     * 参数按 Java 序列化存为文本
     */
    public static void putParam(FormShowParameter parameter, String key, Object value) {
        parameter.setCustomParam(key, ObjectSerialUtil.toByteSerialized(value));
    }

    public static Object loadParam(FormShowParameter parameter, String key) {
        String text = (String) parameter.getCustomParam(key);
        // A blank or absent parameter yields null and deserialization is not attempted.
        return StringUtils.isBlank(text) ? null : ObjectSerialUtil.deSerializedBytes(text);
    }

    /**
     * 体系下该编码的成员（id、名称、编码），没有时为 null
     */
    public static DynamicObject getDynamicObjectByNumber(Long modelId, Object number, String entityName) {
        // Model and number are joined with AND; only id, name and number are loaded, so other
        // properties are not available on the result.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "=", number));
        return BusinessDataServiceHelper.loadSingle(entityName, "id,name,number", filter.toArray());
    }
}
