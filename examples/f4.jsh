// Report export as a report form's export button and the import reader run it, on examples/f4-data.json.
// Run from the repo root:
//   mvn -B -q install -DskipTests && mvn -B -q -pl 002_formplugin exec:exec -Dexec.executable=jshell "-Dexec.args=--class-path %classpath ../examples/f4.jsh"
import java.nio.file.Path;
import java.util.*;
import org.apache.poi.ss.usermodel.*;
import org.apache.poi.xssf.usermodel.*;
import kd.bos.cache.CacheFactory;
import kd.bos.launch.Host;
import kd.bos.orm.DataStore;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import kd.epm.eb.formplugin.report.excel.helper.ExcelXlsxReader.CellDataType;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

// the key the data source's credentials in f4-data.json are encrypted with (Maven runs get it from .mvn/maven.config)
System.setProperty("eb.aes.key", "epm-eb-aes-key16");
System.out.println(Host.data(Path.of("../examples/f4-data.json")));
Host.user(7L);
long model = 4100000001L, template = 4100000401L, process = 4100000601L, e1 = 4100000202L;
// the report-process list of f4.txt, whose export button exports the process of T01 at org E1 (period FY2025)
var view = Host.open("eb_reportquerylist", new HashMap<>(Map.of("model", model, "businessModel", 4100000301L,
        "orgId", new HashSet<>(Set.of(e1)), "tempId", new HashSet<>(Set.of(template)), "currentStatus", new HashSet<>(Set.of("B")))));
ReportExportHelper helper = ReportExportHelper.getInstance();
Map<String, String> members = helper.getDimMemberNumberMap(view, new HashMap<>(), Map.of(), model, 4100000222L,
        ProcessTypeEnum.REPORT, 0L, process, template, "E1");
System.out.println("page members: " + helper.sortPageDimMap(new HashMap<>(members), helper.getTemplateModel(template).getPagemembentry()));

ReportExportDataRequest request = new ReportExportDataRequest();
request.setModelId(model);
request.setTemplateId(template);
request.setExportTypeEnum(ReportExportTypeEnum.EXPORT_BY_ORG);
request.setEntityId(e1);
request.setFileName("收支表:" + members.get("Entity") + "*");
request.setFormId("eb_reportquerylist");
System.out.println("export: " + ReportExportDataController.getInstance().exportReportData(List.of(request), view, null));
for (int i = 0; i < 100 && !"1".equals(DataStore.rows("eb_exportfilelist").get(0).getString("status")); i++) Thread.sleep(50);
DataStore.rows("eb_exportfilelist").forEach(r -> System.out.println("file row: " + r));

// the import reader: shared strings come resolved, numbers with their cell format
String url = DataStore.rows("eb_exportfilelist").get(0).getString("url");
try (var in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url); var book = new XSSFWorkbook(in)) {
    DataFormatter formatter = new DataFormatter();
    for (Row row : book.getSheetAt(0)) {
        StringJoiner line = new StringJoiner(" | ", book.getSheetName(0) + " row " + row.getRowNum() + ": ", "");
        for (Cell cell : row) {
            CellStyle style = cell.getCellStyle();
            String raw = ((XSSFCell) cell).getRawValue();
            ImportCell read = cell.getCellType() == CellType.STRING ? new ImportCell(style.getDataFormat(), style.getDataFormatString(), cell.getStringCellValue())
                    : new ImportCell(CellDataType.NUMBER, style.getDataFormat(), style.getDataFormatString(), raw, raw);
            line.add(read.getDataValue(formatter));
        }
        System.out.println(line);
    }
}
/exit
