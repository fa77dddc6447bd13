package app.config;

/**
 * A shipping address: one row of table shipping_address.
 */
public class Address {
    /**
     * Set from the row's id. Address has no getter for it.
     */
    private int id;
    private String name;
    private String phone;
    /**
     * Province and city are each kept as an id and a name.
     */
    private int provinceId;
    private String province;
    private int cityId;
    private String city;
    /**
     * A String here, while City holds its postal code as an int, so copying from City needs a
     * conversion.
     */
    private String postalCode;
    private String address;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
