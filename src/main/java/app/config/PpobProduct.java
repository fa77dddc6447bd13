package app.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A voucher (one denomination of a product) from the server's "vouchers" lists.
 */
public class PpobProduct {
    private int voucherId;
    private String productCode;
    private int providerId;
    private String providerName;
    private String name;
    private int price;
    private String priceText;
    private int status;
    private Label label;
    private int minQuantity;
    private int maxQuantity;
    private int shippingType;
    private String checkerText;
    private boolean favorite;

    /**
     * Reads one voucher object; favorite comes from the local favorites table.
     */
    public static PpobProduct fromJson(Context context, JSONObject json) throws JSONException {
        PpobProduct product = new PpobProduct();
        // id is the voucher id, which the favorites lookup below uses; product_id is the product
        // code.
        product.voucherId = json.getInt("id");
        product.productCode = json.getString("product_id");
        product.providerId = json.getInt("provider_id");
        product.providerName = json.getString("provider_name");
        product.name = json.getString("name");
        product.price = json.getInt("price");
        product.priceText = json.getString("price_str");
        product.status = json.getInt("status");
        // optJSONObject gives null for a missing label and for one that is not an object, so label
        // stays null then.
        if (json.optJSONObject("label") != null) {
            JSONObject label = json.getJSONObject("label");
            // text is required; missing colours become "", the default look.
            product.label = new Label(label.getString("text"), label.optString("text_color"), label.optString("bg_color"));
        }
        // With no limits given, min and max are both 1, so exactly one can be ordered.
        product.minQuantity = json.optInt("min_quantity", 1);
        product.maxQuantity = json.optInt("max_quantity", 1);
        // A missing shipping_type means nothing is shipped.
        product.shippingType = json.optInt("shipping_type", 0);
        // isNull is true for a missing key and for an explicit null, so both leave no checker
        // button.
        product.checkerText = json.isNull("checker_text") ? null : json.getString("checker_text");
        // Read once at parse time; setFavorite later changes only this object, not the table.
        product.favorite = AppDataStore.getInstance(context).isFavorite(product.voucherId);
        return product;
    }

    public int getVoucherId() {
        return voucherId;
    }

    public String getProductCode() {
        return productCode;
    }

    public int getProviderId() {
        return providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public String getPriceText() {
        return priceText;
    }

    /**
     * 1 when the voucher can be bought, 0 when it is out of stock or disturbed.
     */
    public int getStatus() {
        return status;
    }

    /**
     * A badge such as "Promo", or null.
     */
    public Label getLabel() {
        return label;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getMinQuantity() {
        return minQuantity;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }

    /**
     * 0 when nothing is shipped; otherwise the order needs a shipping address and courier.
     */
    public int getShippingType() {
        return shippingType;
    }

    /**
     * The text of the button that checks the customer id first, or null when there is none.
     */
    public String getCheckerText() {
        return checkerText;
    }

    /**
     * Colours are "" for the default look.
     */
    public static class Label {
        private final String text;
        private final String textColor;
        private final String bgColor;

        Label(String text, String textColor, String bgColor) {
            this.text = text;
            this.textColor = textColor;
            this.bgColor = bgColor;
        }

        public String getText() {
            return text;
        }

        public String getTextColor() {
            return textColor;
        }

        public String getBgColor() {
            return bgColor;
        }
    }
}
