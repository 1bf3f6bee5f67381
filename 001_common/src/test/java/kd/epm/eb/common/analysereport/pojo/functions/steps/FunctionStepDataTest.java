/*
 * Checks that member-filter, sort and show-layout steps survive a JSON round trip through the
 * abstract FunctionStepData type. Each comes back as its own subclass with its fields intact. The
 * restored steps then each run selectQuote against one shared VarQuoteInfo. That call gathers
 * every member, view, dimension-group and condition id they reference into per-kind sets. A small
 * model, two dimensions and one member per dimension are seeded first so member numbers can be
 * resolved to ids. A second test checks that VarParams.copy gives an independent object.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.DataStore;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FunctionStepDataTest {

    @BeforeEach
    void clear() {
        // Ids from earlier tests would otherwise be resolved and leak into the collected quote
        // maps.
        DataStore.clear();
    }

    @Test
    void stepsSurviveJsonAndCollectWhatTheyQuote() {
        // The model id is later given to VarQuoteInfo, so member numbers are resolved within this
        // model only.
        long modelId = DataStore.insert("epm_model", Map.of("number", "M1", "name", "M1")).getLong("id");
        long accountId = dimension(modelId, "Account", 1);
        long productId = dimension(modelId, "Product", 2);
        // Account and Product members sit in different member entities. The expected member map
        // shows that both are found.
        long a1 = member(modelId, accountId, "epm_accountmembertree", "A1");
        long p1 = member(modelId, productId, "epm_userdefinedmembertree", "P1");

        MemberFilter filter = new MemberFilter();
        // an unknown member is skipped; an unknown dimension drops its members and its view
        filter.getMemberRanges().add(range("Account", 501L, "A1", "NoSuchMember"));
        // A view id of 0 is not collected: the expected view map holds only Account's 501.
        filter.getMemberRanges().add(range("Product", 0L, "P1"));
        // Neither the member A1 nor view 502 of this range appears in any collected set.
        filter.getMemberRanges().add(range("NoSuchDim", 502L, "A1"));
        // Only the left value 11 reaches the dimension-group ids; the null right value is skipped.
        filter.setFilterCondition(judge(11L, null));
        SortWay sortWay = new SortWay();
        sortWay.setSortAccord(12L);
        // The sort accord 12 and both sides of the sort condition, 13 and 14, all end up in the
        // dimension-group ids.
        sortWay.setSortCondition(judge(13L, 14L));
        ShowLayout layout = new ShowLayout();
        layout.setShowAmount(5);
        // The field text "15" is parsed to 15L for a DIMGROUP field and "21" to 21L for a
        // CONDITION field. The DIMENSION field's "22" appears in no collected set.
        layout.getFieldLayoutList().add(field(FieldTypeEnum.DIMGROUP, "15"));
        layout.getFieldLayoutList().add(field(FieldTypeEnum.CONDITION, "21"));
        layout.getFieldLayoutList().add(field(FieldTypeEnum.DIMENSION, "22"));
        // Page dimension members are only checked to survive JSON; they are not collected as
        // quotes.
        layout.addPageDimMember("Entity", 31L);

        List<FunctionStepData> steps = new ArrayList<>();
        for (FunctionStepData step : List.of(filter, sortWay, layout)) {
            // Reading into the abstract type must restore the concrete subclass, or the step-type
            // check and the ShowLayout casts below would fail.
            steps.add(JsonUtils.readValue(JsonUtils.getJsonString(step), FunctionStepData.class));
        }
        assertEquals(List.of(FunctionStepEnum.MEMBERFILTER, FunctionStepEnum.SORTWAY, FunctionStepEnum.SHOWSETTING),
                steps.stream().map(FunctionStepData::getStepType).toList());
        assertEquals(5, ((ShowLayout) steps.get(2)).getShowAmount());
        assertEquals(Map.of("Entity", 31L), ((ShowLayout) steps.get(2)).getPageDimMembers());

        VarQuoteInfo quoteInfo = new VarQuoteInfo(modelId);
        steps.forEach(step -> step.selectQuote(quoteInfo));
        // "NoSuchMember" is dropped without error, leaving one member per dimension.
        assertEquals(Map.of(accountId, Set.of(a1), productId, Set.of(p1)), quoteInfo.getMemberIds());
        assertEquals(Map.of(accountId, Set.of(501L)), quoteInfo.getViewIds());
        assertEquals(Set.of(11L, 12L, 13L, 14L, 15L), quoteInfo.getDimGroupIds());
        assertEquals(Set.of(21L), quoteInfo.getConditionIds());
    }

    @Test
    void varParamsCopyIsIndependentAndLeavesOutTheBizModel() {
        VarParams params = new VarParams();
        params.setModelId(1L);
        params.setBizModelId(2L);
        params.getDimMemberGroupIds().add(3L);
        params.getPageDimMembers().put("Entity", "E1");

        // The copy must hold its own id set: adding 4 to it leaves the original at {3}. The page
        // members and model id carry over, and the biz model id does not.
        VarParams copy = params.copy();
        copy.getDimMemberGroupIds().add(4L);
        assertEquals(Set.of(3L), params.getDimMemberGroupIds());
        assertEquals(Map.of("Entity", "E1"), copy.getPageDimMembers());
        assertEquals(1L, copy.getModelId());
        assertNull(copy.getBizModelId());
    }

    private static long dimension(long modelId, String number, int seq) {
        return DataStore.insert("epm_dimension", Map.of("model", modelId, "number", number, "name", number, "dseq", seq)).getLong("id");
    }

    private static long member(long modelId, long dimId, String entity, String number) {
        return DataStore.insert(entity, Map.of("model", modelId, "dimension", dimId, "number", number, "name", number,
                "parent", 0L, "dseq", 1)).getLong("id");
    }

    private static MemberRange range(String dimNum, Long viewId, String... members) {
        MemberRange range = new MemberRange();
        range.setDimNum(dimNum);
        range.setViewId(viewId);
        for (String member : members) {
            range.getMemberInfoList().add(new MemberInfo(member, "10"));
        }
        return range;
    }

    private static JudgeCondition judge(Long left, Long right) {
        Condition condition = new Condition();
        condition.setLeftVal(left);
        condition.setRightVal(right);
        JudgeCondition judgeCondition = new JudgeCondition();
        judgeCondition.addCondition(condition);
        return judgeCondition;
    }

    private static FieldLayout field(FieldTypeEnum type, String showField) {
        FieldLayout field = new FieldLayout();
        field.setFieldType(type.getValue());
        field.setShowField(showField);
        return field;
    }
}
