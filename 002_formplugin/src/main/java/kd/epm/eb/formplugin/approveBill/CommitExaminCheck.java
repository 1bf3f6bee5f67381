/*
 * Runs balance checks on the reports of a submission. batchCheckExamine loads each template's
 * dataset, the enabled eb_examine rules of those datasets and the organisation numbers. It then
 * evaluates every rule per report: FORMULA splits the formula into two sides and an operator, sum
 * adds up each side term by term from the cube, and holds decides whether the comparison passes.
 * Failures are gathered in one OperationResult and shown through CommitCommandUtil.showErrInfo.
 */
package kd.epm.eb.formplugin.approveBill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * 勾稽检查：模板数据集上启用的勾稽关系（eb_examine，公式如 "Account@A = Account@A1 + Account@A2"）在每张报表的
 * 组织、期间、版本、数据类型的立方体数据上计算，未指定的其他维度取全部数据之和
 */
public class CommitExaminCheck {

    /**
     * Splits a formula at the first comparison operator after a non-empty left side. The
     * alternation lists two-character operators first, so ">=" is not read as ">". For example,
     * "A@x >= A@y" gives left "A@x ", operator ">=" and right " A@y".
     */
    private static final Pattern FORMULA = Pattern.compile("(.+?)(>=|<=|<>|=|>|<)(.+)");

    /**
     * Matches one signed term: an optional sign, a dimension number, "@", and a member number that
     * may contain dots. For example, "- Account@A1" gives sign "-", dimension "Account" and member
     * "A1". A term with no sign is added.
     */
    private static final Pattern TERM = Pattern.compile("([+-]?)\\s*(\\w+)@([\\w.]+)");

    /**
     * 检查报表；不通过的在操作结果表单中列出。只检查（CheckInList）时通过也给出提示
     *
     * @return 全部通过时为 true
     */
    public Boolean batchCheckExamine(ExamineExecTypeEnum execType, ApproveBillSubMitInfo bgmBill, IFormView formView,
                                     IBgTaskExecutePlugin formPlugin) {
        ApproveBillSubMitDim dims = bgmBill.getSubmitDims();
        Model model = ModelCacheContext.getOrCreate(dims.getModelId()).getModelobj();
        Set<Long> tempIds = bgmBill.getRptTemps().stream().map(ApproveBillRptTemp::getTempId).collect(Collectors.toSet());
        Map<Long, Long> datasets = new HashMap<>(16);
        // Maps each template to its dataset, so that rules can be looked up per report.
        for (DynamicObject row : QueryServiceHelper.query("eb_templateentity", "id,dataset", new QFilter("id", "in", tempIds).toArray())) {
            datasets.put(row.getLong("id"), row.getLong("dataset"));
        }
        // Only enabled rules of this model on the templates' datasets are loaded, grouped by
        // dataset.
        QFilter filter = new QFilter("model", "=", dims.getModelId()).and("enable", "=", true).and("dataset", "in", datasets.values());
        Map<Long, List<DynamicObject>> examines = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_examine", "name,dataset,formula", filter.toArray())) {
            examines.computeIfAbsent(row.getLong("dataset"), k -> new ArrayList<>()).add(row);
        }
        Set<Long> orgIds = bgmBill.getRptTemps().stream().map(ApproveBillRptTemp::getOrgId).collect(Collectors.toSet());
        Map<Long, String> orgNumbers = new HashMap<>(16);
        // Organisation numbers are read once for all reports, not once per report.
        for (DynamicObject row : QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,number",
                new QFilter("id", "in", orgIds).toArray())) {
            orgNumbers.put(row.getLong("id"), row.getString("number"));
        }

        OperationResult result = new OperationResult();
        for (ApproveBillRptTemp rptTemp : bgmBill.getRptTemps()) {
            // The four fixed members set the cube slice for this report. Only the organisation
            // differs between reports of one submission.
            Map<String, String> fixed = new HashMap<>(4);
            fixed.put(SysDimensionEnum.Entity.getNumber(), orgNumbers.get(rptTemp.getOrgId()));
            fixed.put(SysDimensionEnum.BudgetPeriod.getNumber(), dims.getYearPeriodNumber());
            fixed.put(SysDimensionEnum.Version.getNumber(), dims.getVersionNumber());
            fixed.put(SysDimensionEnum.DataType.getNumber(), dims.getDataTypeNumber());
            // A template whose dataset has no rules is passed over without any error.
            for (DynamicObject examine : examines.getOrDefault(datasets.get(rptTemp.getTempId()), new ArrayList<>())) {
                Matcher formula = FORMULA.matcher(examine.getString("formula"));
                // A formula without a comparison operator is skipped, not reported.
                if (!formula.matches()) {
                    continue;
                }
                BigDecimal left = sum(model, fixed, formula.group(1));
                BigDecimal right = sum(model, fixed, formula.group(3));
                String op = formula.group(2);
                // compareTo ignores scale, so 1.0 and 1.00 count as equal.
                if (!holds(left.compareTo(right), op)) {
                    OperateErrorInfo info = new OperateErrorInfo();
                    info.setTitle(ResManager.loadKDString("勾稽检查不通过", "CommitExaminCheck_0", "epm-eb-formplugin"));
                    info.setMessage(ResManager.loadResFormat("报表“%1”（%2）未通过勾稽关系“%3”：%4 %5 %6。", "CommitExaminCheck_1",
                            "epm-eb-formplugin", rptTemp.getTempName(), fixed.get(SysDimensionEnum.Entity.getNumber()),
                            examine.getString("name"), left.toPlainString(), op, right.toPlainString()));
                    result.addErrorInfo(info);
                }
            }
        }
        result.setBillCount(bgmBill.getRptTemps().size());
        if (!result.isSuccess()) {
            CommitCommandUtil.showErrInfo(result, formView);
        } else if (execType == ExamineExecTypeEnum.CheckInList) {
            formView.showSuccessNotification(ResManager.loadResFormat("勾稽检查通过，共检查%1张报表。", "CommitExaminCheck_2",
                    "epm-eb-formplugin", result.getBillCount()));
        }
        return result.isSuccess();
    }

    /**
     * 各项（[+-] 维度@成员）的立方体数据之和
     */
    private BigDecimal sum(Model model, Map<String, String> fixed, String expression) {
        BigDecimal sum = BigDecimal.ZERO;
        Matcher term = TERM.matcher(expression);
        // find skips any text that does not fit the term pattern, such as a bare number, so that
        // text adds nothing to the sum.
        while (term.find()) {
            Map<String, Set<String>> range = new HashMap<>(8);
            fixed.forEach((dim, member) -> range.put(dim, Set.of(member)));
            // The term's own dimension is added to the range, and it overwrites a fixed member if
            // it names the same dimension.
            range.put(term.group(2), Set.of(term.group(3)));
            BigDecimal value = BigDecimal.ZERO;
            // Each term makes its own cube read. Try-with-resources closes the reader even when
            // reading fails.
            try (BgmdOlapReader reader = BgmdShrekDao.getInstance().readNoStr(model, model.getCubeNumber(), range, List.of(term.group(2)))) {
                while (reader.next()) {
                    value = value.add(new BigDecimal(String.valueOf(reader.getValue())));
                }
            }
            // For example, "A@x + A@y - A@z" with reads of 10, 5 and 3 gives 12.
            sum = "-".equals(term.group(1)) ? sum.subtract(value) : sum.add(value);
        }
        return sum;
    }

    /**
     * Turns a compareTo result into pass or fail for the operator. "=" falls to the default
     * branch, and so does any unrecognised operator. For example, a compare result of 1 holds for
     * "<>" and fails for "<=".
     */
    private boolean holds(int compare, String op) {
        switch (op) {
            case ">=":
                return compare >= 0;
            case "<=":
                return compare <= 0;
            case "<>":
                return compare != 0;
            case ">":
                return compare > 0;
            case "<":
                return compare < 0;
            default:
                return compare == 0;
        }
    }
}
