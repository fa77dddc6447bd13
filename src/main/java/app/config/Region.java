package app.config;

import java.util.ArrayList;

/**
 * A region (province) and its cities.
 */
public class Region {
    private int id;
    private String name;
    /**
     * Null until setCities is called; getCities hands out this list itself.
     */
    private ArrayList<City> cities;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<City> getCities() {
        return cities;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCities(ArrayList<City> cities) {
        this.cities = cities;
    }
}
