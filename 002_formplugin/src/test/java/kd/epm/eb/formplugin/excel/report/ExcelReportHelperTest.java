/*
 * Loads a fixture file into the DataStore and checks what ExcelReportHelper returns. It covers the
 * catalog tree of reports for a scheme, period, version, data type and org, the report status for
 * each org, the schemes of a model, and the org ids a scheme covers.
 */
package kd.epm.eb.formplugin.excel.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.launch.Host;
import kd.bos.orm.DataStore;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeEntity;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.report.TemplateCatalog;

/**
 * Scheme 1500 covers E1 and E2 with their sub-orgs; of its templates, cost (901) is limited to E11 and the old one
 * (902) fixes E2 in its view point. Catalog C1 holds C11, which holds the income template.
 */
class ExcelReportHelperTest {

    @Test
    void listsTheCatalogOfPermittedReportsSchemesAndSchemeOrgs() throws Exception {
        DataStore.clear();
        Host.data(Path.of("../examples/f11-data.json"));
        ExcelReportHelper helper = new ExcelReportHelper();
        // The map is wrapped in a HashMap because Map.of is immutable and orgId is replaced
        // further down.
        Map<String, Object> param = new java.util.HashMap<>(Map.of("modelId", 10L, "schemeId", 1500L, "periodId", 200L,
                "versionId", 400L, "dataTypeId", 300L, "orgId", 100L));
        List<TemplateCatalog> catalogs = helper.getExcelReportList(param);
        assertEquals(1, catalogs.size());
        assertEquals("收入类", catalogs.get(0).getName());
        // The top catalog holds no templates itself; the single report sits in its first child
        // catalog.
        assertTrue(catalogs.get(0).getTemplates().isEmpty());
        List<ExcelReportList> reports = catalogs.get(0).getChilderns().get(0).getTemplates();
        assertEquals(1, reports.size());
        assertEquals(List.of(1200L, 1600L, 1701L), List.of(reports.get(0).getBaseInfo().getProcessId(),
                reports.get(0).getBaseInfo().getTaskProcessId(), reports.get(0).getBaseInfo().getTemplateType()));
        assertEquals("未编制", reports.get(0).getOtherInfo().getReportStatus());

        // The same query for org 101 expects the report as submitted, with the submitting org and
        // submitter filled in.
        param.put("orgId", 101L);
        ExcelReportList submitted = helper.getExcelReportList(param).get(0).getChilderns().get(0).getTemplates().get(0);
        assertEquals(List.of("已提交", "分部", "张三"), List.of(submitted.getOtherInfo().getReportStatus(),
                submitted.getOtherInfo().getSubmitOrgName(), submitted.getOtherInfo().getSubmitor()));

        // This method reads the key "modelid" in lower case, unlike the camel-case "modelId" used
        // by the other two calls.
        List<ExcelRptSchemeEntity> schemes = helper.getRptScheme(Map.of("modelid", 10L));
        assertEquals(List.of(1500L, 500L, 600L), List.of(schemes.get(0).getId(), schemes.get(0).getOrgviewId(), schemes.get(0).getBizRangeId()));
        // The set holds the scheme's orgs together with their sub-orgs, as the class comment
        // describes.
        assertEquals(Set.of(100L, 101L, 103L), helper.getEntityIdsByRptScheme(Map.of("modelId", 10L, "schemeId", 1500L,
                "bizRangeId", 600L, "orgviewId", 500L)));
    }
}
