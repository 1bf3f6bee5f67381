/*
 * Records which dimension member of a model view an object refers to, and rewrites all references
 * of one object in a single call. Instances are immutable and are read only by replaceQuotes,
 * which turns each into one eb_memberquote row.
 */
package kd.epm.eb.common.dao.memberQuote;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/**
 * 成员引用：某个对象（来源）引用了体系中哪个维度的哪个成员
 */
public class MemberQuoteDao {

    private static final String ENTITY = "eb_memberquote";

    private final Long modelId;
    private final Long viewId;
    private final Long dimensionId;
    private final Long memberId;
    private final MemberQuoteResourceEnum resource;
    private final Long sourceId;

    public MemberQuoteDao(Long modelId, Long viewId, Long dimensionId, Long memberId, MemberQuoteResourceEnum resource, Long sourceId) {
        this.modelId = modelId;
        this.viewId = viewId;
        this.dimensionId = dimensionId;
        this.memberId = memberId;
        this.resource = resource;
        this.sourceId = sourceId;
    }

    /**
     * 以本次收集的引用替换来源原有的引用
     */
    public static void replaceQuotes(Long sourceId, List<MemberQuoteDao> quotes) {
        // Deletes every existing row for the source first; the list is read only afterwards, so a
        // null list, or a quote with a null resource, throws after the old rows are gone.
        DeleteServiceHelper.delete(ENTITY, new QFilter("sourceid", "=", sourceId).toArray());
        DynamicObject[] rows = new DynamicObject[quotes.size()];
        for (int i = 0; i < rows.length; i++) {
            MemberQuoteDao quote = quotes.get(i);
            rows[i] = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            rows[i].set("model", quote.modelId);
            rows[i].set("view", quote.viewId);
            rows[i].set("dimension", quote.dimensionId);
            rows[i].set("member", quote.memberId);
            rows[i].set("resourcetype", quote.resource.getType());
            // Each row takes the quote's own sourceId field, not the method argument.
            rows[i].set("sourceid", quote.sourceId);
        }
        // With an empty list this saves an empty array, so the call only clears the source's
        // references.
        SaveServiceHelper.save(rows);
    }
}
