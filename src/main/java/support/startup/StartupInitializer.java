/*
 * Copies the bundled oldphone_mono raw resource to a fixed path under the app's files directory
 * the first time init runs, and does nothing once that file exists. A failed copy deletes the
 * partial file, so the next init tries again rather than keeping a truncated ring.
 */
package support.startup;

import android.content.Context;
import android.util.Log;

import com.came.videoentry.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What the app sets up once when its process starts: the default ring, which RingerPlayer plays
 * from the app's files, is copied there from the app's resources when it is missing.
 */
public final class StartupInitializer {
    private static final String TAG = "StartupInitializer";
    private static final String DEFAULT_RING = "share/sounds/linphone/rings/oldphone-mono.wav";

    private StartupInitializer() {
    }

    public static void init(Context context) {
        File ring = new File(context.getFilesDir(), DEFAULT_RING);
        if (ring.exists()) {
            return;
        }
        // If the folders cannot be made, opening the output throws and the catch below handles it.
        ring.getParentFile().mkdirs();
        try (InputStream in = context.getResources().openRawResource(R.raw.oldphone_mono);
             OutputStream out = new FileOutputStream(ring)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot copy the default ring", e);
            ring.delete();
        }
    }
}
