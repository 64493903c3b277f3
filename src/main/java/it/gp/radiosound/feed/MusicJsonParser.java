/*
 * Downloads a JSON document, takes a window of entries from its music array and turns each one
 * whose source is an MP3 link into a Station. loadTracks fetches through fetchJson, collects
 * matching entries into a fresh list, and for each posts a row map and a progress update to the
 * fragment on the UI thread. itemCount lives on the instance, so progress counts items across
 * every call on the same parser, measured against the full array length.
 */
package it.gp.radiosound.feed;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import it.gp.radiosound.scrape.model.Station;
import it.gp.radiosound.ui.StartActivity;
import it.gp.radiosound.ui.feeds.PodcastsFragment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicJsonParser {
    /**
     * JSON field names read from each entry of the music array.
     */
    private static String keyMusic = "music";
    private static String keyTitle = "title";
    private static String keyAlbum = "album";
    private static String keyArtist = "artist";
    private static String keySource = "source";
    private static String keyImage = "image";
    /**
     * Keys of the row maps given to the fragment; keyItemTitle holds the same title string as the
     * JSON key keyTitle.
     */
    private static String keyUrlImage = "urlImage";
    private static String keyItemTitle = "title";
    private static String keyLink = "link";
    private static String keyDescription = "description";
    private static String keyPubDate = "pubDate";
    private static String keySlashComments = "slash:comments";
    private StartActivity activity;
    private PodcastsFragment fragment;

    /**
     * Items accepted so far by this instance across calls; it drives the progress percentage.
     */
    private int itemCount = 0;

    /**
     * The casts throw ClassCastException for an activity other than StartActivity or a fragment
     * other than PodcastsFragment.
     */
    public MusicJsonParser(Activity activity, Fragment fragment) {
        this.activity = (StartActivity) activity;
        this.fragment = (PodcastsFragment) fragment;
    }

    /**
     * The URL is built and the connection opened before the try, so failures there propagate as
     * IOException; read or parse failures inside it return null, and the finally block disconnects
     * in either case.
     */
    private JSONObject fetchJson(String url_item) throws IOException {
        URL url = new URL(url_item);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        try {
            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder result = new StringBuilder();

            String line;
            // Lines are joined with no separator; JSON strings cannot hold raw line breaks, so
            // only whitespace between tokens is lost.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

            return new JSONObject(result.toString());
        } catch (Exception e) {
            Log.e("", "Failed to parse the json");
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Reads indices from up to from+to-1, so to is a count: from 20 and to 10 read entries 20 to
     * 29, and an index past the array's end throws JSONException, ending the loop with what was
     * gathered.
     */
    public List<Station> loadTracks(Context context, String urlFeed, String urlPodcasts,
                                       int from, int to) {
        List<Station> tracks = new ArrayList<>();
        try {
            JSONObject jsonObject = fetchJson(urlFeed);
            // A null from fetchJson makes this line throw into the catch below, giving an empty
            // list.
            JSONArray scanedFeeds = jsonObject.getJSONArray(keyMusic);
            if(scanedFeeds!=null) {
                for (int i=from;i<from+to;i++) {
                    // The destroyed flag is re-read for each index; a true or null value skips
                    // that entry.
                    Boolean stop = activity.isDestroyed;
                    if(stop != null && !stop) {
                        JSONObject feed = scanedFeeds.getJSONObject(i);
                        String source = feed.getString(keySource);
                        // Accepted sources end in .mp3 or carry a query after it, as in
                        // song.mp3?t=1; the check is case-sensitive, so .MP3 is skipped.
                        if(source.endsWith(".mp3") || source.contains(".mp3?")) {
                            // getString throws when a key is missing, which stops the whole loop
                            // rather than just this entry.
                            String title = feed.getString(keyTitle);
                            String link = feed.getString(keySource);
                            String artist = feed.getString(keyArtist);
                            String logo_url = feed.getString(keyImage);
                            String album = feed.getString(keyAlbum);

                            Station item = new Station(logo_url, title, link, artist, album, "");
                            tracks.add(item);
                            // total is the whole array length, not the size of the requested
                            // window.
                            Integer total = scanedFeeds.length();
                            itemCount++;

                            final HashMap<String, String> headline = new HashMap<String, String>();
                            headline.put(keyUrlImage, item.getLogoUrl()); // adding each field to HashMap key => value
                            headline.put(keyItemTitle, item.getName());
                            headline.put(keyLink, item.getIconUrl());
                            headline.put(keyPubDate, item.getExtra());
                            headline.put(keySlashComments, item.getPosition());
                            String desc = item.getDescription();
                            if (desc.length() > 200) desc = desc.substring(0, 197) + "..";
                            headline.put(keyDescription, desc);
                            if(activity!=null) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (fragment != null) {
                                            if (fragment.items != null)
                                                fragment.items.add(headline);
                                            if (fragment.adapter != null)
                                                fragment.adapter.notifyItemInserted(fragment.items.size() - 1);
                                            // The percentage is itemCount over total times 100,
                                            // truncated: 15 items out of 60 give 25.
                                            if (fragment.progressBar != null)
                                                fragment.progressBar.setProgress((int) ((float) itemCount / total * 100));
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return tracks;
    }
}
