/*
 * Mutable holder for a bill's id, display name and entity number, filled by setters or the
 * all-fields constructor.
 */
package kd.epm.eb.common.control.domain;

/**
 * 控制参数的单据：id、名称、单据实体编码
 */
public class BillDao {

    private Long id;

    private String name;

    private String number;

    public BillDao() {
    }

    /**
     * Arguments follow the order id, name, number; the no-argument constructor leaves all three
     * null.
     */
    public BillDao(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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
}
