/*
 * Runs the startup checks that come before the main screen, then sets up the CallManager and hands
 * off to LinphoneActivity. Runtime permissions are queued by collectRequiredPermissions and asked
 * for one at a time: each OK button issues a system request, and onRequestPermissionsResult
 * records any refusal and calls checkNextPermission again, so the queue moves only through these
 * callbacks. A second chain starts when the disclaimer returns. It covers overlay permission, then
 * the notification channel, then battery optimization, each settings screen resuming the chain in
 * onActivityResult, and it feeds into checkNextPermission. When the queue is empty, the collected
 * refusals are listed first if there are any.
 */
package org.linphone;

import androidx.core.text.HtmlCompat;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.came.videoentry.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LinphoneLauncherActivity extends Activity {

    private static final String TAG = LinphoneLauncherActivity.class.getSimpleName();

    private String language = "en";

    // Permissions
    private List<String> pendingPermissions = new ArrayList<>();
    /**
     * Names of refused permissions, appended in onRequestPermissionsResult and emptied whenever
     * collectRequiredPermissions rebuilds the queue.
     */
    private ArrayList<String> deniedPermissions = new ArrayList<>();
    /**
     * String resource ids, one per refusal whose request code has a message. While this list is
     * non-empty, an empty queue leads to showDeniedPermissionsAlert instead of the CallManager
     * setup.
     */
    private ArrayList<Integer> deniedMessageIds = new ArrayList<>();
    private Bundle savedState = new Bundle();

    /**
     * Created during field initialization on the thread that builds the activity, so posted work
     * runs on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Fetched from VideoEntryApp in onCreate and null until then, hence the check in onDestroy.
     */
    private CallManager interactor = null;

    /**
     * Rebuilds the queue from scratch, so it can run again after the user returns from app
     * settings (code 200). All three lists are cleared and only permissions not yet granted are
     * queued, in the listed order. Example: with camera already granted, the queue is phone,
     * storage, audio and fine location, plus background location on API 30+.
     */
    private void collectRequiredPermissions() {
        pendingPermissions.clear();
        deniedMessageIds.clear();
        deniedPermissions.clear();

        ArrayList<String> perList = new ArrayList<>(Arrays.asList(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION));

        // Background location is its own queue step only on API 30 and above; on API 29 it is
        // requested together with fine location in requestLocationPermissions.
        if (Build.VERSION.SDK_INT >= 30) {
            perList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        for (String perString : perList) {
            if (!hasPermission(perString)) {
                pendingPermissions.add(perString);
            }
        }
    }

    /**
     * requestCode is echoed back to onRequestPermissionsResult, which uses it to pick the
     * denial message: 0 phone, 1 audio, 2 camera, 3 storage.
     */
    private void requestPermissionFromDialog(String permission, int requestCode, DialogInterface dialogInterface, int i) {
        ActivityCompat.requestPermissions(LinphoneLauncherActivity.this, new String[] {permission}, requestCode);
        dialogInterface.dismiss();
    }

    private boolean hasPermission(String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The listener is registered before setUp, so a ready signal sent while setUp runs still
     * reaches onInteractorReady. The argument only labels the log line with the caller: the empty
     * queue, the warnings dialog or the wizard result.
     */
    private void proceedWithSettingUpLinphoneInteractor(String from) {
        Log.d(TAG, "proceedWithSettingUpLinphoneInteractor from "+ from);
        interactor.setOnReadyListener(callManager -> onInteractorReady(callManager));
        interactor.setUp(this);
    }

    /**
     * Code 6 makes onRequestPermissionsResult pick the location denial message if the request is
     * refused.
     */
    private void retryLocationRequest(DialogInterface dialogInterface, int i) {
        requestLocationPermissions(6);
        dialogInterface.dismiss();
    }

    @TargetApi(30)
    private void requestBackgroundLocation(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 7);
    }

    /**
     * Only API 29 asks for fine and background location in one call; other levels ask for fine
     * alone. In the combined case onRequestPermissionsResult reads only the first entry, so the
     * outcome it records is the fine-location one.
     */
    private void requestLocationPermissions(int requestCode) {
        String[] perLocationArr = Build.VERSION.SDK_INT >= 30
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                : ( Build.VERSION.SDK_INT >= 29
                    ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        ActivityCompat.requestPermissions(this,perLocationArr, requestCode);
    }

    /**
     * Shows a non-cancelable explanation only while fine location is missing; its OK button starts
     * the request with code 6. requestNextPermission ignores the returned flag.
     */
    private boolean checkFineLocationPermission(int titleId, int messageId) {
        boolean granted = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage(messageId).setTitle(titleId);
            builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> retryLocationRequest(dialogInterface,i));
            builder.setCancelable(false);
            builder.create().show();
        }
        return granted;
    }

    @TargetApi(30)
    private boolean checkBackgroundLocationPermission(int requestCode, int titleId, int messageId) {
        boolean granted = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage(messageId).setTitle(titleId);
            builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> requestBackgroundLocation(dialogInterface,i));
            builder.setCancelable(false);
            builder.create().show();
        }
        return granted;
    }

    /**
     * Takes the head of the queue and opens the matching dialog. The system answer returns through
     * onRequestPermissionsResult, which calls checkNextPermission, so only one permission is in
     * flight at a time. The codes passed here are the ones that callback maps to denial messages:
     * phone 0, storage 3, camera 2, audio 1.
     */
    private void requestNextPermission() {
        // remove(0) throws on an empty list; checkNextPermission calls this only after checking
        // the queue is non-empty.
        String per = pendingPermissions.remove(0);

        if (per.equals(Manifest.permission.READ_PHONE_STATE)) {
            showPermissionRequestDialog(Manifest.permission.READ_PHONE_STATE, 0, R.string.phonetitle, R.string.phonepermissionalert);
        } else if (per.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showPermissionRequestDialog(Manifest.permission.READ_EXTERNAL_STORAGE, 3, R.string.storagetitle, R.string.storagepermissionalert);
        } else if (per.equals(Manifest.permission.CAMERA)) {
            showPermissionRequestDialog(Manifest.permission.CAMERA, 2, R.string.cameratitle, R.string.camerapermissionalert);
        } else if (per.equals(Manifest.permission.RECORD_AUDIO)) {
            showPermissionRequestDialog(Manifest.permission.RECORD_AUDIO, 1, R.string.audiotitle, R.string.audiopermissionalert);
        } else if (per.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            checkFineLocationPermission(R.string.permission_location_alert_title, R.string.permission_location_alert_message);
        } else if (Build.VERSION.SDK_INT >= 30 && per.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            checkBackgroundLocationPermission(7, R.string.permission_location_bg_alert_title, R.string.permission_location_bg_alert_message);
        }
        pendingPermissions.remove(per);
    }

    /**
     * Every step of the permission flow comes back here. Example: if the last queued permission is
     * refused, the queue is empty and deniedMessageIds holds one id, so the denied alert appears
     * instead of the setup.
     */
    private void checkNextPermission() {
        if (pendingPermissions.isEmpty()) {
            if (deniedMessageIds.isEmpty()) {
                // There is no permission to get anymore.
                proceedWithSettingUpLinphoneInteractor("OnCheckPermissions");
            } else {
                // Show warning.
                showDeniedPermissionsAlert();
            }
            return;
        }
        requestNextPermission();
    }

    /**
     * Skipping the overlay step moves on to the notification channel step.
     */
    private void ignoreOverlaySettings(DialogInterface dialogInterface, int i) {
        Log.i("D-SELECTOR\t", "LinphoneLauncherActivity - onCheckSettings -> Ignore Settings");
        checkNotificationChannel();
        dialogInterface.dismiss();
    }

    /**
     * Forwards the launch intent's data URI to LinphoneActivity; finish removes the launcher from
     * the back stack.
     */
    private void openMainActivity() {
        Log.d(TAG, "Start LinphoneActivity");
        startActivity(new Intent().setClass(this, LinphoneActivity.class).setData(getIntent().getData()));
        finish();
    }

    private void onInteractorReady(CallManager callManager) {
        Log.d(TAG, "Post on handler");

        // Posting runs openMainActivity on the handler's thread after the current callback
        // returns, whichever thread delivers the ready signal.
        handler.post(() -> openMainActivity());
    }

    /**
     * Accepts the listed refusals and sets up the CallManager anyway.
     */
    private void continueAfterWarnings(DialogInterface dialog, int which) {
        proceedWithSettingUpLinphoneInteractor("ShowPermissionWarnings");
        dialog.dismiss();
    }

    /**
     * Code 200 brings onActivityResult back to collectRequiredPermissions, so any permission the
     * user granted in app settings drops out of the new queue.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent =
                new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivityForResult(intent, 200);
        dialog.dismiss();
    }

    /**
     * The dialog is not cancelable, so OK, which fires the system request, is the only way out of
     * it.
     */
    private void showPermissionRequestDialog(String permission, int requestCode, int title, int message) {
        if (!hasPermission(permission)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage(message).setTitle(title);
            builder.setPositiveButton(
                    android.R.string.ok,
                    (dialogInterface, i) ->
                            requestPermissionFromDialog(permission, requestCode,dialogInterface, i));
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    private void showDeniedPermissionsAlert() {
        // The message is a head string, then one "- " line per denial id, then a tail, parsed as
        // HTML. Example: refused camera and audio give head, the camera line, the audio line and
        // the tail. The ids are cleared once used, so a later pass lists only new refusals.
        if (deniedMessageIds.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            String message = getString(R.string.headpermissiondeniedalert);
            for (Integer str : deniedMessageIds) message += "- " + getString(str);
            message += getString(R.string.tailpermissiondeniedalert);
            deniedMessageIds.clear();
            builder.setMessage(Html.fromHtml(message)).setTitle(R.string.alerttitle);
            builder.setPositiveButton(
                    R.string.iunderstand,
                    (dialogInterface, i) ->
                        {
                            continueAfterWarnings(dialogInterface, i);
                        });
            builder.setNeutralButton(
                    R.string.openpermission,
                    (dialogInterface, i) ->
                            openAppSettings(dialogInterface, i));
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    private void showBatteryOptimizationAlert() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            String message = getString(R.string.headoptimizationalert) + getString(R.string.optimizationalert);
            message += "- " + getString(R.string.optimizationsetalert);
            message += getString(R.string.tailpermissiondeniedalert);
            builder.setMessage(HtmlCompat.fromHtml(message, 0)).setTitle(R.string.optimizationtitle);
            builder.setPositiveButton(
                R.string.iunderstand,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.i("D-SELECTOR\t", "LinphoneLauncherActivity - onCheckSettings -> Ignore Settings");
                        checkNotificationChannel();
                        dialogInterface.dismiss();
                    }
                });
            builder.setNeutralButton(
                R.string.openpermission,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 402);
                        dialogInterface.dismiss();
                    }
                });
            builder.setCancelable(false);
            builder.create().show();
        } else {
            checkNextPermission();
        }
    }

    /**
     * A null PowerManager counts as exempt, so the flow goes straight on to the permission queue,
     * as it does below API 23.
     */
    private void checkBatteryOptimization() {
        PowerManager pm = (PowerManager) LinphoneLauncherActivity.this.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                showBatteryOptimizationAlert();
            } else {
                checkNextPermission();
            }
        } else {
            checkNextPermission();
        }
    }

    private void checkNotificationChannel() {
        String TAG = "D-SELECTOR\t";
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(VideoEntryFirebaseMessagingService.CHANNEL_ID_AUDIO);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String TAG_MANAGER = " MANAGER Importance: " + notificationManager.getImportance();
            TAG_MANAGER = TAG_MANAGER.concat(" Enabled : " + notificationManager.areNotificationsEnabled());
            TAG_MANAGER = TAG_MANAGER.concat(" SYSTEM Overlay: " + Settings.canDrawOverlays(this));
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            String message = getString(R.string.notificationchannelpublic) + getString(R.string.notificationchannelprivate);
            message += getString(R.string.notificationchannelsecret);
            message += getString(R.string.headnotificationchannelalert);
            // Visibility values other than these three add no bullet line, leaving the head and
            // tail only.
            switch (notificationChannel.getLockscreenVisibility()) {
                case -1000:
                    message += "- " + getString(R.string.notificationchannelsetpublic);
                    break;
                case -1:
                    message += "- " + getString(R.string.notificationchannelsetsecret);
                    break;
                case 0:
                    message += "- " + getString(R.string.notificationchannelsetprivate);
                    break;
            }
            message += getString(R.string.tailnotificationchannelalert);
            String TAG_CHANNEL = TAG_MANAGER.concat(" CHANNEL Id: " + notificationChannel.getId());
            TAG_CHANNEL = TAG_CHANNEL.concat(" Importance: " + notificationChannel.getImportance());
            TAG_CHANNEL = TAG_CHANNEL.concat(" Screen Visibility: " + notificationChannel.getLockscreenVisibility());
            TAG_CHANNEL = TAG_CHANNEL.concat(" Show Badge: " + notificationChannel.canShowBadge());
            TAG_CHANNEL = TAG_CHANNEL.concat(" ByPass Dnd: " + notificationChannel.canBypassDnd());
            TAG_CHANNEL = TAG_CHANNEL.concat(" Should Vibrate: " + notificationChannel.shouldVibrate());
            Log.i(TAG, TAG_CHANNEL);
            builder.setMessage(HtmlCompat.fromHtml(message, 0)).setTitle(R.string.notificationchanneltitle);
            builder.setPositiveButton(
                R.string.iunderstand,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.i("D-SELECTOR\t", "LinphoneLauncherActivity - onCheckNotificationChannel -> Ignore Settings");
                        checkNextPermission();
                        dialogInterface.dismiss();
                    }
                });
            builder.setNeutralButton(
                R.string.openpermission,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Opens this channel's own settings page through the package and channel
                        // id extras; onActivityResult continues with checkBatteryOptimization.
                        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getApplicationContext().getPackageName())
                                .putExtra(Settings.EXTRA_CHANNEL_ID, VideoEntryFirebaseMessagingService.CHANNEL_ID_AUDIO);
                        startActivityForResult(intent, 401);
                        dialogInterface.dismiss();
                    }
                });
            builder.setCancelable(false);
            builder.create().show();
        } else {
            checkBatteryOptimization();
        }
    }

    /**
     * First step of the settings chain: the dialog appears only on API 26+ when overlays are not
     * allowed; otherwise the flow goes straight to the notification channel step.
     */
    private void checkOverlayPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Settings.canDrawOverlays(this.getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            String message = getString(R.string.headappoverlayalert) + getString(R.string.appoverlayalert);
            message += "- " + getString(R.string.appoverlaynotsetalert);
            message += getString(R.string.tailpermissiondeniedalert);
            builder.setMessage(HtmlCompat.fromHtml(message, 0)).setTitle(R.string.appoverlaytitle);
            builder.setPositiveButton(
                R.string.iunderstand,
                (dialogInterface, i) ->
                    ignoreOverlaySettings(dialogInterface, i));
            builder.setNeutralButton(
                R.string.openpermission,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        // Code 400 makes onActivityResult continue with checkNotificationChannel
                        // once the overlay settings screen closes.
                        startActivityForResult(intent, 400);
                        dialogInterface.dismiss();
                    }
                });
            builder.setCancelable(false);
            builder.create().show();
        } else {
            checkNotificationChannel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (CallManager.REQUEST_WIZARD == requestCode) {
            // "Manual setup" in the wizard: the dashboard opens the settings, for the account
            LinphonePreferencesActivity.openSettings |= 554 == resultCode;
            proceedWithSettingUpLinphoneInteractor("OnActivityResult");
        }
        if (CallManager.REQUEST_DISCLAIMER == requestCode) {
            Log.i("D-SELECTOR\t", "LinphoneLauncherActivity - onActivityResult -> Exit from Disclaimer");
            checkOverlayPermission();
        }
        if (400 == requestCode) {
            Log.i("D-SELECTOR\t", "LinphoneLauncherActivity - onActivityResult -> Exit from Settings");
            checkNotificationChannel();
        }
        if (401 == requestCode) {
            Log.i("D-SELECTOR\t", "LinphoneLauncherActivity - onActivityResult -> Exit from Notifications");
            checkBatteryOptimization();
        }
        if (402 == requestCode) {
            Log.i("D-SELECTOR\t", "LinphoneLauncherActivity - onActivityResult -> Exit from Optimization");
            checkNextPermission();
        }
        if (200 == requestCode) {
            Log.i("D-SELECTOR\t", "LinphoneLauncherActivity - onActivityResult -> Exit from Android Settings");
            // Rebuilds the queue so permissions granted in app settings are not asked again.
            collectRequiredPermissions();
            checkNextPermission();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "OnCreate");
        super.onCreate(savedInstanceState);
        VideoEntryFirebaseMessagingService.unregisterScreenFlipReceiver();
        // Collect permission(s) to asks on startup if needed
        collectRequiredPermissions();

        this.setContentView(R.layout.launcher);
        language = Locale.getDefault().getLanguage();
        language.equals("it");
        interactor = VideoEntryApp.getLinphoneInteractor();
        checkNextPermission();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Detaching the listener keeps a later ready signal from starting LinphoneActivity out of
        // a destroyed launcher.
        if (interactor != null) {
            interactor.setOnReadyListener(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request comes back with empty arrays: neither granted nor refused, the
        // queue moves on.
        if (grantResults.length == 0) {
            checkNextPermission();
            return;
        }
        int nextMessage = 0;
        String permissionWaitingUserChoice = permissions[0];
        boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            deniedPermissions.add(permissionWaitingUserChoice);
            switch (requestCode) {
                case 0: // READ_PHONE_STATE
                    nextMessage = R.string.phonepermissiondeniedalert;
                    break;
                case 1: // RECORD_AUDIO
                    nextMessage = R.string.audiopermissiondeniedalert;
                    break;
                case 2: // CAMERA
                    nextMessage = R.string.camerapermissiondeniedalert;
                    break;
                case 3: // READ_EXTERNAL_STORAGE
                    nextMessage = R.string.storagepermissiondeniedalert;
                    break;
                case 5: // Network
                    nextMessage = R.string.networkpermissiondeniedalert;
                    break;
                case 6: // ACCESS_FINE_LOCATION
                    nextMessage = R.string.locationpermissiondeniedalert;
                    break;
                case 7: // ACCESS_BACKGROUND_LOCATION
                    nextMessage = R.string.bglocationpermissiondeniedalert;
                    break;
            }
            if (nextMessage > 0) deniedMessageIds.add(nextMessage);
        }
        checkNextPermission();
    }
}
