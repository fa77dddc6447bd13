package app.config;

import java.util.HashMap;

/**
 * One row of a transaction's details: label, value and its params (such as "copy").
 */
public class DetailItem {
    private final String label;
    private final String value;
    private final HashMap<String, Object> params;

    /**
     * params is kept as given, not copied, so later changes by the caller show through getParams.
     */
    public DetailItem(String label, String value, HashMap<String, Object> params) {
        this.label = label;
        this.value = value;
        this.params = params;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public HashMap<String, Object> getParams() {
        return params;
    }
}
