/*
 * A static front for RingerPlayer: init must run once with the app context before start or stop,
 * which both go through RingerPlayer.getInstance.
 */
package org.linphone;

import org.linphone.videoentry.legacy.ringer.RingerPlayer;

/**
 * The app's ringing, played by RingerPlayer: init once at start, then start and stop it.
 */
public class RingtoneController {

    public static void init() {
        RingerPlayer.init(VideoEntryApp.getAppContext());
    }

    public static void start() {
        RingerPlayer.getInstance().startRingtone();
    }

    public static void stop() {
        RingerPlayer.getInstance().stopRingtone();
    }
}
