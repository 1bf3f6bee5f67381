package kd.epm.eb.business.analyzeReport.service;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.WebOffice;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;

/**
 * 分析报告生成：模板所选变量（eb_analysevarsel：rpttemp、varkey 即书签名、vartype、varid）按维度取值写入书签。
 * 维度参数（eb_dimensionparameter.dimension）取该维度所选成员的名称；维度组合（eb_dimcombinationentity 的分录
 * dimension、member 固定部分维度的成员）从体系立方体取数，其余维度用报告所选成员
 */
public class AnalyseRptGenUtil {

    private static final AnalyseRptGenUtil INSTANCE = new AnalyseRptGenUtil();

    public static AnalyseRptGenUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 要保存的报告行：报告的编码、名称、模板、体系及维度值；新报告为新行（id 为报告的文件 id）
     */
    public Collection<DynamicObject> getSaveDataTmpBase(AnalyseRptEntity rpt, String dimJson) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(rpt.getFileId(), "eb_analysereport");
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
     * 模板变量要按报告取值的维度
     */
    public Set<String> getVarDims(AnalyseRptEntity rpt, AbstractFormPlugin plugin) {
        Set<String> dims = new LinkedHashSet<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(rpt.getModelId());
        for (DynamicObject var : getVars(rpt)) {
            VariableTypeEnum type = VariableTypeEnum.getVariableTypeByNumber(var.getString("vartype"));
            if (type == VariableTypeEnum.Parameter) {
                dims.add(getParamDim(var));
            } else if (type == VariableTypeEnum.Combination) {
                Map<String, String> fixed = getFixedMembers(var);
                modelCache.getDimensionList().stream().map(Dimension::getNumber).filter(dim -> !fixed.containsKey(dim)).forEach(dims::add);
            }
        }
        return dims;
    }

    /**
     * 给书签中的变量赋值，返回取不到值的变量
     */
    public List<String> replaceVar(List<String> bookmarks, AnalyseRptEntity rpt, AbstractFormPlugin plugin, IDataModel model) {
        List<String> errInfo = new ArrayList<>(16);
        WebOffice webOffice = plugin.getControl("webofficeap");
        AnalyseDimShowForDimBaseCtrl dimCtrl = new AnalyseDimShowForDimBaseCtrl();
        for (DynamicObject var : getVars(rpt)) {
            String varKey = var.getString("varkey");
            if (!bookmarks.contains(varKey)) {
                continue;
            }
            VariableTypeEnum type = VariableTypeEnum.getVariableTypeByNumber(var.getString("vartype"));
            String value = null;
            if (type == VariableTypeEnum.Parameter) {
                DynamicObject member = (DynamicObject) model.getValue(dimCtrl.getDimKey(plugin, getParamDim(var)));
                value = member == null ? null : member.getString("name");
            } else if (type == VariableTypeEnum.Combination) {
                value = readCell(rpt, getFixedMembers(var), plugin, model, dimCtrl);
            }
            if (value == null) {
                errInfo.add(varKey);
            } else {
                webOffice.setBookmarkText(varKey, value);
            }
        }
        return errInfo;
    }

    private String readCell(AnalyseRptEntity rpt, Map<String, String> fixed, AbstractFormPlugin plugin, IDataModel model,
                            AnalyseDimShowForDimBaseCtrl dimCtrl) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(rpt.getModelId());
        Map<String, Set<String>> members = new HashMap<>(16);
        List<String> dims = new ArrayList<>(16);
        for (Dimension dimension : modelCache.getDimensionList()) {
            String member = fixed.get(dimension.getNumber());
            if (member == null) {
                DynamicObject value = (DynamicObject) model.getValue(dimCtrl.getDimKey(plugin, dimension.getNumber()));
                member = value == null ? null : value.getString("number");
            }
            if (member == null) {
                return null;
            }
            dims.add(dimension.getNumber());
            members.put(dimension.getNumber(), Collections.singleton(member));
        }
        try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(),
                modelCache.getModelobj().getCubeNumber(), members, dims)) {
            return reader.next() && reader.getValue() != null
                    ? new DecimalFormat("#,##0.00").format(new BigDecimal(reader.getValue().toString())) : null;
        }
    }

    private List<DynamicObject> getVars(AnalyseRptEntity rpt) {
        return QueryServiceHelper.query("eb_analysevarsel", "vartype,varkey,varid",
                new QFilter("rpttemp", "=", rpt.getRptTemp().getId()).toArray());
    }

    private String getParamDim(DynamicObject var) {
        DynamicObject param = QueryServiceHelper.queryOne("eb_dimensionparameter", "dimension",
                new QFilter("id", "=", var.getLong("varid")).toArray());
        return param.getString("dimension");
    }

    private Map<String, String> getFixedMembers(DynamicObject var) {
        Map<String, String> fixed = new HashMap<>(16);
        QueryServiceHelper.query("eb_dimcombinationentity", "entryentity.dimension dimension,entryentity.member member",
                new QFilter("id", "=", var.getLong("varid")).toArray()).forEach(row -> fixed.put(row.getString("dimension"), row.getString("member")));
        return fixed;
    }
}
