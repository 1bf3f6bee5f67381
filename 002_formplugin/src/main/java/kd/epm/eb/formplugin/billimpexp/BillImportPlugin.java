/*
 * Builds an Excel import template for a bill entity and imports bills from an uploaded workbook.
 * Columns come from the entity metadata, for the header fields and for each entry, and are then
 * adjusted by a handler class named in the form parameters. The same column set drives both the
 * template and the import. On confirm, the first sheet is read row by row into BillReader, which
 * groups rows into bills, resolves base-data numbers to ids and records errors. Bills without
 * errors are passed to the handler, saved, and summarised in one message together with the
 * handler's errors.
 */
package kd.epm.eb.formplugin.billimpexp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 单据引入：按单据元数据和引入处理插件生成模板，读上传文件的单据头和分录行，保存通过校验的单据。
 * 参数：billentity 单据标识，handler 引入处理插件类，model、bizmodel、billtype 交给处理插件。
 * 模板第一页：第 1 行是列标识（分录列前加分录标识），第 2 行是标题，数据从第 3 行起；
 * 单据头有值的行开始一张新单据，其后只有分录值的行是这张单据的分录行。
 */
public class BillImportPlugin extends AbstractBasePlugin implements UploadListener {

    /**
     * Page cache key for the temp-file URL of the last upload.
     */
    private static final String FILE_URL = "file_url";

    /**
     * Zero-based index of the first data row. Row 0 holds the column keys and row 1 the titles.
     */
    private static final int DATA_ROW = 2;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btndownload", "btnok");
        AttachmentPanel attach = getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        // Only the last URL of the event is kept, so a later upload replaces the earlier file.
        getPageCache().put(FILE_URL, (String) ((Map<?, ?>) evt.getUrls()[evt.getUrls().length - 1]).get("url"));
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btndownload".equals(key)) {
            downloadTemplate();
        } else if ("btnok".equals(key)) {
            String url = getPageCache().get(FILE_URL);
            if (url == null) {
                getView().showTipNotification(ResManager.loadKDString("请先上传引入文件", "BillImportPlugin_0",
                        "epm-eb-formplugin"));
                return;
            }
            // The uploaded file is read from the temp file cache using the stored URL.
            importBills(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url));
        }
    }

    private String getEntityKey() {
        return (String) getView().getFormShowParameter().getCustomParam("billentity");
    }

    private AbstractBillImportHandler createHandler() {
        String handlerClass = (String) getView().getFormShowParameter().getCustomParam("handler");
        AbstractBillImportHandler handler;
        try {
            // The handler class needs a public no-argument constructor. Any reflection failure
            // becomes a business exception carrying the original message.
            handler = (AbstractBillImportHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
        Map<String, Object> params = new HashMap<>(4);
        // model and bizmodel are converted to Long. billtype is turned into text, so a missing
        // value becomes the string "null".
        params.put("model", IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model")));
        params.put("bizmodel", IDUtils.toLong(getView().getFormShowParameter().getCustomParam("bizmodel")));
        params.put("billtype", String.valueOf(getView().getFormShowParameter().getCustomParam("billtype")));
        handler.init(getView(), params, getEntityKey());
        return handler;
    }

    /**
     * 单据头列和各分录的列，由元数据生成后交处理插件调整
     */
    private BillColGroup getColGroup(AbstractBillImportHandler handler) {
        // Header columns come from the entity's own properties. Each entry property adds a child
        // group keyed by the entry name, built from the entry row type. The handler adjusts the
        // columns last, so it sees the complete group.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(getEntityKey());
        BillColGroup group = toColGroup(getEntityKey(), type);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                group.getChildEntrys().put(prop.getName(),
                        toColGroup(prop.getName(), ((EntryProp) prop).getDynamicCollectionItemPropertyType()));
            }
        }
        handler.addBillColsInfo(group);
        return group;
    }

    private static BillColGroup toColGroup(String key, DynamicObjectType type) {
        BillColGroup group = new BillColGroup(key);
        for (IDataEntityProperty prop : type.getProperties()) {
            // Base data fields become BaseDataCol with the referenced entity. Other plain fields
            // become ExcelCol, with the name used as both key and title. Any other property kind
            // gets no column.
            if (prop instanceof BasedataProp) {
                ExcelCol col = new BaseDataCol(prop.getName(), ((BasedataProp) prop).getComplexType().getName());
                group.getBaseCols().put(col.getKey(), col);
            } else if (prop instanceof FieldProp) {
                group.getBaseCols().put(prop.getName(), new ExcelCol(prop.getName(), prop.getName()));
            }
        }
        return group;
    }

    /**
     * 模板列：单据头列在前，分录列的标识前加分录标识
     */
    private static Map<String, ExcelCol> getTemplateCols(BillColGroup group) {
        // Copies the header columns so the group itself is not changed. Entry columns get keys
        // such as entryentity.amount, which is how the import tells entry values apart from header
        // values.
        Map<String, ExcelCol> cols = new LinkedHashMap<>(group.getBaseCols());
        group.getChildEntrys().forEach((entry, entryGroup) ->
                entryGroup.getBaseCols().forEach((key, col) -> cols.put(entry + "." + key, col)));
        return cols;
    }

    private void downloadTemplate() {
        Map<String, ExcelCol> cols = getTemplateCols(getColGroup(createHandler()));
        try (Workbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(getEntityKey());
            Row keyRow = sheet.createRow(0);
            Row titleRow = sheet.createRow(1);
            int c = 0;
            for (Map.Entry<String, ExcelCol> col : cols.entrySet()) {
                keyRow.createCell(c).setCellValue(col.getKey());
                // Must-input columns get a leading "*" in the title row.
                titleRow.createCell(c++).setCellValue((col.getValue().isMustInput() ? "*" : "") + col.getValue().getTitle());
            }
            book.write(out);
            String fileName = ResManager.loadResFormat("%1引入模板.xlsx", "BillImportPlugin_1", "epm-eb-formplugin",
                    getEntityKey());
            // The workbook is stored in the temp file cache, and the client gets a download action
            // for its URL.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), 5000);
            getView().getService(IClientViewProxy.class).addAction("download", url);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private void importBills(InputStream in) {
        AbstractBillImportHandler handler = createHandler();
        BillColGroup group = getColGroup(handler);
        Map<String, ExcelCol> templateCols = getTemplateCols(group);
        try (Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            List<String> keys = new ArrayList<>(16);
            // Column keys are read from row 0 of the uploaded sheet, so columns may be reordered
            // or dropped as long as the keys match. Unknown keys are ignored.
            sheet.getRow(0).forEach(cell -> keys.add(formatter.formatCellValue(cell)));
            BillReader reader = new BillReader(handler, group);
            // getLastRowNum is zero-based and inclusive, which is why the loop uses <=.
            for (int r = DATA_ROW; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                Map<String, String> values = new LinkedHashMap<>(16);
                // A null row yields no values and is skipped.
                for (int c = 0; row != null && c < keys.size(); c++) {
                    // Cells are formatted as their displayed text and trimmed. Empty text counts
                    // as no value, so a blank cell is treated the same as a missing column.
                    String text = row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)).trim();
                    if (templateCols.containsKey(keys.get(c)) && !text.isEmpty()) {
                        values.put(keys.get(c), text);
                    }
                }
                if (!values.isEmpty()) {
                    // Passes the one-based Excel row number. For example, sheet index 2 is
                    // reported as row 3.
                    reader.readRow(r + 1, values);
                }
            }
            Map<Integer, DynamicObject> bills = reader.finish();
            // billSeq counts every bill started, including those dropped for errors, so failed
            // equals total minus saved. For example, 5 started with 2 in error gives 3 succeeded
            // and 2 failed.
            int total = reader.billSeq;
            // The handler may adjust the bills and read the workbook before they are saved.
            handler.beforeSaveData(bills, book);
            SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
            StringBuilder logInfo = new StringBuilder(ResManager.loadResFormat("引入成功%1张，失败%2张",
                    "BillImportPlugin_2", "epm-eb-formplugin", bills.size(), total - bills.size()));
            handler.addOpLog(getEntityKey(), bills.size(), total - bills.size(), bills.values(), logInfo);
            List<String> lines = new ArrayList<>(handler.getErrors());
            // The summary comes first, then the handler errors, one per line.
            lines.add(0, logInfo.toString());
            getView().showMessage(String.join("\n", lines));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 逐行读成单据；读的时候出错的单据不再交给处理插件
     */
    private class BillReader {

        private final AbstractBillImportHandler handler;

        private final BillColGroup group;

        /**
         * Bills in read order, keyed by a sequence number that starts at 1.
         */
        private final Map<Integer, DynamicObject> bills = new LinkedHashMap<>(16);

        /**
         * Sequence numbers of bills that have at least one read error.
         */
        private final Set<Integer> errorSeqs = new HashSet<>(16);

        /**
         * Caches the number-to-id maps per query key, so each key is queried at most once per
         * import.
         */
        private final Map<String, Map<String, Long>> baseDataIds = new HashMap<>(16);

        private int billSeq;

        /**
         * The bill that is currently receiving entry rows. It is null until the first data row.
         */
        private DynamicObject bill;

        BillReader(AbstractBillImportHandler handler, BillColGroup group) {
            this.handler = handler;
            this.group = group;
        }

        void readRow(int rowIndex, Map<String, String> values) {
            // A row starts a new bill when any header column has a value, or when no bill exists
            // yet. A first row that has only entry values therefore still creates a bill, with
            // empty header fields.
            boolean newBill = bill == null || group.getBaseCols().keySet().stream().anyMatch(values::containsKey);
            if (newBill) {
                bill = BusinessDataServiceHelper.newDynamicObject(getEntityKey());
                bills.put(++billSeq, bill);
                handler.setRowIndex(bill, rowIndex);
                fill(bill, group, "", values);
            }
            // One row can carry header values plus one new row for each entry that has values in
            // it. For example, a row with billno and entryentity.amount starts a bill and adds its
            // first entry row.
            for (Map.Entry<String, BillColGroup> entry : group.getChildEntrys().entrySet()) {
                String prefix = entry.getKey() + ".";
                // The prefix includes the dot, so an entry named "entry" does not match the keys
                // of "entryentity".
                if (values.keySet().stream().anyMatch(key -> key.startsWith(prefix))) {
                    DynamicObject entryRow = bill.getDynamicObjectCollection(entry.getKey()).addNew();
                    handler.setRowIndex(entryRow, rowIndex);
                    fill(entryRow, entry.getValue(), prefix, values);
                }
            }
        }

        private void fill(DynamicObject obj, BillColGroup colGroup, String prefix, Map<String, String> values) {
            for (ExcelCol col : colGroup.getBaseCols().values()) {
                String value = values.get(prefix + col.getKey());
                // An absent value is an error only for must-input columns. Otherwise the field is
                // left unset.
                if (value == null) {
                    if (col.isMustInput()) {
                        error(obj, ResManager.loadResFormat("%1必须填写", "BillImportPlugin_3", "epm-eb-formplugin",
                                col.getTitle()));
                    }
                } else if (col instanceof BaseDataCol) {
                    // The cell text must equal a base-data number exactly.
                    Long id = getBaseDataIds((BaseDataCol) col).get(value);
                    if (id == null) {
                        error(obj, ResManager.loadResFormat("%1编码【%2】不存在或不可用", "BillImportPlugin_4",
                                "epm-eb-formplugin", col.getTitle(), value));
                    } else {
                        obj.set(col.getField(), id);
                    }
                } else {
                    obj.set(col.getField(), value);
                }
            }
        }

        /**
         * 基础资料编码 -> id；合并查询的列按基础资料共用一次查询，其余列各查各的
         */
        private Map<String, Long> getBaseDataIds(BaseDataCol col) {
            // Combined-query columns use the base entity alone as the key, so two such columns on
            // the same entity share one query. Other columns add "#" and the column key, so that
            // each column gets its own query with the handler's column-specific filters.
            String queryKey = col.isCombineQ() ? col.getBaseEntity() : col.getBaseEntity() + "#" + col.getKey();
            return baseDataIds.computeIfAbsent(queryKey, k -> {
                List<QFilter> qfs = new ArrayList<>(4);
                // The handler supplies the filters. If it adds none, every row of the base entity
                // is loaded.
                handler.beforeBaseDataQuery(qfs, col.getBaseEntity(), col.getKey());
                Map<String, Long> ids = new HashMap<>(16);
                for (DynamicObject row : QueryServiceHelper.query(col.getBaseEntity(), "id,number",
                        qfs.toArray(new QFilter[0]))) {
                    // If a number repeats, the id read last wins.
                    ids.put(row.getString("number"), row.getLong("id"));
                }
                return ids;
            });
        }

        private void error(DynamicObject obj, String msg) {
            handler.addErrorLog(obj, msg);
            // The error is charged to the current billSeq, which is the bill being read, so errors
            // on its entry rows also fail that bill.
            errorSeqs.add(billSeq);
        }

        /**
         * 检查分录必录，去掉读错的单据，其余交处理插件
         */
        Map<Integer, DynamicObject> finish() {
            bills.forEach((seq, billObj) -> group.getChildEntrys().forEach((entry, entryGroup) -> {
                // An entry group marked must-input needs at least one row. A bill without one is
                // marked failed.
                if (entryGroup.isMustInput() && billObj.getDynamicObjectCollection(entry).isEmpty()) {
                    handler.addErrorLog(billObj, ResManager.loadResFormat("%1至少要有一行", "BillImportPlugin_5",
                            "epm-eb-formplugin", entry));
                    errorSeqs.add(seq);
                }
            }));
            // Failed bills are removed first, so afterReadOneBill only receives bills without read
            // errors.
            errorSeqs.forEach(bills::remove);
            bills.forEach(handler::afterReadOneBill);
            return bills;
        }
    }
}
