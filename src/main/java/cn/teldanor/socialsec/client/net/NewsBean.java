/*
 * Read-only holder for a news item's title, description, image and link; it has no setters, so its
 * fields are never changed through this class.
 */
package cn.teldanor.socialsec.client.net;

/**
 * One news item from the portal, shown on the main page.
 */
public class NewsBean {
    private String title;
    private String description;
    private String image;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }
}
