/*
 * Runs one export job. execute needs the JobInfo constructor. It reads the requests and the export
 * file id from the job params and marks the file row as exporting. It then adds one sheet per
 * request, filled from a cube query over the range built by range, stores the workbook as a temp
 * file and marks the row finished. update is the only writer of eb_exportfilelist and is used by
 * both execute and handleError. The static set of request hash codes is shared by all instances.
 */
package kd.epm.eb.formplugin.report.excel.command;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 执行一个导出任务：每个请求一个工作表，列出模板范围（页面维成员按范围展开，视点维成员，按组织导出时为组织及其范围，
 * 其余维度取明细成员）内立方体有值的单元格：各维度成员及值；文件存为临时文件，导出文件行（eb_exportfilelist）记下地址并置为完成；
 * 请求的模板已删除时导出文件行置为失败
 */
public class POIExportCommand {

    /** 正在执行的导出任务中各请求的 hashCode，没有任务时为 null */
    public static Set<Integer> currentRequestHashCodeSet;

    private JobInfo jobInfo;

    public POIExportCommand() {
    }

    public POIExportCommand(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public void execute() {
        Map<String, Object> params = jobInfo.getParams();
        // The job params carry the requests as one JSON string under exportDataRequestList and the
        // file row id under exportfileid.
        List<ReportExportDataRequest> requests = SerializationUtils.fromJsonStringToList(
                (String) params.get("exportDataRequestList"), ReportExportDataRequest.class);
        // This replaces the shared static set, so each new job overwrites the hash codes of the
        // previous one.
        currentRequestHashCodeSet = requests.stream().map(ReportExportDataRequest::hashCode).collect(Collectors.toSet());
        String exportFileId = String.valueOf(params.get("exportfileid"));
        // Status is set before any template is loaded, so the row already shows exporting if a
        // later step fails or returns early.
        update(exportFileId, ExportFileStatusEnum.EXPORT_ING, null);
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (ReportExportDataRequest request : requests) {
                DynamicObject template = BusinessDataServiceHelper.loadSingle(request.getTemplateId(), "eb_templateentity");
                // A missing template ends the whole job: the row becomes failed, sheets built so
                // far are dropped, and try-with-resources still closes the workbook and stream.
                if (template == null) {
                    handleError(exportFileId, ResManager.loadKDString("报表模板已不存在。", "POIExportCommand_003", "epm-eb-formplugin"));
                    return;
                }
                ITemplateModel templateModel = TemplateHelper.parseTemplateModel(template);
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
                Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
                // The dataset's dimension order fixes the column order: column i holds dims[i] in
                // the header and in every data row, and the value goes in column dims.length.
                String[] dims = modelCache.getDimensionNums(datasetId);
                List<BGCell> cells = OlapReportService.getInstance().reportQuery(request.getTemplateId(), Collections.singletonList(
                        new QueryRequest(request.getModelId(), datasetId, range(request, templateModel, modelCache, dims))));
                Sheet sheet = workbook.createSheet(uniqueSheetName(workbook, template.getString("name")));
                Row head = sheet.createRow(0);
                for (int i = 0; i < dims.length; i++) {
                    head.createCell(i).setCellValue(dims[i]);
                }
                for (BGCell cell : cells) {
                    // getLastRowNum is 0 right after the header, so the first cell goes to row 1
                    // and each following cell to the row after the last one.
                    Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                    for (int i = 0; i < dims.length; i++) {
                        row.createCell(i).setCellValue(cell.getMemberMap().get(dims[i]));
                    }
                    // Numeric values become numeric cells. Anything else is written as text, and a
                    // null value becomes the text null through String.valueOf.
                    if (cell.getValue() instanceof Number) {
                        row.createCell(dims.length).setCellValue(((Number) cell.getValue()).doubleValue());
                    } else {
                        row.createCell(dims.length).setCellValue(String.valueOf(cell.getValue()));
                    }
                }
            }
            workbook.write(out);
            // The whole file is named after the first request only. The last argument is 24 * 3600
            // * 1000 = 86,400,000 milliseconds, which is one day.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(requests.get(0).getFileName() + ".xlsx",
                    new ByteArrayInputStream(out.toByteArray()), 24 * 3600 * 1000);
            update(exportFileId, ExportFileStatusEnum.EXPORT_END, url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Example: if Budget is taken this tries Budget(2), then Budget(3). A name over the maximum is
     * cut to it first; with a suffix it is cut further so that name plus suffix still fit, e.g.
     * with a limit of 31, the suffix (2) leaves 28 characters.
     */
    private static String uniqueSheetName(XSSFWorkbook workbook, String name) {
        int maxLength = XSSFWorkbook.MAX_SENSITIVE_SHEET_NAME_LEN;
        String sheetName = name.length() > maxLength ? name.substring(0, maxLength) : name;
        for (int n = 2; workbook.getSheet(sheetName) != null; n++) {
            String suffix = "(" + n + ")";
            sheetName = name.substring(0, Math.min(name.length(), maxLength - suffix.length())) + suffix;
        }
        return sheetName;
    }

    /**
     * Later steps replace earlier entries for the same dimension. Page members are expanded by
     * scope first, then the viewpoint member is applied, then the request's organization. Last
     * come the leaf members for each dataset dimension still missing. Linked maps and sets keep
     * insertion order.
     */
    private static Map<String, Set<String>> range(ReportExportDataRequest request, ITemplateModel templateModel,
                                                  IModelCacheHelper modelCache, String[] dims) {
        Map<String, Set<String>> range = new LinkedHashMap<>(16);
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            // computeIfAbsent merges several page entries for the same dimension into one set, and
            // duplicates from overlapping scopes collapse.
            Set<String> numbers = range.computeIfAbsent(entry.getDimension().getNumber(), k -> new LinkedHashSet<>(16));
            for (IDimensionMember member : entry.getMembers()) {
                modelCache.getMember(entry.getDimension().getNumber(), member.getNumber(), member.getScope())
                        .forEach(m -> numbers.add(m.getNumber()));
            }
        }
        for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
            range.put(entry.getDimension().getNumber(), Collections.singleton(entry.getMember().getNumber()));
        }
        if (IDUtils.isNotEmptyLong(request.getEntityId())) {
            String entity = SysDimensionEnum.Entity.getNumber();
            Member org = modelCache.getMember(entity, request.getEntityId());
            int scope = request.getExportByOrgRange() == null ? RangeEnum.ONLY.getIndex() : request.getExportByOrgRange();
            range.put(entity, modelCache.getMember(entity, org.getNumber(), scope).stream().map(Member::getNumber)
                    .collect(Collectors.toCollection(LinkedHashSet::new)));
        }
        for (String dim : dims) {
            if (!range.containsKey(dim)) {
                range.put(dim, modelCache.getDimension(dim).getLeafMembers().stream().map(Member::getNumber)
                        .collect(Collectors.toCollection(LinkedHashSet::new)));
            }
        }
        return range;
    }

    /**
     * 导出失败：导出文件行置为失败并记下原因
     */
    public void handleError(String exportFileId, String message) {
        update(exportFileId, ExportFileStatusEnum.EXPORT_FAIL, message);
    }

    /**
     * A missing row is ignored. Status and modifydate are always set. EXPORT_END also sets
     * progress to 100% and url from the third argument, EXPORT_FAIL puts that argument in
     * errormsg, and other statuses ignore it.
     */
    private static void update(String exportFileId, ExportFileStatusEnum status, String urlOrMessage) {
        DynamicObject file = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
        if (file == null) {
            return;
        }
        file.set("status", status.getIndex());
        file.set("modifydate", TimeServiceHelper.now());
        if (status == ExportFileStatusEnum.EXPORT_END) {
            file.set("progress", "100%");
            file.set("url", urlOrMessage);
        } else if (status == ExportFileStatusEnum.EXPORT_FAIL) {
            file.set("errormsg", urlOrMessage);
        }
        SaveServiceHelper.save(new DynamicObject[]{file});
    }
}
