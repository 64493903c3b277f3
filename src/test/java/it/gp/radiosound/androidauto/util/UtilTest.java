/*
 * Checks three helpers in isolation: BitmapLoader against an image served by StationSites, AppLog
 * against Robolectric's ShadowLog, and the MediaIds rules for splitting and joining media ids.
 */
package it.gp.radiosound.androidauto.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Log;

import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.host.StationSites;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class UtilTest extends AppTest {

    @Test
    public void loadBitmapDownscalesAServedImage() throws Exception {
        StationSites.start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        StationSites.serve("http://www.station.example/cover.png", png.toByteArray());
        // A 400x200 PNG asked for at 100x100 comes back at 200x100, halved with its aspect ratio
        // kept, so the requested size is not a strict maximum.
        Bitmap bitmap = BitmapLoader.loadBitmap("http://www.station.example/cover.png", 100, 100);
        assertEquals(200, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
    }

    @Test
    public void appLogJoinsItsPartsAndLogsOnlyLoggableLevels() {
        // INFO is the lowest loggable level for tag T, so the debug call must log nothing.
        ShadowLog.setLoggable("T", Log.INFO);
        AppLog.info("T", "one");
        // Parts are joined with no separator and null becomes null, giving anull2.
        AppLog.warn("T", "a", null, 2);
        AppLog.error("T", new IllegalStateException("boom"), "failed");
        AppLog.debug("T", "hidden");
        // A null parts array must log nothing rather than throw, so three entries remain.
        AppLog.info("T", (Object[]) null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(3, logs.size());
        assertEquals("one", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
        assertEquals("anull2", logs.get(1).msg);
        assertEquals(Log.ERROR, logs.get(2).type);
        // An error entry is the message, a newline, then the exception's stack trace.
        assertTrue(logs.get(2).msg.startsWith("failed\njava.lang.IllegalStateException: boom"));
    }

    @Test
    public void mediaIdsSplitAtTheFirstSlashAndDropWhatFollowsThePipe() {
        // Only the first slash splits and the pipe suffix is dropped; a slash at index 0 does not
        // split, so the whole id stays first and the child is null.
        assertArrayEquals(new String[] {"root", "a/b"}, MediaIds.splitPath("root/a/b|42"));
        assertArrayEquals(new String[] {"/root/a", null}, MediaIds.splitPath("/root/a"));
        assertNull(MediaIds.getChild("root"));
        // combine() and getChild() round-trip even when the child contains slashes.
        assertEquals("a/b", MediaIds.getChild(MediaIds.combine("root", "a/b")));
        // Everything after the first pipe is kept, later pipes included; with no pipe the result
        // is null.
        assertEquals("x|y", MediaIds.getAfterPipe("root/a|x|y"));
        assertNull(MediaIds.getAfterPipe("root/a"));
    }
}
