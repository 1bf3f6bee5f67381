/*
 * A single yes-or-no check a member action can run before it goes on.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

/**
 * 维度成员操作的验证器
 */
public interface IVerification {

    boolean verification();
}
