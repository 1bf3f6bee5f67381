/*
 * Form plugin that fills an entry grid with the members of one dimension and runs the cut action
 * from the toolbar. On new data it takes the member entity from the model cache and queries the
 * members in dseq order, creating one entry row per member. A click on the cut item takes the
 * first selected row's member id, builds the current object through ActionFactory, and runs the
 * action's before step. It then runs the do and after steps only if the before step passed.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dimension.action.ActionFactory;
import kd.epm.eb.formplugin.dimension.action.IAction;

/**
 * 维度管理：表单参数 model、dimension 指定的维度的成员行，工具栏剪切选中的成员
 */
public class DimensionManagerList extends AbstractFormPlugin {

    private static final String MEMBER_ENTRY = "treeentryentity";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The queried entity is the dimension's member model taken from the model cache, not a
        // fixed entity key.
        String memberModel = ModelCacheContext.getOrCreate(getParam("model")).getDimension(getParam("dimension")).getMemberModel();
        for (DynamicObject member : QueryServiceHelper.query(memberModel, "id, number, name",
                new QFilter("dimension", "=", getParam("dimension")).toArray(), "dseq")) {
            // Each member gets a new row, so rows appear in the same dseq order as the query.
            int row = getModel().createNewEntryRow(MEMBER_ENTRY);
            getModel().setValue("memberid", member.getLong("id"), row);
            getModel().setValue("membernumber", member.getString("number"), row);
            getModel().setValue("membername", member.getString("name"), row);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (DimMembActionEnum.CUT.getNumber().equals(evt.getItemKey())) {
            int[] rows = getView().<EntryGrid>getControl(MEMBER_ENTRY).getSelectRows();
            // With no selection memberId is 0, which buildDim turns into a member with id 0 and no
            // number. With several rows selected, only the first is used.
            long memberId = rows.length == 0 ? 0L : (Long) getModel().getValue("memberid", rows[0]);
            IAction action = ActionFactory.getAction(DimMembActionEnum.CUT, getView(), this, getModel(), getPageCache(),
                    ActionFactory.buildDim(getParam("model"), getParam("dimension"), memberId));
            action.beforeAction();
            // doAction and afterAction run only when beforeAction left the flag true, for example
            // after the write-permission check passed.
            if (action.isBeforeAction()) {
                action.doAction();
                action.afterAction();
            }
        }
    }

    /**
     * Reads the custom show parameter and converts it with IDUtils.toLong; model and dimension are
     * read again on each call.
     */
    private Long getParam(String key) {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam(key));
    }
}
