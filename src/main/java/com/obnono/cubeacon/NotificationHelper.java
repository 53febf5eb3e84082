/*
 * Shows the SDK's status dialog and posts one status-bar notification per beacon transition. init
 * must have stored a context before sendBeaconEvent, which reads it; the dialog uses the context
 * passed to it. The notification's title and text are the app's default alert, and the subtext
 * names the transition and the beacon.
 */
package com.obnono.cubeacon;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Alerts of beacon events, as status-bar notifications, and the SDK's status dialog.
 */
class NotificationHelper {
    private static final String CHANNEL = "cubeacon";
    private static Context context;

    static void init(Context ctx) {
        context = ctx;
    }

    static void showStatusDialog(Context ctx, CBConstant.StatusLevel level, String msg) {
        if (msg == null) {
            // A null message falls back to a default text chosen by the level.
            msg = level == CBConstant.StatusLevel.ERROR
                    ? "Cubeacon service is not available for this app." : "Cubeacon service is ready.";
        }
        new AlertDialog.Builder(ctx).setTitle(level == CBConstant.StatusLevel.ERROR ? "Error" : "Cubeacon")
                .setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Posts the app's default alert for the beacon, with the beacon's name and the transition.
     */
    static void sendBeaconEvent(CBBeacon beacon, CBConstant.RegionTransition transition) {
        CBApp app = CBApp.getInstance();
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 and later need a channel. Creating it again on each call does not add a
            // second channel with the same id.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Beacons",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        // Falls back to a system icon when the app declares no icon (0).
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_more)
                .setContentTitle(app.defaultAlertTitle)
                .setContentText(app.defaultAlertMsg)
                .setSubText(String.format("%s %s", transition == CBConstant.RegionTransition.ENTERING
                        ? "Entering" : "Exiting", beacon.getName()))
                .setAutoCancel(true);
        // The id is the hash of the beacon id, so a later event of the same beacon replaces its
        // earlier notification; for example, the exit replaces the enter.
        manager.notify(beacon.getBeaconID().hashCode(), builder.build());
    }
}
