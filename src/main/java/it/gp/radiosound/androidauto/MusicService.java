/*
 * Offers media clients a two-level browse tree and a media session whose callbacks turn play
 * requests into commands for PlayerService. Browsing and search both wait on provider.prepare,
 * which calls back once the catalogue is loaded; onLoadChildren detaches its result so it can
 * answer from that callback. play records the chosen item in playing, sends PlayerService two
 * commands in order, and publishes a playing state with the favourite action, which onCustomAction
 * then applies to the item in playing.
 */
package it.gp.radiosound.androidauto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import it.gp.radiosound.R;
import it.gp.radiosound.androidauto.util.MediaIds;
import it.gp.radiosound.player.PlayerService;

/**
 * Android Auto's entry: serves MusicProvider's catalogue (root -> genres -> tracks) and a media
 * session that plays an item through PlayerService, plays from a search and toggles the playing
 * item's favourite through its custom action.
 */
public class MusicService extends MediaBrowserServiceCompat {

    /**
     * Root media id. Child ids are built from it with MediaIds, so that onLoadChildren and
     * onPlayFromMediaId can take them apart again.
     */
    private static final String ROOT = "__ROOT__";
    /**
     * Custom action id added to the playback state in play.
     */
    private static final String FAVORITE = "favorite";

    // One catalogue per process: the parsers load into lists that live as long as the process.
    static MusicProvider provider = new MusicProvider();
    private MediaSessionCompat session;
    /**
     * The last item passed to play. It is null before the first play, and while it is null the
     * custom action does nothing.
     */
    private MediaMetadataCompat playing;

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSessionCompat(this, "MusicService");
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // The media id is reduced with MediaIds.getAfterPipe before the lookup, and play
                // ignores a null item.
                play(provider.getItem(MediaIds.getAfterPipe(mediaId)));
            }

            @Override
            public void onPlayFromSearch(final String query, Bundle extras) {
                // The search waits for the catalogue and plays only the first title match; no
                // match leaves playback unchanged.
                provider.prepare(isInitialized -> {
                    Iterator<MediaMetadataCompat> hits = provider.searchByTitle(query).iterator();
                    if (hits.hasNext()) {
                        play(hits.next());
                    }
                });
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                if (playing != null) {
                    String musicId = playing.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                    // Inverts the stored flag, so a favourite becomes a non-favourite and the
                    // reverse.
                    provider.setFavorite(musicId, !provider.isFavorite(musicId));
                }
            }
        });
        // Media clients can connect to the session only after its token is set here.
        setSessionToken(session.getSessionToken());
    }

    @Override
    public void onDestroy() {
        // Released before super so the session stops taking commands once the service ends.
        session.release();
        super.onDestroy();
    }

    private void play(MediaMetadataCompat item) {
        if (item == null) {
            return;
        }
        playing = item;
        // The item's "__SOURCE__" metadata becomes PlayerService's SITE extra.
        Intent command = new Intent(this, PlayerService.class)
                .putExtra("SITE", item.getString("__SOURCE__"))
                .putExtra("INFOTRACKSITE", getString(R.string.stream_info_url));
        // PlayerService plays only on the first command it takes. For a later choice,
        // silent_mode_on stops its player and silent_mode_off starts one on the new SITE.
        startService(new Intent(command).setAction("silent_mode_on"));
        // The copy above carries the same extras with the stop action. Both commands go to the
        // same service in the order sent, so the old player stops before a new one starts on this
        // SITE.
        startService(command.setAction("silent_mode_off"));
        // Position 0 and speed 1. The state is published at once, without waiting for
        // PlayerService to produce sound.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                .addCustomAction(FAVORITE, "Favorite", R.drawable.ic_action_accept)
                .build());
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root and no extras; the client package and uid are not
        // checked.
        return new BrowserRoot(ROOT, null);
    }

    @Override
    public void onLoadChildren(final String parentId, final Result<List<MediaItem>> result) {
        // detach lets this method return before the catalogue is ready; sendResult must then be
        // called exactly once, which the prepare callback does.
        result.detach();
        provider.prepare(isInitialized -> {
            List<MediaItem> items = new ArrayList<>();
            if (ROOT.equals(parentId)) {
                // At the root level there is one browsable item per genre, whose id combines ROOT
                // and the genre.
                for (String genre : provider.getGenres()) {
                    items.add(new MediaItem(new MediaDescriptionCompat.Builder()
                            .setMediaId(MediaIds.combine(ROOT, genre)).setTitle(genre).build(),
                            MediaItem.FLAG_BROWSABLE));
                }
            } else {
                // Any other parent id is treated as a genre id, and getChild takes the genre back
                // out of it.
                String genre = MediaIds.getChild(parentId);
                for (MediaMetadataCompat track : provider.getTracks(genre)) {
                    items.add(new MediaItem(new MediaDescriptionCompat.Builder()
                            .setMediaId(MediaIds.combineWithMediaId(ROOT, genre, track))
                            .setTitle(track.getDescription().getTitle())
                            .setIconUri(track.getDescription().getIconUri()).build(),
                            MediaItem.FLAG_PLAYABLE));
                }
            }
            // The list is sent even when empty, so the client is not left waiting.
            result.sendResult(items);
        });
    }
}
