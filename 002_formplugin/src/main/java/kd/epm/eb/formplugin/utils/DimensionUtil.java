/*
 * Decides how far a multi-select member tree is expanded. Only the member entities in a fixed list
 * (organization, account and user-defined members) are expanded to the second level.
 */
package kd.epm.eb.formplugin.utils;

import java.util.Arrays;
import java.util.List;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度工具
 */
public class DimensionUtil {

    /** 成员多的成员实体：组织、科目、自定义维 */
    private static final List<String> LARGE_MEMBER_KEYS = Arrays.asList(SysDimensionEnum.Entity.getMemberTreemodel(),
            SysDimensionEnum.Account.getMemberTreemodel(), "epm_userdefinedmembertree");

    /**
     * 多选成员树是否只展开到第二级（成员多的维度），否则全部展开
     */
    public static boolean isExpand2SecondLevel4MultiMemberF7(String memberKey) {
        // Exact string match against the three keys; any other key, including null, gives false.
        return LARGE_MEMBER_KEYS.contains(memberKey);
    }
}
