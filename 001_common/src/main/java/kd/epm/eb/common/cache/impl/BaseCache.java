/*
 * Holds the id, number and name shared by the model, dataset, dimension and member cache objects;
 * id and number can be changed after construction, name only through the constructor.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;

/**
 * 模型缓存对象基类
 */
public class BaseCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    public BaseCache(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }
}
