/*
 * Holds one scraped station entry as plain strings, set once through the constructor and read
 * through getters.
 */
package it.gp.radiosound.scrape.model;

public class Station {

    String name;
    String logoUrl;
    String iconUrl;
    String description;
    String position;
    String extra;

    public Station() {
    }

    /**
     * Argument order differs from field order: logo, name, icon, description, extra, position;
     * StationParser passes the cell id as position and an empty extra.
     */
    public Station(String logoUrl, String name, String iconUrl, String description, String extra, String position) {
        this.logoUrl = logoUrl;
        this.name = name;
        this.iconUrl = iconUrl;
        this.description = description;
        this.extra = extra;
        this.position = position;
    }

    public String getDescription() {
        return description;
    }

    public String getPosition() {
        return position;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getExtra() {
        return extra;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

}
