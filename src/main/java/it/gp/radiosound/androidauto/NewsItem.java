/*
 * Holds three strings set once in the constructor and exposes them through getters.
 */
package it.gp.radiosound.androidauto;

/**
 * One podcast episode or news page for Android Auto: its image URL, its title and its source
 * (the page or audio file URL).
 */
public class NewsItem {

    /**
     * Never reassigned after construction. Null values passed in are stored and returned as they
     * are.
     */
    private String imageUrl;
    private String title;
    private String source;

    /**
     * The last three values are not used; the parsers pass "" for them.
     */
    public NewsItem(String imageUrl, String title, String source, String description, String pubDate, String category) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.source = source;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSource() {
        return source;
    }
}
