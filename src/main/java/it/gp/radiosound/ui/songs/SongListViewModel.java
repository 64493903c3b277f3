package it.gp.radiosound.ui.songs;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.c0;
import androidx.lifecycle.v;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Holds a list of string maps. The same LinkedList instance is reused for its whole life.
 */
public class SongListViewModel extends c0 {

    private v<LinkedList<HashMap<String, String>>> items;

    public SongListViewModel() {
        items = new v<>();
        initItems();
    }

    private void initItems() {
        LinkedList<HashMap<String, String>> empty = new LinkedList<>();
        items.k(empty);
    }
    /**
     * Appends to the end, so the list keeps insertion order.
     */
    public void addItem(HashMap<String, String> item) {
        synchronized (items.d()) {
            items.d().add(item);
            items.i(items.d());
        }
    }

    public void clearItems() {
        items.d().clear();
    }

    public LiveData<LinkedList<HashMap<String, String>>> getItems() {
        return items;
    }

    /**
     * Replaces the contents inside the existing list instance rather than swapping in a new list.
     */
    public void setItems(ArrayList<HashMap<String, String>> newItems) {
        synchronized (items.d()) {
            clearItems();
            items.d().addAll(newItems);
            items.k(items.d());
        }
    }

}
