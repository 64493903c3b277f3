/*
 * Tests of DisPlayWebPageActivity. It loads the URL from the "page_url" extra into its WebView,
 * shows load progress and routes links tapped in the page: media links become ACTION_VIEW intents
 * with a MIME type, other pages load in place, and a custom-scheme callback is handed to
 * StartActivity before the screen closes. Further tests cover the order in which Back is handled
 * (fullscreen video, then history, then close), the home button, pause and resume reaching the
 * WebView, and cookie acceptance following the drawer's Cookie row. The WebView callbacks are
 * invoked directly on the clients that ShadowWebView recorded.
 */
package it.gp.radiosound.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.gp.radiosound.R;
import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.player.PlayerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class DisPlayWebPageActivityTest extends AppTest {

    /**
     * The URL passed in the extra, and the first URL the WebView is expected to load.
     */
    private static final String PAGE = "http://www.station.example/news/page.html";
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the screen with the page extra and idles, so that work posted during setup has run
     * before the test looks at it.
     */
    private static DisPlayWebPageActivity open() {
        DisPlayWebPageActivity page = Robolectric.buildActivity(DisPlayWebPageActivity.class,
                new Intent().putExtra("page_url", PAGE)).setup().get();
        idle();
        return page;
    }

    /** The link as the WebView hands it to its client; returns the intent started for it, if any. */
    private static Intent follow(DisPlayWebPageActivity page, String url, boolean handled) {
        // The URL is the assertion message, so a failing link names itself; true means the screen
        // handled the link itself, false lets the WebView go on.
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        assertEquals(url, handled, client.shouldOverrideUrlLoading(page.webView, url));
        // Returns null when the link was loaded in place rather than handed to another activity.
        return shadowOf(page).getNextStartedActivity();
    }

    /**
     * A null type means the intent carries only the URI, as for the pdf and callback links.
     */
    private static void assertView(Intent intent, String url, String type) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
        assertEquals(type, intent.getType());
    }

    @Test
    public void loadsThePageWithProgressAndRoutesItsLinks() {
        DisPlayWebPageActivity page = open();
        ShadowWebView web = shadowOf(page.webView);
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertSame(page.findViewById(R.id.webViewPlaceholder), page.webView.getParent());
        // The progress is pushed through the chrome client by hand, then idled so the posted bar
        // update shows 60.
        web.getWebChromeClient().onProgressChanged(page.webView, 60);
        idle();
        assertEquals(60, ((ProgressBar) page.findViewById(R.id.progress_bar)).getProgress());

        String site = "http://www.station.example/";
        String[][] routed = {{"a.mp3", "audio/mp3"}, {"a.mp3?dl=1", "audio/mp3"}, {"v.mp4", "video/*"},
                {"v.3gp", "video/*"}, {"f.pdf", null}};
        for (String[] link : routed) {
            assertView(follow(page, site + link[0], true), site + link[0], link[1]);
        }
        // A plain page, and an .mp4 followed by a query, are both loaded in the same WebView and
        // start no intent.
        for (String same : new String[] {site + "other.html", site + "v.mp4?dl=1"}) {
            assertNull(follow(page, same, true));
            assertEquals(same, web.getLastLoadedUrl());
        }
        // With activity checking on, a link no installed app resolves starts nothing and shows the
        // no-player toast; checking is switched off again afterwards.
        shadowOf(app).checkActivities(true);
        assertNull(follow(page, site + "b.mp3", true));
        assertEquals("Non presente sul dispositivo un lettore MP3 disponibile", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        String callback = "radiosoundlive-callback://discogs?oauth_verifier=v&file=a.mp3";
        // The callback scheme returns false, yet the screen starts an untyped VIEW intent that
        // resolves to StartActivity and then finishes.
        Intent handedOn = follow(page, callback, false);
        assertView(handedOn, callback, null);
        assertEquals(StartActivity.class.getName(),
                app.getPackageManager().resolveActivity(handedOn, 0).activityInfo.name);
        assertTrue(page.isFinishing());
    }

    /**
     * Sends a full Back press (down then up) and reports whether the down event was consumed.
     */
    private static boolean back(DisPlayWebPageActivity page) {
        boolean handled = page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        return handled;
    }

    @Test
    public void backLeavesFullscreenVideoThenGoesBackThenClosesAndHomeCloses() {
        DisPlayWebPageActivity page = open();
        ShadowWebView web = shadowOf(page.webView);
        // Two history entries give the WebView a page to go back to.
        web.pushEntryToHistory(PAGE);
        web.pushEntryToHistory("http://www.station.example/video.html");
        View video = new View(page);
        boolean[] hidden = {false};
        // The callback only records that the screen asked to hide the custom view; the video is
        // expected under the decor view, with the window set to fullscreen.
        web.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        View decor = page.getWindow().getDecorView();
        assertSame(decor, video.getParent().getParent());
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // The first Back only leaves fullscreen: the hide callback runs, the video is detached,
        // the flag is cleared and there is no goBack.
        assertTrue(back(page));
        assertTrue(hidden[0]);
        assertNull(video.getParent().getParent());
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(0, web.getGoBackInvocations());

        // The second Back goes back in history to PAGE; the third, with no history left, closes
        // the screen.
        assertTrue(back(page));
        assertEquals(PAGE, page.webView.getUrl());
        assertFalse(page.isFinishing());
        back(page);
        assertTrue(page.isFinishing());

        DisPlayWebPageActivity second = open();
        // The home (up) menu item closes the screen as well.
        shadowOf(second).clickMenuItem(android.R.id.home);
        assertTrue(second.isFinishing());
    }

    @Test
    public void theWebViewResumesWithTheScreen() {
        // Pausing the screen must pause the WebView, and resuming it must resume the WebView.
        ActivityController<DisPlayWebPageActivity> screen = Robolectric.buildActivity(DisPlayWebPageActivity.class,
                new Intent().putExtra("page_url", PAGE)).setup().pause();
        ShadowWebView web = shadowOf(screen.get().webView);
        assertTrue(web.wasOnPauseCalled());
        screen.resume();
        assertTrue(web.wasOnResumeCalled());
    }

    @Test
    public void cookiesFollowTheDrawerToggle() {
        // StartActivity needs a bindable PlayerService to build its drawer.
        PlayerService player = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), player.onBind(null));
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        ListView drawer = start.findViewById(R.id.drawer_list);
        // Row 3 starts at OFF; each pass opens a new web screen, checks that acceptCookie matches
        // the row label, then taps the row to flip the setting for the next pass.
        for (String label : new String[] {"OFF", "ON"}) {
            View row = drawer.getAdapter().getView(3, null, drawer);
            assertEquals("Cookie", ((TextView) row.findViewById(R.id.title)).getText().toString());
            TextView shown = row.findViewById(R.id.counter);
            assertEquals(View.VISIBLE, shown.getVisibility());
            assertEquals(label, shown.getText().toString());
            assertEquals(View.GONE, row.findViewById(R.id.divider).getVisibility());
            open();
            assertEquals(label.equals("ON"), CookieManager.getInstance().acceptCookie());
            drawer.performItemClick(row, 3, 3);
        }
    }
}
