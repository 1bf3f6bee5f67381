/*
 * Mixin for form plugins that validates a record's name and number before saving. Implementers
 * supply the view and the model id. saveValidate reads the name and number from the view's data
 * model, runs each check key from getAllCheckTypes in order, and returns the first non-empty
 * message, or null when all pass. Known keys map to built-in checks: blank name or number, the
 * number rule, and number uniqueness within the model, optionally narrowed by getExtraFilter.
 * Unknown keys go to validate, which passes by default. Field names and the entity id can be
 * overridden.
 */
package kd.epm.eb.common.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.SaveCheckTypeEnum;

public interface SaveCheck {

    /**
     * 获取当前视图
     */
    IFormView getView();

    /**
     * 获取当前模型id
     */
    Long getModelId();

    /**
     * 判断保存是否有问题
     */
    default String saveValidate() {
        // null means every check passed.
        String result = null;
        List<String> allCheckTypes = getAllCheckTypes();
        // Both fields must hold a value, because the getters call toString on it.
        String name = getNameValue();
        String number = getNumberValue();
        for (String allCheckType : allCheckTypes) {
            SaveCheckTypeEnum checkType = SaveCheckTypeEnum.getCheckTypeByKey(allCheckType);
            if (checkType == null){
                // Keys with no matching enum value are handed to the implementer's validate.
                result = validate(allCheckType);
            }else {
                switch (checkType) {
                    case EMPTY_CHECK:
                        // For example a name of "   " trims to empty and fails this check.
                        if (isBlank(name) || isBlank(number)) {
                            result = ResManager.loadKDString("名称或编码不允许为纯空格。", "SaveCheck_0", "epm-eb-common");
                        }
                        break;
                    case NUMBER_VALID:
                        // The message returned by checkNumberRule becomes the result; an empty one
                        // counts as a pass.
                        result = NumberCheckUtils.checkNumberRule(number);
                        break;
                    case NUMBER_REPEAT:
                        QFilter qFilter = new QFilter(getNumberField(), "=", number);
                        qFilter.and(getModelField(), "=", getModelId());
                        QFilter qf = getExtraFilter();
                        if (qf != null){
                            qFilter.and(qf);
                        }
                        // The record id from getPkId, null by default, is passed along with the
                        // number, model and extra filter.
                        if (NumberCheckUtils.checkNumberExist(getEntityId(), new QFilter[]{qFilter}, getPkId())){
                            result = ResManager.loadKDString("编码已存在，请重新输入。","SaveCheck_1", "epm-eb-common");
                        }
                        break;
                }
            }
            // Stops at the first non-empty message, so later checks never run and their results
            // cannot overwrite it.
            if (StringUtils.isNotEmpty(result)) {
                break;
            }
        }
        return result;
    }

    /**
     * 获取额外的过滤
     */
    default QFilter getExtraFilter(){
        return null;
    }
    /**
     * 获取当前实体编码
     */
    default String getEntityId() {
        return getView().getEntityId();
    }

    /**
     * 获取当前id （修改时对应的id）
     */
    default Long getPkId() {
        return null;
    }

    /**
     * 判断是否为空格
     */
    default boolean isBlank(String checkStr) {
        // True for null, empty or whitespace-only text.
        return StringUtils.isEmpty(checkStr) || StringUtils.isEmpty(checkStr.trim());
    }

    /**
     * 获取名称的值
     */
    default String getNameValue() {
        IDataModel model = getView().getModel();
        return model.getValue(getNameField()).toString();
    }

    /**
     * 获取名称字段
     */
    default String getNameField() {
        return "name";
    }

    /**
     * 获取编码的值
     */
    default String getNumberValue() {
        IDataModel model = getView().getModel();
        return model.getValue(getNumberField()).toString();
    }

    /**
     * 获取编码字段
     */
    default String getNumberField() {
        return "number";
    }

    /**
     * 获取所属模型字段
     */
    default String getModelField() {
        return "model";
    }

    /**
     * 自定义校验，默认不校验
     */
    default String validate(String allCheckType) {
        return null;
    }

    /**
     * 校验的类型
     *
     * @return SaveCheckTypeEnum 枚举的数据
     */
    default List<String> getAllCheckTypes() {
        // By default every enum key runs, in declaration order.
        return Arrays.stream(SaveCheckTypeEnum.values())
                .map(SaveCheckTypeEnum::getCheckKey)
                .collect(Collectors.toList());
    }


}
