/*
 * Robolectric tests that drive the AudioRecordClip screen from start to end. The screen is opened
 * from the StartActivity drawer and asks for storage as soon as it is created. It asks for the
 * microphone on the first record tap, then records into a fixed m4a file with a 30-second limit
 * and a ticking countdown. It can play the clip back and shares it as a content URI through a
 * chooser. DeviceRecorder swaps in a MediaRecorder whose prepare and stop fail as on a device, so
 * a second test checks that the screen falls back to its idle REC state; a third checks that
 * refusing storage closes it.
 */
package it.gp.radiosound.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.gp.radiosound.R;
import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.player.PlayerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

public class AudioRecordClipTest extends AppTest {

    /**
     * The Robolectric application, used to grant permissions, to register the bindable service and
     * to locate the external files dir where the clip is written.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task already posted to the main looper, so that posted UI updates and service
     * connections have happened before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the current text of the TextView with the given id as a String; captions like
     * "STOP\nREC" and the countdown are checked through it.
     */
    private static String text(AudioRecordClip screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void fromTheDrawerRecordsPlaysAndMailsAClipOnceStorageIsGranted() throws Exception {
        // A created PlayerService is registered for bindService so that StartActivity's bind
        // connects to this instance and the activity can finish building its drawer.
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        ListView drawer = start.findViewById(R.id.drawer_list);
        // Drawer row 1 is the audio-message entry; getView builds it standalone so its title,
        // hidden counter, visible divider and icon tint can be checked.
        View row = drawer.getAdapter().getView(1, null, drawer);
        assertEquals("Messaggio audio", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.counter).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.divider).getVisibility());
        // The tint is read by reflection from the icon drawable's bitmap state, because the
        // drawable exposes no getter for it.
        ColorStateList tint = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ((ImageView) row.findViewById(R.id.icon)).getDrawable(), "mBitmapState"), "mTint");
        assertEquals(Color.parseColor("#363636"), tint.getDefaultColor());
        // The click only records the started intent, so the test feeds that intent to a new
        // controller to create the screen it names.
        drawer.performItemClick(row, 1, 1);
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(AudioRecordClip.class.getName(), opened.getComponent().getClassName());
        ActivityController<AudioRecordClip> controller = Robolectric.buildActivity(AudioRecordClip.class, opened).setup();
        AudioRecordClip screen = controller.get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Setup alone triggers the storage request; the grant is then delivered with request code
        // 1, while the microphone result later uses code 2.
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        screen = controller.get();
        // The countdown starts at 30, matching the 30000 ms maximum duration the recorder is given
        // below.
        assertEquals("30", text(screen, R.id.countdown));

        ImageButton rec = screen.findViewById(R.id.recordButton);
        ImageButton play = screen.findViewById(R.id.playButton);
        // Before any clip exists, both the share button (imageButtonTop) and play only show a
        // toast prompting to record, so two toasts are counted and the last one is that prompt.
        screen.findViewById(R.id.imageButtonTop).performClick();
        play.performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Registra un audio-messaggio", ShadowToast.getTextOfLatestToast());

        // Without RECORD_AUDIO the first record tap only requests it and leaves the caption at
        // REC; recording begins when the code 2 grant arrives.
        rec.performClick();
        String[] mic = {Manifest.permission.RECORD_AUDIO};
        assertArrayEquals(mic, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertEquals("REC", text(screen, R.id.recordText));
        shadowOf(app).grantPermissions(mic);
        screen.onRequestPermissionsResult(2, mic, new int[] {PackageManager.PERMISSION_GRANTED});
        MediaRecorder recorder = ReflectionHelpers.getField(screen, "recorder");
        ShadowMediaRecorder recording = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
        assertEquals(30000, recording.getMaxDuration());
        // The output path is fixed: radiosoundlive_audioclip.m4a in getExternalFilesDir(null), the
        // same file that is shared at the end.
        File clip = new File(app.getExternalFilesDir(null), "radiosoundlive_audioclip.m4a");
        assertEquals(clip.getAbsolutePath(), recording.getOutputPath());
        assertEquals("STOP\nREC", text(screen, R.id.recordText));
        assertFalse(play.isEnabled());
        // The countdown ticks in real time, so the loop sleeps 50 ms and idles up to 100 times
        // (about five seconds) until it shows 28, two seconds below the start of 30.
        for (int i = 0; i < 100 && !text(screen, R.id.countdown).equals("28"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("28", text(screen, R.id.countdown));
        // The shadow recorder writes no audio, so three bytes are put in the file; the provider
        // must later report exactly this size of 3.
        Files.write(clip.toPath(), new byte[] {1, 2, 3});
        // The second tap stops recording: the caption returns to REC, the countdown resets to 30
        // and play becomes enabled.
        rec.performClick();
        assertEquals("REC", text(screen, R.id.recordText));
        assertEquals("30", text(screen, R.id.countdown));
        assertTrue(play.isEnabled());

        // MediaInfo(2000, 0) declares a 2000 ms clip with no preparation delay, so playback starts
        // at once and ends inside the three seconds idled below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        play.performClick();
        MediaPlayer player = ReflectionHelpers.getField(screen, "player");
        assertTrue(player.isPlaying());
        assertEquals("STOP\nPLAY", text(screen, R.id.playText));
        assertFalse(rec.isEnabled());
        // Advancing the looper by 3 s passes the 2 s end; on completion the screen restores the
        // PLAY caption, re-enables record and releases the player, which leaves it in END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("PLAY", text(screen, R.id.playText));
        assertTrue(rec.isEnabled());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // A new recorder is made for this take; the max-duration event is fired by hand through
        // the listener the screen registered, and the screen must release the recorder and go back
        // to REC as when the 30 s limit is reached.
        rec.performClick();
        recording = shadowOf((MediaRecorder) ReflectionHelpers.getField(screen, "recorder"));
        recording.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
        assertEquals("REC", text(screen, R.id.recordText));

        // With a clip present, the top button starts a chooser that wraps ACTION_SEND, and its
        // EXTRA_STREAM is a content URI under the provider authority it.gp.fileprovider.provider.
        screen.findViewById(R.id.imageButtonTop).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("it.gp.fileprovider.provider", stream.getAuthority());
        // Querying that URI returns the clip's file name and its 3-byte size, which proves the URI
        // serves the recorded file.
        try (Cursor served = app.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(served.moveToFirst());
            assertEquals(clip.getName(), served.getString(served.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, served.getLong(served.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** A device's recorder: prepare opens the output file, start needs prepare, stop fails with no audio written. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * Opening the path in "rw" mode creates an empty file if none exists, and throws
         * IOException when the path is a directory; raise rethrows that checked exception
         * unchanged, because this override declares none.
         */
        @Implementation
        protected void prepare() {
            try {
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                DeviceRecorder.<RuntimeException>raise(e);
            }
            super.prepare();
        }

        @Implementation
        protected void start() {
            // As on a device, start is refused unless prepare has run.
            if (getState() != STATE_PREPARED) throw new IllegalStateException();
            super.start();
        }

        @Implementation
        protected void stop() {
            // The length check runs after super.stop; the empty file made by prepare has length 0,
            // so stopping before any audio is written throws.
            super.stop();
            if (new File(getOutputPath()).length() == 0) throw new RuntimeException("stop failed.");
        }

        /**
         * E is inferred as RuntimeException at the call site, so the compiler accepts the throw;
         * the cast is erased at runtime, so the original checked exception propagates as is.
         */
        @SuppressWarnings("unchecked")
        private static <E extends Throwable> void raise(Throwable e) throws E {
            throw (E) e;
        }
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void aFailedPrepareOrAStopBeforeAnyAudioLeavesTheScreenReadyToRecord() {
        // Both permissions are granted up front, so a record tap goes straight to prepare without
        // any permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        AudioRecordClip screen = Robolectric.buildActivity(AudioRecordClip.class).setup().get();
        ImageButton rec = screen.findViewById(R.id.recordButton);
        File clip = new File(app.getExternalFilesDir(null), "radiosoundlive_audioclip.m4a");
        assertTrue(clip.mkdir()); // the output file cannot be opened
        // The directory at the clip path makes prepare fail, so the caption must stay REC.
        rec.performClick();
        assertEquals("REC", text(screen, R.id.recordText));
        // With the directory removed, prepare can create the empty file and recording starts.
        assertTrue(clip.delete());
        rec.performClick();
        assertEquals("STOP\nREC", text(screen, R.id.recordText));
        rec.performClick(); // stopped at once: no audio
        assertEquals("REC", text(screen, R.id.recordText));
        // The empty file that prepare created must be gone after the failed stop.
        assertFalse(clip.exists());
    }

    @Test
    public void deniedStorageClosesTheScreen() {
        AudioRecordClip screen = Robolectric.buildActivity(AudioRecordClip.class).setup().get();
        // Refusing storage, with request code 1, must finish the screen.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
    }
}
