/*
 * Drives Broadcastservice through Robolectric's clipboard, notification manager and preferences.
 * The tests cover the path from a matching copy to stored preferences, a notification and its
 * cancel, check that a destroyed service ignores copies, and check that the boot receiver starts
 * the service.
 */
package com.norbevia.instalord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class BroadcastserviceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void copiedInstagramLinkIsStoredAndAnnouncedUntilClosed() {
        Robolectric.buildActivity(MainActivity.class).setup();
        PostServer.runService(Broadcastservice.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "just some text"));
        // A copy without the word is the negative case: nothing is posted.
        assertEquals(0, notifications.size());

        String link = "https://www.instagram.com/p/abc/";
        clipboard.setPrimaryClip(ClipData.newPlainText("link", link));
        SharedPreferences appstart = app.getSharedPreferences("appstart", 0);
        // The default 0 tells a missing flag apart from the stored 1.
        assertEquals(1, appstart.getInt("flag", 0));
        assertEquals(link, appstart.getString("link", null));
        Notification notification = notifications.getAllNotifications().get(0);
        // The title comes from R.string.app_name, so this checks that resource value too.
        assertEquals("InstaLord", notification.extras.getString(Notification.EXTRA_TITLE));
        // The pending intent's saved intent must carry the same flag and link as the preferences,
        // so a tap reopens MainActivity on the copied post.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("flag", 0));
        assertEquals(link, tap.getStringExtra("link"));

        app.sendBroadcast(new Intent("close_notification"));
        // The broadcast is delivered on the main looper, which must be idled before the cancel
        // shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
    }

    @Test
    public void destroyedServiceNoLongerListens() {
        // create attaches the listener and destroy detaches it, so the copy made afterwards must
        // leave no link and no notification.
        Robolectric.buildService(Broadcastservice.class).create().startCommand(0, 1).destroy();
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.instagram.com/p/abc/"));
        assertNull(app.getSharedPreferences("appstart", 0).getString("link", null));
        assertEquals(0, notifications.size());
    }

    @Test
    public void onbootStartsTheService() {
        // Onboot is called directly with the boot action; the next service the shadow application
        // recorded as started must be Broadcastservice.
        new Onboot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Broadcastservice.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
