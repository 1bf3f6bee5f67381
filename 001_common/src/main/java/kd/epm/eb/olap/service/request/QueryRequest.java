/*
 * Immutable carrier for one read: model id, dataset id and the member codes allowed for each
 * dimension code. The map is stored as passed, so later changes by the caller show through.
 */
package kd.epm.eb.olap.service.request;

import java.util.Map;
import java.util.Set;

/**
 * 取数请求：体系、数据集及各维度的成员编码范围
 */
public class QueryRequest {

    private final Long modelId;

    private final Long datasetId;

    private final Map<String, Set<String>> dimMembers;

    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> dimMembers) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.dimMembers = dimMembers;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Set<String>> getDimMembers() {
        return dimMembers;
    }
}
