/*
 * Implementations decide how the engine is brought up and released. The ringer screen reports
 * whether it is active through setRingerActivityActive.
 */
package org.linphone;

import android.content.Context;

/**
 * What a screen that is shown without the main screen (the full-screen ringer) needs from the call
 * layer: bring the SIP engine up for it, and let it go again.
 */
public interface SetupInteractor {
    void setRingerActivityActive(boolean active);

    void initialize(Context context);

    void shutdown();
}
