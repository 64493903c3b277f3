/*
 * Builds one Picasso that loads images through HttpClientHolder's OkHttpClient and installs it as
 * Picasso's global singleton. A static flag guarded by the class lock turns repeated calls from
 * different screens into no-ops. Callers invoke initPicasso before Picasso.get(), as PlayerMP3
 * does.
 */
package it.gp.radiosound;

import android.content.Context;
import android.util.Log;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

/**
 * Installs Picasso's singleton once, downloading through the shared OkHttpClient, so that
 * Picasso.get() works from any caller.
 */
public class PicassoHolder {

    private static final String TAG = "PicassoHolder";

    /**
     * Read and written only under the class lock.
     */
    private static boolean initialized = false;

    /**
     * Only the first call does anything. The tag names the caller in the log and may be null or
     * empty.
     */
    public static synchronized void initPicasso(Context context, String tag) {
        if (initialized) {
            return;
        }
        Picasso picasso = new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader(HttpClientHolder.getInstance(context).getClient()))
                .build();
        try {
            // Picasso accepts setSingletonInstance only once per process and throws
            // IllegalStateException if a singleton already exists.
            Picasso.setSingletonInstance(picasso);
            Log.d(TAG, "Picasso set up by " + (tag == null || tag.isEmpty() ? "(no tag)" : tag));
        } catch (IllegalStateException e) {
            // Picasso.get() already made its own default instance, which stays in use.
            picasso.shutdown();
            Log.w(TAG, "Picasso was already set up", e);
        }
        // Reached on both paths, so an installation that failed is not attempted again.
        initialized = true;
    }
}
