/*
 * Serves the five feed pages of a pager as fragments and titles chosen by position. It also keeps
 * a map of the fragments that are currently alive so callers can reach them. FragmentPagerAdapter
 * calls getItem only when no fragment exists yet for a position, so the map is filled in
 * instantiateItem, which returns the instance actually shown.
 */
package it.gp.radiosound.ui.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import androidx.collection.SparseArrayCompat;

import it.gp.radiosound.ui.feeds.GuestsFragment;
import it.gp.radiosound.ui.feeds.MusicNewsFragment;
import it.gp.radiosound.ui.feeds.OnAirFragment;
import it.gp.radiosound.ui.feeds.Power40Fragment;
import it.gp.radiosound.ui.feeds.PodcastsFragment;

/**
 * Pager with five fixed sections. The count in getCount and the cases in getItem and getPageTitle
 * must stay in step, and in the same order.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * This cache is keyed by pager position and is written in instantiateItem and in destroyItem.
     */
    SparseArrayCompat<Fragment> fragmentCache;

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentCache = new SparseArrayCompat<>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentCache.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may return a fragment the FragmentManager already holds rather than a new
        // one from getItem; caching here records whichever instance is shown.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentCache.put(position, fragment);
        return fragment;
    }

    /**
     * Returns null for any position that is not currently instantiated.
     */
    public Fragment getCachedFragment(int position) {
        return fragmentCache.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to 4 returns null.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new OnAirFragment();
                break;
            case 1:
                fragment = new PodcastsFragment();
                break;
            case 2:
                fragment = new GuestsFragment();
                break;
            case 3:
                fragment = new MusicNewsFragment();
                break;
            case 4:
                fragment = new Power40Fragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // This must equal the number of cases handled in getItem and getPageTitle.
        return 5;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Outside 0 to 4 the title stays a single space.
        CharSequence title = " ";
        switch (position) {
            case 0:
                title = "ON AIR";
                break;
            case 1:
                title = "PODCASTS";
                break;
            case 2:
                title = "GUESTS";
                break;
            case 3:
                title = "MUSIC NEWS";
                break;
            case 4:
                title = "POWER 40";
                break;
        }
        return title;
    }

}
