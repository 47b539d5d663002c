/*
 * Launches the app from its launcher intent after granting every permission the manifest requests
 * and marking the disclaimer as handled. It then launches each activity the current screen starts,
 * until none is started, and checks that the last one is the auto-configuration wizard with its
 * start fragment resumed. It draws that screen at 360x640 dp, xhdpi, with native graphics into a
 * bitmap and writes it to target/start.png. stopEngine closes the screens and shuts the engine
 * down afterwards.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.came.videoentry.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.videoentry.VE_ActivityAutoConfiguration;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the app as Android does for a user who has installed it,
 * granted its permissions and accepted the disclaimer (the Application and the LAUNCHER activity
 * from the manifest, the SIP engine stand-in behind them), follows the screens it opens and saves
 * the one it reaches as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {AppScreens.PlatformTabHost.class,
        AppScreens.PlatformTabSpec.class, AppScreens.PlatformParent.class, AppScreens.PlatformTabActivity.class,
        AppScreens.NoSdkSandbox.class})
public class StartApp {

    @After
    public void stopEngine() {
        AppScreens.closeAll();
        VideoEntryApp.getLinphoneInteractor().shutdown();
    }

    @Test
    public void startsAtTheWizardWhileNoAccountIsConfigured() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        PackageManager pm = app.getPackageManager();
        // GET_PERMISSIONS lists every permission the manifest requests, so all of them are
        // granted.
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_disclaimer_request), false).commit();

        Activity screen = AppScreens.launch(pm.getLaunchIntentForPackage(app.getPackageName()));
        // Ends when no screen starts another; screen is then the last one reached. A screen that
        // always started another would keep the loop going.
        for (Intent next = AppScreens.nextStarted(); next != null; next = AppScreens.nextStarted()) {
            screen = AppScreens.launch(next);
        }

        // a new user has no account yet: the auto-configuration wizard's start screen
        assertEquals(VE_ActivityAutoConfiguration.class, screen.getClass());
        assertTrue(((VE_ActivityAutoConfiguration) screen).getSupportFragmentManager().findFragmentByTag("startFragment").isResumed());
        // The default ring must have been copied into the files directory by the time the wizard
        // shows.
        assertTrue(new File(app.getFilesDir(), "share/sounds/linphone/rings/oldphone-mono.wav").length() > 0);

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; at xhdpi (density 2) a width of 360 dp
        // is 720 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; if target does not exist, FileOutputStream throws and
        // the test fails.
        File png = new File("target", "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen (" + screen.getClass().getSimpleName() + ") saved to " + png.getAbsolutePath());
    }
}
