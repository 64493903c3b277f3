/*
 * Shows a two-column grid of music news items, with a placeholder view while the grid is empty. On
 * a fresh start, or when the saved state records an unfinished load, onCreate runs a background
 * task that has a NewsListParser, built from the host activity and this fragment, load one page.
 * After a finished load the list is restored from the Bundle instead. The list in items when
 * onCreateView runs is the one the NewsAdapter receives, and onSaveInstanceState writes both the
 * flag and that list back out.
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
import it.gp.radiosound.feed.NewsListParser;
import it.gp.radiosound.scrape.model.Station;
import it.gp.radiosound.ui.StartActivity;
import it.gp.radiosound.ui.adapters.NewsAdapter;
import it.gp.radiosound.ui.customview.RecyclerViewWithEmptyViewSupport;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicNewsFragment extends Fragment {

    /**
     * Assigned in onAttach before onCreate runs; the background task and onCreateView both depend
     * on it, and a host other than StartActivity fails the cast.
     */
    private StartActivity activity;

    private RecyclerViewWithEmptyViewSupport recyclerView;

    private RecyclerView.LayoutManager layoutManager;

    /**
     * Public so the parser holding this fragment can get at it; the same list is saved on rotation
     * and handed to the adapter.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();

    public NewsAdapter adapter;

    public ProgressBar progressBar;

    private View rootView;

    private NewsListParser loader;

    private AsyncTask loadTask;
    /**
     * Set in onPreExecute and cleared in onPostExecute, so it is true only while a load is
     * running.
     */
    private boolean loading;

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        this.activity = (StartActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loading key here and the list key used below differ in case; each must match its
        // partner in onSaveInstanceState exactly.
        if (savedInstanceState == null || savedInstanceState.getBoolean("musicnewsItemListLoading")) {
            loadTask = new AsyncTask<Void, Void, List<Station>>() {
                @Override
                protected void onPreExecute() {
                    // Clears the old list on the main thread before the background work starts.
                    if (items != null) items.clear();
                    loading = true;
                }

                @Override
                protected List<Station> doInBackground(Void... params) {
                    if (isCancelled()) {
                        return null;
                    } else {
                        try {
                            loader = new NewsListParser(activity, MusicNewsFragment.this);
                            // onPostExecute ignores this return value and only resets the flag.
                            return loader.loadNews(activity, "http://www.broadcaster.example/music-news_9c7.html", "");

                        } catch (UnsupportedEncodingException e) {
                            // Both caught exceptions are only printed, and the task then returns
                            // null.
                            e.printStackTrace();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(List<Station> result) {
                    loading = false;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Runs only when the saved flag is false, meaning the previous load finished; the
            // adapter made in onCreateView then shows this list.
            items = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable("musicNewsItemList");
        }
    }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.tab_musicnews_fragment, container, false);

        ImageView backGround = (ImageView) rootView.findViewById(R.id.interviste_sfondo_empty);
        backGround.setImageDrawable(getResources().getDrawable(R.drawable.splash2placeholder));

        progressBar = rootView.findViewById(R.id.progress_bar);

        /*
         * recyclerview
         */
        recyclerView = (RecyclerViewWithEmptyViewSupport) rootView.findViewById(R.id.recyclerView);
        // Portrait and landscape both build a grid with two columns.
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
        // Cancelling with interruption stops a running load; the isCancelled check in
        // doInBackground runs only before parsing starts.
        if (loadTask != null) loadTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("musicnewsItemListLoading", loading);
        // Stored under the key that onCreate's restore branch reads.
        outState.putSerializable("musicNewsItemList", items);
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
