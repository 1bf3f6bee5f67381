/*
 * Reads stored cube cells for a list of requests, one request after another, and returns them all
 * in one list.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 报表取数：按请求的范围读出体系立方体中有值的单元格
 */
public class OlapReportService {

    private static final OlapReportService INSTANCE = new OlapReportService();

    public static OlapReportService getInstance() {
        return INSTANCE;
    }

    /**
     * 每个请求读出数据集各维度上的单元格（动态汇总的上级也计算出来）
     */
    public List<BGCell> reportQuery(Long templateId, List<QueryRequest> requests) {
        List<BGCell> cells = new ArrayList<>(16);
        for (QueryRequest request : requests) {
            // Each request may name a different model, so the cache is looked up once per request.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
            Model model = modelCache.getModelobj();
            // Only the dataset's dimensions are read, in the order the model cache returns them,
            // and each cell's member map follows that order.
            List<String> dims = Arrays.asList(modelCache.getDimensionNums(request.getDatasetId()));
            // try-with-resources closes the reader even when reading fails.
            try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(model, model.getCubeNumber(), request.getDimMembers(), dims)) {
                while (reader.next()) {
                    Map<String, String> members = new LinkedHashMap<>(dims.size());
                    dims.forEach(dim -> members.put(dim, reader.getMember(dim)));
                    // Cells are appended in request order without merging, so overlapping requests
                    // give repeated cells.
                    cells.add(new BGCell(members, reader.getValue()));
                }
            }
        }
        return cells;
    }
}
