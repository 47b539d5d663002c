package org.linphone.xipmobile;

/**
 * Interface to lists to allow things be updated, outside the current activity
 */
public interface ListRefreshListener {
    /**
     * Called by SyncReceiver when a sync broadcast arrives. Implementations reload their list.
     */
    void refresh();
}
