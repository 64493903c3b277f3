/*
 * Polls a stream's now-playing metadata in a loop on the IntentService worker thread and pushes
 * artist, title, cover art and a text track list to the player's media session. Each new track is
 * looked up in order: the preloaded chart list, then the cover list fetched through a Parse cloud
 * function, then a series of Discogs searches. Whichever step downloads an image changes
 * coverArtLink away from the default site link, and that change stops the later steps. onCreate
 * starts the two list loaders, and the loading flags keep the lookups skipped until they finish.
 * onHandleIntent must receive the session token before any metadata can be sent, and the static
 * running flag ends the loop.
 */
package it.gp.radiosound.player;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import it.gp.radiosound.DiscogsOAuthClient;
import it.gp.radiosound.HttpClientHolder;
import it.gp.radiosound.R;
import it.gp.radiosound.feed.ChartParser;
import it.gp.radiosound.feed.StationParser;
import it.gp.radiosound.scrape.model.Station;
import it.gp.radiosound.ui.StartActivity;

import net.moraleboost.streamscraper.ScrapeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.commons.text.WordUtils;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService whose single onHandleIntent call never returns while running stays true, so later
 * start intents queue behind the polling loop.
 */
public class PlayerTrackInfoService extends IntentService {

    /**
     * Static so setRunning can stop the polling loop from outside; it is read only between
     * iterations, so stopping waits for the current lookup and sleep to end.
     */
    private static Boolean running = true;
    /**
     * True only while the loop sleeps between polls; exposed through isSleeping.
     */
    private static Boolean sleeping = false;

    /**
     * infoTrackSite is the stream URL polled for metadata on every iteration; both come from the
     * start intent's extras.
     */
    String playerSite = "", infoTrackSite = "";
    /**
     * Built in onHandleIntent from the session token; sendMetadata sends every update through its
     * transport controls.
     */
    private MediaControllerCompat mController;
    private MediaSessionCompat.Token sessionToken = null;
    Handler handler = null;

    StreamInfoFetcher streamParser = new StreamInfoFetcher();

    /**
     * The current pair is the latest poll, and the last pair is what was already handled, so an
     * unchanged pair triggers no new lookup.
     */
    String currentTitle = "", currentArtist = "", lastTitle = "", lastArtist = "";
    /**
     * Capitalized display text that sendMetadata puts into the update; set just before each send
     * or download.
     */
    private String titleText = "", artistText = "";
    /**
     * icon and splash are the placeholder images sent while no cover has been found; they are
     * decoded once in onCreate.
     */
    Bitmap icon, splash;
    private Bitmap artwork = null;
    /**
     * coverArtLink holds the default site link until a cover download succeeds, and the lookup
     * chain tests for that value; trackList is the text built by buildTrackList.
     */
    private String coverArtLink = "", trackList = "";
    /**
     * Status of the last response seen by fetchBytes; callers reset it to 0 first so a failed
     * request does not leave an older status behind.
     */
    int lastHttpStatus;

    /**
     * Seconds between polls; 5 gives a Thread.sleep of 5000 ms.
     */
    int parseInterval = 5;

    List<Station> chartStations = new ArrayList<>();
    List<Station> coverStations = new ArrayList<>();
    List<Station> searchStations = new ArrayList<>();
    /**
     * Set around the Discogs search in onHandleIntent; the loop is single-threaded, so it is false
     * whenever the checks read it.
     */
    boolean searching = false;

    /**
     * Both loading flags start true, so the chart and cover lookups are skipped until the loaders'
     * onPostExecute clears them.
     */
    boolean loadingChart = true, loadingCovers = true;
    boolean loadedChart = false, loadedCovers = false;

    /**
     * Kept only so onDestroy can cancel the loaders.
     */
    private AsyncTask chartLoader;
    private AsyncTask coverLoader;

    /**
     * The string names the IntentService worker thread; the Handler binds to the thread that
     * constructs the service.
     */
    public PlayerTrackInfoService() {
        super("PlayerTrackInfoService");
        handler = new Handler();
    }

    // Formats bytes as uppercase hex pairs separated by colons
    @SuppressWarnings("WeakerAccess")
    public static String toColonHex(byte[] bytes) {
        // Two hex characters per byte; the colons make the final string longer than this initial
        // capacity.
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Integer.toHexString sign-extends negative bytes, so -1 gives "ffffffff", and only
            // its last two characters are kept.
            String next = Integer.toHexString(bytes[i]);
            int length = next.length();
            // Pads single digits: byte 10 gives "a" and becomes "0a", so bytes {10, -1} produce
            // "0A:FF".
            if (length == 1) next = "0" + next;
            if (length > 2) next = next.substring(length - 2, length);
            builder.append(next.toUpperCase());
            // The separator goes between pairs only, never after the last one.
            if (i < bytes.length - 1) builder.append(':');
        }
        return builder.toString();
    }

    /**
     * Only HTTPS requests to discogs.com or one of its subdomains count; "api.discogs.com" passes,
     * while "notdiscogs.com" fails because the suffix test includes the leading dot.
     */
    private static boolean isDiscogsUrl(HttpUrl url) {
        String host = url.host();
        return url.isHttps() && (host.equals("discogs.com") || host.endsWith(".discogs.com"));
    }

    /**
     * Returns the SHA-1 digest of the app's first signing certificate as colon-separated hex,
     * which coverLoader sends as appCertificate.
     */
    private String getCertificateFingerprint() {
        PackageInfo packageInfo = null;
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        try {
            // GET_SIGNATURES fills packageInfo.signatures, which the next step reads.
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        byte[] cert = packageInfo.signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        String hexString = null;
        try {
            // The digest covers the whole encoded certificate, not only its key; toColonHex turns
            // the 20 digest bytes into 20 pairs.
            byte[] publicKey = MessageDigest.getInstance("SHA1").digest(c.getEncoded());
            hexString = toColonHex(publicKey);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return hexString;
    }

    /**
     * Downloads the image at url, decodes it downsampled to fit 900 px, and sends it as the cover;
     * on success coverArtLink becomes url, which stops the caller's lookup chain. searchResults is
     * null for chart, cover and artist-image lookups, so no album label or track list is built
     * then. Any failure leaves coverArtLink at the default link.
     */
    private void downloadCoverArt(final String url, JSONArray searchResults, int resultNumber, JSONArray trackListObj, JSONObject releaseFound, String releaseType) {
        artwork = null;
        JSONArray labelsObj = null;
        // Nothing is downloaded until onHandleIntent has created the Discogs client.
        if (StartActivity.oAuthService != null) {
            OkHttpClient client = null;
            // The station's own file paths and the public_prefix resource use the shared client;
            // every other host gets a fresh client that rewrites User-Agent and, for Discogs URLs
            // only, adds the key and secret Authorization header.
            if (!url.startsWith("http://ftp.wavefm.example/power/") && !url.startsWith(getString(R.string.public_prefix))) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request.Builder newBuilder = chain.request().newBuilder()
                                .removeHeader("User-Agent")
                                .addHeader("User-Agent", StartActivity.oAuthService.userAgent);
                        if (isDiscogsUrl(chain.request().url())) {
                            newBuilder.removeHeader("Authorization")
                                    .addHeader("Authorization", "Discogs key=" + StartActivity.oAuthService.consumerKey + ", secret=" + StartActivity.oAuthService.consumerSecret);
                        }
                        return chain.proceed(newBuilder.build());
                    }
                });
                client = builder.build();
            } else {
                client = HttpClientHolder.getInstance(this).getClient();
            }
            // The same URL is requested twice: once to read the bounds and once to decode, because
            // the first stream is consumed by the bounds pass.
            Request request = new Request.Builder().url(url).build();
            okhttp3.Response response = null;
            try {
                response = client.newCall(request).execute();
                if (response.code() == 200) {
                    // First pass only reads the image bounds to pick a sample size
                    InputStream is = response.body().byteStream();
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, options);
                    int scale = 1;
                    // Doubles the sample size until both sides fit within 900 px; 2400x1800 goes 1
                    // → 2 (1200x900, width still too big) → 4 (600x450).
                    while (options.outWidth / scale > 900 || options.outHeight / scale > 900) {
                        scale *= 2;
                    }
                    // Closes the first response before the second request.
                    response.body().close();
                    // Waits a second between the two requests to the same host, as the search code
                    // does between its calls.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        response = client.newCall(new Request.Builder().url(url).build()).execute();
                        is = response.body().byteStream();
                        // If the second response is not 200, the bounds from the first pass are
                        // not used and the cover falls back to the default link.
                        if (response.code() == 200) {
                            final BitmapFactory.Options optionsFromUrl = new BitmapFactory.Options();
                            optionsFromUrl.inSampleSize = scale;
                            optionsFromUrl.inPurgeable = true;
                            // The bounds pass leaves the size at -1 when the data is not a
                            // decodable image, and then nothing is decoded or sent.
                            if (options.outWidth != -1 && options.outHeight != -1) {
                                artwork = BitmapFactory.decodeStream(is, null, optionsFromUrl);
                                // Setting the link here is what makes the callers' checks against
                                // the default link fail and end the lookup chain.
                                coverArtLink = url;
                                String title = "";
                                if (searchResults != null) {
                                    try {
                                        // Builds "[<part after ' - ' in the result title>,
                                        // <releaseType> - <year>]"; the result title "Artist -
                                        // Greatest Hits" as an Album gives "[Greatest Hits, Album
                                        // - " followed by the release year and "]". A title
                                        // without " - " throws and the label stays empty.
                                        title = "[" + searchResults.getJSONObject(resultNumber).getString("title").split(" - ")[1] + ", " + releaseType + " - " + releaseFound.getString("year") + "]";
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    String notes = "";
                                    try {
                                        trackListObj = releaseFound.getJSONArray("tracklist");
                                        labelsObj = releaseFound.getJSONArray("labels");
                                        notes = releaseFound.getString("notes");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The tracklist and labels come from the fetched release; if
                                    // reading them throws, the arrays passed in by the caller are
                                    // used instead.
                                    buildTrackList(title, trackListObj, labelsObj, notes);
                                }
                                // The downloaded bitmap is sent as both the large icon and the
                                // cover art.
                                sendMetadata(artwork, artwork, title);
                            }
                        } else {
                            Log.w("ImageDownloader", "Error " + response.code() + " while retrieving bitmap from " + url);
                            coverArtLink = "http://www.wavefm.example";
                        }
                    } catch (IOException e) {
                        coverArtLink = "http://www.wavefm.example";
                    } catch (IllegalStateException e) {
                        coverArtLink = "http://www.wavefm.example";
                    } catch (Exception e) {
                        coverArtLink = "http://www.wavefm.example";
                    } catch (OutOfMemoryError e) {
                        coverArtLink = "http://www.wavefm.example";
                    } finally {
                        if (null != response && response.body() != null) {
                            response.body().close();
                        }
                    }
                } else {
                    // 401 clears the shared access token pair on StartActivity, the same as
                    // fetchBytes does.
                    if (response.code() == 401) {
                        Log.i("DOWNLOADIMAGE", "401");
                        StartActivity.accessToken = null;
                        StartActivity.accessTokenSecret = null;
                    }
                    if (StartActivity.accessToken != null) {
                        String tokenSecret = StartActivity.accessTokenSecret;
                    }
                    coverArtLink = "http://www.wavefm.example";
                }
            } catch (IOException e) {
                coverArtLink = "http://www.wavefm.example";
            } catch (IllegalStateException e) {
                coverArtLink = "http://www.wavefm.example";
            } catch (Exception e) {
                coverArtLink = "http://www.wavefm.example";
            } catch (OutOfMemoryError e) {
                coverArtLink = "http://www.wavefm.example";
            } finally {
                try {
                    // Runs even when execute threw, and the catch absorbs the failure when
                    // response is still null.
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Read by other components to tell whether the loop is between polls.
     */
    public static Boolean isSleeping() {
        return sleeping;
    }

    /**
     * Passing false ends the polling loop after its current iteration.
     */
    public static void setRunning(Boolean _running) {
        running = _running;
    }

    /**
     * Sends the current artistText, titleText, coverArtLink and trackList, plus the two images and
     * the album line, as one custom "update_metadata" action. The Intent only collects extras into
     * a Bundle and is never started. Nothing is sent once the player reports a stop request, or
     * when icon is null.
     */
    private void sendMetadata(Bitmap icon, Bitmap art, String trackInfo) {
        if (PlayerService.stopRequested != null && PlayerService.stopRequested == true)
            return;
        if (icon != null) {
            Intent intent = new Intent(getApplicationContext(), PlayerService.class);
            intent.setAction("update_metadata");
            intent.putExtra("artist", artistText);
            intent.putExtra("title", titleText);
            intent.putExtra("largeIcon", icon);
            intent.putExtra("coverArt", art);
            intent.putExtra("album", trackInfo);
            intent.putExtra("coverArtLink", coverArtLink);
            intent.putExtra("trackList", trackList);
            // Needs the controller from onHandleIntent; the player session receives everything
            // through this custom action.
            mController.getTransportControls().sendCustomAction("update_metadata", intent.getExtras());
        }
    }

    /**
     * GETs apiUrl with a fresh client and returns the body bytes only on 200, otherwise null. It
     * records the status in lastHttpStatus, so callers reset that field and then check both it and
     * the null result. Without the Discogs client it sends nothing and returns null.
     */
    public byte[] fetchBytes(String apiUrl) throws OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException {
        byte[] responseBytes = null;
        if (StartActivity.oAuthService != null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Same header rewrite as downloadCoverArt: the fixed User-Agent always, and the key
            // and secret Authorization header only for HTTPS Discogs hosts.
            builder.addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    Request.Builder newBuilder = chain.request().newBuilder()
                            .removeHeader("User-Agent")
                            .addHeader("User-Agent", StartActivity.oAuthService.userAgent);
                    if (isDiscogsUrl(chain.request().url())) {
                        newBuilder.removeHeader("Authorization")
                                .addHeader("Authorization", "Discogs key=" + StartActivity.oAuthService.consumerKey + ", secret=" + StartActivity.oAuthService.consumerSecret);
                    }
                    return chain.proceed(newBuilder.build());
                }
            });
            OkHttpClient client = builder.build();
            // noCache makes any cached copy be revalidated, so search results always come from the
            // server.
            Request request = new Request.Builder()
                    .url(apiUrl)
                    .cacheControl(new CacheControl.Builder().noCache().build())
                    .build();
            okhttp3.Response response = null;
            try {
                response = client.newCall(request).execute();
                // Set before the body is read, so a 404 or 401 is recorded even though the method
                // returns null.
                lastHttpStatus = response.code();
                if (response.code() == 200) {
                    responseBytes = response.body().bytes();
                } else if (response.code() == 401) {
                    Log.i("SEARCHTRACKINFO", "401");
                    StartActivity.accessToken = null;
                    StartActivity.accessTokenSecret = null;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Also null after an I/O error, in which case lastHttpStatus keeps the value the caller
        // set.
        return responseBytes;
    }

    /**
     * Replaces trackList with text shaped as "album - label1 - label2", a blank line, one
     * "\tposition - title duration" line per track each followed by "\t\t\t(role: name)" credit
     * lines, then the notes and six newlines. A track without extraartists throws after its own
     * line is appended, so its credits are skipped and the next track still runs. A stop request
     * returns at once, leaving the text without notes.
     */
    public void buildTrackList(String album, JSONArray tracks, JSONArray labels, String notes) {
        trackList = album;
        // Every label is appended; an empty labels array leaves only the album line.
        for (int j = 0; j < labels.length(); j++) {
            try {
                trackList += " - " + labels.getJSONObject(j).getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        trackList += "\n\n";
        for (int i = 0; i < tracks.length(); i++) {
            try {
                trackList += "\t" + tracks.getJSONObject(i).getString("position") + " - ";
                trackList += tracks.getJSONObject(i).getString("title") + " ";
                trackList += tracks.getJSONObject(i).getString("duration") + "\n";
                // The credits are read after the track line is built, so a missing extraartists
                // array loses only that track's credits.
                JSONArray extraArtists = tracks.getJSONObject(i).getJSONArray("extraartists");
                for (int j = 0; j < extraArtists.length(); j++) {
                    if (PlayerService.stopRequested != null && PlayerService.stopRequested == true)
                        return;
                    try {
                        trackList += "\t\t\t(" + extraArtists.getJSONObject(j).getString("role") + ": " + extraArtists.getJSONObject(j).getString("name") + ")\n";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Notes are added after all tracks; reaching this line means no stop request arrived
        // during the credits.
        trackList += "\n" + notes + "\n\n\n\n\n\n";
    }

    /**
     * Searches Discogs for a cover in passes, and the first qualifying image is downloaded before
     * the method returns. The passes are albums with images of at least 550 px, then albums at 400
     * px, then singles, then CDs, then a retry with a featured artist moved out of the title, and
     * last an image of the artist. A result qualifies when its title contains artistName as given
     * or in upper case and its format has neither Promo nor Unofficial. Its release must then have
     * a track whose title contains titleName. Each request waits one second first, and a stop
     * request ends the search between results.
     */
    public void searchDiscogs(String artistName, String titleName) {
        try {
            // Every Discogs request in this method is preceded by a one-second wait, so calls are
            // at least a second apart.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] searchResults = null;
        // Reset so the 404 check below reflects this request and not an earlier call.
        lastHttpStatus = 0;
        try {
            // URLEncoder.encode without a charset uses the platform default; the query asks for
            // releases with this artist and track.
            searchResults = fetchBytes("https://api.discogs.com/database/search?type=release&artist=" + URLEncoder.encode(artistName) + "&track=" + URLEncoder.encode(titleName));
        } catch (OAuthMessageSignerException | OAuthExpectationFailedException | OAuthCommunicationException e) {
            e.printStackTrace();
        }
        // A failed search skips all four release passes and goes straight to the featured-artist
        // retry.
        if (lastHttpStatus != 404 && searchResults != null) {
            try {
                // A body that is not JSON, or that lacks pagination or results, throws into the
                // outer catch, which skips every release pass.
                JSONObject resultsObj = new JSONObject(new String(searchResults, StandardCharsets.UTF_8));
                JSONObject pagination = new JSONObject(resultsObj.getString("pagination"));
                String items = pagination.getString("items");

                JSONArray results = resultsObj.getJSONArray("results");
                // Albums with a nearly square cover of at least 550 px
                for (int i = 0; i < results.length(); i++) {
                    // Checked once per result, so a stop waits at most for the release fetch in
                    // progress.
                    if (PlayerService.stopRequested != null && PlayerService.stopRequested == true)
                        return;
                    // Matches artistName as given or fully upper-cased; other casings of the
                    // result title do not match.
                    if (results.getJSONObject(i).getString("title").contains(artistName) || results.getJSONObject(i).getString("title").contains(artistName.toUpperCase())) {
                        // Format is read as one string, so "Album" anywhere in it counts, and
                        // Promo or Unofficial anywhere rules the result out.
                        if (!results.getJSONObject(i).getString("format").contains("Promo") && !results.getJSONObject(i).getString("format").contains("Unofficial") && results.getJSONObject(i).getString("format").contains("Album")) {
                            String albumUrl = results.getJSONObject(i).getString("resource_url");
                            byte[] albumBytes = null;
                            // Pause before fetching the release details.
                            Thread.sleep(1000);
                            lastHttpStatus = 0;
                            albumBytes = fetchBytes(albumUrl);
                            // A release that fails to load is skipped, and the loop moves to the
                            // next search result.
                            if (lastHttpStatus != 404 && albumBytes != null) {
                                JSONObject searchObj = null;
                                try {
                                    searchObj = new JSONObject(new String(albumBytes, StandardCharsets.UTF_8));
                                    Boolean isRightTitle = false;
                                    JSONArray tracks = searchObj.getJSONArray("tracklist");
                                    // Substring match over every track: titleName "Love" also
                                    // matches a track "Lovely Day".
                                    for(int j = 0; j < tracks.length(); j ++)
                                        if (tracks.getJSONObject(j).getString("title").contains(titleName)) isRightTitle = true;
                                    if(isRightTitle) {
                                        JSONArray images = searchObj.getJSONArray("images");

                                        for (int j = 0; j < images.length(); j++) {
                                            // Needs height ≥ 550 and width within 10% of height,
                                            // using integer division; for height 600 the margin is
                                            // 600*10/100 = 60, so width must be 540 to 660.
                                            if (Integer.valueOf(images.getJSONObject(j).getString("height")) >= 550 && Integer.valueOf(images.getJSONObject(j).getString("width")) >= Integer.valueOf(images.getJSONObject(j).getString("height")) - ((Integer.valueOf(images.getJSONObject(j).getString("height")) * 10) / 100) && Integer.valueOf(images.getJSONObject(j).getString("width")) <= Integer.valueOf(images.getJSONObject(j).getString("height")) + ((Integer.valueOf(images.getJSONObject(j).getString("height")) * 10) / 100)) {
                                                artistText = WordUtils.capitalizeFully(currentArtist);
                                                titleText = WordUtils.capitalizeFully(currentTitle);
                                                // The cover download also builds the album label and
                                                // track list from this release and its search result
                                                // at index i.
                                                downloadCoverArt(images.getJSONObject(j).getString("resource_url"), results, i, tracks, searchObj, "Album");
                                                // Returns even when the download itself failed;
                                                // downloadCoverArt has then left the default link
                                                // set.
                                                return;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Albums again, accepting covers of at least 400 px
                for (int i = 0; i < results.length(); i++) {
                    if (PlayerService.stopRequested != null && PlayerService.stopRequested == true)
                        return;
                    if (results.getJSONObject(i).getString("title").contains(artistName) || results.getJSONObject(i).getString("title").contains(artistName.toUpperCase())) {
                        if (!results.getJSONObject(i).getString("format").contains("Promo") && !results.getJSONObject(i).getString("format").contains("Unofficial") && results.getJSONObject(i).getString("format").contains("Album")) {
                            String albumUrl = results.getJSONObject(i).getString("resource_url");
                            byte[] albumBytes = null;
                            Thread.sleep(1000);
                            lastHttpStatus = 0;
                            albumBytes = fetchBytes(albumUrl);
                            if (lastHttpStatus != 404 && albumBytes != null) {
                                JSONObject searchObj = null;
                                try {
                                    searchObj = new JSONObject(new String(albumBytes, StandardCharsets.UTF_8));
                                    Boolean isRightTitle = false;
                                    JSONArray tracks = searchObj.getJSONArray("tracklist");
                                    for(int j = 0; j < tracks.length(); j ++)
                                        if (tracks.getJSONObject(j).getString("title").contains(titleName)) isRightTitle = true;
                                    if(isRightTitle) {
                                        JSONArray images = searchObj.getJSONArray("images");

                                        for (int j = 0; j < images.length(); j++) {
                                            if (Integer.valueOf(images.getJSONObject(j).getString("height")) >= 400 && Integer.valueOf(images.getJSONObject(j).getString("width")) >= Integer.valueOf(images.getJSONObject(j).getString("height")) - ((Integer.valueOf(images.getJSONObject(j).getString("height")) * 10) / 100) && Integer.valueOf(images.getJSONObject(j).getString("width")) <= Integer.valueOf(images.getJSONObject(j).getString("height")) + ((Integer.valueOf(images.getJSONObject(j).getString("height")) * 10) / 100)) {
                                                artistText = WordUtils.capitalizeFully(currentArtist);
                                                titleText = WordUtils.capitalizeFully(currentTitle);
                                                downloadCoverArt(images.getJSONObject(j).getString("resource_url"), results, i, tracks, searchObj, "Album");
                                                return;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Singles pass: the same checks with "Single" in the format and the 400 px
                // minimum, labelled "Single".
                for (int i = 0; i < results.length(); i++) {
                    if (PlayerService.stopRequested != null && PlayerService.stopRequested == true)
                        return;
                    if (results.getJSONObject(i).getString("title").contains(artistName) || results.getJSONObject(i).getString("title").contains(artistName.toUpperCase())) {
                        if (!results.getJSONObject(i).getString("format").contains("Promo") && !results.getJSONObject(i).getString("format").contains("Unofficial") && results.getJSONObject(i).getString("format").contains("Single")) {
                            String albumUrl = results.getJSONObject(i).getString("resource_url");
                            byte[] albumBytes = null;
                            Thread.sleep(1000);
                            lastHttpStatus = 0;
                            albumBytes = fetchBytes(albumUrl);
                            if (lastHttpStatus != 404 && albumBytes != null) {
                                JSONObject searchObj = null;
                                try {
                                    searchObj = new JSONObject(new String(albumBytes, StandardCharsets.UTF_8));
                                    Boolean isRightTitle = false;
                                    JSONArray tracks = searchObj.getJSONArray("tracklist");
                                    for(int j = 0; j < tracks.length(); j ++)
                                        if (tracks.getJSONObject(j).getString("title").contains(titleName)) isRightTitle = true;
                                    if(isRightTitle) {
                                        JSONArray images = searchObj.getJSONArray("images");

                                        for (int j = 0; j < images.length(); j++) {
                                            if (Integer.valueOf(images.getJSONObject(j).getString("height")) >= 400 && Integer.valueOf(images.getJSONObject(j).getString("width")) >= Integer.valueOf(images.getJSONObject(j).getString("height")) - ((Integer.valueOf(images.getJSONObject(j).getString("height")) * 10) / 100) && Integer.valueOf(images.getJSONObject(j).getString("width")) <= Integer.valueOf(images.getJSONObject(j).getString("height")) + ((Integer.valueOf(images.getJSONObject(j).getString("height")) * 10) / 100)) {
                                                artistText = WordUtils.capitalizeFully(currentArtist);
                                                titleText = WordUtils.capitalizeFully(currentTitle);
                                                downloadCoverArt(images.getJSONObject(j).getString("resource_url"), results, i, tracks, searchObj, "Single");
                                                return;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // CD pass: format containing "CD", the 400 px minimum, labelled "CD"; an album
                // released on CD can match here after failing the earlier image checks.
                for (int i = 0; i < results.length(); i++) {
                    if (PlayerService.stopRequested != null && PlayerService.stopRequested == true)
                        return;
                    if (results.getJSONObject(i).getString("title").contains(artistName) || results.getJSONObject(i).getString("title").contains(artistName.toUpperCase())) {
                        if (!results.getJSONObject(i).getString("format").contains("Promo") && !results.getJSONObject(i).getString("format").contains("Unofficial") && results.getJSONObject(i).getString("format").contains("CD")) {
                            String albumUrl = results.getJSONObject(i).getString("resource_url");
                            byte[] albumBytes = null;
                            Thread.sleep(1000);
                            lastHttpStatus = 0;
                            albumBytes = fetchBytes(albumUrl);
                            if (lastHttpStatus != 404 && albumBytes != null) {
                                JSONObject searchObj = null;
                                try {
                                    searchObj = new JSONObject(new String(albumBytes, StandardCharsets.UTF_8));
                                    Boolean isRightTitle = false;
                                    JSONArray tracks = searchObj.getJSONArray("tracklist");
                                    for(int j = 0; j < tracks.length(); j ++)
                                        if (tracks.getJSONObject(j).getString("title").contains(titleName)) isRightTitle = true;
                                    if(isRightTitle) {
                                        JSONArray images = searchObj.getJSONArray("images");
                                        for (int j = 0; j < images.length(); j++) {
                                            if (Integer.valueOf(images.getJSONObject(j).getString("height")) >= 400 && Integer.valueOf(images.getJSONObject(j).getString("width")) >= Integer.valueOf(images.getJSONObject(j).getString("height")) - ((Integer.valueOf(images.getJSONObject(j).getString("height")) * 10) / 100) && Integer.valueOf(images.getJSONObject(j).getString("width")) <= Integer.valueOf(images.getJSONObject(j).getString("height")) + ((Integer.valueOf(images.getJSONObject(j).getString("height")) * 10) / 100)) {
                                                artistText = WordUtils.capitalizeFully(currentArtist);
                                                titleText = WordUtils.capitalizeFully(currentTitle);
                                                downloadCoverArt(images.getJSONObject(j).getString("resource_url"), results, i, tracks, searchObj, "CD");
                                                return;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                coverArtLink = "http://www.wavefm.example";
            }
            // Reached only when no pass returned, so the link still marks "no cover found" for the
            // retry below.
            coverArtLink = "http://www.wavefm.example";
        }

        // Pause before the featured-artist retry.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Retry with the featured artist moved from the title to the artist
        String titleParts[] = titleName.split("\\(f\\.");
        // The split markers are tried one after another until one matches. "Song (F. Guest)"
        // splits on "(F." into "Song " and " Guest)".
        if(titleParts.length < 2)
            titleParts = titleName.split("\\(F\\.");
        if(titleParts.length < 2)
            titleParts = titleName.split("\\(Feat\\.");
        if(titleParts.length < 2)
            titleParts = titleName.split("\\(Feat ");
        if(titleParts.length < 2)
            titleParts = titleName.split("\\(feat ");
        if(titleParts.length < 2)
            titleParts = titleName.split("Feat ");

        // Runs only when the chosen marker occurs exactly once; two occurrences give three parts,
        // and the retry is skipped.
        if(titleParts.length == 2) {
            String track = titleParts[0];
            // Appends the text after the marker, closing parenthesis included, so the example
            // becomes artistName + "  Guest)".
            String artist = artistName + " " + titleParts[1];

            // Reset so a 404 left from the earlier passes cannot block this search.
            lastHttpStatus = 0;

            try {
                searchResults = fetchBytes("https://api.discogs.com/database/search?type=release&artist=" + URLEncoder.encode(artist) + "&track=" + URLEncoder.encode(track));
            } catch (OAuthMessageSignerException | OAuthExpectationFailedException | OAuthCommunicationException e) {
                e.printStackTrace();
            }

            if (lastHttpStatus != 404 && searchResults != null) {
                try {
                    JSONObject resultsObj = new JSONObject(new String(searchResults, StandardCharsets.UTF_8));
                    JSONObject pagination = new JSONObject(resultsObj.getString("pagination"));
                    String items = pagination.getString("items");

                    JSONArray results = resultsObj.getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        if (PlayerService.stopRequested != null && PlayerService.stopRequested == true)
                            return;
                        // Releases still match the original artistName, their tracks the split
                        // title.
                        if (results.getJSONObject(i).getString("title").contains(artistName) || results.getJSONObject(i).getString("title").contains(artistName.toUpperCase())) {
                            // This pass takes CD or Single releases with the same 400 px, 10%
                            // squareness rule.
                            if (!results.getJSONObject(i).getString("format").contains("Promo") && !results.getJSONObject(i).getString("format").contains("Unofficial") && (results.getJSONObject(i).getString("format").contains("CD") || results.getJSONObject(i).getString("format").contains("Single"))) {
                                String albumUrl = results.getJSONObject(i).getString("resource_url");
                                byte[] albumBytes = null;
                                Thread.sleep(1000);
                                lastHttpStatus = 0;
                                albumBytes = fetchBytes(albumUrl);
                                if (lastHttpStatus != 404 && albumBytes != null) {
                                    JSONObject searchObj = null;
                                    try {
                                        searchObj = new JSONObject(new String(albumBytes, StandardCharsets.UTF_8));
                                        Boolean isRightTitle = false;
                                        // Matches against the trimmed left part, so "Song " is
                                        // compared as "Song".
                                        JSONArray tracks = searchObj.getJSONArray("tracklist");
                                        for (int j = 0; j < tracks.length(); j++)
                                            if (tracks.getJSONObject(j).getString("title").contains(track.trim()))
                                                isRightTitle = true;
                                        if (isRightTitle) {
                                            JSONArray images = searchObj.getJSONArray("images");

                                            for (int j = 0; j < images.length(); j++) {
                                                if (Integer.valueOf(images.getJSONObject(j).getString("height")) >= 400 && Integer.valueOf(images.getJSONObject(j).getString("width")) >= Integer.valueOf(images.getJSONObject(j).getString("height")) - ((Integer.valueOf(images.getJSONObject(j).getString("height")) * 10) / 100) && Integer.valueOf(images.getJSONObject(j).getString("width")) <= Integer.valueOf(images.getJSONObject(j).getString("height")) + ((Integer.valueOf(images.getJSONObject(j).getString("height")) * 10) / 100)) {
                                                    artistText = WordUtils.capitalizeFully(currentArtist);
                                                    titleText = WordUtils.capitalizeFully(currentTitle);
                                                    if(results.getJSONObject(i).getString("format").contains("CD"))
                                                        downloadCoverArt(images.getJSONObject(j).getString("resource_url"), results, i, tracks, searchObj, "CD");
                                                    if(results.getJSONObject(i).getString("format").contains("Single"))
                                                        downloadCoverArt(images.getJSONObject(j).getString("resource_url"), results, i, tracks, searchObj, "Single");
                                                    return;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    coverArtLink = "http://www.wavefm.example";
                }
                // Also reached when no result qualified, so the artist-image search below still
                // runs.
                coverArtLink = "http://www.wavefm.example";
            }
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Last resort: an image of the artist
        lastHttpStatus = 0;

        // The last search has no release type and no track, so it can return releases and artists
        // alike.
        try {
            searchResults = fetchBytes("https://api.discogs.com/database/search?artist=" + URLEncoder.encode(artistName));
        } catch (OAuthMessageSignerException | OAuthExpectationFailedException | OAuthCommunicationException e) {
            e.printStackTrace();
        }

        // Only the first result is used; an empty results array throws into the outer catch and
        // nothing is sent.
        if (lastHttpStatus != 404 && searchResults != null) {
            byte[] artistBytes = null;

            try {
                JSONObject resultsObj = new JSONObject(new String(searchResults, StandardCharsets.UTF_8));
                JSONObject pagination = new JSONObject(resultsObj.getString("pagination"));
                String items = pagination.getString("items");

                JSONArray results = resultsObj.getJSONArray("results");
                // The first result must still contain the artist name, exactly or in upper case.
                if (results.getJSONObject(0).getString("title").contains(artistName) || results.getJSONObject(0).getString("title").contains(artistName.toUpperCase())) {
                    String albumUrl = results.getJSONObject(0).getString("resource_url");
                    byte[] albumBytes = null;
                    Thread.sleep(1000);
                    lastHttpStatus = 0;
                    albumBytes = fetchBytes(albumUrl);
                    if (lastHttpStatus != 404 && albumBytes != null) {
                        JSONObject searchObj = null;
                        try {
                            searchObj = new JSONObject(new String(albumBytes, StandardCharsets.UTF_8));
                            // The first result's detail must carry an artists array; its first
                            // entry's resource_url leads to the artist record.
                            JSONArray artists = searchObj.getJSONArray("artists");
                            String artistUrl = artists.getJSONObject(0).getString("resource_url");

                            Thread.sleep(1000);

                            lastHttpStatus = 0;
                            artistBytes = fetchBytes(artistUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // artistBytes stays null if any step of the chain above failed, and then
                        // no artist image is tried.
                        if (lastHttpStatus != 404 && artistBytes != null) {
                            try {
                                JSONObject artistObj = new JSONObject(new String(artistBytes, StandardCharsets.UTF_8));
                                // The artist record's name must contain artistName exactly, with
                                // no upper-case fallback here.
                                if (artistObj.getString("name").contains(artistName)) {
                                    JSONArray images = artistObj.getJSONArray("images");

                                    for (int i = 0; i < images.length(); i++) {
                                        if (PlayerService.stopRequested != null && PlayerService.stopRequested == true)
                                            return;
                                        if (Integer.valueOf(images.getJSONObject(i).getString("height")) >= 400 && Integer.valueOf(images.getJSONObject(i).getString("width")) >= Integer.valueOf(images.getJSONObject(i).getString("height")) - ((Integer.valueOf(images.getJSONObject(i).getString("height")) * 10) / 100) && Integer.valueOf(images.getJSONObject(i).getString("width")) <= Integer.valueOf(images.getJSONObject(i).getString("height")) + ((Integer.valueOf(images.getJSONObject(i).getString("height")) * 10) / 100)) {
                                            artistText = WordUtils.capitalizeFully(currentArtist);
                                            titleText = WordUtils.capitalizeFully(currentTitle);
                                            // Passing null search results sends the image with an
                                            // empty album line and no track list.
                                            downloadCoverArt(images.getJSONObject(i).getString("resource_url"), null, -1, null, null, null);
                                            return;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                coverArtLink = "http://www.wavefm.example";
            }
            // Reached only when no artist image qualified, so the link still marks "no cover
            // found".
            coverArtLink = "http://www.wavefm.example";
        }
    }

    /**
     * Looks for an exact chart entry, name equal to title and description equal to artist, and
     * downloads the first match's icon. It does nothing until chartLoader has finished. Callers
     * pass capitalizeFully values, so stored entries must use the same casing to match.
     */
    public void findInChartEntries(String artist, String title) {
        if (!loadingChart) {
            for(ListIterator<Station> item = chartStations.listIterator(); item.hasNext();) {
                Station current = item.next();
                if(current.getName().equals(title) && current.getDescription().equals((artist))) {
                    // Only the first match is used; a failed download leaves the default link, so
                    // the caller moves on to the next source.
                    downloadCoverArt(current.getIconUrl(), null, -1, null, null, null);
                    break;
                }
            }
        }
    }

    /**
     * Same exact match as findInChartEntries over the cover list loaded from the Parse cloud
     * function; nothing happens while that loader is still running.
     */
    public void findInCoverEntries(String artist, String title) {
        if (!loadingCovers) {
            for(ListIterator<Station> item = coverStations.listIterator(); item.hasNext();) {
                Station current = item.next();
                if(current.getName().equals(title) && current.getDescription().equals((artist))) {
                    downloadCoverArt(current.getIconUrl(), null, -1, null, null, null);
                    break;
                }
            }
        }
    }

    /**
     * Reads the artist and title metadata from the stream at url into currentArtist and
     * currentTitle. A blank artist becomes "WAVE FM", which the loop then treats as a non-track
     * item. A null title becomes "".
     */
    public void parseStreamUrl(String url) {
        try {
            // Detection errors are only logged; the metadata is then read from whatever the
            // fetcher already holds.
            streamParser.detectStreamType(url);
        } catch (ScrapeException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // Read after detection even when it failed, so the blank-artist default below covers a
        // missing value.
        currentArtist = streamParser.getMetadata("artist");
        if (currentArtist == null || currentArtist.length() == 0) {
            currentArtist = "WAVE FM";
        }
        currentTitle = streamParser.getMetadata("title");
        if (currentTitle == null || currentTitle.length() == 0) {
            currentTitle = "";
        }
    }

    /**
     * Decodes the placeholder images and starts the chart and cover loaders. Their flags tell the
     * polling loop when lookups may use the lists.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        artwork = null;
        // icon is the placeholder large icon and splash the placeholder cover, sent together while
        // no cover is known.
        icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.splash2_logo);
        splash = BitmapFactory.decodeResource(this.getResources(), R.drawable.splash);

        // Runs on creation and replaces chartStations with the parsed list when done. If loading
        // stopped early, the list stays empty.
        chartLoader = new AsyncTask<Void, Void, List<Station>>() {

            @Override
            protected void onPreExecute() {
                // AsyncTask runs onPreExecute and onPostExecute on the main thread and
                // doInBackground on a worker thread.
                if (chartStations != null) chartStations.clear();
                loadedChart = false;
                loadingChart = true;
            }

            @Override
            protected List<Station> doInBackground(Void... arg0) {
                List<Station> locStations = null;
                if (isCancelled()) return null;
                // A null or true stop request skips loading, but onPostExecute still clears the
                // loading flag, so lookups run against an empty list.
                if (PlayerService.stopRequested == null || PlayerService.stopRequested)
                    return null;
                try {
                    StationParser parser = new StationParser();
                    locStations = parser.loadStations(PlayerTrackInfoService.this, "http://www.wavefm.example/le-nostre-classifiche/power-compilation_32c13.html", "");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                return locStations;
            }

            @Override
            protected void onPostExecute(List<Station> result) {
                // A null result from a stop or an exception keeps the empty list cleared in
                // onPreExecute.
                if (result != null)
                    chartStations = result;
                loadedChart = true;
                loadingChart = false;
            }

        }.execute();

        // Loads the cover list through the Parse cloud function, identifying the app by its
        // installation appIdentifier and its signing-certificate fingerprint.
        coverLoader = new AsyncTask<Void, Void, Void>(){

            @Override
            protected void onPreExecute() {
                // Clears the list before loading so entries from an earlier run are not kept.
                if(coverStations != null) coverStations.clear();
                loadedCovers = false;
                loadingCovers = true;
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                if (isCancelled()) return null;
                // As with the chart loader, a stop request leaves an empty list while the loading
                // flag is still cleared.
                if (PlayerService.stopRequested == null || PlayerService.stopRequested)
                    return null;

                Map<String, Object> params = new HashMap<String, Object>();
                ParseInstallation install = ParseInstallation.getCurrentInstallation();
                params.put("appIdentifier", (String) install.get("appIdentifier"));
                // The SHA-1 fingerprint from getCertificateFingerprint.
                params.put("appCertificate", getCertificateFingerprint());

                List<ParseObject> covers = null;
                try {
                    // callFunction blocks on this background thread; an error leaves whatever
                    // entries were added before it.
                    covers = ParseCloud.callFunction("getCoversByAppIdentifier", params);
                    if (covers != null)
                        for (ParseObject coverArt : covers) {
                            // Each cover becomes a Station from its title, link and artist; the
                            // link's folder is rewritten to its public path before it is stored.
                            Station coverArtStation = new Station("", (String) coverArt.get("title"), coverArt.get("link").toString().replace("http://ftp.wavefm.example/power/", "http://ftp.wavefm.example/public/power/"), (String) coverArt.get("artist"), "", "");
                            if (coverStations != null)
                                coverStations.add(coverArtStation);
                        }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after the background work, so the polling loop sees the
                // list filled before loadingCovers turns false.
                loadedCovers = true;
                loadingCovers = false;
            }

        }.execute();

        AsyncTask chartParser = new AsyncTask<Void, Void, List<Station>>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected List<Station> doInBackground(Void... arg0) {
                List<Station> locStations = null;
                if (isCancelled()) return null;
                if (PlayerService.stopRequested == null || PlayerService.stopRequested)
                    return null;
                try {
                    ChartParser parser = new ChartParser();
                    locStations = parser.loadChart(PlayerTrackInfoService.this, "http://www.wavefm.example/top-of-the-year/classifica-del-2015_377c18.html", "");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                return locStations;
            }

            @Override
            protected void onPostExecute(List<Station> result) {
            }
        };
    }

    /**
     * Cancels both loaders; with interruption allowed, a running doInBackground gets an interrupt.
     */
    @Override
    public void onDestroy() {
        Log.i("SERVICEINFO", "destroyed");
        boolean mayInterruptIfRunning = true;
        chartLoader.cancel(mayInterruptIfRunning);
        coverLoader.cancel(mayInterruptIfRunning);
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread and stays in the polling loop until running turns
     * false. On each pass, a changed artist or title leads either to a cover lookup or to the
     * station placeholder, and then the thread sleeps parseInterval seconds.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        // Without extras, mController stays unset and the stream URL stays empty.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            playerSite = extras.getString("PLAYERSITE");
            infoTrackSite = extras.getString("INFOTRACKSITE");
            sessionToken = extras.getParcelable("SESSIONTOKEN");
            try {
                // The session token comes from the player; every metadata update goes through this
                // controller.
                mController = new MediaControllerCompat(this, sessionToken);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        try {
            // Creates the shared Discogs client that fetchBytes and downloadCoverArt require; both
            // do nothing without it.
            StartActivity.oAuthService = new DiscogsOAuthClient(getApplicationContext());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        while (running) {
            // State is reset on every poll, so the link again marks "no cover" and the old track
            // list is not resent.
            currentArtist = "";
            currentTitle = "";
            coverArtLink = "http://www.wavefm.example";
            trackList = "";
            // Overwrites currentArtist and currentTitle with the stream's latest values or their
            // defaults.
            parseStreamUrl(infoTrackSite);
            // Only a change of artist or title is handled; polling the same track again does
            // nothing until it changes.
            if (currentArtist != null && currentTitle != null && (!currentArtist.equals(lastArtist) || !currentTitle.equals(lastTitle))) {
                // Both loaded flags are cleared once a new track arrives after both loaders
                // finished; the lookups below check the loading flags, not these.
                if (loadedChart && loadedCovers) {
                    loadedChart = false;
                    loadedCovers = false;
                }
                // Artist values in this list, an empty title or the station's own title count as
                // non-track items; they get the station name and placeholders with no lookup.
                if (!currentArtist.equals("WAVE FM") && !currentArtist.equals("SIGLE") && !currentArtist.equals("CAT21") && !currentArtist.equals("CAT20") && !currentArtist.equals("JINGLE") && !currentArtist.equals("PROGRAMM") && !currentTitle.equals("") && !currentTitle.equals("Wave FM")) {
                    artistText = WordUtils.capitalizeFully(currentArtist);
                    titleText = WordUtils.capitalizeFully(currentTitle);
                    // Sends the new text at once with the placeholders, so the display changes
                    // before any cover search.
                    sendMetadata(icon, splash, "");
                    // Each source runs only while the link is still the default; a successful
                    // download in one source skips the rest.
                    if (coverArtLink.equals("http://www.wavefm.example") && !searching)
                        findInChartEntries(WordUtils.capitalizeFully(currentArtist), WordUtils.capitalizeFully(currentTitle));
                    // The cover-list lookup also waits for the chart loader, on top of its own
                    // loading check.
                    if (coverArtLink.equals("http://www.wavefm.example") && !searching && !loadingChart)
                        findInCoverEntries(WordUtils.capitalizeFully(currentArtist), WordUtils.capitalizeFully(currentTitle));
                    // The Discogs search blocks this thread, possibly for many seconds, which
                    // delays the next poll.
                    if (coverArtLink.equals("http://www.wavefm.example") && !searching) {
                        searching = true;
                        // Strips "F." and "Feat." from the raw artist and "#1" from the
                        // capitalized title; "Artist Feat. Guest" becomes "Artist  Guest".
                        searchDiscogs(WordUtils.capitalizeFully(currentArtist.replaceAll("F\\.", "").replaceAll("Feat\\.", "")), WordUtils.capitalizeFully(currentTitle).replaceAll("#1", ""));
                        searching = false;
                    }
                } else {
                    // Non-track items show the station name as artist and the stream title as the
                    // title.
                    artistText = "WAVE FM";
                    titleText = WordUtils.capitalizeFully(currentTitle);
                    sendMetadata(icon, splash, "");
                }
                // Saved after the lookup, so the next poll compares against the handled track.
                lastArtist = currentArtist;
                lastTitle = currentTitle;
            }
            // The flag stays true only for the sleep; an interrupt ends the sleep early and the
            // loop polls again.
            sleeping = true;
            try {
                Thread.sleep((parseInterval) * 1000);
            } catch (InterruptedException ex) {

            }
            sleeping = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sleeping = false;
        Log.i("SERVICEINFO", "started");
        // Resets the link before the intent is queued; the loop also resets it on each poll.
        coverArtLink = "http://www.wavefm.example";
        // IntentService queues the intent for onHandleIntent on its worker thread.
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY: the system does not restart the service after killing it unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }
}
