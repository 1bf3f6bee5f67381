package kd.epm.eb.common.cache.impl;

/**
 * 数据集
 */
public class Dataset extends BaseCache {

    private static final long serialVersionUID = 1L;

    public Dataset(Long id, String number, String name) {
        super(id, number, name);
    }
}
