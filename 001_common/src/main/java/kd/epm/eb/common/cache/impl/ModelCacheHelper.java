/*
 * Loads a model's structure from the database at construction and serves it from memory.
 * Dimensions are read in dseq order, and each one's members are read in dseq order into its tree,
 * which is then linked. View trees are loaded on the first request for a view id and kept for the
 * life of this instance. Dataset lookups and business model views go to the database on every
 * call. The dimension map is shared with the Model object, so both see the same entries.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 从数据读出的体系缓存：维度按 dseq 排序，成员按上级建树，视图成员在首次使用时读入
 */
public class ModelCacheHelper implements IModelCacheHelper {

    private final Model model;

    private final Map<String, Dimension> dimensions = new LinkedHashMap<>(16);

    /**
     * Per-instance view cache keyed by view id; getView fills it through computeIfAbsent, so later
     * requests for the same view reuse the tree.
     */
    private final Map<Long, MemberTree> views = new HashMap<>(16);

    public ModelCacheHelper(DynamicObject modelObj) {
        model = new Model(modelObj.getLong("id"), modelObj.getString("number"), modelObj.getString("name"));
        model.setReportType(modelObj.getString("reporttype"));
        model.setDataSourceId(modelObj.getLong("datasource"));
        model.dimensions = dimensions;
        QFilter[] filters = new QFilter("model", "=", model.getId()).toArray();
        // Dimensions load in dseq order and the LinkedHashMap keeps that order, which
        // getDimensionList and the dataset lookups iterate in.
        for (DynamicObject row : QueryServiceHelper.query("epm_dimension", "id,number,name", filters, "dseq")) {
            Dimension dimension = new Dimension(row.getLong("id"), row.getString("number"), row.getString("name"));
            loadMembers(dimension);
            dimensions.put(dimension.getNumber(), dimension);
        }
    }

    private void loadMembers(Dimension dimension) {
        String entity = dimension.getMemberModel();
        QFilter filter = new QFilter("model", "=", model.getId());
        filter.and("dimension", "=", dimension.getId());
        MemberTree tree = dimension.getTree();
        // Members are added in dseq order, so siblings keep that order after link; for base
        // members the row id is also the member id.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,name,parent,membersource,dataset,aggoprt,datatype", filter.toArray(), "dseq")) {
            long id = row.getLong("id");
            Member member = new Member(id, row.getString("number"), row.getString("name"));
            member.setMembersource(row.getString("membersource"));
            member.datasetId = IDUtils.toLong(row.get("dataset"));
            member.aggType = row.getString("aggoprt");
            member.datatype = row.getString("datatype");
            member.dimension = dimension;
            tree.add(id, row.getLong("parent"), member);
        }
        tree.link();
    }

    private MemberTree getView(Long viewId) {
        return views.computeIfAbsent(viewId, id -> {
            MemberTree tree = new MemberTree();
            QFilter[] filters = new QFilter("view", "=", id).toArray();
            // View rows use their own id and parent for the tree shape but memberid as the member
            // id, so a lookup by id finds the view member carrying the base member's id; only id,
            // number and name are filled.
            for (DynamicObject row : QueryServiceHelper.query("eb_viewmember", "id,memberid,number,name,parent", filters, "dseq")) {
                tree.add(row.getLong("id"), row.getLong("parent"),
                        new Member(row.getLong("memberid"), row.getString("number"), row.getString("name")));
            }
            tree.link();
            return tree;
        });
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public Dimension getDimension(String dimNumber) {
        return dimensions.get(dimNumber);
    }

    @Override
    public Dimension getDimension(Long dimensionId) {
        // A linear scan over the dimensions; a null or unknown id yields null.
        return dimensions.values().stream().filter(dimension -> dimension.getId().equals(dimensionId)).findFirst().orElse(null);
    }

    @Override
    public List<Dimension> getDimensionList() {
        return new ArrayList<>(dimensions.values());
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        QFilter[] filters = new QFilter("id", "=", datasetId).toArray();
        // Only numbers named by the dataset's entry rows are kept, and the result takes the
        // model's order rather than the dataset's; numbers with no model dimension are skipped,
        // and an unknown dataset gives an empty list.
        Set<String> numbers = QueryServiceHelper.query("eb_dataset", "entryentity.dimension.number dimnumber", filters).stream()
                .map(row -> row.getString("dimnumber"))
                .collect(Collectors.toSet());
        List<Dimension> list = new ArrayList<>(numbers.size());
        for (Dimension dimension : dimensions.values()) {
            if (numbers.contains(dimension.getNumber())) {
                list.add(dimension);
            }
        }
        return list;
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        return getDimensionList(datasetId).stream().map(BaseCache::getNumber).toArray(String[]::new);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String number, int range) {
        // dimNumber is used only on the base path; when a view id is given, the view tree is
        // searched whatever the dimension. On the base path a dimNumber not in the model throws
        // NullPointerException.
        MemberTree tree = IDUtils.isNull(viewId) ? dimensions.get(dimNumber).getTree() : getView(viewId);
        return tree.getMember(number, range);
    }

    @Override
    public List<Member> getMember(String dimNumber, String number, int range) {
        return getMember(dimNumber, null, number, range);
    }

    @Override
    public Member getMember(String dimNumber, String number) {
        // Throws NullPointerException when dimNumber is not a dimension of the model, as do the
        // other base lookups by dimension number.
        return dimensions.get(dimNumber).getMember(number);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String number) {
        return IDUtils.isNull(viewId) ? getMember(dimNumber, number) : getView(viewId).getMember(number);
    }

    @Override
    public List<Member> getMembers(String dimNumber) {
        return dimensions.get(dimNumber).getTree().getMembers();
    }

    @Override
    public List<Member> getMembers(Long viewId, String dimNumber) {
        return IDUtils.isNull(viewId) ? getMembers(dimNumber) : getView(viewId).getMembers();
    }

    @Override
    public Map<String, Long> getViewsByBusModel(Long bizModelId) {
        // Not cached here: every call asks BusinessModelServiceHelper again.
        return BusinessModelServiceHelper.getEditViewIds(bizModelId);
    }

    @Override
    public Member getMember(String dimNumber, Long memberId) {
        return dimensions.get(dimNumber).getMember(memberId);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, Long memberId) {
        return IDUtils.isNull(viewId) ? getMember(dimNumber, memberId) : getView(viewId).getMember(memberId);
    }

    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetId) {
        // Each call queries the dataset's dimensions again through getDimensionList.
        Map<String, Dimension> dimensionMap = new LinkedHashMap<>(16);
        getDimensionList(datasetId).forEach(dimension -> dimensionMap.put(dimension.getNumber(), dimension));
        return dimensionMap;
    }

    @Override
    public Long getBusModelByDataSet(Long datasetId) {
        // Null when no dataset row has this id.
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "businessmodel", new QFilter("id", "=", datasetId).toArray());
        return dataset == null ? null : dataset.getLong("businessmodel");
    }
}
