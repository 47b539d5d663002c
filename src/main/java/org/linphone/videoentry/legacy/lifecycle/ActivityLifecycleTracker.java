/*
 * Counts created and started activities across the application to detect three moments: the app
 * coming to the foreground, going fully to the background, and losing its last activity. Each is
 * reported to a LifecycleListener. Configuration changes are filtered out. A stop during a
 * configuration change marks the activity's class name, and the destroy and create that follow are
 * skipped. The next start removes the mark, so both counters stay unchanged across the recreation.
 */
package org.linphone.videoentry.legacy.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private int startedCount = 0;
    private int createdCount = 0;
    private LifecycleListener listener;
    /**
     * Keyed by simple class name, so two instances of one activity class share a mark; only key
     * presence is read, never the Boolean value.
     */
    private Map<String, Boolean> configChangingActivities = new HashMap();

    public ActivityLifecycleTracker(LifecycleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        String activityName = activity.getClass().getSimpleName();
        if (configChangingActivities.containsKey(activityName)) {
            return;
        }

        createdCount++;

        Log.d("VE_Lifecycle", "Activity " + activity.getClass().getSimpleName() + " created");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        String activityName = activity.getClass().getSimpleName();
        if (configChangingActivities.containsKey(activityName)) {
            return;
        }

        createdCount--;

        Log.d("VE_Lifecycle", "Activity " + activity.getClass().getSimpleName() + " destroyed");

        // For example, two activities created and then both destroyed take the count 2, 1, 0, and
        // the callback fires only on that last step.
        if (createdCount == 0) {
            Log.d("VE_Lifecycle", "App destroyed!!");
            listener.onAllActivitiesDestroyed(this);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.v("VE_Lifecycle", "Activity " + activity.getClass().getSimpleName() + " paused");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.v("VE_Lifecycle", "Activity " + activity.getClass().getSimpleName() + " resumed");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.v("VE_Lifecycle", "Activity " + activity.getClass().getSimpleName() + " saveInstanceState");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        String activityName = activity.getClass().getSimpleName();
        if (configChangingActivities.containsKey(activityName)) {
            configChangingActivities.remove(activityName);
            return;
        }

        Log.d("VE_Lifecycle", "Activity " + activity.getClass().getSimpleName() + " started");
        // Fires only on the 0-to-1 step, before the increment, so each return to the foreground is
        // reported once.
        if(startedCount == 0 && listener != null){
            listener.onFirstActivityStarted(this);

        }
        startedCount++;
        Log.d("VE_Lifecycle", "OnStarted activity count = " + startedCount);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        String activityName = activity.getClass().getSimpleName();
        Log.d("VE_Lifecycle", "Activity " + activityName + " stopped");

        // A stop caused by a configuration change leaves startedCount as it is. The matching
        // restart is skipped in onActivityStarted, so the count stays balanced.
        if (activity.isChangingConfigurations() && !activity.isFinishing()) {
            configChangingActivities.put(activityName, true);
            Log.d("VE_Lifecycle", "Activity " + activityName + " changing configuration");
            return;
        } else {
            startedCount--;
            if (startedCount == 0 && listener != null) {
                listener.onAllActivitiesStopped(this);
            }
        }
        Log.d("VE_Lifecycle", "OnStopped activity count = " + startedCount);

    }
}
