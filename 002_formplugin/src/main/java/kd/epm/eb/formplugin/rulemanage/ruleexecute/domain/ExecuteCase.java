/*
 * Plain holder for one rule execution case as the service and the page pass it around.
 * ExecuteRuleServiceImpl.saveCase uses id 0 to decide whether to insert a new record.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

/**
 * 规则执行方案：id 为 0 时尚未保存
 */
public class ExecuteCase {

    private long id;

    private String name;

    private String number;

    /**
     * 执行前检查给出的提示
     */
    private String message;

    /**
     * The service sets this to the number of rules loaded or saved for the case.
     */
    private int ruleAmount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getRuleAmount() {
        return ruleAmount;
    }

    public void setRuleAmount(int ruleAmount) {
        this.ruleAmount = ruleAmount;
    }
}
