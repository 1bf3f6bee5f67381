/*
 * Fills the bookmarks of an analysis report document from the template's variables and the members
 * selected on the form. replaceVar first gathers the selected member number of each model
 * dimension. For each variable found among the bookmarks it then produces a member name, a
 * dimension combination value or an ORDER function text, and writes it with setBookmarkText.
 * getGroupResult either reads one cube cell, with the group's fixed members laid over the selected
 * ones, or evaluates a formula with a recursive-descent parser over regex tokens, recursing into
 * the groups it references. getVarDims reports which dimensions the variables still need from the
 * report.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.WebOffice;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupDataFormat;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupFormulaNode;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FieldLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberRange;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.SortWay;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 分析报告生成：模板所选变量（eb_analysevarsel：rpttemp、varkey 即书签名、vartype、varid）按维度取值写入书签，取不到值的变量清空书签。
 * 维度参数（eb_dimensionparameter.dimension）取该维度所选成员的名称；维度组合（eb_dimcombinationentity：type 为
 * DimGroupTypeEnum，成员组合的分录 dimension、member 固定部分维度的成员，从体系立方体取数，其余维度用报告所选成员；公式的
 * formula 以 DimGroupFormulaNode 的公式文本（@dimGroup{name=…, id=…}）引用其他组合，四则运算与括号）按其 dataformat、digit、unit 显示。
 * ORDER 函数（eb_analyzereportfuntion.settinginfo：各步骤的 JSON）：成员范围给出成员，按排序依据的组合值升序（asc）或降序（desc，
 * 无值的在最后），取前 showAmount 个，每个成员按字段布局给出成员名称（showField 为 NUMBER 时为编码）或组合值；showWay 为 text 时
 * 字段以空格、成员以“、”相连，为 table 时写入书签“varkey + table”，单元格以制表符、行以换行相连，fillWay 为 horizontal 时每个成员一列。
 * 判断条件只有左右两个组合 id，没有比较方式，判断条件变量及用到判断条件的函数不取值
 */
public class AnalyseRptGenUtil {

    /**
     * The class holds no instance state, so one shared instance serves every caller.
     */
    private static final AnalyseRptGenUtil INSTANCE = new AnalyseRptGenUtil();

    private static final String TABLE = "table";

    private static final Pattern FORMULA_TOKEN = Pattern.compile("@dimGroup\\{[^}]*\\bid=(\\d+)[^}]*}|(\\d+(?:\\.\\d+)?)|[-+*/()]");

    public static AnalyseRptGenUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 要保存的报告行：报告的编码、名称、模板、体系及维度值；新报告为新行（id 为报告的文件 id）
     */
    public Collection<DynamicObject> getSaveDataTmpBase(AnalyseRptEntity rpt, String dimJson) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(rpt.getFileId(), "eb_analysereport");
        // With no stored row the report is new: the row takes the file id as its own id and starts
        // with status "0".
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("eb_analysereport");
            row.set("id", rpt.getFileId());
            row.set("status", "0");
        }
        row.set("number", rpt.getRptNumber());
        row.set("name", rpt.getRptName());
        row.set("template", rpt.getRptTemp().getId());
        row.set("model", rpt.getModelId());
        row.set("dimsjson", dimJson);
        return Collections.singletonList(row);
    }

    /**
     * 模板变量要按报告取值的维度；函数的成员范围所在维度由函数取成员
     */
    public Set<String> getVarDims(AnalyseRptEntity rpt, AbstractFormPlugin plugin) {
        // The LinkedHashSet keeps dimensions in first-seen order and drops duplicates across
        // variables.
        Set<String> dims = new LinkedHashSet<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(rpt.getModelId());
        for (DynamicObject var : getVars(rpt)) {
            VariableTypeEnum type = VariableTypeEnum.getVariableTypeByNumber(var.getString("vartype"));
            if (type == VariableTypeEnum.Parameter) {
                dims.add(getParamDim(var));
            } else if (type == VariableTypeEnum.Combination) {
                dims.addAll(getGroupDims(modelCache, getGroup(var.getLong("varid"))));
            } else if (type == VariableTypeEnum.Function) {
                Map<FunctionStepEnum, FunctionStepData> steps = getSteps(var);
                VarQuoteInfo quote = new VarQuoteInfo(rpt.getModelId());
                steps.values().forEach(step -> step.selectQuote(quote));
                // Dimensions covered by the function's member ranges are excluded, because
                // withMember supplies those members per ranked member instead of taking them from
                // the report.
                Set<String> rangeDims = ((MemberFilter) steps.get(FunctionStepEnum.MEMBERFILTER)).getMemberRanges().stream()
                        .map(MemberRange::getDimNum).collect(Collectors.toSet());
                // Only the combinations whose ids were gathered in quote by the steps add their
                // dimensions here.
                quote.getDimGroupIds().forEach(id -> getGroupDims(modelCache, getGroup(id)).stream()
                        .filter(dim -> !rangeDims.contains(dim)).forEach(dims::add));
            }
        }
        return dims;
    }

    /**
     * 给书签中的变量赋值，返回取不到值的变量
     */
    public List<String> replaceVar(List<String> bookmarks, AnalyseRptEntity rpt, AbstractFormPlugin plugin, IDataModel model) {
        // Collects the varkeys whose value could not be produced.
        List<String> errInfo = new ArrayList<>(16);
        WebOffice webOffice = plugin.getControl("webofficeap");
        AnalyseDimShowForDimBaseCtrl dimCtrl = new AnalyseDimShowForDimBaseCtrl();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(rpt.getModelId());
        Map<String, String> members = new HashMap<>(16);
        // Maps dimension number to selected member number. A dimension whose field is empty or
        // missing is absent, and readCell then returns null for any cell that needs it.
        for (Dimension dimension : modelCache.getDimensionList()) {
            DynamicObject member = (DynamicObject) model.getValue(dimCtrl.getDimKey(plugin, dimension.getNumber()));
            if (member != null) {
                members.put(dimension.getNumber(), member.getString("number"));
            }
        }
        for (DynamicObject var : getVars(rpt)) {
            String varKey = var.getString("varkey");
            // A variable whose key is not a bookmark in the document is neither written nor
            // reported.
            if (!bookmarks.contains(varKey)) {
                continue;
            }
            VariableTypeEnum type = VariableTypeEnum.getVariableTypeByNumber(var.getString("vartype"));
            String value = null;
            String bookmark = varKey;
            if (type == VariableTypeEnum.Parameter) {
                DynamicObject member = (DynamicObject) model.getValue(dimCtrl.getDimKey(plugin, getParamDim(var)));
                // A parameter shows the member's name, not its number.
                value = member == null ? null : member.getString("name");
            } else if (type == VariableTypeEnum.Combination) {
                DimGroupResult result = getGroupResult(modelCache, getGroup(var.getLong("varid")), members);
                value = result == null ? null : result.getShowResult();
            } else if (type == VariableTypeEnum.Function) {
                Map<FunctionStepEnum, FunctionStepData> steps = getSteps(var);
                // Table output goes to a separate bookmark, so a variable "top5" writes into
                // "top5table".
                if (TABLE.equals(((ShowLayout) steps.get(FunctionStepEnum.SHOWSETTING)).getShowWay())) {
                    bookmark = varKey + TABLE;
                }
                value = getOrderValue(modelCache, steps, members);
            }
            // Null covers missing data, a variable type not handled above, and functions that use
            // conditions. Each of these is reported and its bookmark emptied.
            if (value == null) {
                errInfo.add(varKey);
            }
            webOffice.setBookmarkText(bookmark, value == null ? "" : value);
        }
        return errInfo;
    }

    /**
     * ORDER 函数的显示文本；用到判断条件时为 null
     */
    private String getOrderValue(IModelCacheHelper modelCache, Map<FunctionStepEnum, FunctionStepData> steps, Map<String, String> members) {
        MemberFilter filter = (MemberFilter) steps.get(FunctionStepEnum.MEMBERFILTER);
        SortWay sort = (SortWay) steps.get(FunctionStepEnum.SORTWAY);
        ShowLayout layout = (ShowLayout) steps.get(FunctionStepEnum.SHOWSETTING);
        // A condition in the filter, in the sort, or as any layout field makes the whole function
        // yield null.
        if (filter.getFilterCondition() != null || sort.getSortCondition() != null || layout.getFieldLayoutList().stream()
                .anyMatch(field -> FieldTypeEnum.CONDITION.getValue().equals(field.getFieldType()))) {
            return null;
        }
        List<Member> ranked = new ArrayList<>(16);
        // Each member range adds its members in order, and duplicates across ranges remain.
        // rangeVal must be an integer string, or parseInt throws NumberFormatException.
        filter.getMemberRanges().forEach(range -> range.getMemberInfoList().forEach(info -> ranked.addAll(
                modelCache.getMember(range.getDimNum(), range.getViewId(), info.getMembNum(), Integer.parseInt(info.getRangeVal())))));
        // The sort combination is loaded once and evaluated for each member.
        DynamicObject accord = getGroup(sort.getSortAccord());
        Map<Member, BigDecimal> sortValues = new HashMap<>(16);
        ranked.forEach(member -> {
            // Each member replaces the selection in its own dimension, while every other dimension
            // keeps the report's member.
            DimGroupResult result = getGroupResult(modelCache, accord, withMember(members, member));
            sortValues.put(member, result == null ? null : result.getResult());
        });
        Comparator<BigDecimal> order = "desc".equals(sort.getSortWay()) ? Comparator.reverseOrder() : Comparator.naturalOrder();
        // nullsLast wraps the direction, so members without a value stay last for both asc and
        // desc. With values 5, null and 8, asc gives 5, 8, null and desc gives 8, 5, null. Any
        // sortWay other than "desc" sorts ascending, and the stable sort keeps range order for
        // ties.
        ranked.sort(Comparator.comparing(sortValues::get, Comparator.nullsLast(order)));
        List<List<String>> rows = new ArrayList<>(16);
        // With showAmount 3, five ranked members are cut to the first three, while two ranked
        // members are both kept.
        for (Member member : ranked.subList(0, Math.min(layout.getShowAmount(), ranked.size()))) {
            List<String> row = new ArrayList<>(16);
            for (FieldLayout field : layout.getFieldLayoutList()) {
                if (FieldTypeEnum.DIMENSION.getValue().equals(field.getFieldType())) {
                    // NUMBER shows the member number, and any other showField shows its name.
                    row.add(ShowTypeEnum.NUMBER.name().equals(field.getShowField()) ? member.getNumber() : member.getName());
                } else {
                    // For a non-dimension field, showField holds a combination id. A missing value
                    // becomes an empty cell rather than failing the whole function.
                    DimGroupResult result = getGroupResult(modelCache, getGroup(IDUtils.toLong(field.getShowField())), withMember(members, member));
                    row.add(result == null ? "" : result.getShowResult());
                }
            }
            rows.add(row);
        }
        if (!TABLE.equals(layout.getShowWay())) {
            // Rows [A, 10] and [B, 8] become "A 10、B 8".
            return rows.stream().map(row -> String.join(" ", row)).collect(Collectors.joining("、"));
        }
        // Horizontal layout transposes the rows into one line per field and one column per member.
        // So [A,10] and [B,8] give "A\tB\n10\t8", where vertical layout would give "A\t10\nB\t8".
        if ("horizontal".equals(layout.getFillWay())) {
            List<List<String>> columns = new ArrayList<>(16);
            for (int i = 0; i < layout.getFieldLayoutList().size(); i++) {
                int field = i;
                columns.add(rows.stream().map(row -> row.get(field)).collect(Collectors.toList()));
            }
            rows = columns;
        }
        return rows.stream().map(row -> String.join("\t", row)).collect(Collectors.joining("\n"));
    }

    private Map<String, String> withMember(Map<String, String> members, Member member) {
        // Copies the map so the caller's selection stays unchanged for the next member.
        Map<String, String> cell = new HashMap<>(members);
        cell.put(member.getDimension().getNumber(), member.getNumber());
        return cell;
    }

    /**
     * 维度组合在这些成员上的值，取不到时为 null
     */
    private DimGroupResult getGroupResult(IModelCacheHelper modelCache, DynamicObject group, Map<String, String> members) {
        // dataformat and type must hold enum constant names, since valueOf throws on anything
        // else.
        DimGroupDataFormat format = new DimGroupDataFormat(DataFormatTypeEnum.valueOf(group.getString("dataformat")),
                group.getInt("digit"), group.getInt("unit"));
        DimGroupTypeEnum type = DimGroupTypeEnum.valueOf(group.getString("type"));
        BigDecimal value;
        if (type == DimGroupTypeEnum.FORMULA) {
            value = calculate(modelCache, group.getString("formula"), members, format.getDigit());
        } else {
            Map<String, String> cell = new HashMap<>(members);
            // A fixed member overrides the selected member of the same dimension.
            cell.putAll(getFixedMembers(group.getLong("id")));
            value = readCell(modelCache, cell);
        }
        return value == null ? null : new DimGroupResult(value, format.getUnit() != 0, type, format);
    }

    /**
     * 公式的值：引用的组合经 DimGroupFormulaNode 取计算值，任一组合无值或除数为零时为 null
     */
    private BigDecimal calculate(IModelCacheHelper modelCache, String formula, Map<String, String> members, int digit) {
        // Tokens are either BigDecimal numbers or operator strings. Referenced groups are
        // evaluated before any parsing, so one missing value returns null at once.
        Deque<Object> tokens = new ArrayDeque<>(16);
        Matcher matcher = FORMULA_TOKEN.matcher(formula);
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                DynamicObject group = getGroup(Long.valueOf(matcher.group(1)));
                DimGroupResult result = getGroupResult(modelCache, group, members);
                if (result == null) {
                    return null;
                }
                DimGroupFormulaNode node = new DimGroupFormulaNode();
                node.setDimCombinationId(group.getLong("id"));
                node.setDimCombinationName(group.getString("name"));
                // The referenced group's value enters the formula through
                // DimGroupFormulaNode.calculateCurNode, using the formula group's digit.
                tokens.add(node.calculateCurNode(Collections.singletonMap(node.getDimCombinationId(), result), digit));
            } else {
                tokens.add(matcher.group(2) != null ? new BigDecimal(matcher.group(2)) : matcher.group());
            }
        }
        // Division by zero throws ArithmeticException from BigDecimal.divide, which becomes null
        // here.
        try {
            return sum(tokens);
        } catch (ArithmeticException e) {
            return null;
        }
    }

    /**
     * Addition and subtraction apply left to right over products, so 8-3-2 is (8-3)-2, which is 3.
     */
    private BigDecimal sum(Deque<Object> tokens) {
        BigDecimal value = product(tokens);
        while ("+".equals(tokens.peek()) || "-".equals(tokens.peek())) {
            value = "+".equals(tokens.poll()) ? value.add(product(tokens)) : value.subtract(product(tokens));
        }
        return value;
    }

    /**
     * Products bind tighter than sums: in 2+3*4, sum reads 2, sees +, and takes 3*4 as one
     * product, giving 14. DECIMAL64 rounds a non-terminating quotient to 16 digits instead of
     * throwing, so 1/3 gives 0.3333333333333333.
     */
    private BigDecimal product(Deque<Object> tokens) {
        BigDecimal value = factor(tokens);
        while ("*".equals(tokens.peek()) || "/".equals(tokens.peek())) {
            value = "*".equals(tokens.poll()) ? value.multiply(factor(tokens)) : value.divide(factor(tokens), MathContext.DECIMAL64);
        }
        return value;
    }

    /**
     * 数值，或括号中的式子
     */
    private BigDecimal factor(Deque<Object> tokens) {
        // Any token that is not a number is treated as an opening parenthesis. The inner sum is
        // parsed, and the next token, expected to be ")", is discarded.
        Object token = tokens.poll();
        if (token instanceof BigDecimal) {
            return (BigDecimal) token;
        }
        BigDecimal value = sum(tokens);
        tokens.poll();
        return value;
    }

    private BigDecimal readCell(IModelCacheHelper modelCache, Map<String, String> cell) {
        // The cube read takes exactly one member on every model dimension.
        Map<String, Set<String>> members = new HashMap<>(16);
        List<String> dims = new ArrayList<>(16);
        for (Dimension dimension : modelCache.getDimensionList()) {
            String member = cell.get(dimension.getNumber());
            // A dimension with no member makes the cell unreadable, and null is returned without
            // touching the cube.
            if (member == null) {
                return null;
            }
            dims.add(dimension.getNumber());
            members.put(dimension.getNumber(), Collections.singleton(member));
        }
        // try-with-resources closes the reader, and only the first value returned is used.
        try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(),
                modelCache.getModelobj().getCubeNumber(), members, dims)) {
            return reader.next() && reader.getValue() != null ? new BigDecimal(reader.getValue().toString()) : null;
        }
    }

    /**
     * 维度组合要按报告取值的维度：成员组合未固定的维度，公式为其引用的组合的这些维度
     */
    private Set<String> getGroupDims(IModelCacheHelper modelCache, DynamicObject group) {
        Set<String> dims = new LinkedHashSet<>(16);
        // A formula group recurses into each referenced group and merges their dimensions. A
        // member group yields every model dimension it does not fix.
        if (DimGroupTypeEnum.FORMULA.name().equals(group.getString("type"))) {
            Matcher matcher = FORMULA_TOKEN.matcher(group.getString("formula"));
            while (matcher.find()) {
                if (matcher.group(1) != null) {
                    dims.addAll(getGroupDims(modelCache, getGroup(Long.valueOf(matcher.group(1)))));
                }
            }
        } else {
            Map<String, String> fixed = getFixedMembers(group.getLong("id"));
            // For model dimensions A, B and C with B fixed, the result is A and C.
            modelCache.getDimensionList().stream().map(Dimension::getNumber).filter(dim -> !fixed.containsKey(dim)).forEach(dims::add);
        }
        return dims;
    }

    private List<DynamicObject> getVars(AnalyseRptEntity rpt) {
        // Returns every variable of the template, whatever its type.
        return QueryServiceHelper.query("eb_analysevarsel", "vartype,varkey,varid",
                new QFilter("rpttemp", "=", rpt.getRptTemp().getId()).toArray());
    }

    private String getParamDim(DynamicObject var) {
        DynamicObject param = QueryServiceHelper.queryOne("eb_dimensionparameter", "dimension",
                new QFilter("id", "=", var.getLong("varid")).toArray());
        return param.getString("dimension");
    }

    private DynamicObject getGroup(Long groupId) {
        // The group is queried again at each call, so a formula evaluated for many members reloads
        // the same groups each time.
        return QueryServiceHelper.queryOne("eb_dimcombinationentity", "id,name,type,formula,dataformat,digit,unit",
                new QFilter("id", "=", groupId).toArray());
    }

    private Map<String, String> getFixedMembers(Long groupId) {
        Map<String, String> fixed = new HashMap<>(16);
        // One row comes back per entry, and a later entry for the same dimension overwrites an
        // earlier one. A group with no entries gives an empty map, so readCell uses only the
        // report's selection.
        QueryServiceHelper.query("eb_dimcombinationentity", "entryentity.dimension dimension,entryentity.member member",
                new QFilter("id", "=", groupId).toArray()).forEach(row -> fixed.put(row.getString("dimension"), row.getString("member")));
        return fixed;
    }

    /**
     * 函数各步骤的设置，按步骤类型
     */
    private Map<FunctionStepEnum, FunctionStepData> getSteps(DynamicObject var) {
        DynamicObject function = QueryServiceHelper.queryOne("eb_analyzereportfuntion", "settinginfo",
                new QFilter("id", "=", var.getLong("varid")).toArray());
        // Keyed by step type, so if two steps share a type the later one wins.
        Map<FunctionStepEnum, FunctionStepData> steps = new EnumMap<>(FunctionStepEnum.class);
        JsonUtils.readValue(function.getString("settinginfo"), new TypeReference<List<FunctionStepData>>() { })
                .forEach(step -> steps.put(step.getStepType(), step));
        return steps;
    }
}
