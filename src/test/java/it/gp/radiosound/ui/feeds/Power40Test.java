/*
 * Checks that the Power40 tab lists only the ParseBackEnd entries whose appIdentifier and
 * appCertificate match the running app. It also checks that titles are trimmed to a limit and that
 * tapping a row opens PlayerMP3 with the entry's clip, title and image. The test signs the app and
 * replaces the Power40 contents, then binds PlayerService and starts StartActivity. It moves the
 * pager to position 4 and polls the looper until the adapter holds two rows.
 */
package it.gp.radiosound.ui.feeds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import it.gp.radiosound.R;
import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.host.ParseBackEnd;
import it.gp.radiosound.host.Signing;
import it.gp.radiosound.player.PlayerService;
import it.gp.radiosound.ui.PlayerMP3;
import it.gp.radiosound.ui.StartActivity;
import it.gp.radiosound.ui.adapters.NewsAdapter;
import it.gp.radiosound.ui.adapters.SectionsPagerAdapter;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Power40Test extends AppTest {

    @BeforeClass
    public static void backEnd() throws Exception {
        // Started once for the whole class; the test purges Power40 itself.
        ParseBackEnd.start();
    }

    private static JSONObject entry(String app, String certificate, int position, String artist, String title)
            throws Exception {
        // Link and clip derive from the position; for position 1 they are .../power/1.jpg and
        // .../power/1.mp3.
        String base = "http://ftp.station.example/public/power/" + position;
        return new JSONObject().put("appIdentifier", app).put("appCertificate", certificate)
                .put("position", position).put("artist", artist).put("title", title)
                .put("link", base + ".jpg").put("clip", base + ".mp3");
    }

    @Test
    public void power40TabShowsThisAppsEntriesAndAClipTapOpensThePlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Signing makes Signing.SHA1 the certificate the app presents, so only entries carrying it
        // can match.
        Signing.sign(app);
        ParseBackEnd.purge("Power40");
        // 201 'x' characters, one more than 200.
        String longTitle = new String(new char[201]).replace('\0', 'x');
        ParseBackEnd.store("Power40", entry("it.gp.radiosound", Signing.SHA1, 1, "Alpha", "First"));
        // A different appIdentifier, and below a different certificate, must both leave their
        // entries out of the list.
        ParseBackEnd.store("Power40", entry("it.other.app", Signing.SHA1, 7, "Other", "App"));
        ParseBackEnd.store("Power40", entry("it.gp.radiosound", "00:11", 8, "Other", "Certificate"));
        ParseBackEnd.store("Power40", entry("it.gp.radiosound", Signing.SHA1, 2, "Beta", longTitle));

        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Moving to position 4 without animation makes the pager create that tab before
        // getCachedFragment reads it.
        pager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        Power40Fragment fragment = (Power40Fragment) ((SectionsPagerAdapter) pager.getAdapter()).getCachedFragment(4);
        RecyclerView rows = fragment.getView().findViewById(R.id.recyclerView);
        // Up to 150 rounds of 100 ms sleep, about 15 s, for the query to return and the adapter to
        // fill.
        for (int i = 0; i < 150 && (rows.getAdapter() == null || rows.getAdapter().getItemCount() < 2); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, rows.getAdapter().getItemCount());
        // The 201-character title shows as its first 197 characters followed by "..".
        String[] texts = {"Alpha, First", "Beta, " + longTitle.substring(0, 197) + ".."};
        String[] badges = {"1", "2"};
        for (int i = 0; i < 2; i++) {
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(i);
            assertEquals(texts[i], ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
            // Each row's badge shows the entry's position.
            assertEquals(badges[i], ((NewsAdapter.NewsViewHolder) row).badge.getText().toString());
        }

        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rowlayout).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerMP3.class.getName(), player.getComponent().getClassName());
        // The extras come from the entry's clip, its "artist, title" text and its link.
        assertEquals("http://ftp.station.example/public/power/1.mp3", player.getStringExtra("linkmp3"));
        assertEquals("Alpha, First", player.getStringExtra("titlemp3"));
        assertEquals("http://ftp.station.example/public/power/1.jpg", player.getStringExtra("linkimage"));
    }
}
