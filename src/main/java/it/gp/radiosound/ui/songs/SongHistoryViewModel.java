/*
 * Keeps a newest-first list of played tracks as LiveData, created on the first getSongs call,
 * which also seeds a heading entry through addSong. addSong ignores a title equal to the previous
 * one and skips a few placeholder titles, stamping each kept entry with the current date-time and
 * a random id.
 */
package it.gp.radiosound.ui.songs;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import it.gp.radiosound.scrape.model.Station;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.UUID;

public class SongHistoryViewModel extends ViewModel {

    private MutableLiveData<LinkedList<Station>> songs;
    private String lastTitle = "";

    private void initSongs() {
        LinkedList<Station> items = new LinkedList<>();
        songs.setValue(items);
        addSong("", "RADIO SOUND - Recent Songs", "", "");
    }

    public void addSong(String coverUrl, String title, String iconUrl, String album) {
        synchronized (songs.getValue()) {
            // Only consecutive repeats are dropped: titles A, A, B, A keep A, B, A.
            if (!title.equals(lastTitle)) {
                if (!title.equals("RADIO SOUND - Radio Sound") && !title.equals("RADIO SOUND - ") && !title.equals("RADIO SOUND -")) {
                    Station station = new Station(coverUrl, title, iconUrl, album, DateFormat.getDateTimeInstance().format(new Date()), UUID.randomUUID().toString());
                    songs.getValue().addFirst(station);
                    // Setting the same list again is what notifies observers; changing the list
                    // alone does not.
                    songs.setValue(songs.getValue());
                }
                lastTitle = title;
            }
        }
    }

    public LiveData<LinkedList<Station>> getSongs() {
        if (songs == null) {
            songs = new MutableLiveData<>();
            initSongs();
        }
        return songs;
    }
}
