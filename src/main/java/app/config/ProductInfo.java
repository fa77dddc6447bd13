package app.config;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product from the server's "products" list, with the labels and inputs its order form uses; also a
 * menu or category tile ({id, title, icon, link, background_color, color, badge}) of the home screen.
 */
public class ProductInfo {
    private String id;
    private String name;
    private String image;
    private String providerLabel;
    private String voucherLabel;
    private ArrayList<String> payments;
    private boolean usePhoneNumber;
    private String phoneNumberLabel;
    private String customerIdLabel;
    private String phoneNumberInputType;
    private String customerIdInputType;
    /**
     * Defaulted to "" so a product built through setters reads like a tile with no link, colour or
     * badge.
     */
    private String url = "";
    private String backgroundColor = "";
    private String color = "";
    private String badge = "";
    private String description;

    /** A tile: title is its name, icon its image (an absolute URL), link the page a tap opens ("" = the product id's order page). */
    public static ProductInfo fromJson(JSONObject json) throws JSONException {
        // Only tile fields are read: labels, payments and input types stay null, and
        // usePhoneNumber stays false.
        ProductInfo tile = new ProductInfo();
        // A missing id becomes "", not null.
        tile.id = json.optString("id");
        // title and icon are required; a tile without them throws JSONException.
        tile.name = json.getString("title");
        tile.image = json.getString("icon");
        // Missing optional keys become "", like the field defaults, so these getters do not return
        // null for a tile.
        tile.url = json.optString("link");
        tile.backgroundColor = json.optString("background_color");
        tile.color = json.optString("color");
        tile.badge = json.optString("badge");
        return tile;
    }

    /**
     * Keeps the server's order; one bad element throws and no partial list is returned.
     */
    public static ArrayList<ProductInfo> fromJsonArray(JSONArray json) throws JSONException {
        ArrayList<ProductInfo> tiles = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            tiles.add(fromJson(json.getJSONObject(i)));
        }
        return tiles;
    }

    public String getUrl() {
        return url;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getColor() {
        return color;
    }

    public String getBadge() {
        return badge;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the image given by setImage or a tile's icon; both uses share this field.
     */
    public String getIcon() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getProviderLabel() {
        return providerLabel;
    }

    public void setProviderLabel(String providerLabel) {
        this.providerLabel = providerLabel;
    }

    public String getVoucherLabel() {
        return voucherLabel;
    }

    public void setVoucherLabel(String voucherLabel) {
        this.voucherLabel = voucherLabel;
    }

    public void setPayments(ArrayList<String> payments) {
        this.payments = payments;
    }

    /**
     * Reports the usePhoneNumber flag, false unless it was set.
     */
    public boolean isPhoneRequired() {
        return usePhoneNumber;
    }

    public void setUsePhoneNumber(boolean usePhoneNumber) {
        this.usePhoneNumber = usePhoneNumber;
    }

    public String getPhoneLabel() {
        return phoneNumberLabel;
    }

    public void setPhoneNumberLabel(String phoneNumberLabel) {
        this.phoneNumberLabel = phoneNumberLabel;
    }

    public String getCustomerIdLabel() {
        return customerIdLabel;
    }

    public void setCustomerIdLabel(String customerIdLabel) {
        this.customerIdLabel = customerIdLabel;
    }

    public String getPhoneType() {
        return phoneNumberInputType;
    }

    public void setPhoneNumberInputType(String phoneNumberInputType) {
        this.phoneNumberInputType = phoneNumberInputType;
    }

    public String getCustomerIdType() {
        return customerIdInputType;
    }

    public void setCustomerIdInputType(String customerIdInputType) {
        this.customerIdInputType = customerIdInputType;
    }
}
