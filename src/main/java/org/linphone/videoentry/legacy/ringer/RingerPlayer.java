package org.linphone.videoentry.legacy.ringer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.came.videoentry.R;

import java.io.IOException;

/**
 * Process-wide ringtone player. init must run before getInstance returns non-null. It plays the
 * selected sound on the ring stream and replays it 2 seconds after each completion until
 * stopRingtone is called.
 */
public class RingerPlayer {
    private MediaPlayer mediaPlayer;
    private static RingerPlayer instance;
    private final SharedPreferences prefs;
    private final String soundPrefKey;
    private final ContentResolver contentResolver;
    private final String defaultRingPath;
    private boolean playing;
    private boolean stopped;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable replayRunnable = () -> restartPlayer();

    private RingerPlayer(Context app) {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        soundPrefKey = app.getString(R.string.pref_selected_sound);
        contentResolver = app.getContentResolver();
        // Fallback ring used when no sound preference is stored.
        defaultRingPath = app.getFilesDir().getAbsolutePath() + "/share/sounds/linphone/rings/oldphone-mono.wav";
        Log.d("RingerPlayer ", "Constructor done");
    }

    public static void init(Context app) {
        Log.d("RingerPlayer ", "Init ringer player");
        // Later calls keep the first instance and ignore the new Context.
        if(instance == null) {
            instance = new RingerPlayer(app);
        }
    }

    public static RingerPlayer getInstance(){
        return instance;
    }

    private void restartPlayer() {
        // stopRingtone removes a pending replay; one running after it sees stopped set and does
        // nothing.
        if(mediaPlayer == null || stopped){
            return;
        }

        if(mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.start();
    }

    private void scheduleReplay(MediaPlayer mp) {
        // Posted on the main looper 2000 ms after completion, giving a pause between rings.
        handler.postDelayed(replayRunnable, 2000);
    }

    private void startOnPrepared(MediaPlayer mp) {
        // Called when prepareAsync finishes; only from here on is playing true.
        mediaPlayer.start();
        playing = true;
    }

    public String getPathFromUri(Uri contentUri) {
        // Resolves a content URI to a file path through the DATA column, reading the first row
        // only; null when the URI gives no such row (a deleted media entry, no content URI).
        String[] proj = {MediaStore.Audio.Media.DATA};
        Cursor cursor = contentResolver.query(contentUri, proj, null, null, null);
        String path = null;
        if (cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            if (column_index >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
            cursor.close();
        }
        return path;
    }

    public void startRingtone(){
        Log.d("RingerPlayer ", "Start ringtone");
        // A released MediaPlayer cannot be reused, so a new one is created after stopRingtone.
        if (mediaPlayer == null || stopped) {
            mediaPlayer = new MediaPlayer();
            stopped = false;
        }

        String sound = prefs.getString(soundPrefKey, null);
        //If sound == null then user has no sound selected
        if (sound == null || sound.equals(defaultRingPath)) {
            sound = defaultRingPath;
        } else {
            Log.d("RingerPlayer ", sound);
            sound = getPathFromUri(Uri.parse(sound));
        }
        Log.d("RingerPlayer ", sound);

        if (sound != null) {
            try {
                // While playing, the current sound continues. A changed preference takes effect
                // only on a start after stopRingtone.
                if(!playing) {
                    mediaPlayer.reset();
                    try {
                        mediaPlayer.setDataSource(sound);
                    } catch (IOException e) {
                        // An unreadable ring file falls back to the default ring.
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(defaultRingPath);
                    }
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    mediaPlayer.setOnCompletionListener(mp -> scheduleReplay(mp));
                    // Returning true marks the error as handled, so the completion listener, and
                    // with it the replay, is not triggered by an error.
                    mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                        return true;
                    });
                    mediaPlayer.setOnPreparedListener(mp -> startOnPrepared(mp));
                    // Preparation runs asynchronously; playback starts in startOnPrepared.
                    mediaPlayer.prepareAsync();
                } else {
                    Log.d("RingerPlayer ", "Ringer player is in playing mode");
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("RingerPlayer ", e.getMessage());
            }
        }
        else {
            Log.d("RingerPlayer ", "Ring sound is null");
        }
    }

    public void stopRingtone() {
        if(mediaPlayer != null && !stopped) {
            try {
                mediaPlayer.stop();
            }catch (Exception e){
                e.printStackTrace();
            }
            // Released even if stop threw (a player in the error state). The stopped flag then
            // forces a new MediaPlayer, set up anew, on the next start.
            playing = false;
            mediaPlayer.release();
        }
        // Set even when there was no player, so any replay still running is ignored; a pending
        // one is removed.
        handler.removeCallbacks(replayRunnable);
        stopped = true;
        Log.d("RingerPlayer ", "Stop and release mediaplayer");
    }
}
