package app.config;

import java.util.ArrayList;

/**
 * A product from the server's "products" list, with the labels and inputs its order form uses.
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
