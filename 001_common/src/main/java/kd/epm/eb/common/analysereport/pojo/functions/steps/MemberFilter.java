/*
 * Filter step that limits members through dimension ranges and an optional condition. selectQuote
 * resolves each range's dimension number through the model cache of the quote's model. It then
 * resolves that range's member numbers against the dimension, adding the ids of members found and
 * any view id that is set. Last, the filter condition adds the dimension-group ids it references.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;

@JsonTypeName("MemberFilter")
public class MemberFilter extends FunctionStepData {
    private static final long serialVersionUID = -8720262645061439689L;

    private List<MemberRange> memberRanges;

    private JudgeCondition filterJudgeCondition;

    /**
     * Created lazily and kept, so callers and selectQuote never see null, even after null was set.
     */
    public List<MemberRange> getMemberRanges() {
        if (memberRanges == null){
            memberRanges = new ArrayList<>(16);
        }
        return memberRanges;
    }

    public void setMemberRanges(List<MemberRange> memberRanges) {
        this.memberRanges = memberRanges;
    }

    public JudgeCondition getFilterCondition() {
        return filterJudgeCondition;
    }

    public void setFilterCondition(JudgeCondition filterJudgeCondition) {
        this.filterJudgeCondition = filterJudgeCondition;
    }

    @Override
    @JSONField(serialize = false, deserialize = false)
    public FunctionStepEnum getStepType() {
        return FunctionStepEnum.MEMBERFILTER;
    }

    @Override
    public void selectQuote(VarQuoteInfo quoteInfo) {
        // The quote must carry the model id, because dimension and member numbers are resolved
        // against that model's cache.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(quoteInfo.getModelId());
        getMemberRanges().forEach(memberRange -> {
            Dimension dimension = modelCacheHelper.getDimension(memberRange.getDimNum());
            // A range whose dimension number is unknown is skipped entirely, view id included;
            // unknown member numbers are skipped one at a time.
            if(dimension != null){
                memberRange.getMemberInfoList().forEach(memberInfo -> {
                    Member member = dimension.getMember(memberInfo.getMembNum());
                    if(member != null){
                        quoteInfo.addMemberId(dimension.getId(),member.getId());
                    }
                });
                if(IDUtils.isNotEmptyLong(memberRange.getViewId())){
                    quoteInfo.addViewId(dimension.getId(),memberRange.getViewId());
                }
            }
        });
        // The condition is optional; when present, it adds its left and right dimension-group ids.
        if(filterJudgeCondition != null ){
            filterJudgeCondition.selectQuote(quoteInfo);
        }
    }
}
