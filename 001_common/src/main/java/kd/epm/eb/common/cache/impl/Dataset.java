/*
 * Dataset cache object with only the base id, number and name; of copies those three fields from a
 * queried row.
 */
package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据集
 */
public class Dataset extends BaseCache {

    private static final long serialVersionUID = 1L;

    public Dataset(Long id, String number, String name) {
        super(id, number, name);
    }

    public static Dataset of(DynamicObject dataset) {
        return new Dataset(dataset.getLong("id"), dataset.getString("number"), dataset.getString("name"));
    }
}
