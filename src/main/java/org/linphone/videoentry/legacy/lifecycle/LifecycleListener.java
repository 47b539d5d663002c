/*
 * Receives app-wide lifecycle moments from ActivityLifecycleTracker: the first activity started,
 * all activities stopped, and all activities destroyed.
 */
package org.linphone.videoentry.legacy.lifecycle;

public interface LifecycleListener {
    void onFirstActivityStarted(ActivityLifecycleTracker caller);
    void onAllActivitiesDestroyed(ActivityLifecycleTracker caller);
    void onAllActivitiesStopped(ActivityLifecycleTracker caller);

}
