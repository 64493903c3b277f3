/*
 * Holds the fixed data of one drawer row. Every field is set once by the constructor and
 * afterwards only read through getters, so a row never changes after it is built and a different
 * row needs a new instance.
 */
package it.gp.radiosound.ui;

/**
 * One navigation drawer row: an icon (a drawable resource id), a title, a label shown only for
 * live rows, and whether the divider below it shows.
 */
public class StationInfo {

    private int id;
    private String title;
    private String label;
    private boolean live;
    private boolean visible;

    public StationInfo(int id, String title, String label, boolean live, boolean visible) {
        this.id = id;
        this.title = title;
        this.label = label;
        this.live = live;
        this.visible = visible;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return label;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isVisible() {
        return visible;
    }
}
