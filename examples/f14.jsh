// The two public calls, as their callers (the Excel add-in service, the template designer) make them.
// Run from the repo root:
//   mvn -B -q -o install -DskipTests && mvn -B -q -o -pl 002_formplugin exec:exec -Dexec.executable=jshell "-Dexec.args=--class-path %classpath ../examples/f14.jsh"
import java.nio.file.Path;
import java.util.*;
import com.alibaba.fastjson.JSON;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.formplugin.excel.report.ExcelReportHelper;
import kd.epm.eb.formplugin.utils.FixReportRowColDeleteHelper;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.*;

// Excel report catalogue of org E1 and of E11 in scheme 1500 (examples/f11-data.json), the model's schemes, the scheme's orgs
System.out.println(kd.bos.launch.Host.data(Path.of("../examples/f11-data.json")));
ExcelReportHelper helper = new ExcelReportHelper();
Map<String, Object> param = new HashMap<>(Map.of("modelId", 10L, "schemeId", 1500L, "periodId", 200L, "versionId", 400L, "dataTypeId", 300L, "orgId", 100L));
System.out.println("E1 catalogue: " + JSON.toJSONString(helper.getExcelReportList(param)));
param.put("orgId", 101L);
System.out.println("E11 catalogue: " + JSON.toJSONString(helper.getExcelReportList(param)));
System.out.println("schemes: " + JSON.toJSONString(helper.getRptScheme(Map.of("modelid", 10L))));
System.out.println("scheme orgs: " + helper.getEntityIdsByRptScheme(Map.of("modelId", 10L, "schemeId", 1500L, "bizRangeId", 600L, "orgviewId", 500L)));

// Fixed template: area A1:E5 with entity (and its code property) in columns A-B and periods in row 1; area A8:C10
// floating up and down from A9; a formula in B12
var template = TemplateModelJSONUtil.parseITemplateModel("{\"areaRanges\": [{\"areaRange\": \"A1:E5\", \"rowdims\": [\"Entity\"], \"coldims\": [\"BudgetPeriod\"]}, {\"areaRange\": \"A8:C10\", \"coldims\": [\"Account\"], \"startPosition\": \"A2\", \"floatInfos\": [\"Account\"], \"floatOnWhere\": 1}]}");
ESheet fixed = new ESheet();
fixed.add(new ECell(0, 2, "P1"));
fixed.add(new ECell(1, 0, "E1"));
fixed.add(new ECell(1, 2, 10));
ESheet floating = new ESheet();
ECell m1 = new ECell(0, 0, "M1");
m1.setFloatCell(true);
floating.add(m1);
var areas = List.of(new MultiAreaManager(template.getAreaRanges().get(0), fixed, Map.of("Entity", List.of(new PropertyObj("code")))),
        new MultiAreaManager(template.getAreaRanges().get(1), floating, new HashMap<>()));
Map<String, String> formulas = new HashMap<>(Map.of("B12", "=B9+B10"));
FormShowParameter page = new FormShowParameter();
page.setFormId("eb_fixtemplate");
FormView view = new FormView(page) {{ controlTypes.put("spreadap", "CustomControl"); }};
FixReportRowColDeleteHelper.invokeDeleteRowCol(template, new EbSpreadManager(areas, formulas), new SpreadContainer(view, "spreadap"), view, true);
view.getRecords().forEach(r -> System.out.println("spread " + r));
System.out.println("areas " + areas.get(0).getAreaRange() + ", " + areas.get(1).getAreaRange() + "; formulas " + formulas);
fixed.iteratorECells(c -> System.out.println("first area cell " + c.getRow() + "," + c.getCol() + " = " + c.getValue()));
/exit
