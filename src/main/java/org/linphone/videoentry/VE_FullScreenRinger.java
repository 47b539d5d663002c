/*
 * Hosts the full-screen ringer. onCreate unregisters the screen-flip receiver, marks the ringer
 * active in the app's SetupInteractor, initializes it and publishes this activity as the static
 * instance. It then starts a 10 s check that closes the task if LinphoneActivity has not appeared.
 * onDestroy reverses these steps and shuts the interactor down only when LinphoneActivity does not
 * exist.
 */
package org.linphone.videoentry;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.LinphoneActivity;
import org.linphone.VideoEntryApp;
import org.linphone.VideoEntryFirebaseMessagingService;
import org.linphone.SetupInteractor;

public class VE_FullScreenRinger extends Activity {
	private final static String TAG = VE_FullScreenRinger.class.getSimpleName();
	private SetupInteractor manager = null;
	private static VE_FullScreenRinger instance;
	private final Handler handler = new Handler();
	private final Timer closeTimer = new Timer();


	/**
	 * This is a one-shot check 10 s after onCreate, cancelled by onDestroy. It runs on the Timer's
	 * thread, not the UI thread.
	 */
	private void scheduleAppCloseCheck(){
		closeTimer.schedule(new TimerTask() {
			public void run() {
				if(!LinphoneActivity.isInstantiated()) {
					Log.d(TAG, "LinphoneActivity is not started, close app");
					closeApp();
				}
			}
		}, 10000);
	}

	public static final VE_FullScreenRinger getInstance() {
		if (instance != null) {
			return instance;
		} else {
			// Callers should test isInstantiated first, since this throws before onCreate or after
			// onDestroy.
			throw new RuntimeException("VE_FullScreenRinger not instantiated yet");
		}
	}

	public static boolean isInstantiated() {
		return instance != null;
	}


	public void closeApp() {
		Log.d(TAG, "Close app");
		// On API 21 and later the task is also removed from recents; older versions fall back to
		// finishAffinity.
		if (Build.VERSION.SDK_INT >= 21) {
			Log.d(TAG, "finish and remove task");
			finishAndRemoveTask();
		} else {
			finishAffinity();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "OnCreate");
		super.onCreate(savedInstanceState);

		VideoEntryFirebaseMessagingService.unregisterScreenFlipReceiver();

		manager = VideoEntryApp.getLinphoneInteractor();
		manager.setRingerActivityActive(true);

		manager.initialize(getApplicationContext());

		instance = this;
		scheduleAppCloseCheck();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy, finishing = " + isFinishing());
		closeTimer.cancel();
		// Cleared only if no newer ringer has replaced this one, so a late onDestroy cannot erase
		// a live instance.
		if (instance == this) {
			instance = null;
		}
		manager.setRingerActivityActive(false);
		if(!LinphoneActivity.isInstantiated()) {
			manager.shutdown();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause " + isFinishing());
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop " + isFinishing());
	}


}
