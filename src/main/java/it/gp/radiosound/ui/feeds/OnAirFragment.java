/*
 * Drives the on-air screen of a radio player: it reads the bound player service's MediaMetadata
 * and shows either the current track's cover art or, when the art URI equals a fixed station
 * address, a slideshow that alternates cam pictures and staff portraits. Two tab-separated config
 * lists are downloaded on background AsyncTasks and kept across recreation through the saved
 * instance state, and updateOnAirInfo does nothing until both report loaded. updateOnAirInfo
 * compares the metadata with the last values it recorded and posts every view change through a
 * Handler. Three image AsyncTasks fetch bitmaps and fade them into views they share. The hosting
 * StartActivity must be attached first, since nearly every path reads its service, web view and
 * app bar.
 */
package it.gp.radiosound.ui.feeds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadata;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andremion.music.MusicCoverView;
import com.dd.ShadowLayout;
import com.google.android.material.appbar.AppBarLayout;

import it.gp.radiosound.HttpClientHolder;
import it.gp.radiosound.R;
import it.gp.radiosound.player.PlayerTrackInfoService;
import it.gp.radiosound.scrape.model.Station;
import it.gp.radiosound.ui.DisPlayWebPageActivity;
import it.gp.radiosound.ui.StartActivity;
import it.gp.radiosound.ui.adapters.SongsAdapter;
import it.gp.radiosound.ui.customview.Rotate3dAnimation;
import it.gp.radiosound.ui.customview.TouchImageView;
import it.gp.radiosound.ui.songs.SongHistoryViewModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Random;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

/**
 * Shows the track on air with its cover, the cam and staff galleries
 * and the last songs played.
 */
public class OnAirFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Set in onAttach; it supplies the player service, its bound flag, the optional web view and
     * the two version codes that the cam loader reads.
     */
    private StartActivity activity;
    private View rootView;
    /**
     * Created in onCreate on the main thread, so runnables posted from updateOnAirInfo run on the
     * UI thread. onStop clears its queue, and updateOnAirInfo returns early while it is still
     * null.
     */
    private Handler handler;

    /**
     * Built in onViewCreated over lastSongs and attached to the list lazily by updateLastSongs on
     * the first history update.
     */
    public SongsAdapter lastSongsAdapter;
    private RecyclerView lastSongsList;

    private SongHistoryViewModel lastSongsModel;

    /**
     * Starting contents of the adapter; the history itself arrives from the view model through
     * updateLastSongs.
     */
    private LinkedList<Station> lastSongs = new LinkedList<>();

    /**
     * True only while the app bar offset is 0, that is fully expanded; any collapse, even by one
     * pixel, makes it false.
     */
    private boolean appBarExpanded = true;
    /**
     * Snapshot of appBarExpanded taken when the zoom view or the album info opens, since both
     * collapse the app bar. The matching close handler re-expands the bar only if this is true.
     * Example: opening while the bar is already collapsed stores false, so closing leaves it
     * collapsed.
     */
    private boolean restoreAppBarOnClose = true;

    private ProgressBar progressBar;
    private ImageButton discogsButton, closeZoomButton, closeInfoAlbumButton;
    private ShadowLayout infoAlbumButton, linkCamButton;
    private LinearLayout discogsLayout;
    private Bitmap lastDecodedBitmap = null;
    private TextView marqueeText = null;
    private ImageView soundImage = null, fotoImage = null, onAirImage = null;
    private LinearLayout fotoLayout = null;
    private ImageView backCamImage = null;
    private Bitmap logoBitmap = null, logoStaffBitmap = null;
    private TextView camText = null, staffNameText = null, staffDescText = null;
    /**
     * A dot rather than null, so the first metadata seen differs from these values and
     * updateOnAirInfo treats it as a track change. TextUtils.equals does the comparison, so null
     * metadata fields also count as different from the dot.
     */
    private String lastArtist = ".";
    private String lastTitle = ".";
    private String lastAlbum = ".";
    /**
     * Art URI seen on the previous updateOnAirInfo call; a different value resets the display and
     * starts either a cam slide or a cover load.
     */
    private String lastAlbumArtUrl = ".";
    /**
     * Time of the last gallery slide. Because it starts at construction, the first cam or staff
     * slide needs at least 20000 ms after the fragment was created.
     */
    private long lastUpdateTime = System.currentTimeMillis();

    /**
     * Capacities of the parallel arrays below. The loaders keep reading past them but store
     * nothing further, and arrays restored from saved state replace these instances.
     */
    private int maxCamItems = 50;
    private int maxStaffItems = 100;
    private String[] camUrls = new String[maxCamItems];
    private String[] camDescriptions = new String[maxCamItems];
    private String[] camLinks = new String[maxCamItems];
    /**
     * camIndex starts at -1 so the first increment in updateOnAirInfo lands on slot 0; camCount is
     * how many slots the loader filled and kept.
     */
    private int camIndex = -1, camCount = 0;
    /**
     * Cleared in the loader task's onPreExecute and set in its onPostExecute, even after a failed
     * download, or copied from saved state.
     */
    private boolean camLoaded = false;
    private String[] staffUrls = new String[maxStaffItems];
    private String[] staffNames = new String[maxStaffItems];
    private String[] staffDescriptions = new String[maxStaffItems];
    private String[] staffLinks = new String[maxStaffItems];
    private int staffCount = 0;
    private boolean staffLoaded = false;
    /**
     * Selects which gallery runs while the station address is on air: false shows cam slides, true
     * shows staff slides. Each phase flips after four slides through the counters below.
     */
    private boolean staffPhase = false;

    /**
     * staffCycleCount grows in the rotation's onAnimationEnd on the UI thread, and camCycleCount
     * grows inside updateOnAirInfo; each is reset to 0 when it reaches 4.
     */
    private int staffCycleCount = 0;
    private int camCycleCount = 0;

    /**
     * Picks a random staff entry for each staff slide, whereas cam slides go through the list in
     * order.
     */
    Random random = new Random();

    /**
     * Held so that onDestroy can cancel the two config loads.
     */
    private AsyncTask camConfigTask, staffConfigTask;

    ScrollView infoAlbumScroll = null;
    private TextView infoAlbumText = null;

    RelativeLayout zoomLayout = null;
    private TouchImageView zoomImage = null;

    /**
     * The latest image task of each kind, replaced on every start and cancelled in onDestroy; an
     * earlier task that is still running is no longer tracked.
     */
    private AlbumArtTask albumArtTask;
    private CamImageTask camImageTask;
    private StaffImageTask staffImageTask;

    /**
     * Takes the cover bitmap already held in the player service's metadata rather than downloading
     * it. The URL argument only checks that the track has not changed since the task was queued.
     */
    class AlbumArtTask extends AsyncTask<String, Void, Bitmap> {

        private String url;

        protected Bitmap doInBackground(String... strings) {
            // Get the first url from the string array
            if (isCancelled()) {
                return null;
            }

            url = strings[0];
            // If the metadata's art URI no longer matches the requested one, or the service is
            // unbound, the result is null and onPostExecute changes nothing, so a previous track's
            // cover is not shown.
            if (activity.serviceBound && activity.playerService != null && url.equals(activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI))) {
                return activity.playerService.getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            }
            return null;
        }

        // onPostExecute displays the results of the AsyncTask.
        protected void onPostExecute(Bitmap result) {
            // Hides every gallery element and the logo and clears the title image, so only the
            // cover remains in view once it fades in.
            if (result != null) {
                soundImage.setVisibility(View.INVISIBLE);
                backCamImage.setVisibility(View.INVISIBLE);
                camText.setVisibility(View.INVISIBLE);
                linkCamButton.setVisibility(View.INVISIBLE);
                staffNameText.setVisibility(View.INVISIBLE);
                staffDescText.setVisibility(View.INVISIBLE);
                onAirImage.setImageDrawable(null);
                // A cover already showing is stopped and starts fading out; the fade-in started
                // further down on the same view then replaces that animation.
                if (fotoImage.getVisibility() == View.VISIBLE) {
                    ((MusicCoverView) fotoImage).stop();
                    AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.3f);
                    fadeOut.setDuration(1000); //You can manage the blinking time with this parameter
                    fadeOut.setFillAfter(false);
                    fotoImage.startAnimation(fadeOut);
                }

                // Fades from 30% to full opacity over 1000 ms; when it ends, the title image gets
                // the splash drawable back.
                AlphaAnimation fadeIn = new AlphaAnimation(0.3f, 1.0f);
                fadeIn.setDuration(1000); //You can manage the blinking time with this parameter
                fadeIn.setFillAfter(false);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        onAirImage.setImageResource(R.drawable.splash);
                    }
                });
                fotoImage.startAnimation(fadeIn);

                fotoImage.setImageBitmap(result);
                fotoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                fotoImage.setVisibility(View.VISIBLE);
                fotoLayout.setVisibility(View.VISIBLE);
                // The MusicCoverView rotation and morph run only on API 21 and above. On older
                // versions the cover stays static, and the splash returns only when the fade-in
                // ends.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ((MusicCoverView) fotoImage).setCallbacks(new MusicCoverView.Callbacks() {
                        @Override
                        public void onRotateEnd(MusicCoverView coverView) {
                            // Each end of a rotation triggers a morph of the cover shape.
                            coverView.morph();
                        }

                        @Override
                        public void onMorphEnd(MusicCoverView coverView) {

                        }
                    });
                    onAirImage.setImageResource(R.drawable.splash);
                    ((MusicCoverView) fotoImage).start();
                }
            }
        }
    }

    /**
     * Downloads one cam picture and shows it full-bleed in backCamImage, with its caption and, if
     * the entry has one, its link button.
     */
    class CamImageTask extends AsyncTask<String, Void, Bitmap> {

        private String url;
        private Integer index;

        protected Bitmap doInBackground(String... strings) {
            // Get the first url from the string array
            if (isCancelled()) {
                return null;
            }

            url = strings[0];
            // The index travels as a decimal string because the task's parameters are Strings. In
            // onPostExecute it selects the caption and link from the cam arrays, so those arrays
            // must still hold the same entries when the download ends.
            index = Integer.valueOf(strings[1]);
            return downloadCamBitmap(url);
        }

        // onPostExecute displays the results of the AsyncTask.
        protected void onPostExecute(Bitmap result) {
            // A null bitmap, from a failed or cancelled download, leaves the current slide
            // unchanged.
            if (result != null) {
                soundImage.setVisibility(View.INVISIBLE);
                fotoImage.setVisibility(View.INVISIBLE);
                fotoLayout.setVisibility(View.INVISIBLE);
                staffNameText.setVisibility(View.INVISIBLE);
                staffDescText.setVisibility(View.INVISIBLE);
                linkCamButton.setVisibility(View.INVISIBLE);
                camText.setText(camDescriptions[index]);
                camText.setVisibility(View.VISIBLE);
                // The loader stores an empty string when the link field is a dash, so only entries
                // with a real link show the button. The button was hidden just above, so a
                // previous entry's button does not stay visible.
                if (!camLinks[index].equals("")) {
                    linkCamButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(camLinks[index]));
                            // Without an in-app web view, the link opens through an ACTION_VIEW
                            // intent with FLAG_ACTIVITY_CLEAR_TOP; otherwise it loads in that web
                            // view.
                            if (activity.webView == null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            } else {
                                activity.webView.loadUrl(camLinks[index]);
                            }
                        }
                    });
                    linkCamButton.setVisibility(View.VISIBLE);
                }
                onAirImage.setImageDrawable(null);
                AlphaAnimation fadeIn = new AlphaAnimation(0.3f, 1.0f);
                fadeIn.setDuration(1000); //You can manage the blinking time with this parameter
                fadeIn.setFillAfter(false);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Restores the title splash and puts the logo bitmap back in soundImage
                        // after the 1000 ms fade, though soundImage itself stays hidden.
                        onAirImage.setImageResource(R.drawable.splash);
                        soundImage.setImageBitmap(logoBitmap);
                    }
                });
                backCamImage.startAnimation(fadeIn);

                backCamImage.setImageBitmap(result);
                backCamImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                backCamImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Downloads one staff portrait and shows it in the cover view with the person's name and
     * description and an optional link.
     */
    class StaffImageTask extends AsyncTask<String, Void, Bitmap> {

        private String url;
        private Integer index;

        protected Bitmap doInBackground(String... strings) {
            // Get the first url from the string array
            if (isCancelled()) {
                return null;
            }

            url = strings[0];
            index = Integer.valueOf(strings[1]);
            return downloadStaffBitmap(url);
        }

        // onPostExecute displays the results of the AsyncTask.
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                soundImage.setVisibility(View.INVISIBLE);
                backCamImage.setVisibility(View.INVISIBLE);
                camText.setVisibility(View.INVISIBLE);
                linkCamButton.setVisibility(View.INVISIBLE);
                fotoImage.getVisibility();
                // index comes from the random pick in updateOnAirInfo and is passed through as a
                // string parameter.
                staffNameText.setText(staffNames[index]);
                staffDescText.setText(staffDescriptions[index]);
                staffDescText.setVisibility(View.VISIBLE);
                staffNameText.setVisibility(View.VISIBLE);
                // The same rule as for cams applies: an empty link, which is stored for a dash,
                // keeps the shared link button hidden.
                if (!staffLinks[index].equals("")) {
                    linkCamButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(staffLinks[index]));
                            if (activity.webView == null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            } else {
                                activity.webView.loadUrl(staffLinks[index]);
                            }
                        }
                    });
                    linkCamButton.setVisibility(View.VISIBLE);
                }
                onAirImage.setImageDrawable(null);
                AlphaAnimation fadeIn = new AlphaAnimation(0.3f, 1.0f);
                fadeIn.setDuration(1000); //You can manage the blinking time with this parameter
                fadeIn.setFillAfter(false);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        onAirImage.setImageResource(R.drawable.splash);
                        soundImage.setImageBitmap(logoBitmap);
                    }
                });
                // Unlike AlbumArtTask, this starts no rotation, so the portrait stays still.
                fotoImage.startAnimation(fadeIn);

                fotoImage.setImageBitmap(result);
                fotoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                fotoImage.setVisibility(View.VISIBLE);
                fotoLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Downloads the cam config.
     */
    private void loadCamConfig(String urlString) {
        // Runs on the config task's background thread because execute() blocks on the network.
        // Each line is split on tabs into picture URL, title, subtitle and link, and a dash in
        // subtitle or link means none. Example: title T, subtitle S and link L give the
        // description T, a newline, S and the link L; dashes in both give the description T and an
        // empty link.
        try {
            OkHttpClient httpClient = HttpClientHolder.getInstance(activity).getClient();
            // FORCE_NETWORK skips any cached response, so each load sees the current list.
            Request request = new Request.Builder().url(urlString).cacheControl(CacheControl.FORCE_NETWORK).build();
            Response response = httpClient.newCall(request).execute();
            InputStream is = response.body().byteStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String inputLine;
            int i = 0;
            try {
                while ((inputLine = in.readLine()) != null) {
                    if (i < maxCamItems) {
                        // The limit of 4 keeps any further tabs inside the link field. A line with
                        // fewer than four fields throws ArrayIndexOutOfBoundsException. The
                        // finally block then keeps the rows read so far and leaves the partial
                        // slot uncounted, and the outer catch logs the exception.
                        String[] fields = inputLine.split("\t", 4);
                        camUrls[i] = fields[0];
                        camDescriptions[i] = (fields[2].equals("-") ? fields[1] : fields[1] + "\n" + fields[2]);
                        camLinks[i] = fields[3].equals("-") ? "" : fields[3];
                        // The update notice is kept only while versionCode is below streamCode
                        if (!(fields[1].contains("AGGIORNA LA TUA APP ONDA ESEMPIO!") && activity.versionCode >= activity.streamCode)) {
                            // Skipping the increment leaves the notice's slot to be overwritten by
                            // the next line, so the notice never counts toward camCount.
                            i = i + 1;
                        }
                    }
                }
            } catch (NumberFormatException e) {
            } finally {
                // Runs on success and on failure, so camCount equals the number of slots that were
                // filled and kept.
                camCount = i;
                response.body().close();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the staff config.
     */
    private void loadStaffConfig(String urlString) {
        try {
            OkHttpClient httpClient = HttpClientHolder.getInstance(activity).getClient();
            Request request = new Request.Builder().url(urlString).cacheControl(CacheControl.FORCE_NETWORK).build();
            Response response = httpClient.newCall(request).execute();
            InputStream is = response.body().byteStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String inputLine;
            int i = 0;
            try {
                while ((inputLine = in.readLine()) != null) {
                    if (i < maxStaffItems) {
                        // Staff lines carry picture URL, name, description and link. Each is
                        // stored as is except a dash link, and no entry is filtered out.
                        String[] fields = inputLine.split("\t", 4);
                        staffUrls[i] = fields[0];
                        staffNames[i] = fields[1];
                        staffDescriptions[i] = fields[2];
                        staffLinks[i] = fields[3].equals("-") ? "" : fields[3];
                        i = i + 1;
                    }
                }
            } catch (NumberFormatException e) {
            } finally {
                // Like camCount, this is set in finally, so a malformed line keeps the rows before
                // it.
                staffCount = i;
                response.body().close();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Download an image from the url address
     */
    Bitmap downloadCamBitmap(String url) {
        // Called from CamImageTask's background thread. It fetches the URL twice: the first
        // response is decoded for its size only, and the second is decoded with the sample size
        // derived from that size, dividing each side by that factor.
        OkHttpClient httpClient = HttpClientHolder.getInstance(activity).getClient();
        Response response = null;
        try {
            Request req = new Request.Builder().url(url).build();
            response = httpClient.newCall(req).execute();

            InputStream is = response.body().byteStream();

            // Reads the bitmap to get only its size
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are
            // allocated; a stream that cannot be decoded leaves both at -1.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            // Calculates the sample size
            int sampleSize;
            int reqWidth = 640, reqHeight = 640;
            // Example: a 2000 by 1500 picture tries 1 (2000 is too wide), then 2 (1000 still too
            // wide), then 4 (500 by 375 fits), so sampleSize is 4; a 640 by 480 picture keeps 1.
            if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
                // Doubles the sample size until both sides fit in the requested width and height.
                sampleSize = 1;
                while ((options.outWidth / sampleSize) > reqWidth || (options.outHeight / sampleSize) > reqHeight)
                    sampleSize *= 2;
            } else {
                sampleSize = 1;
            }
            // The bounds pass has consumed this stream, so it is closed and the picture is
            // requested again for the real decode.
            response.body().close();

            try {
                req = new Request.Builder().url(url).build();
                response = httpClient.newCall(req).execute();
                is = response.body().byteStream();
                try {
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inSampleSize = sampleSize;
                    decodeOptions.inPurgeable = true;
                    // A size of -1 means the first pass could not read an image header; decoding
                    // is skipped and the method returns null after the finally blocks.
                    if ((options.outWidth != -1) && (options.outHeight != -1)) {
                        // lastDecodedBitmap is a single field shared by cam and staff downloads,
                        // so it holds whichever decode finished last; each call returns its own.
                        Bitmap decoded = BitmapFactory.decodeStream(is, null, decodeOptions);
                        lastDecodedBitmap = decoded;
                        return decoded;
                    }
                } finally {
                    response.body().close();
                }
            } catch (IOException e) {
            } catch (IllegalStateException e) {
            } catch (Exception e) {
            } catch (OutOfMemoryError error) {
                // Errors during the second request or decode are swallowed here; an
                // OutOfMemoryError also requests a garbage collection.
                System.gc();
            } finally {
                try {
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Decodes the last opened stream once more
            if ((options.outWidth == -1) || (options.outHeight == -1)) {
                return null;
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            decodeOptions.inPurgeable = true;
            Bitmap decoded = BitmapFactory.decodeStream(is, null, decodeOptions);
            lastDecodedBitmap = decoded;
            return decoded;
        } catch (IOException e) {
        } catch (IllegalStateException e) {
        } catch (Exception e) {
        } catch (OutOfMemoryError error) {
            // Any failure, including one in the first request, gives the caller null, and the
            // caller then leaves the slide unchanged.
            System.gc();
        } finally {
            try {
                response.body().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Download an image from the url address
     */
    Bitmap downloadStaffBitmap(String url) {
        // Uses the same two-request scheme, with sampling to fit 640 pixels, as downloadCamBitmap
        // and is used by StaffImageTask; both methods write lastDecodedBitmap.
        OkHttpClient httpClient = HttpClientHolder.getInstance(activity).getClient();
        Response response = null;
        try {
            Request req = new Request.Builder().url(url).build();
            response = httpClient.newCall(req).execute();

            InputStream is = response.body().byteStream();

            // Reads the bitmap to get only its size
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            // Calculates the sample size
            int sampleSize;
            int reqWidth = 640, reqHeight = 640;
            // Example: a 1000 by 1000 portrait needs sampleSize 2, giving 500 by 500.
            if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
                // Doubles the sample size until both sides fit in the requested width and height.
                sampleSize = 1;
                while ((options.outWidth / sampleSize) > reqWidth || (options.outHeight / sampleSize) > reqHeight)
                    sampleSize *= 2;
            } else {
                sampleSize = 1;
            }
            response.body().close();

            try {
                req = new Request.Builder().url(url).build();
                response = httpClient.newCall(req).execute();
                is = response.body().byteStream();
                try {
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inSampleSize = sampleSize;
                    decodeOptions.inPurgeable = true;
                    if ((options.outWidth != -1) && (options.outHeight != -1)) {
                        Bitmap decoded = BitmapFactory.decodeStream(is, null, decodeOptions);
                        lastDecodedBitmap = decoded;
                        return decoded;
                    }
                } finally {
                    response.body().close();
                }
            } catch (IOException e) {
            } catch (IllegalStateException e) {
            } catch (Exception e) {
            } catch (OutOfMemoryError error) {
                System.gc();
            } finally {
                try {
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Decodes the last opened stream once more
            if ((options.outWidth == -1) || (options.outHeight == -1)) {
                return null;
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            decodeOptions.inPurgeable = true;
            Bitmap decoded = BitmapFactory.decodeStream(is, null, decodeOptions);
            lastDecodedBitmap = decoded;
            return decoded;
        } catch (IOException e) {
        } catch (IllegalStateException e) {
        } catch (Exception e) {
        } catch (OutOfMemoryError error) {
            System.gc();
        } finally {
            try {
                response.body().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // AppBarLayout reports 0 when fully expanded and negative offsets while collapsing.
        appBarExpanded = (offset == 0);
    }

    /**
     * Starts the cam list download on an AsyncTask. execute() uses AsyncTask's serial executor, so
     * this load and the staff load run one after the other, not alongside each other.
     */
    public void startLoadingCamConfig() {
        camConfigTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (!isCancelled()) {
                    // getString runs on the background thread, so the fragment must still be
                    // attached when the task starts.
                    loadCamConfig(getString(R.string.public_prefix) + "config/GalleryCamV2");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Set even when loadCamConfig failed, since that method swallows its errors;
                // camCount may then be 0, and the gallery finds no URLs.
                camLoaded = true;
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the download and pauses updateOnAirInfo until the
                // new list is in place.
                camLoaded = false;
            }
        }.execute();
    }

    public void startLoadingStaffConfig() {
        // Follows the same scheme as startLoadingCamConfig for the staff list, and staffLoaded
        // gates updateOnAirInfo the same way.
        staffConfigTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (!isCancelled()) {
                    loadStaffConfig(getString(R.string.public_prefix) + "config/GalleryStaffV2");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                staffLoaded = true;
            }

            @Override
            protected void onPreExecute() {
                staffLoaded = false;
            }
        }.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException under any host other than StartActivity, whose
        // fields the fragment reads throughout.
        this.activity = (StartActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handler() binds to the looper of the calling thread, here the main thread, so the
        // runnables it receives touch views on that thread.
        handler = new Handler();

        // Reset on every creation, so the first updateOnAirInfo after recreation treats the
        // current track as new.
        lastArtist = ".";
        lastTitle = ".";
        lastAlbum = ".";
        lastAlbumArtUrl = ".";

        // The lists are restored only if they had finished loading when state was saved;
        // otherwise, or on first creation, they are downloaded again. The keys must match those
        // written in onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.getBoolean("numUrlsCamLoaded")) {
            try {
                camLoaded = savedInstanceState.getBoolean("numUrlsCamLoaded");
                camCount = savedInstanceState.getInt("numUrlsCam");
                // The restored arrays replace the fixed-size fields, so their length is whatever
                // was saved.
                camUrls = savedInstanceState.getStringArray("urlsCam");
                camDescriptions = savedInstanceState.getStringArray("descrCam");
                camLinks = savedInstanceState.getStringArray("linkCam");
            } catch (ArrayIndexOutOfBoundsException e) {
                startLoadingCamConfig();
            }
        } else {
            startLoadingCamConfig();
        }

        if (savedInstanceState != null && savedInstanceState.getBoolean("numUrlsStaffLoaded")) {
            try {
                staffLoaded = savedInstanceState.getBoolean("numUrlsStaffLoaded");
                staffCount = savedInstanceState.getInt("numUrlsStaff");
                staffUrls = savedInstanceState.getStringArray("urlsStaff");
                staffNames = savedInstanceState.getStringArray("nameStaff");
                staffDescriptions = savedInstanceState.getStringArray("descrStaff");
                staffLinks = savedInstanceState.getStringArray("linkStaff");
            } catch (ArrayIndexOutOfBoundsException e) {
                startLoadingStaffConfig();
            }
        } else {
            startLoadingStaffConfig();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.tab_onair_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        // Cancelling keeps onPostExecute from running for these tasks, so no view or flag is
        // touched after destruction; cancel(true) also interrupts a running background thread.
        if (camConfigTask != null) camConfigTask.cancel(true);
        if (staffConfigTask != null) staffConfigTask.cancel(true);
        if (albumArtTask != null) albumArtTask.cancel(true);
        if (camImageTask != null) camImageTask.cancel(true);
        if (staffImageTask != null) staffImageTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves both lists with their counts and loaded flags under the keys onCreate reads. The
        // cover and slide state are not saved and are rebuilt by the next updateOnAirInfo.
        outState.putBoolean("numUrlsCamLoaded", camLoaded);
        outState.putBoolean("numUrlsStaffLoaded", staffLoaded);
        outState.putInt("numUrlsCam", camCount);
        outState.putStringArray("urlsCam", camUrls);
        outState.putStringArray("descrCam", camDescriptions);
        outState.putStringArray("linkCam", camLinks);
        outState.putInt("numUrlsStaff", staffCount);
        outState.putStringArray("urlsStaff", staffUrls);
        outState.putStringArray("nameStaff", staffNames);
        outState.putStringArray("descrStaff", staffDescriptions);
        outState.putStringArray("linkStaff", staffLinks);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppBarLayout appBarLayout = (AppBarLayout) activity.findViewById(R.id.appbar);
        // Feeds appBarExpanded, which the zoom and album info panels read just before they
        // collapse the bar.
        appBarLayout.addOnOffsetChangedListener(this);

        rootView = view;

        ImageView titleImage = (ImageView) rootView.findViewById(R.id.onair);
        titleImage.setImageDrawable(getResources().getDrawable(R.drawable.splash));

        // setup last songs adapter
        lastSongsAdapter = new SongsAdapter(activity, lastSongs, null);

        lastSongsList = (RecyclerView) rootView.findViewById(R.id.last_songs_recyclerview);
        lastSongsList.setLayoutManager(new LinearLayoutManager(activity));
        // setHasFixedSize tells the RecyclerView that changes to its items do not alter its own
        // size.
        lastSongsList.setHasFixedSize(true);

        // ViewModelProviders.of(this) scopes the history model to this fragment, so the same
        // instance is returned across configuration changes.
        lastSongsModel = ViewModelProviders.of(this).get(SongHistoryViewModel.class);
        // Each change to the song list refreshes the adapter through updateLastSongs, for as long
        // as this fragment's view is active.
        lastSongsModel.getSongs().observe(getViewLifecycleOwner(), songs -> {
            updateLastSongs(songs);
        });

        try {
            // If either decode runs out of memory, that bitmap stays null, and the views that
            // receive it show nothing in its place.
            logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_animato);
            logoStaffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_animato_staff);
        } catch (OutOfMemoryError error) {
        }
        soundImage = (ImageView) rootView.findViewById(R.id.sound);
        soundImage.setImageBitmap(logoBitmap);
        soundImage.setVisibility(View.VISIBLE);
        onAirImage = (ImageView) rootView.findViewById(R.id.onair);
        fotoImage = (ImageView) rootView.findViewById(R.id.foto);
        fotoLayout = (LinearLayout) rootView.findViewById(R.id.foto_layout);
        backCamImage = (ImageView) rootView.findViewById(R.id.back_cam);
        camText = (TextView) rootView.findViewById(R.id.camText);
        staffNameText = (TextView) rootView.findViewById(R.id.staffText1);
        staffDescText = (TextView) rootView.findViewById(R.id.staffText2);
        infoAlbumText = (TextView) rootView.findViewById(R.id.infoAlbumText);
        infoAlbumScroll = (ScrollView) rootView.findViewById(R.id.infoAlbumLayout);
        zoomLayout = (RelativeLayout) rootView.findViewById(R.id.zoomfoto_layout);
        zoomImage = (TouchImageView) rootView.findViewById(R.id.zoomfoto);
        // In the starting layout only the logo image is visible; the cover, cam picture, captions,
        // info and zoom panels stay hidden until updateOnAirInfo or a click shows them.
        fotoImage.setVisibility(View.INVISIBLE);
        fotoLayout.setVisibility(View.INVISIBLE);
        backCamImage.setVisibility(View.INVISIBLE);
        camText.setVisibility(View.INVISIBLE);
        staffNameText.setVisibility(View.INVISIBLE);
        staffDescText.setVisibility(View.INVISIBLE);
        infoAlbumScroll.setVisibility(View.GONE);
        zoomLayout.setVisibility(View.GONE);

        discogsLayout = rootView.findViewById(R.id.discogs);
        discogsButton = rootView.findViewById(R.id.discogsButton);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        marqueeText = (TextView) rootView.findViewById(R.id.marquee);
        marqueeText.setText("");
        marqueeText.setSelected(true);

        backCamImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the drawable came from setImageBitmap, which is how the cam
                // task fills this view; a click with no picture does nothing.
                if (backCamImage != null && backCamImage.getDrawable() != null && ((BitmapDrawable) (backCamImage.getDrawable())).getBitmap() != null) {
                    zoomImage.setImageBitmap(((BitmapDrawable) (backCamImage.getDrawable())).getBitmap());
                    zoomImage.setZoom(1);

                    // Grows the zoom view from 10% to full size around its centre in 500 ms;
                    // fillAfter keeps the final scale.
                    ScaleAnimation animation = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(500);
                    animation.setFillAfter(true);
                    zoomImage.startAnimation(animation);
                    zoomLayout.setVisibility(View.VISIBLE);
                    // closeZoomButton is assigned further down in this method; the listener reads
                    // the field only at click time, after that assignment.
                    closeZoomButton.setVisibility(View.VISIBLE);

                    // Records whether the bar was expanded before it is collapsed below, so
                    // closing the zoom can restore the same state.
                    restoreAppBarOnClose = appBarExpanded;

                    ((AppBarLayout) activity.findViewById(R.id.appbar)).setExpanded(false);
                }
            }
        });

        fotoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gives the same zoom behaviour for the cover or staff portrait shown in
                // fotoImage.
                if (fotoImage != null && fotoImage.getDrawable() != null && ((BitmapDrawable) (fotoImage.getDrawable())).getBitmap() != null) {
                    zoomImage.setImageBitmap(((BitmapDrawable) (fotoImage.getDrawable())).getBitmap());
                    zoomImage.setZoom(1);

                    ScaleAnimation animation = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(500);
                    animation.setFillAfter(true);
                    zoomImage.startAnimation(animation);
                    zoomLayout.setVisibility(View.VISIBLE);
                    closeZoomButton.setVisibility(View.VISIBLE);

                    restoreAppBarOnClose = appBarExpanded;

                    ((AppBarLayout) activity.findViewById(R.id.appbar)).setExpanded(false);
                }
            }
        });

        Typeface.createFromAsset(activity.getAssets(), "ArchitectsDaughter.ttf");

        closeZoomButton = (ImageButton) rootView.findViewById(R.id.buttonCloseZoomAlbum);
        closeZoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomImage.setZoom(1);

                // The reverse scale shrinks the picture to 10%; only when it ends are the panel
                // and the button hidden and the bar restored.
                ScaleAnimation animation = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(500);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        zoomLayout.setVisibility(View.GONE);
                        closeZoomButton.setVisibility(View.GONE);
                        if (restoreAppBarOnClose) {
                            ((AppBarLayout) activity.findViewById(R.id.appbar)).setExpanded(true);
                        }
                    }
                });
                zoomImage.startAnimation(animation);
            }
        });

        linkCamButton = (ShadowLayout) rootView.findViewById(R.id.buttonLinkCam);

        infoAlbumButton = (ShadowLayout) rootView.findViewById(R.id.buttonInfoAlbum);
        infoAlbumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description is read at click time; with the service unbound, the text from
                // the previous opening stays.
                if (activity.serviceBound && activity.playerService != null) {
                    infoAlbumText.setText(activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION));
                }
                infoAlbumScroll.setVisibility(View.VISIBLE);
                closeInfoAlbumButton.setVisibility(View.VISIBLE);
                // The info button hides itself while the panel is open; updateOnAirInfo shows it
                // again when it next sees a non-empty description.
                infoAlbumButton.setVisibility(View.GONE);

                restoreAppBarOnClose = appBarExpanded;

                ((AppBarLayout) activity.findViewById(R.id.appbar)).setExpanded(false);
            }
        });

        closeInfoAlbumButton = (ImageButton) rootView.findViewById(R.id.buttonCloseInfoAlbum);
        closeInfoAlbumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing does not bring the info button back; that is left to updateOnAirInfo.
                infoAlbumScroll.setVisibility(View.GONE);
                closeInfoAlbumButton.setVisibility(View.GONE);
                if (restoreAppBarOnClose) {
                    ((AppBarLayout) activity.findViewById(R.id.appbar)).setExpanded(true);
                }
            }
        });
        discogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Explains the authorization steps and, on the positive button, opens the
                // authorization page; the negative button only closes the dialog.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setMessage("Puoi visualizzare qui le cover dei brani in onda collegandoti a Discogs ed autorizzando OndaEsempio:\n" +
                        "1 - crea un tuo account su Discogs (puoi utilizzare anche l'account di Facebook) oppure, se già ne hai uno, utilizza il tuo account Discogs.\n" +
                        "2 - autorizza OndaEsempio").setPositiveButton("Continua",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // getAuthorizationUrl is called on a new thread to keep it off the
                                // main thread, and startActivity is then called from that thread.
                                new Thread(new Runnable() {

                                    String authUrl = null;

                                    @Override
                                    public void run() {

                                        try {
                                            authUrl = StartActivity.oAuthService.getAuthorizationUrl();
                                        } catch (OAuthMessageSignerException | OAuthNotAuthorizedException | OAuthExpectationFailedException | OAuthCommunicationException e) {
                                            e.printStackTrace();
                                        }

                                        // A signing, authorization or communication failure leaves
                                        // authUrl null, and then no page opens.
                                        if (authUrl != null) {
                                            Intent i = new Intent(activity.getApplicationContext(), DisPlayWebPageActivity.class);
                                            // NO_HISTORY drops the page from the back stack once
                                            // the user leaves it, and NEW_DOCUMENT opens it as its
                                            // own task entry; the URL goes in the page_url extra,
                                            // with an empty text_top.
                                            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                            i.putExtra("page_url", Uri.parse(authUrl).toString());
                                            i.putExtra("text_top", "");
                                            startActivity(i);
                                        }
                                    }
                                }).start();
                            }
                        }).setNegativeButton("Annulla",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Refreshes the screen from the player metadata. It is synchronized and posts every view
     * change through handler, so it may be called off the main thread. Calls with unchanged
     * metadata only advance the gallery and update the info button. It does nothing until the
     * handler exists, both lists are loaded, the service is bound and
     * PlayerTrackInfoService.isSleeping() returns true.
     */
    public synchronized void updateOnAirInfo() {
        if (handler == null || !camLoaded || !staffLoaded || !(activity.serviceBound && activity.playerService != null && PlayerTrackInfoService.isSleeping())) {
            return;
        }
        // A null art URI skips the cover and gallery logic entirely, but the info button and track
        // change checks below still run.
        if (activity.serviceBound && activity.playerService != null && activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI) != null) {
            if (activity.serviceBound && activity.playerService != null) {
                // A new art URI first resets the view to the logo, then either starts a cam slide,
                // for the station address, or loads the track's cover.
                if (!activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI).equals(lastAlbumArtUrl)) {
                    handler.post(new Runnable() {
                        public void run() {
                            fotoImage.setVisibility(View.INVISIBLE);
                            fotoLayout.setVisibility(View.INVISIBLE);
                            backCamImage.setVisibility(View.INVISIBLE);
                            camText.setVisibility(View.INVISIBLE);
                            linkCamButton.setVisibility(View.INVISIBLE);
                            staffNameText.setVisibility(View.INVISIBLE);
                            staffDescText.setVisibility(View.INVISIBLE);
                            soundImage.setVisibility(View.VISIBLE);
                        }
                    });
                    if (activity.serviceBound && activity.playerService != null) {
                        if (activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI).equals("http://www.wavefm.example")) {
                            // Slides are rate limited to one per 20000 ms; before that, this call
                            // only records the new URI.
                            if (System.currentTimeMillis() >= lastUpdateTime + 20000) {
                                lastUpdateTime = System.currentTimeMillis();
                                camIndex++;
                                // Wraps around the list. Example: camCount 3 and camIndex 2 give
                                // 3, which resets to 0; with camCount 0 the index is forced to 0
                                // and the null check decides.
                                if (camIndex >= camCount) camIndex = 0;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An empty slot, as when nothing was loaded, starts no
                                        // download.
                                        if (camUrls[camIndex] != null) {
                                            camImageTask = new CamImageTask();
                                            camImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, camUrls[camIndex], String.valueOf(camIndex));
                                        }
                                    }
                                });
                            }
                        } else {
                            // For any other art URI the cover comes from the service metadata
                            // through AlbumArtTask, with no 20000 ms gate.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    albumArtTask = new AlbumArtTask();
                                    if (activity.serviceBound && activity.playerService != null) {
                                        albumArtTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI));
                                    }
                                }
                            });
                        }
                    }
                    if (activity.serviceBound && activity.playerService != null) {
                        // Recorded right away, not in a posted runnable, so the next call sees
                        // this URI as unchanged and either runs the gallery or leaves the cover
                        // alone.
                        lastAlbumArtUrl = activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI);
                    }
                } else if (activity.serviceBound && activity.playerService != null && activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI).equals("http://www.wavefm.example")) {
                    // While the station address stays on air, the gallery alternates four cam
                    // slides with four staff slides, each at least 20000 ms after the last and
                    // only when updateOnAirInfo is called.
                    if (staffPhase) {
                        if (System.currentTimeMillis() >= lastUpdateTime + 20000) {
                            lastUpdateTime = System.currentTimeMillis();
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    fotoImage.setVisibility(View.INVISIBLE);
                                    fotoLayout.setVisibility(View.INVISIBLE);
                                    backCamImage.setVisibility(View.INVISIBLE);
                                    camText.setVisibility(View.INVISIBLE);
                                    linkCamButton.setVisibility(View.INVISIBLE);
                                    staffNameText.setVisibility(View.INVISIBLE);
                                    staffDescText.setVisibility(View.INVISIBLE);
                                    soundImage.setImageBitmap(logoBitmap);

                                    // Rotates the logo from 0 to 360 degrees about its centre over
                                    // 2000 ms before each staff slide; the portrait download
                                    // starts only when the spin ends.
                                    Rotate3dAnimation rotation = new Rotate3dAnimation(0, 360, soundImage.getWidth() / 2.0f, soundImage.getHeight() / 2.0f, 0.0f, true);
                                    rotation.setDuration(2000);
                                    rotation.setFillAfter(false);
                                    rotation.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            if (staffCount > 0) {
                                                // nextInt(staffCount) returns 0 to staffCount - 1,
                                                // so the pick is a loaded slot; with staffCount 0 no
                                                // portrait is requested, but the slide still counts.
                                                int staffIndex = random.nextInt(staffCount);
                                                staffIndex = (staffIndex < staffCount ? staffIndex : 0);
                                                if (staffUrls[staffIndex] != null) {
                                                    staffImageTask = new StaffImageTask();
                                                    staffImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, staffUrls[staffIndex], String.valueOf(staffIndex));
                                                }
                                            }
                                            // Counted on the UI thread when the spin ends; the
                                            // fourth staff slide hands control back to the cam
                                            // phase.
                                            staffCycleCount++;
                                            if (staffCycleCount == 4) {
                                                staffCycleCount = 0;
                                                staffPhase = false;
                                            }
                                        }
                                    });
                                    soundImage.startAnimation(rotation);
                                    soundImage.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } else {
                        // Cam phase: the same 20000 ms gate and index wrap as in the new URI
                        // branch.
                        if (System.currentTimeMillis() >= lastUpdateTime + 20000) {
                            lastUpdateTime = System.currentTimeMillis();
                            camIndex++;
                            if (camIndex >= camCount) camIndex = 0;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (camUrls[camIndex] != null) {
                                        camImageTask = new CamImageTask();
                                        camImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, camUrls[camIndex], String.valueOf(camIndex));
                                    }
                                }
                            });
                            // The fourth cam slide switches to the staff phase. Example: slides at
                            // roughly 0, 20, 40 and 60 s are cams, and the next four are staff
                            // portraits.
                            camCycleCount++;
                            if (camCycleCount == 4) {
                                camCycleCount = 0;
                                staffPhase = true;
                            }
                        }
                    }
                }
            }
        }
        if (activity.serviceBound && activity.playerService != null) {
            // Shown whenever the service has a non-empty display description and hidden otherwise;
            // this check runs on every call that passes the gate.
            if (!(TextUtils.isEmpty(activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION)))) {
                handler.post(new Runnable() {
                    public void run() {
                    infoAlbumButton.setVisibility(View.VISIBLE);}
                });
            } else {
                handler.post(new Runnable() {
                    public void run() {infoAlbumButton.setVisibility(View.INVISIBLE);}
                });
            }
        }
        // A track counts as changed when any of artist, title or album differs from the recorded
        // values; TextUtils.equals treats two nulls as equal.
        if (activity.serviceBound && activity.playerService != null && !(
                        (TextUtils.equals(activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_ARTIST), lastArtist))
                        &&
                        ((TextUtils.equals(activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE), lastTitle)))
                        &&
                        ((TextUtils.equals(activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_ALBUM), lastAlbum))))) {
            // Show the Discogs button unless authorized; hide the info and link buttons for the new track
            handler.post(new Runnable() {
                public void run() {
                discogsLayout.setVisibility(View.VISIBLE);
                infoAlbumButton.setVisibility(View.INVISIBLE);
                linkCamButton.setVisibility(View.INVISIBLE);
                // Both stored tokens being present hides the Discogs prompt again. Because this
                // runnable is queued after the info button's, a track change leaves the info
                // button hidden until the next call.
                if ((StartActivity.accessToken != null) && (StartActivity.accessTokenSecret != null)) {
                    discogsLayout.setVisibility(View.INVISIBLE);
                }}
            });

            handler.post(new Runnable() {
                public void run() {
                if (activity.serviceBound && activity.playerService != null) {
                    // Example: artist A and title T give ON AIR: A - T; an empty title drops the
                    // dash.
                    marqueeText.setText("ON AIR: " + activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_ARTIST)
                            + (TextUtils.isEmpty(activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE)) ? "" : " - ")
                            + activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE));
                }
                // Start the marquee animation
                Animation marqueeStyle;
                // Slides the text from one own width to the right to one own width to the left in
                // 15000 ms at constant speed, restarting without end.
                marqueeStyle =
                        new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
                                Animation.RELATIVE_TO_SELF, -1.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f);
                marqueeStyle.setRepeatCount(Animation.INFINITE);
                marqueeStyle.setRepeatMode(Animation.RESTART);
                marqueeStyle.setInterpolator(new LinearInterpolator());
                marqueeStyle.setDuration(15000);

                marqueeText.startAnimation(marqueeStyle);
                // The history entry gets the art URI, artist and title joined by a dash, an empty
                // string and the album, read at the moment the runnable runs.
                if (activity.serviceBound && activity.playerService != null) {
                    lastSongsModel.addSong(activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI),
                            activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_ARTIST) + " - " + activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE), "",
                            activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_ALBUM));
                }}
            });

            // Recorded immediately, not in the posted runnables, so a second call before those run
            // does not treat the same track as new again.
            if (activity.serviceBound && activity.playerService != null)
                lastArtist = activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_ARTIST);
            if (activity.serviceBound && activity.playerService != null)
                lastTitle = activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE);
            if (activity.serviceBound && activity.playerService != null)
                lastAlbum = activity.playerService.getMetadata().getString(MediaMetadata.METADATA_KEY_ALBUM);
        }
    }

    private void updateLastSongs(LinkedList<Station> songs) {
        // Holds the list's monitor while the adapter takes the items, so other code locking the
        // same list cannot change it in the meantime.
        synchronized (songs) {
            lastSongsAdapter.updateItems(songs);
        }
        // The RecyclerView gets its adapter only with the first history update; later updates
        // reuse it.
        if (lastSongsList.getAdapter() == null) {
            lastSongsList.setAdapter(lastSongsAdapter);
        }
        lastSongsList.scrollToPosition(0);// to top
    }

    @Override
    public void onStop() {
        // A null token removes every pending runnable, so queued updateOnAirInfo work does not run
        // against a stopped fragment; calls made after onStop can still queue new ones.
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }
}
