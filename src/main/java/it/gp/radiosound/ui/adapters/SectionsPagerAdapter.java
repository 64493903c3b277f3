package it.gp.radiosound.ui.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.k_2;
import androidx.fragment.app.n_2;

import b.f.h_2;

import it.gp.radiosound.ui.feeds.GuestsFragment;
import it.gp.radiosound.ui.feeds.MusicNewsFragment;
import it.gp.radiosound.ui.feeds.OnAirFragment;
import it.gp.radiosound.ui.feeds.Power40Fragment;
import it.gp.radiosound.ui.feeds.PodcastsFragment;

/**
 * Pager with five fixed sections. The count in c and the cases in q and e must stay in step, and
 * in the same order.
 */
public class SectionsPagerAdapter extends n_2 {

    /**
     * This cache is keyed by pager position and is written in g and in a.
     */
    h_2<Fragment> fragmentCache;

    public SectionsPagerAdapter(k_2 fm) {
        super(fm);
        fragmentCache = new h_2<>();
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        fragmentCache.o(position);
        super.a(container, position, object);
    }

    @Override
    public Object g(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.g(container, position);
        fragmentCache.n(position, fragment);
        return fragment;
    }

    public Fragment getCachedFragment(int position) {
        return fragmentCache.f(position);
    }

    @Override
    public Fragment q(int position) {
        // Any position other than 0 through 4 returns null.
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
    public int c() {
        // This must equal the number of cases handled in q and e.
        return 5;
    }

    @Override
    public CharSequence e(int position) {
        // Positions outside 0 through 4 get a single-space title.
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
