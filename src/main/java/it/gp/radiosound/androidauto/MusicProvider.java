/*
 * Builds an in-memory media library for a car media browser. prepare runs initialize on an
 * AsyncTask, which fetches a JSON catalog over HTTP and two sets of podcast entries. Each entry
 * becomes a MediaMetadataCompat, filed both under its genre in byGenre and under its media ID in
 * byMediaId. loadState, guarded by lock during loading, gates getGenres, getTracks and
 * searchByTitle, which return empty results until a load has succeeded. A failed load resets the
 * state so a later prepare retries from scratch, while favorites is a separate concurrent set of
 * IDs that loading never touches.
 */
package it.gp.radiosound.androidauto;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import it.gp.radiosound.androidauto.util.AppLog;

/**
 * Music library built from a remote JSON catalog and podcast pages.
 */
public class MusicProvider {

    /**
     * Lifecycle of the catalog: initialize moves NON_INITIALIZED to INITIALIZING while it loads,
     * then to INITIALIZED on success or back to NON_INITIALIZED on a failure.
     */
    enum LoadState {
        NON_INITIALIZED, INITIALIZING, INITIALIZED
    }

    /**
     * JSON field names read from each catalog entry by buildTrackMetadata; a missing field makes
     * its getter throw JSONException, which fails the whole load.
     */
    private static String musicKey = "music";
    private static String titleKey = "title";
    private static String albumKey = "album";
    private static String artistKey = "artist";
    private static String sourceKey = "source";
    private static String imageKey = "image";
    private static String iconKey = "icon";
    private static String trackNumberKey = "trackNumber";
    private static String totalTrackCountKey = "totalTrackCount";
    private static String durationKey = "duration";

    /**
     * Serializes initialize so that overlapping prepare calls do not load at the same time; a
     * second caller waits and then sees the first call's final state.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private LoadState loadState = LoadState.NON_INITIALIZED;

    /**
     * Genre to its tracks in insertion order; getTracks hands out the stored list itself, not a
     * copy.
     */
    private final Map<String, List<MediaMetadataCompat>> byGenre;
    /**
     * Media ID to metadata in insertion order; a later item with an existing ID replaces the
     * earlier one here, while both remain in their genre lists.
     */
    private final Map<String, MediaMetadataCompat> byMediaId;
    /**
     * IDs marked through setFavorite; initialize clears only the two catalog maps, so favorites
     * survive a reload.
     */
    private final Set<String> favorites;

    public MusicProvider() {
        byGenre = Collections.synchronizedMap(new LinkedHashMap<>());
        byMediaId = Collections.synchronizedMap(new LinkedHashMap<>());
        favorites = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    public Iterable<String> getGenres() {
        if (loadState != LoadState.INITIALIZED) {
            return new ArrayList<>(0);
        }
        // Returns the live key set view of the synchronized map rather than a copy.
        return byGenre.keySet();
    }

    public MediaMetadataCompat getItem(String mediaId) {
        return byMediaId.get(mediaId);
    }

    public Iterable<MediaMetadataCompat> getTracks(String genre) {
        // "all" acts as a pseudo-genre meaning every track; any other unknown genre, or a catalog
        // that is not loaded, gives an empty list.
        if (loadState != LoadState.INITIALIZED || (!genre.equals("all") && !byGenre.containsKey(genre))) {
            return new ArrayList<>();
        }
        if (genre.equals("all")) {
            // Ordered by the first insertion of each media ID, so catalog tracks come before
            // podcast entries.
            return byMediaId.values();
        } else {
            return byGenre.get(genre);
        }
    }

    public boolean isFavorite(String musicId) {
        return favorites.contains(musicId);
    }

    public boolean isInitialized() {
        return loadState == LoadState.INITIALIZED;
    }

    /**
     * Get the list of music tracks from a server and caches the track information
     * for future reference, keying tracks by media ID and grouping by genre.
     */
    public void prepare(final ResultCallback callback) {
        // Already loaded: answers synchronously on the caller's thread without starting a task.
        if (loadState == LoadState.INITIALIZED) {
            callback.onResult(true);
            return;
        }

        // Loading does network I/O, so it runs off the calling thread; initialize then invokes the
        // callback from that background thread.
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                initialize(callback);
                return null;
            }
        };
        task.execute();
    }

    public Iterable<MediaMetadataCompat> searchByTitle(String query) {
        ArrayList<MediaMetadataCompat> result = new ArrayList<>();
        if (loadState != LoadState.INITIALIZED) {
            return result;
        }
        // Matching is a case-insensitive substring test, so "rock" matches a title "Classic ROCK
        // Hits", and an empty query matches every track.
        query = query.toLowerCase();
        Iterator<MediaMetadataCompat> iterator = byMediaId.values().iterator();

        // The inner loop skips titles that do not match and returns once the iterator is
        // exhausted; matches are appended in byMediaId order.
        while(true) {
            MediaMetadataCompat value;
            String title;
            do {
                if (!iterator.hasNext()) {
                    return result;
                }

                value = iterator.next();
                title = value.getString("android.media.metadata.TITLE").toLowerCase();
            } while(!title.contains(query));

            result.add(value);
        }
    }

    /**
     * Adding an ID already present, or removing one that is absent, leaves the set unchanged.
     */
    public void setFavorite(String musicId, boolean favorite) {
        if (favorite) {
            favorites.add(musicId);
        } else {
            favorites.remove(musicId);
        }
    }

    /**
     * Loads the JSON catalog and the podcast episodes once and reports through the
     * callback whether loading succeeded.
     */
    private void initialize(ResultCallback callback) {
        // Held until the finally block. A caller blocked here later finds INITIALIZED and only
        // reports success, or finds NON_INITIALIZED after a failure and loads again.
        lock.lock();
        try {
            if (loadState == LoadState.NON_INITIALIZED) {
                loadState = LoadState.INITIALIZING;
                // A failed earlier load may have left part of the catalog behind.
                byGenre.clear();
                byMediaId.clear();

                JSONObject jsonObject;
                String catalogUrl = "http://ftp.station.example/app_gpackage/android/config/UnifiedMedia.json";
                // Cuts the URL just after "config/", giving the folder of the catalog file;
                // buildTrackMetadata appends relative track sources to it.
                String baseUrl = catalogUrl.substring(0, catalogUrl.indexOf("config/") + "config/".length());

                // fetchJson returns null on any download or parse error. The next line then throws
                // NullPointerException, which the RuntimeException catch below turns into a failed
                // load.
                jsonObject = fetchJson(catalogUrl);
                JSONArray jsonTracks = jsonObject.getJSONArray(musicKey);
                if (jsonTracks != null) {
                    // Only the entries at indices 1 and 2 are read, so index 0 and anything after
                    // 2 are ignored. An array with fewer than three entries makes getJSONObject
                    // throw JSONException and fails the load.
                    for (int j = 1; j < 3; j++) {
                        MediaMetadataCompat item = buildTrackMetadata(null, jsonTracks.getJSONObject(j), baseUrl);
                        // With a null category, buildTrackMetadata uses the track title as the
                        // genre, so each catalog track forms a genre named after itself.
                        String genre = item.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
                        // Creates the genre list on first use; the put below is repeated every
                        // time, which simply re-stores an existing list.
                        List<MediaMetadataCompat> tracks = byGenre.get(genre);
                        if (tracks == null) {
                            tracks = new ArrayList<>();
                        }
                        tracks.add(item);
                        byGenre.put(genre, tracks);
                        byMediaId.put(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), item);
                    }
                }

                try {
                    // Only Resources.NotFoundException is absorbed here. Any other runtime failure
                    // while parsing reaches the outer catch and leaves the state NON_INITIALIZED,
                    // even though catalog tracks were already added.
                    List<NewsItem> podcasts = PodcastParser.parseEpisodes("http://www.station.example/podcast_77c19.html");
                    if (podcasts != null) {
                        int count = 0;
                        for (NewsItem ni : podcasts) {
                            // count is 1-based and becomes the track number, with the list size as
                            // the total; for example, the third of five episodes gets 3 of 5.
                            count++;
                            // With a null category, each episode's title becomes its genre.
                            MediaMetadataCompat item = buildEpisodeMetadata(null, ni, count, podcasts.size());
                            String genre = item.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
                            List<MediaMetadataCompat> tracks = byGenre.get(genre);
                            if (tracks == null) {
                                tracks = new ArrayList<>();
                            }
                            tracks.add(item);
                            byGenre.put(genre, tracks);
                            byMediaId.put(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), item);
                        }
                    }
                }catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }

                try {
                    List<NewsItem> podcasts = NewsParser.loadNewsItems("http://www.station.example/podcast_77c19.html");
                    if (podcasts != null) {
                        int count = 0;
                        for (NewsItem ni : podcasts) {
                            count++;
                            // The fixed category "GUESTS" puts every item from this source into
                            // one genre.
                            MediaMetadataCompat item = buildEpisodeMetadata("GUESTS", ni, count, podcasts.size());
                            String genre = item.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
                            List<MediaMetadataCompat> tracks = byGenre.get(genre);
                            if (tracks == null) {
                                tracks = new ArrayList<>();
                            }
                            tracks.add(item);
                            byGenre.put(genre, tracks);
                            byMediaId.put(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), item);
                        }
                    }
                }catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }

                // Set only after all three sources were processed without an uncaught exception;
                // the finally block relies on this to tell success from failure.
                loadState = LoadState.INITIALIZED;

            }
        } catch (RuntimeException | JSONException e) {
            AppLog.error("MusicProvider", e, "Could not retrieve music list");
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // Resets the state on every failure path, including exceptions that escape both
            // catches, so the next prepare starts a fresh load.
            if (loadState != LoadState.INITIALIZED) {
                loadState = LoadState.NON_INITIALIZED;
            }
            // The lock is released before the callback runs, so the callback can call back into
            // this provider while no lock is held.
            lock.unlock();
            if (callback != null) {
                // Also reports true when another call finished loading while this one waited on
                // the lock.
                callback.onResult(loadState == LoadState.INITIALIZED);
            }
        }
    }

    /**
     * Builds one catalog track. With a null category, the title doubles as the genre and as the
     * first half of the media ID; for example, title "Jazz" gives genre "Jazz" and ID "Jazz/Jazz".
     */
    private MediaMetadataCompat buildTrackMetadata(String category, JSONObject trackObject, String baseUrl) throws JSONException {
        if (category == null ) {
            category = trackObject.getString(titleKey);
        }

        String title = trackObject.getString(titleKey);
        String album = trackObject.getString(albumKey);
        String artist = trackObject.getString(artistKey);
        String source = trackObject.getString(sourceKey);
        String imageUrl = trackObject.getString(imageKey);
        String iconUrl = trackObject.getString(iconKey);
        int trackNumber = trackObject.getInt(trackNumberKey);
        int totalTrackCount = trackObject.getInt(totalTrackCountKey);
        // The catalog gives seconds, so 240 becomes 240000.
        int duration = trackObject.getInt(durationKey) * 1000; // ms

        AppLog.info("MusicProvider", "Found music track: ", trackObject);

        // Media is stored relative to JSON file
        if (!source.startsWith("http")) {
            // A value starting with "http", which includes https, is kept as it is. Any other
            // value is treated as relative, so "songs/a.mp3" becomes the config folder followed by
            // "songs/a.mp3".
            source = baseUrl + source;
        }
        // The media ID is built from the category and title; it must be
        // unique within the whole set of songs available.
        String mediaId = category + "/" + title;

        // The literal keys equal the standard MediaMetadataCompat key constants, except
        // "__SOURCE__", a custom key that carries the playable URL.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString("android.media.metadata.MEDIA_ID", mediaId)
                .putString("__SOURCE__", source)
                .putString("android.media.metadata.ALBUM", album)
                .putString("android.media.metadata.ARTIST", artist)
                .putLong("android.media.metadata.DURATION", duration)
                .putString("android.media.metadata.GENRE", category)
                .putString("android.media.metadata.ALBUM_ART_URI", imageUrl)
                .putString("android.media.metadata.DISPLAY_ICON_URI", iconUrl)
                .putString("android.media.metadata.TITLE", title)
                .putLong("android.media.metadata.TRACK_NUMBER", trackNumber)
                .putLong("android.media.metadata.NUM_TRACKS", totalTrackCount);

        return builder.build();
    }

    /**
     * Builds one podcast entry; both artwork keys take the item's single image URL, and the
     * duration is always 0.
     */
    private MediaMetadataCompat buildEpisodeMetadata(String category, NewsItem newsItem, int trackNumber, int totalTrackCount) {
        String cat = category;
        if (category == null ) {
            cat = newsItem.getTitle();
        }

        String title = newsItem.getTitle();
        String source = newsItem.getSource();
        String iconUrl = newsItem.getImageUrl();
        String imageUrl = newsItem.getImageUrl();

        int duration = 0;

        // The media ID is derived from the source URL.
        String mediaId = String.valueOf(source.hashCode());

        // mediaId is the decimal hashCode of the source and may carry a minus sign; entries with
        // the same source share an ID, so byMediaId keeps only the last of them.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString("android.media.metadata.MEDIA_ID", mediaId)
                .putString("__SOURCE__", source)
                .putLong("android.media.metadata.DURATION", duration)
                .putString("android.media.metadata.GENRE", cat)
                .putString("android.media.metadata.ALBUM_ART_URI", iconUrl)
                .putString("android.media.metadata.DISPLAY_ICON_URI", imageUrl)
                .putString("android.media.metadata.TITLE", title)
                .putLong("android.media.metadata.TRACK_NUMBER", trackNumber)
                .putLong("android.media.metadata.NUM_TRACKS", totalTrackCount);

        return builder.build();
    }

    /**
     * Reads the whole response as text, dropping line breaks, which JSON tolerates, and parses it;
     * any exception, whether network or parse, is logged and yields null.
     */
    private JSONObject fetchJson(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            return new JSONObject(result.toString());
        }catch (Exception e){
            Log.e("", "Failed to parse the json");
        }finally{
            // Runs on both the success and the failure path, after the return value has been
            // computed.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Receives true only when the catalog is loaded; prepare or initialize calls it once per
     * prepare call.
     */
    public interface ResultCallback {
        void onResult(boolean isInitialized);
    }

}
