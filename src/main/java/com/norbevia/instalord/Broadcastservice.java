/*
 * The clipboard listener and the close receiver are attached in onCreate and detached in
 * onDestroy, so the service reacts only between those two calls. A matching copy is written to
 * preferences first and then passed to showNotification. Every notification uses the one fixed id,
 * so a later link replaces the earlier notification instead of adding a second. onStartCommand
 * does no work itself; it only asks to be restarted.
 */
package com.norbevia.instalord;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Sticky service that watches the clipboard while it runs. A copied text that contains
 * "instagram" is stored in the "appstart" preferences (flag=1, link) and announced by a
 * notification whose tap opens MainActivity with the same extras; "close_notification" removes
 * that notification.
 */
public class Broadcastservice extends Service {
    /**
     * Shared by showNotification and the close receiver; both must use the same id for the cancel
     * to reach the posted notification.
     */
    static final int NOTIFICATION_ID = 1111;
    ClipboardManager clipboardManager;

    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            // The listener gets no data, so the current clip is read again from the manager on
            // every change.
            ClipData clip = clipboardManager.getPrimaryClip();
            // Empty clipboards, clips with no items and non-text items are ignored, which also
            // keeps toString below from running on null.
            if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
                return;
            }
            String link = clip.getItemAt(0).getText().toString();
            if (link.contains("instagram")) {
                SharedPreferences.Editor editor = getSharedPreferences("appstart", MODE_PRIVATE).edit();
                editor.putInt("flag", 1);
                editor.putString("link", link);
                // commit writes synchronously, so the link is stored before the notification that
                // points to it appears.
                editor.commit();
                showNotification(link);
            }
        }
    };

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null lets callers start the service but not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(clipListener);
        registerReceiver(closeReceiver, new IntentFilter("close_notification"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then attaches the listener again.
        return START_STICKY;
    }

    private void showNotification(String link) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("flag", 1);
        intent.putExtra("link", link);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent whose extras each
        // new link overwrites, so a tap opens the latest link.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Tap to download the copied post")
                .setSmallIcon(R.drawable.ic_instagram)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onDestroy() {
        // Detaching both here means a destroyed service stores no more links and posts no more
        // notifications.
        clipboardManager.removePrimaryClipChangedListener(clipListener);
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
