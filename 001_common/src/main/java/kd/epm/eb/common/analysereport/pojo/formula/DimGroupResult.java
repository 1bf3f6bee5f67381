/*
 * Carries the value a dimension group produced, either raw text or a number with its data format,
 * and renders it two ways. getShowResult formats the value for display: rate values are scaled to
 * percent, and others are divided by ten to the unit power. Both display paths are rounded half-up
 * to the format's digit count. getToCalculateResult only rounds, keeping two extra places for
 * rates so the percent digits survive. The text constructor sets numberType to false; the numeric
 * constructor leaves it true.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;

/**
 * 维度组合查询结果
 */
public class DimGroupResult {

    /**
     * 值是否为数字类型
     */
    private boolean numberType = true;
    /**
     * 维度组合结果-文本型
     */
    private Object rowResult;

    /**
     * 维度组合结果
     */
    private BigDecimal result = BigDecimal.ZERO;

    /**
     * 维度组合结果是否带单位，默认为false, 无单位
     */
    private boolean hasUnit = false;

    /**
     * 维度组合的类型
     */
    private DimGroupTypeEnum dimGroupType;

    /**
     * 数据格式
     */
    private DimGroupDataFormat dimGroupDataFormat;

    /**
     * 用于显示的结果
     */
    public String getShowResult() {
        String showResult;
        if(!this.numberType){
            // Text results are shown as the raw object's string form, so rowResult must be
            // non-null here.
            showResult = this.rowResult.toString();
        } else {
            DimGroupDataFormat dimGroupDataFormat = getDimGroupDataFormat();
            // Example: result 0.12345 with RATE and digit 2 becomes 12.34500, rounded to 12.35 and
            // shown as "12.35%".
            if (DataFormatTypeEnum.RATE == dimGroupDataFormat.getDataFormat()) {
                //将结果转为百分比格式
                BigDecimal multiply =
                        this.result.multiply(BigDecimal.TEN.pow(2));
                multiply = multiply.setScale(dimGroupDataFormat.getDigit(), RoundingMode.HALF_UP);
                showResult = multiply.toString() + '%';
            } else {
                //结果除以10的单位次方，按小数位数四舍五入
                BigDecimal divide = this.result.divide(BigDecimal.TEN.pow(dimGroupDataFormat.getUnit()),
                        dimGroupDataFormat.getDigit(), RoundingMode.HALF_UP);
                showResult = divide.toString();

            }
        }
        return showResult;
    }

    /**
     * 用于计算的结果
     */
    public BigDecimal getToCalculateResult() {
        BigDecimal toCalculateResult;
        DimGroupDataFormat dimGroupDataFormat = getDimGroupDataFormat();
        // The format is read without a null check, so this needs a numeric result with a format; a
        // text result has none.
        if (DataFormatTypeEnum.RATE == dimGroupDataFormat.getDataFormat()) {
            //百分比格式多保留两位小数
            toCalculateResult = result.setScale(dimGroupDataFormat.getDigit() +2, RoundingMode.HALF_UP);
        } else {
            // Example: 12.345 with digit 2 becomes 12.35; unlike the display path, the unit is not
            // applied here.
            toCalculateResult = result.setScale(dimGroupDataFormat.getDigit(), RoundingMode.HALF_UP);
        }
        return toCalculateResult;
    }

    /**
     * Text result: result stays ZERO and no type or format is set.
     */
    public DimGroupResult(Object rowResult) {
        this.numberType = false;
        this.rowResult = rowResult;
    }

    /**
     * hasUnit is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    public DimGroupResult(BigDecimal result, Boolean hasUnit,
                          DimGroupTypeEnum dimGroupType, DimGroupDataFormat dimGroupDataFormat) {
        this.result = result;
        this.hasUnit = hasUnit;
        this.dimGroupType = dimGroupType;
        this.dimGroupDataFormat = dimGroupDataFormat;
    }

    public DimGroupResult() {
    }

    public boolean isNumberType() {
        return numberType;
    }

    public void setNumberType(boolean numberType) {
        this.numberType = numberType;
    }

    public Object getRowResult() {
        return rowResult;
    }

    public void setRowResult(Object rowResult) {
        this.rowResult = rowResult;
    }

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }

    public boolean isHasUnit() {
        return hasUnit;
    }

    public void setHasUnit(boolean hasUnit) {
        this.hasUnit = hasUnit;
    }

    public DimGroupTypeEnum getDimGroupType() {
        return dimGroupType;
    }

    public void setDimGroupType(DimGroupTypeEnum dimGroupType) {
        this.dimGroupType = dimGroupType;
    }

    public DimGroupDataFormat getDimGroupDataFormat() {
        return dimGroupDataFormat;
    }

    public void setDimGroupDataFormat(DimGroupDataFormat dimGroupDataFormat) {
        this.dimGroupDataFormat = dimGroupDataFormat;
    }

    @Override
    public String toString() {
        // A null type or format prints as empty text.
        if(numberType){
            return "DimGroupResult{" +
                    "result=" + result +
                    ", hasUnit=" + hasUnit +
                    ", dimGroupType=" + (dimGroupType != null ? dimGroupType.getName() : "") +
                    ", dimGroupDataFormat=" + (dimGroupDataFormat != null ? dimGroupDataFormat.toString() : "") +
                    '}';
        } else {
            return "DimGroupResult{rowResult=" + rowResult + '}';
        }
    }
}
