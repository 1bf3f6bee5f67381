/*
 * Adds amounts to a model's cube as increments. Detail cells are written as given. For a cell that
 * may name aggregate members, each member is expanded to its leaves and the current leaf values
 * are read as weights. The amount is then split in proportion to those weights, equally when they
 * sum to zero, and the last share absorbs the rounding. Both public methods work one cell at a
 * time, and each cell opens its own reader and writer.
 */
package kd.epm.eb.business.decompose.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.Sets;

import kd.epm.eb.business.decompose.entity.BgNumberCell;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdOlapWriter;
import kd.epm.eb.common.olapdao.BgmdShrekDao;

/**
 * 分解调整写数：明细单元格直接增量写入；含非明细成员的单元格按明细现有金额的比例分解到明细（明细都为空时平均分）
 */
public class DataDecomposeService {

    /**
     * A stateless eager singleton; the private constructor makes getInstance the only way to get
     * it.
     */
    private static final DataDecomposeService instance = new DataDecomposeService();

    public static DataDecomposeService getInstance() {
        return instance;
    }

    private DataDecomposeService() {
    }

    /**
     * 按单元格成员增量写入
     */
    public void saveDetailIncrement(Long modelId, List<BgNumberCell> cells) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (BgNumberCell cell : cells) {
            // The dimension order comes from the cell's map keys, and the member list built next
            // follows the same order so that the writer positions line up.
            List<String> dims = new ArrayList<>(cell.getMemberMap().keySet());
            Map<List<String>, BigDecimal> values = new LinkedHashMap<>();
            values.put(dims.stream().map(cell.getMemberMap()::get).collect(Collectors.toList()), cell.getValue());
            writeIncrement(modelCache, dims, values);
        }
    }

    /**
     * 单元格金额按比例分解到其下明细成员组合，增量写入
     */
    public void portionToDetailFromEntityInput(Long modelId, List<BgNumberCell> cells) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (BgNumberCell cell : cells) {
            List<String> dims = new ArrayList<>(cell.getMemberMap().keySet());
            Map<String, Set<String>> range = new LinkedHashMap<>();
            List<Set<String>> leaves = new ArrayList<>(dims.size());
            for (String dim : dims) {
                String number = cell.getMemberMap().get(dim);
                // If the model cache does not know the dimension, or the member is not found, the
                // number itself becomes the only leaf, so that part of the cell is written
                // unsplit.
                Member member = modelCache.getDimension(dim) == null ? null : modelCache.getMember(dim, number);
                Set<String> leaf = member == null ? Set.of(number)
                        : member.getLeaf().stream().map(Member::getNumber).collect(Collectors.toCollection(LinkedHashSet::new));
                range.put(dim, leaf);
                leaves.add(leaf);
            }
            Map<List<String>, BigDecimal> weights = new LinkedHashMap<>();
            // Every leaf combination starts at zero weight, so combinations with no stored value
            // still get a share. Two dimensions with 2 and 3 leaves give 6 keys. If any dimension
            // has no leaves the product is empty and no value is written.
            Sets.cartesianProduct(leaves).forEach(members -> weights.put(members, BigDecimal.ZERO));
            try (BgmdOlapReader reader = BgmdShrekDao.getInstance().readLeaf(modelCache.getModelobj(),
                    modelCache.getModelobj().getCubeNumber(), range, dims)) {
                while (reader.next()) {
                    // Values that are not BigDecimal are skipped, so their combination keeps its
                    // zero weight.
                    if (reader.getValue() instanceof BigDecimal) {
                        weights.put(dims.stream().map(reader::getMember).collect(Collectors.toList()), (BigDecimal) reader.getValue());
                    }
                }
            }
            BigDecimal total = weights.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            // A zero total switches to weights of one each, including when stored values cancel
            // out. Example: writing 100 over leaves holding 30 and 10 gives a total of 40 and
            // shares of 75 and 25.
            if (total.signum() == 0) {
                weights.replaceAll((members, weight) -> BigDecimal.ONE);
                total = BigDecimal.valueOf(weights.size());
            }
            writeIncrement(modelCache, dims, portion(cell.getValue(), weights, total));
        }
    }

    /**
     * 按权重分摊，舍入差额计入最后一个
     */
    private Map<List<String>, BigDecimal> portion(BigDecimal value, Map<List<String>, BigDecimal> weights, BigDecimal total) {
        // Shares keep the amount's scale, but with at least two decimals. Example: 100 over three
        // equal weights gives 33.33 and 33.33, then 100 − 66.66 = 33.34 for the last, so the
        // shares add back exactly to the amount.
        int scale = Math.max(value.scale(), 2);
        Map<List<String>, BigDecimal> shares = new LinkedHashMap<>();
        BigDecimal rest = value;
        List<List<String>> keys = new ArrayList<>(weights.keySet());
        for (int i = 0; i < keys.size(); i++) {
            BigDecimal share = i == keys.size() - 1 ? rest
                    : value.multiply(weights.get(keys.get(i))).divide(total, scale, RoundingMode.HALF_UP);
            shares.put(keys.get(i), share);
            rest = rest.subtract(share);
        }
        return shares;
    }

    private void writeIncrement(IModelCacheHelper modelCache, List<String> dims, Map<List<String>, BigDecimal> values) {
        // One writer per call, closed by try-with-resources; each value goes to its member array,
        // which is in dims order.
        try (BgmdOlapWriter writer = BgmdShrekDao.getInstance().saveIncr(modelCache, modelCache.getModelobj().getCubeNumber(),
                dims, null, false, null)) {
            values.forEach((members, value) -> writer.write(members.toArray(new String[0]), value));
        }
    }
}
