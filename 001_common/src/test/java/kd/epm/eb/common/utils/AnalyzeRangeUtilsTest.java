/*
 * Builds an Entity tree (E with children E1 and E2, and E1 with children E11 and E12), a view 900
 * that reshapes it, a dimension variable VarEnt and a custom property region whose value east is
 * given to E11 and E. Member conditions are then expanded into sets of member numbers through
 * AnalyzeRangeUtils: with no view and with the view, with and without the leaves-only flag, with a
 * variable that has no value, and through the second entry point, which takes the formula
 * package's MemberCondition. The save helper writes each row and hands it back, so later rows can
 * refer to its primary key.
 */
package kd.epm.eb.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.f7.MemberCondition;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AnalyzeRangeUtilsTest {

    /**
     * Entity that holds the member rows of the dimension.
     */
    private static final String MEMBER = "epm_entitymembertree";

    @BeforeEach
    void clear() {
        // Runs before each test so that the member and property rows come only from this test.
        DataStore.clear();
    }

    @Test
    void conditionsExpandToMemberNumbers() {
        DynamicObject model = save("epm_model", "number", "M1");
        DynamicObject dim = save("epm_dimension", "number", "Entity", "model", model.getPkValue(), "dseq", 1);
        // A null parent is stored as 0L, which marks a top member.
        DynamicObject e = member(model, dim, "E", null);
        DynamicObject e1 = member(model, dim, "E1", e);
        DynamicObject e11 = member(model, dim, "E11", e1);
        member(model, dim, "E12", e1);
        DynamicObject e2 = member(model, dim, "E2", e);
        // a view where E2 sits under E1 and E12 is left out
        long viewId = 900L;
        DynamicObject v1 = save("eb_viewmember", "view", viewId, "memberid", e1.getPkValue(), "number", "E1", "parent", 0L);
        save("eb_viewmember", "view", viewId, "memberid", e11.getPkValue(), "number", "E11", "parent", v1.getPkValue());
        save("eb_viewmember", "view", viewId, "memberid", e2.getPkValue(), "number", "E2", "parent", v1.getPkValue());
        // The dimension is stored here as the DynamicObject itself, whereas member rows store
        // dim.getPkValue().
        save("eb_dimensionvariable", "number", "VarEnt", "dimension", dim);
        DynamicObject prop = save("eb_customproperty", "number", "region", "model", model.getPkValue(), "dimension", dim);
        DynamicObject east = save("eb_custompropertyvalue", "number", "east", "property", prop.getPkValue());
        save("eb_memberpropertyvalue", "member", e11.getPkValue(), "propertyvalue", east.getPkValue());
        // Giving east to E as well puts a parent into the property condition's result.
        save("eb_memberpropertyvalue", "member", e.getPkValue(), "propertyvalue", east.getPkValue());

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate((Long) model.getPkValue());
        MemberPropCache propCache = MemberPropCacheService.getOrCreate((Long) model.getPkValue());
        // Keyed by dimension, then by variable; VarEnt resolves to E2 here.
        Map<String, Map<String, Set<String>>> varValues = Map.of("Entity", Map.of("VarEnt", Set.of("E2")));
        // E1 with ALL gives E1, E11 and E12; VarEnt with ONLY gives E2; region!east gives E11 and
        // E.
        List<MemberCondition> conditions = List.of(condition("E1", RangeEnum.ALL), condition("VarEnt", RangeEnum.ONLY),
                propCondition("region!east"));

        // 0L means no view and false means parents are kept, so the union is all five members.
        assertEquals(Set.of("E1", "E11", "E12", "E2", "E"), AnalyzeRangeUtils.analyzeMemberConditionToMember("Entity", 0L,
                conditions, modelCache, propCache, varValues, null, false));
        // only leaves, property members included
        assertEquals(Set.of("E11", "E12", "E2"), AnalyzeRangeUtils.analyzeMemberConditionToMember("Entity", 0L,
                conditions, modelCache, propCache, varValues, null, true));
        // the range follows the view's tree
        assertEquals(Set.of("E1", "E11", "E2"), AnalyzeRangeUtils.analyzeMemberConditionToMember("Entity", viewId,
                List.of(condition("E1", RangeEnum.ALL)), modelCache, propCache, varValues, null, false));
        // a variable without a value stops with the message naming it
        KDBizException error = assertThrows(KDBizException.class, () -> AnalyzeRangeUtils.analyzeMemberConditionToMember(
                "Entity", 0L, conditions, modelCache, propCache, Map.of(), null, false));
        assertEquals("规则上设置的Entity维度变量VarEnt没有设置值，请在规则列表-变量赋值中设置。", error.getMessage());

        // Fully qualified because the formula package's MemberCondition has the same simple name
        // as the one imported from f7.
        kd.epm.eb.common.dao.formula.MemberCondition peers = new kd.epm.eb.common.dao.formula.MemberCondition();
        peers.setNumber("E11");
        peers.setRange(String.valueOf(RangeEnum.PEERS_EXCLUDE.getIndex()));
        // PEERS_EXCLUDE on E11 gives the other children of E1, which is only E12.
        assertEquals(Set.of("E12"), AnalyzeRangeUtils.analyzeMemberConditionToMember2("Entity", null, List.of(peers),
                modelCache, propCache, varValues, false));
    }

    /**
     * The range is stored as the string form of the enum's index, not its name.
     */
    private static MemberCondition condition(String number, RangeEnum range) {
        MemberCondition condition = new MemberCondition();
        condition.setNumber(number);
        condition.setRange(String.valueOf(range.getIndex()));
        return condition;
    }

    private static MemberCondition propCondition(String longNumber) {
        MemberCondition condition = new MemberCondition();
        condition.setProp(true);
        // The long number holds the property and its value joined by "!".
        condition.setLongnumber(longNumber);
        return condition;
    }

    private static DynamicObject member(DynamicObject model, DynamicObject dim, String number, DynamicObject parent) {
        return save(MEMBER, "number", number, "model", model.getPkValue(), "dimension", dim.getPkValue(),
                "parent", parent == null ? 0L : parent.getPkValue());
    }

    /**
     * fieldValues alternates field name and value; an odd length would fail at fieldValues[i + 1].
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }
}
