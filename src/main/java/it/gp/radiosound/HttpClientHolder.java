/*
 * Creates a single OkHttpClient for the whole process, lazily and behind a synchronized getter.
 * Every caller therefore shares one connection pool and one response cache in the app's cache
 * directory.
 */
package it.gp.radiosound;

import android.content.Context;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttpClient the app shares, with a disk cache under the cache directory.
 * Requests built with CacheControl.FORCE_NETWORK bypass the cache.
 */
public class HttpClientHolder {

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; OkHttp evicts the least recently used entries beyond
     * that size.
     */
    private static final long CACHE_SIZE = 10L * 1024 * 1024;

    private static HttpClientHolder instance;

    private final OkHttpClient client;

    /**
     * Private, so getInstance is the only way to create one.
     */
    private HttpClientHolder(Context context) {
        Cache cache = new Cache(new File(context.getCacheDir(), "http"), CACHE_SIZE);
        client = new OkHttpClient.Builder()
                .cache(cache)
                .build();
    }

    /**
     * The context is only read for its cache directory and is not kept.
     */
    public static synchronized HttpClientHolder getInstance(Context context) {
        // The first caller's context decides the cache directory, and later calls ignore theirs.
        if (instance == null) {
            instance = new HttpClientHolder(context);
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
