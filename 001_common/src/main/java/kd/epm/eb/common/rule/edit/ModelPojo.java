/*
 * Mutable bean holding a model's id, number and name, all null until set.
 */
package kd.epm.eb.common.rule.edit;

/**
 * 模型pojo
 */
public class ModelPojo {

    /**
     * A boxed Long, so an unset id is null rather than 0.
     */
    private Long idLong;

    private String numberString;

    private String nameString;

    public Long getIdLong() {
        return idLong;
    }

    public void setIdLong(Long idLong) {
        this.idLong = idLong;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }
}
