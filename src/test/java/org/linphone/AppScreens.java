/*
 * Test helpers that run the app's activities under Robolectric. The shadow classes restore
 * platform behavior for TabHost, TabActivity and getParent. launch builds an activity from an
 * explicit intent, keeps its controller in a static list and drains the main looper. controller
 * and closeAll work on that list, so a test that launches screens ends with closeAll, or later
 * tests find stale controllers there.
 */
package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.TabActivity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app's screens as Android does. Robolectric's own TabHost starts no tab activities; the
 * shadows here (name them in @Config(shadows = ...)) give back the platform's TabHost, TabActivity
 * and Activity.getParent, so the main screen's tabs run their activities through its
 * LocalActivityManager.
 */
public final class AppScreens {
    private AppScreens() {
    }

    @Implements(TabHost.class)
    public static class PlatformTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec {
    }

    @Implements(Activity.class)
    public static class PlatformParent extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected Activity getParent() {
            // Reads the mParent field the platform set when attaching the activity, which is null
            // for a top-level one.
            return ReflectionHelpers.getField(activity, "mParent");
        }
    }

    @Implements(TabActivity.class)
    public static class PlatformTabActivity extends ShadowActivityGroup {
        @RealObject
        private TabActivity activity;

        @Implementation
        protected Activity getParent() {
            return ReflectionHelpers.getField(activity, "mParent");
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // Answers from the LocalActivityManager, so it returns the tab activity now resumed,
            // or null before any tab has started.
            return activity.getLocalActivityManager().getCurrentActivity();
        }
    }

    /** Tab activities are no SDK-sandbox activities (the check needs a system package manager). */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /**
     * Controllers in launch order; closeAll removes them from the end, and controller searches
     * them by identity.
     */
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    /** Starts the activity the intent names, as Android would, and lets the main thread run. */
    public static <T extends Activity> T launch(Intent intent) {
        // LocalActivityManager launches the tab activities through ActivityThread, which needs its system context.
        ReflectionHelpers.setField(ActivityThread.currentActivityThread(), "mSystemContext",
                ((ContextWrapper) RuntimeEnvironment.getApplication()).getBaseContext());
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, postCreate, resume and visible, so
            // it is resumed when returned.
            ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
            launched.add(screen);
            // Runs work the launch posted, such as tab activity starts, before the caller looks at
            // the screen.
            idle();
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The controller of a screen launch() opened, to take it through its life cycle as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T screen) {
        for (ActivityController<?> controller : launched) {
            if (controller.get() == screen) {
                return (ActivityController<T>) controller;
            }
        }
        throw new AssertionError(screen + " was not launched");
    }

    /** The next activity the app asked Android to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Ends the screens launch() opened, the last first, as Android ends them with the app's task. */
    public static void closeAll() {
        for (int i = launched.size() - 1; i >= 0; i--) {
            // Each controller leaves the list before its teardown, so a second call finds nothing
            // to close.
            launched.remove(i).pause().stop().destroy();
        }
    }

    public static void idle() {
        // Runs every task now due on the paused main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
