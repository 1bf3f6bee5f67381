/*
 * Abstract base for the steps of an analysis-report function. Jackson serializes it
 * polymorphically, writing a name property that selects MemberFilter, ShowLayout or SortWay. Each
 * step also reports what it references through IVarQuote.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.quote.IVarQuote;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({
        @JsonSubTypes.Type(value = MemberFilter.class, name = "MemberFilter"),
        @JsonSubTypes.Type(value = ShowLayout.class, name = "ShowLayout"),
        @JsonSubTypes.Type(value = SortWay.class, name = "SortWay")
})
public abstract class FunctionStepData implements Serializable, IVarQuote {
    private static final long serialVersionUID = 1L;

    // Subclasses override this to return their step kind, and the base throws; fastjson skips the
    // property both ways, so it never reaches serialized data.
    @JSONField(serialize = false, deserialize = false)
    public FunctionStepEnum getStepType(){
        throw new KDBizException("no type");
    }
}
