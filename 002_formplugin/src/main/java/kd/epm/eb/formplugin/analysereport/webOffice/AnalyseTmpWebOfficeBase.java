/*
 * Base form plugin for editing an analysis report or template document in the webofficeap control.
 * openWebOfficeFile loads the stored content and opens it in the control. Saving takes two steps:
 * save caches the serialized AnalyseRptEntity and asks for bookmarks, and onGetAllBookmarks,
 * called back with them, restores the entity and asks the subclass for the rows to save. It then
 * writes the document into the row whose primary key is the file id, saves each collection and
 * gathers member quotes, and finally replaces the file's attachments and quotes.
 */
package kd.epm.eb.formplugin.analysereport.webOffice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.webOffice.WebOfficeListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 分析报告/模板在 WebOffice 控件（webofficeap）中编辑的基类：打开报告文档（没有时为模板文档）；保存时先取书签
 * （子类 getBookMark），书签回来后保存子类给出的数据，报告行带上文档（filename、content），再保存附件和成员引用
 */
public abstract class AnalyseTmpWebOfficeBase extends AbstractFormPlugin implements WebOfficeListener, EbMembPerm {

    private static final String WEBOFFICE = "webofficeap";

    /**
     * Page cache key that holds the entity between save and the bookmark callback, because the
     * callback arrives as a separate event.
     */
    private static final String CACHE_SAVE = "saveRptEntity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        WebOffice webOffice = getControl(WEBOFFICE);
        webOffice.addWebOfficeListener(this);
    }

    /**
     * 要打开的文档：报告或模板的 id
     */
    protected abstract Long getOpenFileId();

    protected abstract String getCaption();

    protected abstract String getFileName(AnalyseRptEntity rptTemp);

    /**
     * 书签回来后要保存的数据，不是保存的书签请求时为 null
     */
    protected abstract List<Collection<DynamicObject>> getSaveData(WebOfficeBookmarkEvent webOfficeEvent, AnalyseRptEntity rptTemp);

    protected abstract void SaveRptAttachFile(Long reportId);

    protected abstract void selectQuoteInfo(List<MemberQuoteDao> quoteDaoList, Long modelId, Long sourceId,
                                            Collection<DynamicObject> objects, String objType);

    /**
     * 请求文档的书签，回来时进入 onGetAllBookmarks
     */
    public abstract void getBookMark();

    protected void openWebOfficeFile() {
        QFilter[] filters = new QFilter("id", "=", getOpenFileId()).toArray();
        // The id is looked up as a report first, then the same filter is tried as a template. If
        // neither exists, the control opens with null content.
        DynamicObject file = QueryServiceHelper.queryOne("eb_analysereport", "content", filters);
        if (file == null) {
            file = QueryServiceHelper.queryOne("eb_analysereporttemplate", "content", filters);
        }
        WebOffice webOffice = getControl(WEBOFFICE);
        webOffice.open(getCaption(), file == null ? null : file.getString("content"));
    }

    protected void save(AnalyseRptEntity rptTemp) {
        getPageCache().put(CACHE_SAVE, SerializationUtils.serializeToBase64(rptTemp));
        getBookMark();
    }

    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent e) {
        // Restores the entity cached by save, so this callback depends on save having run first in
        // the same page.
        AnalyseRptEntity rptTemp = SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_SAVE));
        List<Collection<DynamicObject>> saveData = getSaveData(e, rptTemp);
        // A null from the subclass means the bookmarks were requested for some other purpose, so
        // nothing is saved.
        if (saveData == null) {
            return;
        }
        WebOffice webOffice = getControl(WEBOFFICE);
        String fileName = getFileName(rptTemp);
        // The document is taken from the control once, and that one content is written to the
        // matching row in whichever collection holds it.
        String content = webOffice.save(fileName);
        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        for (Collection<DynamicObject> objects : saveData) {
            // Empty collections are skipped because the entity type name passed to selectQuoteInfo
            // is read from the first element.
            if (objects.isEmpty()) {
                continue;
            }
            for (DynamicObject obj : objects) {
                // Only the row whose primary key equals the file id gets the file name and
                // content. Other rows are saved as the subclass built them.
                if (rptTemp.getFileId().equals(ConvertUtils.toLong(obj.getPkValue()))) {
                    obj.set("filename", fileName);
                    obj.set("content", content);
                }
            }
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
            selectQuoteInfo(quotes, rptTemp.getModelId(), rptTemp.getFileId(), objects,
                    objects.iterator().next().getDataEntityType().getName());
        }
        SaveRptAttachFile(rptTemp.getFileId());
        // Quotes gathered from all collections replace the file's member quotes in one call, after
        // every collection has been saved.
        MemberQuoteDao.replaceQuotes(rptTemp.getFileId(), quotes);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalyseTmpWebOfficeBase_0", "epm-eb-formplugin"));
    }
}
