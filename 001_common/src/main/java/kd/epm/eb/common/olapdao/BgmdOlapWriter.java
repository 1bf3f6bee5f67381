/*
 * Writes single-value cells through an OLAP writer and can first refuse any cell that falls under
 * a data lock. On close it releases the writer and then its connection. Callers must pass members
 * in the same order as writeDims, because the lock check maps each dimension to the member at the
 * same index.
 */
package kd.epm.eb.common.olapdao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * 写入立方体数据，关闭时提交；持有打开的连接，关闭时一并关闭
 */
public class BgmdOlapWriter implements AutoCloseable {

    private final OlapConnection conn;

    private final OlapDataWriter writer;

    private final List<String> writeDims;

    private final IModelCacheHelper modelCache;

    private final IBgmdDataLockCache dataLockCache;

    private final boolean checkDataLock;

    public BgmdOlapWriter(OlapConnection conn, OlapDataWriter writer, List<String> writeDims, IModelCacheHelper modelCache,
                          IBgmdDataLockCache dataLockCache, boolean checkDataLock) {
        this.conn = conn;
        this.writer = writer;
        this.writeDims = writeDims;
        this.modelCache = modelCache;
        this.dataLockCache = dataLockCache;
        this.checkDataLock = checkDataLock;
    }

    /**
     * @param members 按写入维度顺序的成员编码
     */
    public void write(String[] members, Object value) {
        // The lock check runs only when it is enabled and a lock cache was supplied. Otherwise
        // every cell goes straight to the writer.
        if (checkDataLock && dataLockCache != null) {
            Map<String, String> cell = new HashMap<>(writeDims.size());
            // members needs at least writeDims.size() entries, or this loop throws
            // ArrayIndexOutOfBoundsException. For example, dims [Entity, Account] with members
            // [E1, A1] give {Entity=E1, Account=A1}.
            for (int i = 0; i < writeDims.size(); i++) {
                cell.put(writeDims.get(i), members[i]);
            }
            if (dataLockCache.isLocked(modelCache, cell)) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据已锁定，不能保存：%s", "BgmdOlapWriter_0", "epm-eb-common"), cell));
            }
        }
        // The value is wrapped as the only measure value of the cell.
        writer.write(members, new Object[]{value});
    }

    @Override
    public void close() {
        // The finally block closes the connection even when closing the writer throws.
        try {
            writer.close();
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }
}
