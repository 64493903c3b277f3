/*
 * Builds the main screen in onCreate, then starts and binds PlayerService with the stream URLs, so
 * the service outlives its binding. The ServiceConnection fills playerService and serviceBound,
 * which the stop switch and unbindPlayer rely on. A Handler loop refreshes the first tab only
 * between onResume and onPause. When the Discogs redirect arrives, handleCallback asks the static
 * oAuthService, which must already hold a request token, for the access token pair and stores it
 * in static fields. After each drawer tap the rows are rebuilt from two preference files, so the
 * ON/OFF labels follow the stored flags.
 */
package it.gp.radiosound.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import it.gp.radiosound.DiscogsOAuthClient;
import it.gp.radiosound.R;
import it.gp.radiosound.player.PlayerService;
import it.gp.radiosound.player.PlayerServiceConnectionErrorDialogFragment;
import it.gp.radiosound.player.PlayerServiceConnectionErrorDialogFragmentPresenter;
import it.gp.radiosound.ui.adapters.DrawerListAdapter;
import it.gp.radiosound.ui.adapters.SectionsPagerAdapter;
import it.gp.radiosound.ui.feeds.OnAirFragment;
import it.gp.radiosound.wakeup.WakeUpPreferencesActivity;

import java.util.ArrayList;

/**
 * The main screen: app bar with the play/stop switch, the five tabs and the drawer. It starts and
 * binds PlayerService, refreshes the On Air tab every second while shown, closes on the exit
 * broadcast of PlayerService and completes the Discogs authorization on its callback.
 */
public class StartActivity extends AppCompatActivity implements
        PlayerServiceConnectionErrorDialogFragment.PlayerServiceConnectionErrorDialogListener {

    /**
     * Static, so the same client lasts from the authorization step to the redirect, even if the
     * redirect reaches a new StartActivity. While it is null, handleCallback ignores redirects.
     */
    public static DiscogsOAuthClient oAuthService;
    /**
     * Written from handleCallback's background thread; null until an exchange succeeds.
     */
    public static String accessToken, accessTokenSecret;

    public PlayerService playerService;
    public boolean serviceBound = false;
    /**
     * Boxed, so it is null before onCreate runs; afterwards onCreate and onDestroy set it.
     */
    public Boolean isDestroyed;
    public WebView webView;
    /**
     * Stays 0 if the package lookup fails.
     */
    public int versionCode;
    public int streamCode;

    private SectionsPagerAdapter adapter;
    private PlayerServiceConnectionErrorDialogFragmentPresenter dialogPresenter;
    /**
     * Created on the main thread, so posted runnables run there and may touch views.
     */
    private final Handler handler = new Handler();
    private SharedPreferences notificationsPreferences, cookiesPreferences;
    /**
     * The drawer adapter holds this same list. fillDrawerRows clears and refills it in place, so
     * the adapter sees every update.
     */
    private ArrayList<StationInfo> drawerRows = new ArrayList<>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works because PlayerService runs in this process and returns a
            // PlayerBinder.
            playerService = ((PlayerService.PlayerBinder) service).getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process dies, not on unbind; the reference is dropped so
            // nothing keeps using a dead service.
            serviceBound = false;
            playerService = null;
        }
    };

    private final Runnable onAirUpdater = new Runnable() {
        @Override
        public void run() {
            // Page 0 is cast to OnAirFragment. getCachedFragment returns null before the pager has
            // created it, and that tick is then skipped.
            if (adapter.getCachedFragment(0) != null) {
                ((OnAirFragment) adapter.getCachedFragment(0)).updateOnAirInfo();
            }
            // Reposting itself gives a one-second loop that runs until onPause removes it.
            handler.postDelayed(this, 1000);
        }
    };

    private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The two parameters differ only in unbinding first; with "stopservice_finish" the
            // binding stays until onDestroy undoes it.
            String parameter = intent.getStringExtra("PARAMETER");
            if ("unbind_stopservice_finish".equals(parameter)) {
                // A bound service keeps running after stopService, so unbinding first lets it
                // actually stop.
                unbindPlayer();
                stopService(new Intent(StartActivity.this, PlayerService.class));
                finish();
            } else if ("stopservice_finish".equals(parameter)) {
                stopService(new Intent(StartActivity.this, PlayerService.class));
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDestroyed = false;
        setContentView(R.layout.activity_start);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        streamCode = getResources().getInteger(R.integer.stream_code);
        notificationsPreferences = getSharedPreferences("notificationsPreferences", Context.MODE_PRIVATE);
        cookiesPreferences = getSharedPreferences("cookiesPreferences", Context.MODE_PRIVATE);

        adapter = new SectionsPagerAdapter(getSupportFragmentManager());
        ViewPager pager = findViewById(R.id.pager);
        // A limit of 4 with five tabs keeps every page alive, so the cached fragment 0 survives
        // tab switches.
        pager.setOffscreenPageLimit(4);
        pager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ListView drawerList = findViewById(R.id.drawer_list);
        fillDrawerRows();
        drawerList.setAdapter(new DrawerListAdapter(this, drawerRows));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDrawerRow(position);
                drawer.closeDrawer(GravityCompat.START);
            }
        });

        ((SwitchCompat) findViewById(R.id.stop_switch)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        // Until binding completes, the toggle changes only the switch, not
                        // playback.
                        if (!serviceBound || playerService == null) {
                            return;
                        }
                        playerService.setStopRequested(isChecked);
                        if (isChecked) {
                            playerService.stopPlayback();
                        } else {
                            playerService.startPlayback();
                        }
                    }
                });

        dialogPresenter = new PlayerServiceConnectionErrorDialogFragmentPresenter(this);
        getLifecycle().addObserver(dialogPresenter);
        // Registered in onCreate and unregistered in onDestroy, so the exit broadcast is also
        // received while the activity is stopped; LocalBroadcastManager delivers only within this
        // process.
        LocalBroadcastManager.getInstance(this).registerReceiver(exitReceiver,
                new IntentFilter("it.gp.radiosound.exit"));
        // May show the retry dialog instead of starting; onRetry calls it again.
        startPlayer();
        // Handles a launch made directly by the OAuth redirect; onNewIntent covers the case where
        // the activity already exists.
        handleCallback(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleCallback(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // post runs the first tick immediately, and the runnable then repeats every second.
        handler.post(onAirUpdater);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(onAirUpdater);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The receiver and the binding are released here so that neither outlives the activity.
        isDestroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exitReceiver);
        unbindPlayer();
        super.onDestroy();
    }

    @Override
    public void onRetry(DialogFragment dialogFragment) {
        // Repeats the network check, so the dialog appears again if the device is still offline.
        startPlayer();
    }

    @Override
    public void onCancel(DialogFragment dialogFragment) {
        finish();
    }

    /**
     * Starts the live stream and binds to its service, or asks to retry when there is no network.
     */
    private void startPlayer() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // No active network and a network that is still connecting both count as offline.
        if (network == null || !network.isConnected()) {
            dialogPresenter.showDialog(new PlayerServiceConnectionErrorDialogFragment(), "connection_error");
            return;
        }
        Intent intent = new Intent(this, PlayerService.class);
        intent.putExtra("SITE", getString(R.string.stream_url));
        intent.putExtra("INFOTRACKSITE", getString(R.string.stream_info_url));
        // startService before bindService makes the service started and not only bound, so it
        // keeps playing after unbinding.
        startService(intent);
        // BIND_AUTO_CREATE creates the service if needed. serviceBound becomes true only later, in
        // onServiceConnected.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private void unbindPlayer() {
        // Both the exit receiver and onDestroy call this method; the flag makes the second call a
        // no-op instead of an unbindService error.
        if (serviceBound) {
            unbindService(connection);
            serviceBound = false;
            playerService = null;
        }
    }

    /**
     * The Discogs authorization page ends on radiosoundlive-callback://...?oauth_verifier=...;
     * the access token is then fetched off the main thread.
     */
    private void handleCallback(Intent intent) {
        Uri uri = intent.getData();
        // Any other intent, or a redirect arriving while oAuthService is null, is ignored.
        if (uri == null || !"radiosoundlive-callback".equals(uri.getScheme()) || oAuthService == null) {
            return;
        }
        // Null when the parameter is missing; the exchange is then still attempted, and its
        // failure is only logged.
        final String verifier = uri.getQueryParameter("oauth_verifier");
        // The exchange uses the network, which Android forbids on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    oAuthService.retrieveAccessToken(verifier);
                    accessToken = oAuthService.getToken();
                    accessTokenSecret = oAuthService.getTokenSecret();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void fillDrawerRows() {
        drawerRows.clear();
        // The row order must match the positions in onDrawerRow: 0 wake-up settings, 1 audio clip,
        // 2 notifications, 3 cookies.
        drawerRows.add(new StationInfo(R.drawable.ic_alarm_on_white_24dp, "Sound Up", "", false, false));
        drawerRows.add(new StationInfo(R.drawable.ic_media_play_rec, "Messaggio audio", "", false, true));
        drawerRows.add(new StationInfo(R.drawable.ic_notification, "Notifiche",
                notificationsPreferences.getBoolean("acceptNotifications", false) ? "ON" : "OFF", true, false));
        drawerRows.add(new StationInfo(R.drawable.ic_menu_preferences, "Cookie",
                cookiesPreferences.getBoolean("acceptCookies", false) ? "ON" : "OFF", true, false));
    }

    private void onDrawerRow(int position) {
        switch (position) {
            case 0:
                startActivity(new Intent(this, WakeUpPreferencesActivity.class));
                break;
            case 1:
                startActivity(new Intent(this, AudioRecordClip.class));
                break;
            case 2:
                // Inverts the stored flag, which defaults to false, so the first tap turns it ON.
                // apply updates the in-memory value at once, so fillDrawerRows below already reads
                // the new value.
                notificationsPreferences.edit().putBoolean("acceptNotifications",
                        !notificationsPreferences.getBoolean("acceptNotifications", false)).apply();
                break;
            case 3:
                cookiesPreferences.edit().putBoolean("acceptCookies",
                        !cookiesPreferences.getBoolean("acceptCookies", false)).apply();
                break;
        }
        // Runs for every position, including 0 and 1, which change no stored flag.
        fillDrawerRows();
        ((DrawerListAdapter) ((ListView) findViewById(R.id.drawer_list)).getAdapter()).notifyDataSetChanged();
    }
}
