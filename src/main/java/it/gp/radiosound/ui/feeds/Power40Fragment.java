/*
 * Shows a ranked chart of entries in a two-column grid, fetched from a Parse Cloud function and
 * held in a SongListViewModel. The call sends the installation's appIdentifier and a
 * colon-separated SHA-1 fingerprint of the app's signing certificate. Each returned ParseObject is
 * turned into a string map and added to the view model. The view model's LiveData is observed from
 * onCreateView, and each emission goes through showItems, which updates the adapter and attaches
 * it to the RecyclerView the first time. A saved Bundle with the loaded flag set skips the cloud
 * call and restores the list into the view model.
 */
package it.gp.radiosound.ui.feeds;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import it.gp.radiosound.R;
import it.gp.radiosound.ui.StartActivity;
import it.gp.radiosound.ui.adapters.NewsAdapter;
import it.gp.radiosound.ui.customview.RecyclerViewWithEmptyViewSupport;
import it.gp.radiosound.ui.songs.SongListViewModel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Power40Fragment extends Fragment {

    // keys of the item maps
    private static String KEY_IMAGE_URL = "urlImage";
    private static String KEY_TITLE = "title";
    private static String KEY_LINK = "link";
    private static String KEY_PUB_DATE = "pubDate";
    /**
     * Despite its name this key carries the chart position, written as a decimal string.
     */
    private static String KEY_COMMENTS = "slash:comments";

    private StartActivity activity;

    private RecyclerViewWithEmptyViewSupport recyclerView;

    private RecyclerView.LayoutManager layoutManager;

    /**
     * The list the adapter is built on and the one onSaveInstanceState writes out; the shown code
     * fills the view model, not this field directly.
     */
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();

    public NewsAdapter adapter;

    public ProgressBar progressBar;

    private View rootView;
    /**
     * Obtained with this fragment as owner, so it is scoped to this fragment.
     */
    private SongListViewModel viewModel;

    /**
     * Set only in onPostExecute, so it is false whenever no load has finished since onPreExecute.
     */
    private boolean loaded = false;
    private AsyncTask loadTask;

    /**
     * Formats bytes as uppercase two-digit hex joined by colons, for example {0x0A, (byte) 0xFF}
     * gives "0A:FF"; an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Bytes widen with their sign, so 0xFF becomes -1 and prints as "ffffffff"; small
            // values print as one digit, such as 10 as "a".
            String code = Integer.toHexString((int) bytes[i]);
            int len = code.length();
            // Pads one-digit codes ("a" becomes "0a") and keeps only the last two characters of
            // long ones ("ffffffff" becomes "ff").
            if (len == 1) code = "0" + code;
            if (len > 2) code = code.substring(len - 2, len);
            result.append(code.toUpperCase());
            // Adds a colon between bytes but none after the last, so n bytes give 3n - 1
            // characters.
            if (i < bytes.length - 1)
                result.append(':');
        }
        return result.toString();
    }

    /**
     * Reads the first signature of this app's package, parses it as an X.509 certificate and
     * returns the SHA-1 digest of its encoded form in bytesToHex format.
     */
    private String getSigningCertificateSha1() {
        String hexString = null;

        PackageManager pm = activity.getPackageManager();
        String packageName = activity.getPackageName();

        PackageInfo pi = null;
        try {
            // GET_SIGNATURES returns the package's signing certificates in PackageInfo.signatures;
            // only index 0 is used below.
            pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        byte[] certificate = pi.signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(certificate);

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

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA1");
            // Hashes the whole encoded certificate, so the 20-byte digest becomes 59 characters
            // after formatting.
            byte[] publicKey = md.digest(c.getEncoded());
            hexString = bytesToHex(publicKey);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        // hexString stays null unless the digest step succeeds.
        return hexString;
    }

    private void showItems(LinkedList items) {
        // Locks on the list passed in while the adapter copies or swaps it, keeping the update
        // atomic with respect to code holding the same lock.
        synchronized (items) {
            adapter.updateItems(items);
        }
        // attach the adapter on the first update
        if (recyclerView.getAdapter() == null) recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        this.activity = (StartActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the ViewModel.
        viewModel = ViewModelProviders.of(this).get(SongListViewModel.class);

        // The saved list is restored only when the saved flag says a load finished; any other case
        // fetches again.
        if (savedInstanceState != null && savedInstanceState.getBoolean("power40ItemListLoaded")) {
            ArrayList<HashMap<String, String>> loadedItems = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable("power40ItemList");
            viewModel.setItems(loadedItems);
        } else {
            loadTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    loaded = false;
                    // Empties the view model on the main thread before the background fetch adds
                    // entries.
                    viewModel.clearItems();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // A task cancelled before it starts skips the fetch and just returns null.
                    if (isCancelled()) {
                    } else {
                        String appIdentifier = (String) ParseInstallation.getCurrentInstallation().get("appIdentifier");
                        // If the installation has no appIdentifier yet, waits five seconds once
                        // and then reads it again below, with no further check.
                        if (appIdentifier == null) {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Map<String, Object> arg = new HashMap<>();
                        arg.put("appIdentifier", (String) ParseInstallation.getCurrentInstallation().get("appIdentifier"));
                        // Computed on the worker thread on every load.
                        arg.put("appCertificate", getSigningCertificateSha1());
                        try {
                            // Each element of the returned list is cast to ParseObject, so any
                            // other element type throws ClassCastException.
                            List returned = ParseCloud.callFunction("getPower40ByAppIdentifier", arg);
                            if (returned != null) {
                                for (Object aReturned : returned) {
                                    ParseObject chartEntry = (ParseObject) aReturned;
                                    HashMap<String, String> map = new HashMap<>();

                                    // adding each field to HashMap key => value
                                    map.put(KEY_IMAGE_URL, chartEntry.getString("link"));
                                    // The item's link comes from the entry's clip field, and the
                                    // image URL above from its link field.
                                    map.put(KEY_LINK, chartEntry.getString("clip"));
                                    String title = chartEntry.getString("title");
                                    // Titles over 200 characters are cut to 197 and given "..", so
                                    // a 250-character title ends up 199 characters long.
                                    if (title.length() > 200)
                                        title = title.substring(0, 197) + "..";
                                    // The displayed title is the artist, a comma and a space, then
                                    // the possibly shortened title.
                                    map.put(KEY_TITLE, chartEntry.getString("artist") + ", " + title);
                                    // Uses the entry's last update time from Parse as the
                                    // publication date.
                                    map.put(KEY_PUB_DATE, chartEntry.getUpdatedAt().toString());
                                    map.put(KEY_COMMENTS, String.valueOf(chartEntry.getInt("position")));

                                    // adding the item to the view model
                                    viewModel.addItem(map);
                                }
                            }
                        } catch (ParseException e) {
                            // A failed cloud call is only printed; onPostExecute still marks the
                            // load as finished.
                            e.printStackTrace();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Only a finished task sets this, so a cancelled or interrupted load is saved
                    // as not loaded.
                    loaded = true;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.tab_guests_fragment, container, false);

        ImageView backGround = (ImageView) rootView.findViewById(R.id.interviste_sfondo_empty);
        backGround.setImageDrawable(getResources().getDrawable(R.drawable.splash2placeholder));

        progressBar = rootView.findViewById(R.id.progress_bar);


        /*
         * recyclerview
         */
        recyclerView = (RecyclerViewWithEmptyViewSupport) rootView.findViewById(R.id.recyclerView);
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutManager = new GridLayoutManager(getActivity(), 2);
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 2);
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // The adapter is not attached here; showItems attaches it on the first LiveData update.
        adapter = new NewsAdapter(activity, items, null);

        View emptyView = rootView.findViewById(R.id.squared_image_layout_empty);
        recyclerView.setEmptyView(emptyView);

        // Observed with the fragment's view as lifecycle owner. Every change to the ViewModel list
        // is pushed through showItems.
        viewModel.getItems().observe(getViewLifecycleOwner(), list -> showItems(list));

        return rootView;
    }


    @Override
    public void onDestroy() {
        if (loadTask != null) loadTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("power40ItemListLoaded", loaded);
        // Stored under the key that onCreate restores into the view model when the loaded flag is
        // true.
        outState.putSerializable("power40ItemList", items);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
