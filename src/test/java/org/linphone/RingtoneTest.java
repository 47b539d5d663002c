/*
 * Checks the ringtone settings against a fake media store and Robolectric's shadow MediaPlayer.
 * setUp registers MediaStoreProvider under the media authority and keeps every MediaPlayer the app
 * creates in the ringer field. It also clears RingerPlayer's static instance before
 * RingtoneController.init, so the ringer is built for this test's application. pick walks from the
 * ringtones screen to the tone screen and answers the system picker. ring starts the controller,
 * reads what the newest player was given to play, and stops it again.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.came.videoentry.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.videoentry.legacy.ringer.RingerPlayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * The ringtone as a user chooses it: the ringtone screen shows the default ring, the system picker's sound once picked,
 * and the ringer plays what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The path the fake store returns for every sound; the first test registers media info for it
     * so the shadow player can play it.
     */
    private static final String CHIMES = "/system/media/audio/ringtones/Chimes.ogg";

    /** The system's media store, as far as the app asks it: sound N is titled "Sound N", at CHIMES; sound 99 is gone. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and order are ignored, and every answer has the TITLE and DATA
            // columns.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA});
            // For ".../media/8" this yields one row, "Sound 8" at CHIMES; for ".../media/99" the
            // cursor stays empty, like an entry deleted since it was picked.
            if (!"99".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[] {"Sound " + uri.getLastPathSegment(), CHIMES});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only query answers anything; the other operations return empty results and change
            // nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private MediaPlayer ringer;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Each newly created player replaces the last one here, so ringer is always the newest
        // player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ringer = player);
        // the ringer of this process, made anew for this test's app
        ReflectionHelpers.setStaticField(RingerPlayer.class, "instance", null);
        // Runs after the reset, so the controller starts from no ringer instance.
        RingtoneController.init();
    }

    @After
    public void stopEngine() {
        // Stops the ring before the engine shuts down.
        RingtoneController.stop();
        VideoEntryApp.getLinphoneInteractor().shutdown();
    }

    /** Taps the ringtone row, and picks the sound in the system picker that the app opens. */
    private void pick(LinphonePreferencesRingtones screen, Uri sound) {
        screen.findViewById(R.id.goToRingtone).performClick();
        // Tapping the row starts LinphonePreferencesTone; its intent is then built into a real
        // activity.
        Intent toTone = shadowOf(screen).getNextStartedActivity();
        ActivityController<LinphonePreferencesTone> tone = Robolectric.buildActivity(LinphonePreferencesTone.class, toTone).setup();
        // The tone screen must open the system ringtone picker for a result; the test answers
        // RESULT_OK with the given URI as the picked sound.
        ShadowActivity.IntentForResult picker = shadowOf(tone.get()).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        shadowOf(tone.get()).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        // The tone screen must finish once it has a result.
        assertTrue(tone.get().isFinishing());
    }

    /** The ringer rings once: the sound it plays. */
    private DataSource ring() {
        RingtoneController.start();
        // Read right after start without running the looper, so the data source must be set
        // synchronously by start.
        DataSource played = shadowOf(ringer).getDataSource();
        RingtoneController.stop();
        return played;
    }

    @Test
    public void theRingtoneScreenShowsTheDefaultRingThenThePickedSoundWhichTheRingerPlays() {
        // The default ring must already be under the app's files directory, which the next line
        // checks.
        String defaultRing = app.getFilesDir() + "/share/sounds/linphone/rings/oldphone-mono.wav";
        assertTrue(new File(defaultRing).isFile());
        // Without media info the shadow player does not know the source; these give 1000 ms of
        // sound and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(defaultRing), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CHIMES), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<LinphonePreferencesRingtones> controller =
                Robolectric.buildActivity(LinphonePreferencesRingtones.class).setup();
        LinphonePreferencesRingtones screen = controller.get();
        TextView selected = screen.findViewById(R.id.selected_sound_text_view);
        assertEquals("Default ringtone", selected.getText().toString());
        assertEquals(DataSource.toDataSource(defaultRing), ring());

        // the picker hands back a media URI that names its title
        pick(screen, Uri.parse("content://media/internal/audio/media/7?title=Chimes&canonical=1"));
        // The shown name is checked only after a pause and resume, when the screen is shown again.
        controller.pause().resume();
        assertEquals("Chimes", selected.getText().toString());
        assertEquals(DataSource.toDataSource(CHIMES), ring());

        // one without a title is shown with the media store's; the picker's default entry is the app's ring
        pick(screen, Uri.parse("content://media/internal/audio/media/8"));
        controller.pause().resume();
        assertEquals("Sound 8", selected.getText().toString());
        // A file URI to the app's own ring is shown as the default ringtone again.
        pick(screen, Uri.fromFile(new File(defaultRing)));
        controller.pause().resume();
        assertEquals("Default ringtone", selected.getText().toString());
        assertEquals(DataSource.toDataSource(defaultRing), ring());
    }

    @Test
    public void aStoredSoundTheMediaStoreDoesNotHaveShowsAnEmptyTitleAndStartsTheRingerWithoutFailing() {
        // a plain file path (no content URI), and a media entry deleted since it was picked
        for (String sound : new String[] {"/sdcard/Ringtones/Bell.ogg", "content://media/internal/audio/media/99"}) {
            RingtonePrefs.getInstance(app).setRingtone(sound);
            LinphonePreferencesRingtones screen = Robolectric.buildActivity(LinphonePreferencesRingtones.class).setup().get();
            TextView selected = screen.findViewById(R.id.selected_sound_text_view);
            assertEquals("", selected.getText().toString());
            // The played source is not checked; ring must only get through start and stop without
            // throwing.
            ring();
        }
    }

    @Test
    public void aRingStartedAgainSoonAfterARingEndedPlaysOn() {
        String defaultRing = app.getFilesDir() + "/share/sounds/linphone/rings/oldphone-mono.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(defaultRing), new ShadowMediaPlayer.MediaInfo(1000, 0));
        RingtoneController.start();
        // the ring plays through once; stopped and started again before the 2 s pause ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        RingtoneController.stop();
        // A 60 s length for the second start, so STARTED after 2000 ms means it is still playing
        // and not just finished.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(defaultRing), new ShadowMediaPlayer.MediaInfo(60000, 0));
        RingtoneController.start();
        // the player keeps to its states as on a device
        shadowOf(ringer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringer).getState());
    }
}
