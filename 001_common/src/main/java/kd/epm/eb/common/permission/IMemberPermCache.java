/*
 * Read-permission lookup, by dimension number or by dimension id.
 */
package kd.epm.eb.common.permission;

/**
 * 一个用户在体系、业务模型下若干维度的成员读权限
 */
public interface IMemberPermCache {

    /** 成员是否无读权限 */
    boolean isNoperm(String dimNumber, String memberNumber);

    boolean isNoperm(Long dimId, String memberNumber);
}
