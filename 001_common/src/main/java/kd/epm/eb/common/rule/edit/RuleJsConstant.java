/*
 * Collects the string keys used by the rule editing code: event and callback names, parameter
 * names, control and button keys, and field names. Each value is spelled exactly like its field
 * name, so no two constants share a value and a received key maps back to exactly one constant.
 * All are compile-time constants, so referencing classes copy the literal in when compiled and
 * must be rebuilt if a value changes. Any of them can also serve as a case label in a String
 * switch.
 */
package kd.epm.eb.common.rule.edit;

/**
 * Js常量类
 */
public class RuleJsConstant {
	public static final String modelPojo = "modelPojo";

	public static final String ruleManageRowPojo = "ruleManageRowPojo";
	/**
	 * formulaPojo is a prefix of formulaPojoJsonString and formulaPojoListJsonString, so keys must
	 * be compared whole with equals; a startsWith test on it matches all three.
	 */
	public static final String formulaPojo = "formulaPojo";

	/**
	 * These values are plain lowercase words compared case-sensitively, so Function or TEXT does
	 * not equal function or text.
	 */
	public static final String type = "type";
	/**
	 * functionNew and functionEdit both start with function, the key a few lines below, so they
	 * also need whole-key matching.
	 */
	public static final String functionNew = "functionNew";
	public static final String functionEdit = "functionEdit";
	public static final String text = "text";
	public static final String logic = "logic";
	public static final String function = "function";
	public static final String indivisible = "indivisible";
	public static final String other = "other";
	public static final String member = "member";

	// 事件类型的参数
	public static final String eventArgsString = "eventArgsString";
	/**
	 * 更新pojo后的
	 */
	public static final String showDimForRuleRow = "showDimForRuleRow";
	public static final String showRangeDimMembForm = "showRangeDimMembForm";
	/**
	 * 更新pojo后的
	 */
	public static final String rangeDimForRuleRow = "rangeDimForRuleRow";
	/**
	 * 更新pojo后的
	 */
	public static final String backRangeDimMember = "backRangeDimMember";
	/**
	 * 更新pojo后的
	 */
	public static final String frontCallEndDealDimMemberClick = "frontCallEndDealDimMemberClick";
	/**
	 * 更新pojo后的
	 */
	public static final String frontCallEndUpdateFormulaOrFunction = "frontCallEndUpdateFormulaOrFunction";
	public static final String showFunctionNewPage = "showFunctionNewPage";

	public static final String entryEntityRowChangeUpdate = "entryEntityRowChangeUpdate";
	public static final String functionChangeUpdate = "functionChangeUpdate";

	public static final String saveModelPojo = "saveModelPojo";
	public static final String updateModelPojo = "updateModelPojo";
	/**
	 * newrule, delrule and copyrule are single lowercase words without separators, unlike
	 * btn_add_rule, btn_delete_rule and btn_copy_rule further down, so neither set matches the
	 * other.
	 */
	public static final String newrule = "newrule";
	public static final String delrule = "delrule";
	public static final String copyrule = "copyrule";

	/**
	 * 更新pojo后的
	 * 当前公式的字符串，用来存储
	 */
	public static final String formulaPojoJsonString = "formulaPojoJsonString";

	/**
	 * This key does not start with formulaPojo, because Memb sits before Pojo, so it falls outside
	 * any formulaPojo prefix test.
	 */
	public static final String formulaMembPojoJsonString = "formulaMembPojoJsonString";
	/**
	 * 公式pojolist的json字符串
	 */
	public static final String formulaPojoListJsonString = "formulaPojoListJsonString";
	public static final String changeDimenson = "changeDimenson";
	public static final String deleteRuleRangMember = "deleteRuleRangMember";
	public static final String deleteRuleRangPojo = "deleteRuleRangPojo";


	public static final String barsave = "barsave";
	public static final String barexit = "barexit";

	/**
	 * btn_show, further down, is a prefix of btn_showtype and of each of these four keys, so a
	 * prefix test on btn_show matches all six keys, itself included.
	 */
	public static final String btn_shownumber = "btn_shownumber";
	public static final String btn_showname = "btn_showname";
	public static final String btn_shownumname = "btn_shownumname";

	public static final String btn_showall = "btn_showall";

	/**
	 * showtype is also a prefix of showtypeFunction, so the two must be told apart with equals.
	 */
	public static final String showtype = "showtype";

	public static final String showMembRange = "showMembRange";

	public static final String showFunctionEditPage = "showFunctionEditPage";
	public static final String showtypeFunction = "showtypeFunction";
	public static final String parentPageIdString = "parentPageIdString";
	// 是否保存成功
	public static final String savedBoolean = "savedBoolean";

	// 跳转规则范围成员界面传递的参数
	// 模糊匹配
	public static final String number = "number";
	public static final String name = "name";
	public static final String fuzzyMatching = "fuzzyMatching";
	public static final String fuzzyMatchingMemberPojo = "fuzzyMatchingMemberPojo";
	// 模糊匹配，选择单独维度成员
	public static final String selectFuzzyMatchingMember = "selectFuzzyMatchingMember";
	// 清空
	public static final String clearMemberRange = "clearMemberRange";

	/**
	 * 公式是否为函数类型
	 */
	public static final String childIsFun = "childIsFun";

	//点击的成员
	public static final String clickRuleRangMemberPojo = "clickRuleRangMemberPojo";
	// 当前的公式Pojo
	public static final String currentFormulaPojo = "currentFormulaPojo";
	//弹出为【规则范围】
	public static final String ruleRangePojo = "ruleRangePojo";
	// 点击的RuleRangMemberPojo
	public static final String ruleRangMemberPojo = "ruleRangMemberPojo";
	// 点击的RuleManageRowPojo
	public static final String clickRuleManageRowPojo = "clickRuleManageRowPojo";
	// 添加维度成员的memberIdLongString
	public static final String memberIdLongString = "memberIdLongString";
	public static final String dimensionNumberString = "dimensionNumberString";
	public static final String selectDimensionNumberString = "selectDimensionNumberString";

	/**
	 * selectMember is a prefix of selectMemberOrVariable, so it has to be matched whole.
	 */
	public static final String selectMember = "selectMember";
	/**
	 * 当前是否是选择成员或者自定义变量（溢出到下期等）
	 */
	public static final String selectMemberOrVariable = "selectMemberOrVariable";
	/**
	 * 当前是否为添加常用期间变量
	 */
	public static final String selectPeriodVariable = "selectPeriodVariable";
	public static final String dimmember = "dimmember";
	public static final String searchnext = "searchnext";
	public static final String searchbefore = "searchbefore";
	/**
	 * 清空变量，规则变量
	 */
	public static final String dealRangeDimMembClean = "dealRangeDimMembClean";

	// 更换的维度成员界面对应的维度编号
	public static final String changeDimensionNumberString = "changeDimensionNumberString";

	/**
	 * 自定义参数id
	 */
	public static final String customEventArgs = "customEventArgs";

	// 规则启用，应该是批量启用，这里单独做一个批量启用和禁用
	public static final String btn_release = "btn_release";
	/**
	 * btn_cancel_release also ends with _release, so an endsWith test for release matches both
	 * keys of this pair as well as the batch release keys below.
	 */
	public static final String btn_cancel_release = "btn_cancel_release";

	public static final String btn_add_rule = "btn_add_rule";
	public static final String btn_copy_rule = "btn_copy_rule";
	public static final String btn_edit_rule = "btn_edit_rule";
	public static final String btn_delete_rule = "btn_delete_rule";

	// 测试按钮
	public static final String btn_test = "btn_test";

	public static final String dimension_member_tree_key = "dimension_member_tree_key";

	// 批量规则
	public static final String btn_rule_batch_release = "btn_rule_batch_release";
	/**
	 * Each _template key extends another key: btn_rule_batch_release_rule_template starts with
	 * btn_rule_batch_release, and btn_batch_cancel_release_template starts with
	 * btn_batch_cancel_release.
	 */
	public static final String btn_rule_batch_release_rule_template = "btn_rule_batch_release_rule_template";
	public static final String btn_batch_cancel_release = "btn_batch_cancel_release";
	public static final String btn_batch_cancel_release_template = "btn_batch_cancel_release_template";
	public static final String btn_rule_batch_add_rule = "btn_rule_batch_add_rule";
	public static final String btn_rule_batch_copy_rule = "btn_rule_batch_copy_rule";
	// 删除batch rule
	public static final String btn_rule_batch_deleterule = "btn_rule_batch_deleterule";
	public static final String btn_rule_batch_import = "btn_rule_batch_import";
	public static final String btn_rule_batch_export = "btn_rule_batch_export";

	// 校验公式多语言需要
	public static final String examineformultext = "examineformultext";

	/**
	 * rulebatch_customcontrolap has no underscore between rule and batch, like rulebatch_number,
	 * so it does not start with rule_batch_.
	 */
	public static final String rulebatch_customcontrolap = "rulebatch_customcontrolap";

	public static final String bizmodel = "bizmodel";
	public static final String belongdimension = "belongdimension";
	public static final String executerange = "executerange";
	// 左侧数据集下拉框
	public static final String leftdataset = "leftdataset";

	// 单独维度相关开始
	public static final String add_individual_dimension = "add_individual_dimension";
	// 删除单独维度公式中的公式；
	public static final String deleteIndividualRuleRangePojo = "deleteIndividualRuleRangePojo";

	public static final String eventNameString = "eventNameString";

	public static final String individualRuleRangePojo = "individualRuleRangePojo";
	// 单独维度相关结束

	public static final String checkboxfield = "checkboxfield";

	public static final String toolbarap = "toolbarap";

	/**
	 * 重新生成表格
	 */
	public static final String build_table = "build_table";
	/**
	 * build_table_confirm is build_table plus a suffix, so a startsWith check on build_table
	 * accepts both.
	 */
	public static final String build_table_confirm = "build_table_confirm";

	/**
	 * 方案实体的pojo json字符串
	 */
	public static final String releaseModelPojoJsonString = "releaseModelPojoJsonString";

	/**
	 * 单独维度相关字段
	 */

	public static final String individual_toolbarap = "individual_toolbarap";

	public static final String select_row_array = "select_row_array";

	public static final String edit_rule_batch_cell = "edit_rule_batch_cell";
	public static final String delete_rule_batch_cell_content = "delete_rule_batch_cell_content";

	public static final String rule_batch_rule_left_scope = "rule_batch_rule_left_scope";
	public static final String rule_batch_rule_right_scope = "rule_batch_rule_right_scope";

	/**
	 * These four keys share the prefix rule_batch_rule_info_ and differ only in the last word, so
	 * a prefix check groups them together.
	 */
	public static final String rule_batch_rule_info_number = "rule_batch_rule_info_number";
	public static final String rule_batch_rule_info_name = "rule_batch_rule_info_name";
	public static final String rule_batch_rule_info_status = "rule_batch_rule_info_status";
	public static final String rule_batch_rule_info_note = "rule_batch_rule_info_note";

	public static final String ruleBatchCellPojo = "ruleBatchCellPojo";

	public static final String btn_showtype = "btn_showtype";

	public static final String btn_show = "btn_show";


	public static final String ruleBatchCustomControlSaveModelPojo = "ruleBatchCustomControlSaveModelPojo";
	public static final String dimensionnum = "dimensionnum";

	public static final String btn_rule_batch_preview = "btn_rule_batch_preview";
	public static final String btn_rule_batch_build = "btn_rule_batch_build";
	public static final String btn_batch_modify = "btn_batch_modify";
	public static final String re_edit_rule_template = "re_edit_rule_template";

	public static final String dataset = "dataset";
	public static final String model = "model";
	/**
	 * dimension is a prefix of dimensionnum, dimensionNumberString and dimension_member_tree_key,
	 * and model is a prefix of modelPojo, so these short keys must be compared with equals.
	 */
	public static final String dimension = "dimension";
	public static final String dimmembernum = "dimmembernum";

	public static final String tabpageap = "tabpageap";
	public static final String rangetab = "rangetab";
	public static final String tabap = "tabap";
	public static final String no_operation_property_changed = "no_operation_property_changed";
	/**
	 * The literal is split across two lines only in the source; the value is one string equal to
	 * its field name, and the no_operation_property_changed key above is its prefix.
	 */
	public static final String no_operation_property_changed_message =
			"no_operation_property_changed_message";

	/**
	 * all is the tail of select_all, so an endsWith test on all would also match select_all.
	 */
	public static final String all = "all";


	// 预览或打开规则
	public static final String preview_or_open_batch_rule = "preview_or_open_batch_rule";

	/**
	 * 清空公式列表
	 */
	public static final String clearFormulaPojoList = "clearFormulaPojoList";

	public static final String select_all = "select_all";

	/**
	 * rulebatch_number has no underscore between rule and batch, so it never equals
	 * rule_batch_rule_info_number or any rule_batch_ key.
	 */
	public static final String rulebatch_number = "rulebatch_number";

	/**
	 * functiontype is all lowercase and joined, so it differs from the function and type keys and
	 * from showtypeFunction.
	 */
	public static final String functiontype = "functiontype";

}
