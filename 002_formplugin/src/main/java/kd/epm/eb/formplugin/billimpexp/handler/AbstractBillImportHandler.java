/*
 * Extension hooks for bill import, all empty by default, plus an error list for one import. The
 * import calls setRowIndex for each bill or entry row it reads, so that addErrorLog can later
 * prefix a message with that row's line in the file. getErrors hands back everything collected.
 * Rows are looked up by object identity, so the exact instance given to setRowIndex must be the
 * one given to addErrorLog.
 */
package kd.epm.eb.formplugin.billimpexp.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.billimpexp.BillColGroup;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 单据引入的扩展处理：引入过程在各环节调用这些方法
 */
public abstract class AbstractBillImportHandler {

    /**
     * Keyed by identity rather than equals, so two rows with equal field values keep separate line
     * numbers.
     */
    private final Map<DynamicObject, Integer> rowIndexes = new IdentityHashMap<>(16);

    private final List<String> errors = new ArrayList<>(16);

    public void init(IFormView formview, Map<String, Object> params, String entityKey) {
    }

    /**
     * 按单据元数据生成模板列后调用，可增删列、改标题和必录
     */
    public void addBillColsInfo(BillColGroup colGroup) {
    }

    /**
     * 按编码查基础资料前调用，可追加过滤条件
     */
    public void beforeBaseDataQuery(List<QFilter> qfs, String entityKey, String colKey) {
    }

    public void afterReadOneBill(int billSeq, DynamicObject billObj) {
    }

    /**
     * 保存前调用；从 billObjs 中移除的单据不保存
     */
    public void beforeSaveData(Map<Integer, DynamicObject> billObjs, Workbook book) {
    }

    public void addOpLog(String entityKey, int sussSize, int errorSize, Collection<DynamicObject> savedBillobjs,
                         StringBuilder logInfo) {
    }

    /**
     * 记录单据或分录行的错误，带上它在引入文件中的行号
     */
    public void addErrorLog(DynamicObject obj, String msg) {
        // If obj was never registered through setRowIndex, the line number passed to the format is
        // null.
        errors.add(ResManager.loadResFormat("第%1行：%2", "AbstractBillImportHandler_0", "epm-eb-formplugin",
                rowIndexes.get(obj), msg));
    }

    public void setRowIndex(DynamicObject obj, int rowIndex) {
        rowIndexes.put(obj, rowIndex);
    }

    /**
     * Returns the field itself, not a copy, so callers see messages added later.
     */
    public List<String> getErrors() {
        return errors;
    }
}
