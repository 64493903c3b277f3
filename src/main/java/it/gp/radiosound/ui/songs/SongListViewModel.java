/*
 * Holds a list of string maps as LiveData and starts it empty in the constructor. addItem appends
 * and posts the list, so it may be called off the main thread, while setItems replaces the
 * contents and uses setValue, which must run on the main thread.
 */
package it.gp.radiosound.ui.songs;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class SongListViewModel extends ViewModel {

    private MutableLiveData<LinkedList<HashMap<String, String>>> items;

    public SongListViewModel() {
        items = new MutableLiveData<>();
        initItems();
    }

    private void initItems() {
        LinkedList<HashMap<String, String>> empty = new LinkedList<>();
        items.setValue(empty);
    }
    public void addItem(HashMap<String, String> item) {
        synchronized (items.getValue()) {
            items.getValue().add(item);
            items.postValue(items.getValue());
        }
    }

    public void clearItems() {
        // Clears in place without notifying observers; setItems relies on its own setValue
        // afterwards.
        items.getValue().clear();
    }

    public LiveData<LinkedList<HashMap<String, String>>> getItems() {
        return items;
    }

    public void setItems(ArrayList<HashMap<String, String>> newItems) {
        synchronized (items.getValue()) {
            clearItems();
            items.getValue().addAll(newItems);
            items.setValue(items.getValue());
        }
    }

}
