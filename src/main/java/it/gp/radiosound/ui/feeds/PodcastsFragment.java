/*
 * Shows podcast items in a two-column grid, reusing the guests tab layout. The background load has
 * two steps: a MusicJsonParser reads a JSON config from a path built from a string resource, then
 * an InterviewParser reads the podcast page and receives the stations from the first step. Both
 * parsers are given this fragment as well as the host activity. The task starts on a fresh create,
 * or when the saved flag shows a load was cut short; otherwise the list comes back from the
 * Bundle.
 */
package it.gp.radiosound.ui.feeds;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.gp.radiosound.R;
import it.gp.radiosound.feed.InterviewParser;
import it.gp.radiosound.feed.MusicJsonParser;
import it.gp.radiosound.scrape.model.Station;
import it.gp.radiosound.ui.StartActivity;
import it.gp.radiosound.ui.adapters.NewsAdapter;
import it.gp.radiosound.ui.customview.RecyclerViewWithEmptyViewSupport;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PodcastsFragment extends Fragment {

    private StartActivity activity;

    private MusicJsonParser configLoader;
    /**
     * Created inside doInBackground, after configLoader has finished its call.
     */
    private InterviewParser podcastsLoader;

    private RecyclerViewWithEmptyViewSupport recyclerView;

    private RecyclerView.LayoutManager layoutManager;

    /**
     * Public so either parser holding this fragment can reach it; it is saved in
     * onSaveInstanceState and wrapped by the adapter in onCreateView.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    /**
     * True while the task runs; saved so that a fragment recreated mid-load starts the task again.
     */
    private boolean loading;

    public NewsAdapter adapter;

    public ProgressBar progressBar;

    private View rootView;
    private AsyncTask loadTask;

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        this.activity = (StartActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // A saved state with the flag false means the load had finished, so the saved list is
        // restored instead.
        if (savedInstanceState == null || savedInstanceState.getBoolean("podcastsItemListLoading")) {
            loadTask = new AsyncTask<Void, Void, List<Station>>() {
                @Override
                protected void onPreExecute() {
                    // Empties the list on the main thread before either parser runs.
                    if (items != null) items.clear();
                    loading = true;
                }

                @Override
                protected List<Station> doInBackground(Void... params) {
                    if (isCancelled()) {
                        return null;
                    } else {
                        // Declared outside the try so the fallback return below can still hand
                        // back the config result.
                        List<Station> stations = null;
                        try {
                            /*
                             * load the config json file
                             */
                            configLoader = new MusicJsonParser(activity, PodcastsFragment.this);
                            // getString reads a fragment resource on the worker thread, which
                            // needs the fragment still attached to a context.
                            String artistsConfigPath = getString(R.string.public_prefix) + "config/UnifiedMedia.json";
                            stations = configLoader.loadTracks(activity, artistsConfigPath, "", 2, 1);

                            /*
                             * load the podcasts
                             */
                            podcastsLoader = new InterviewParser(activity, PodcastsFragment.this);
                            // The stations from the config step are passed in here; onPostExecute
                            // does not use what comes back.
                            return podcastsLoader.parseInterviews(activity, "http://www.broadcaster.example/podcast_77c19.html", "", stations);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                        // Reached only after a caught exception: null if the config step failed,
                        // otherwise the config stations alone.
                        return stations;
                    }
                }

                @Override
                protected void onPostExecute(List<Station> result) {
                    loading = false;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            items = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable("podcastsItemList");
        }
    }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Shares the guests layout, so every view id looked up below comes from that file.
        rootView = inflater.inflate(R.layout.tab_guests_fragment, container, false);

        ImageView backGround = (ImageView) rootView.findViewById(R.id.interviste_sfondo_empty);
        backGround.setImageDrawable(getResources().getDrawable(R.drawable.splash2placeholder));

        progressBar = rootView.findViewById(R.id.progress_bar);

        /*
         * recyclerview
         */
        recyclerView = (RecyclerViewWithEmptyViewSupport) rootView.findViewById(R.id.recyclerView);
        // Both branches create the same two-column grid.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutManager = new GridLayoutManager(getActivity(), 2);
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 2);
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new NewsAdapter(activity, items, null);

        View emptyView = rootView.findViewById(R.id.squared_image_layout_empty);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setAdapter(adapter);

        return rootView;
    }


    @Override
    public void onDestroy() {
        // Cancelling interrupts the worker thread; isCancelled is checked only once, before the
        // config is loaded.
        if (loadTask != null) loadTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("podcastsItemListLoading", loading);
        // Uses the key read by the restore branch in onCreate.
        outState.putSerializable("podcastsItemList", items);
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
