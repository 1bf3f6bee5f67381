package kd.epm.eb.common.cache.impl;

/**
 * 体系
 */
public class Model extends BaseCache {

    private static final long serialVersionUID = 1L;

    public Model(Long id, String number, String name) {
        super(id, number, name);
    }
}
