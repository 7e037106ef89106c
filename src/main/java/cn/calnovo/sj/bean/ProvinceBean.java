package cn.calnovo.sj.bean;

/**
 * One row of fdlm.db: a province, city or area with its id and name.
 */
public class ProvinceBean {

    private String id;
    private String name;

    public ProvinceBean(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The picker shows items by their text, so this is the name.
     */
    @Override
    public String toString() {
        return name;
    }

}
