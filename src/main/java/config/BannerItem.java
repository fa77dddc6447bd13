package config;

/**
 * A banner of the home screen's carousel: its image and the page a tap opens ("" = none).
 */
public class BannerItem {
    /**
     * Both fields stay null until set; nothing here checks them.
     */
    private String image;
    private String url;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
