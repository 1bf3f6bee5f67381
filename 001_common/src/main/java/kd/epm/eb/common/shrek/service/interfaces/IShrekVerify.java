/*
 * A mixin of default checks for Shrek parameters that an implementing class calls before doing its
 * work. Each check either passes silently or throws KDBizException with a localized message that
 * names the bad parameter. Objects, lists and collections are only checked for null, while strings
 * must also be non-blank.
 */
package kd.epm.eb.common.shrek.service.interfaces;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

import org.apache.commons.lang3.StringUtils;

/**
 * Shrek 操作的参数校验：空参数抛出业务异常
 */
public interface IShrekVerify {

    default void verify(OlapConnection conn) {
        check(conn != null, "conn");
    }

    /**
     * Checks nothing beyond the connection itself.
     */
    default void verifyElement(OlapConnection conn) {
        verify(conn);
    }

    default void verifyModel(Model model) {
        check(model != null, "model");
    }

    default void verifyDataset(Dataset dataset) {
        check(dataset != null, "dataset");
    }

    default void verifyCube(String cubeNumber) {
        check(StringUtils.isNotBlank(cubeNumber), "cubeNumber");
    }

    default void verifyMeasure(String measure) {
        check(StringUtils.isNotBlank(measure), "measure");
    }

    default void verifyDimensions(List<Dimension> dimensions) {
        // Only null fails; an empty list passes, and so does an empty members collection below.
        check(dimensions != null, "dimensions");
    }

    default void verifyDimensions(String... dimensions) {
        // Fails on a null array or on any null, empty or whitespace-only entry; an empty array
        // passes, because isAnyBlank finds no blank entry in it.
        check(dimensions != null && !StringUtils.isAnyBlank(dimensions), "dimensions");
    }

    default void verifyMembers(Collection<Member> members) {
        check(members != null, "members");
    }

    private static void check(boolean valid, String name) {
        if (!valid) {
            // The parameter name fills the %s, e.g. a failed verifyModel reports the name model.
            throw new KDBizException(String.format(ResManager.loadKDString("参数%s不能为空。", "IShrekVerify_0", "epm-eb-common"), name));
        }
    }
}
