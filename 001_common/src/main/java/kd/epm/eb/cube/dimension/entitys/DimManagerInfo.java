/*
 * Immutable holder that passes the selected model, dimension and member around together. The
 * constructor checks none of them for null, and serialising the holder also serialises the three
 * referenced objects.
 */
package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 维度管理的当前对象：体系、维度、选中成员
 */
public class DimManagerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Model model;

    private final Dimension dimension;

    private final Member member;

    public DimManagerInfo(Model model, Dimension dimension, Member member) {
        this.model = model;
        this.dimension = dimension;
        this.member = member;
    }

    public Model getModel() {
        return model;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public Member getMember() {
        return member;
    }
}
