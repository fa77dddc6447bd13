package app.config;

/**
 * A city of a region, with its postal code.
 */
public class City {
    private int id;
    private String name;
    /**
     * An int. Address keeps its postal code as a String.
     */
    private int postalCode;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPostalCode() {
        return postalCode;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPostalCode(int postalCode) {
        this.postalCode = postalCode;
    }
}
