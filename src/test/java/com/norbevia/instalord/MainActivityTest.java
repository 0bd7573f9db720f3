package com.norbevia.instalord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a fresh external storage folder, so these folders start empty
     * and a test can count saved files exactly.
     */
    final File images = new File(Environment.getExternalStorageDirectory(), "InstaLord/Images");
    final File videos = new File(Environment.getExternalStorageDirectory(), "InstaLord/Videos");
    /**
     * Set by start() or directly by a test; stays null in tests that never talk to the network.
     */
    PostServer server;

    @After
    public void stopServer() {
        // Null when the test built no server. Stopping also counts down release, so no handler
        // thread stays blocked on a slow path.
        if (server != null) {
            server.stop();
        }
    }

    private MainActivity start(String path) throws Exception {
        server = new PostServer();
        // setup() carries the activity through create, start and resume, so loading begins with
        // this intent's link and flag of 1.
        Intent intent = new Intent(app, MainActivity.class).putExtra("flag", 1).putExtra("link", server.url(path));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity loadPhoto() throws Exception {
        final MainActivity activity = start("/instagram/p/photo");
        PostServer.waitFor(() -> activity.instaImageView.getVisibility() == View.VISIBLE);
        // Advances the main looper's clock by 700 ms, so delayed posts queued after the image
        // appears run before the caller asserts on the option cards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        return activity;
    }

    private MainActivity downloadVideo() throws Exception {
        final MainActivity activity = start("/instagram/p/video");
        // The progress layout showing means the activity has asked for DownloadService. runService
        // then runs that recorded start, and the play button marks the finished download.
        PostServer.waitFor(() -> activity.progressLayout.getVisibility() == View.VISIBLE);
        PostServer.runService(DownloadService.class);
        PostServer.waitFor(() -> activity.playButton.getVisibility() == View.VISIBLE);
        return activity;
    }

    private static Intent chosen(Context context) {
        // getNextStartedActivity consumes each start, so two calls in a row read the share chooser
        // and then the repost chooser.
        Intent chooser = shadowOf((Application) context.getApplicationContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void startsWithToolbarDrawerFoldersAndIntro() {
        // No extras and no stored flag, so the activity takes its first-run path.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.drawer.getDrawerLayout());
        assertTrue(images.isDirectory());
        assertTrue(videos.isDirectory());
        Intent intent;
        // Skips implicit starts, which have no component, until the explicit intro start. If that
        // start never comes, intent becomes null and the test fails.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent.getComponent() == null);
        assertEquals(AppIntroductionActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void photoPostHandedInIsShownAndSaved() throws Exception {
        // The flag of 1 here is expected to be reset to 0 once the post has loaded, as the last
        // assertion checks.
        app.getSharedPreferences("appstart", 0).edit().putInt("flag", 1).commit();
        MainActivity activity = loadPhoto();
        assertEquals("tester", activity.username);
        assertNotNull(activity.instaImageView.getDrawable());
        File[] saved = images.listFiles();
        assertEquals(1, saved.length);
        // The name must be IMG_ followed by digits with a .jpg ending, and the file must be
        // non-empty, proving the fetched PNG was written.
        assertTrue(saved[0].getName().matches("IMG_\\d+\\.jpg") && saved[0].length() > 0);
        assertEquals(View.VISIBLE, activity.optionsLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.shareCard.getVisibility());
        assertEquals(View.VISIBLE, activity.rateCard.getVisibility());
        assertEquals(0, app.getSharedPreferences("appstart", 0).getInt("flag", 1));
    }

    @Test
    public void photoWithAOneWordDescriptionIsShown() throws Exception {
        // The short page's description is just "@tester", with no words before the username.
        final MainActivity activity = start("/instagram/p/short");
        PostServer.waitFor(() -> activity.instaImageView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void photoLinkAfterAVideoIsShownAndNotDownloaded() throws Exception {
        server = new PostServer();
        SharedPreferences appstart = app.getSharedPreferences("appstart", 0);
        // The link comes through preferences rather than the intent, so it is read when the
        // activity resumes.
        appstart.edit().putInt("flag", 1).putString("link", server.url("/instagram/p/video")).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        PostServer.waitFor(() -> activity.progressLayout.getVisibility() == View.VISIBLE);
        PostServer.runService(DownloadService.class);
        PostServer.waitFor(() -> activity.playButton.getVisibility() == View.VISIBLE);
        appstart.edit().putInt("flag", 1).putString("link", server.url("/instagram/p/photo")).commit();
        // Pausing and resuming makes the activity read the newly stored photo link, and the photo
        // must show even though a video finished just before.
        controller.pause().resume();
        PostServer.waitFor(() -> activity.instaImageView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void storedLinkLoadsOnlyWhenItIsInstagrams() throws Exception {
        server = new PostServer();
        // This path lacks "/instagram", so the link must be ignored and the text field left empty.
        app.getSharedPreferences("appstart", 0).edit().putInt("flag", 1).putString("link", server.url("/p/photo")).commit();
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", other.linkText.getText().toString());
        app.getSharedPreferences("appstart", 0).edit().putString("link", server.url("/instagram/p/photo")).commit();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PostServer.waitFor(() -> activity.instaImageView.getVisibility() == View.VISIBLE);
        assertEquals(0, app.getSharedPreferences("appstart", 0).getInt("flag", 1));
    }

    @Test
    public void videoPostIsDownloadedByTheService() throws Exception {
        MainActivity activity = downloadVideo();
        File[] saved = videos.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Video_\\d+\\.mp4"));
        // The saved file must equal the server's 40000-byte pattern byte for byte, so no part is
        // lost or duplicated.
        assertArrayEquals(server.video, Files.readAllBytes(saved[0].toPath()));
        assertEquals(100, activity.downloadProgressBar.getProgress());
        assertEquals("100%", activity.progressText.getText().toString());
        assertEquals("100/100", activity.outOfText.getText().toString());
        assertEquals(View.VISIBLE, activity.videoLayout.getVisibility());
        assertEquals(View.GONE, activity.progressLayout.getVisibility());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9997));
        // Once finished, no receiver for "update_progress" may remain registered.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.getIntentFilter().hasAction("update_progress"));
        }
    }

    @Test
    public void finishedVideoFetchesItsThumbnailOffTheMainThread() throws Exception {
        final MainActivity activity = start("/instagram/p/video");
        PostServer.waitFor(() -> activity.progressLayout.getVisibility() == View.VISIBLE);
        File file = new File(videos, "Video_1.mp4");
        // Writes the finished file directly, so only the final broadcast is under test.
        Files.write(file.toPath(), server.video);
        activity.thumbnailBitmap = null;
        // /slow.png holds back its second half until release, which fires after 5 seconds. An idle
        // that returns in under 4 seconds therefore proves the thumbnail fetch does not block the
        // main looper.
        Executors.newSingleThreadScheduledExecutor().schedule(server.release::countDown, 5, TimeUnit.SECONDS);
        long start = System.currentTimeMillis();
        app.sendBroadcast(new Intent("update_progress").putExtra("progress", 100).putExtra("path", file.getPath()).putExtra("thumb", server.url("/slow.png")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - start < 4000);
        assertEquals(View.VISIBLE, activity.playButton.getVisibility());
        // The bitmap arrives only after release, which shows it is set from the background fetch.
        PostServer.waitFor(() -> activity.thumbnailBitmap != null);
    }

    @Test
    public void playOpensTheSavedVideoThroughTheFileProvider() throws Exception {
        // FileProvider's static root cache would otherwise point at an earlier test's storage
        // folder.
        PostServer.forgetFileProviderRoots();
        MainActivity activity = downloadVideo();
        activity.playButton.performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals("content", play.getData().getScheme());
        assertEquals("com.norbevia.instalord.provider", play.getData().getAuthority());
        // The content URI path ends with the saved file name, so the player gets this video and no
        // other file.
        assertTrue(play.getData().getPath().endsWith(activity.videoFile.getName()));
    }

    @Test
    public void cancelStopsTheDownloadAndReturnsToTheLogo() throws Exception {
        // The slow page's video pauses halfway until release, which keeps the download running
        // mid-file for the cancel checks.
        final MainActivity activity = start("/instagram/p/slow");
        PostServer.waitFor(() -> activity.progressLayout.getVisibility() == View.VISIBLE);
        final DownloadService service = PostServer.runService(DownloadService.class);
        PostServer.waitFor(() -> activity.downloadProgressBar.getProgress() > 0);
        // Sharing while the download is unfinished must be refused with a toast.
        activity.shareLayout.performClick();
        assertEquals("Please wait while download is completed", ShadowToast.getTextOfLatestToast());
        activity.cancelLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download cancelled!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.logoLayout.getVisibility());
        assertEquals(View.GONE, activity.progressLayout.getVisibility());
        // The in-progress notification, id 3333, must be gone after cancelling.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3333));
        // Letting the server send the rest shows whether the cancelled task keeps writing. The
        // file staying shorter than 40000 bytes proves it stopped.
        server.release.countDown();
        PostServer.waitFor(() -> ((AsyncTask<?, ?, ?>) service.downloadTask).getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(new File(videos, activity.videoFileName).length() < server.video.length);
    }

    @Test
    public void restartWithoutIntentResumesTheSavedDownload() throws Exception {
        server = new PostServer();
        // Saved under "pref", as a download that was already underway would leave them.
        app.getSharedPreferences("pref", 0).edit().putString("url", server.url("/video.mp4")).putString("video_fname", "Video_resumed.mp4").commit();
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // A null intent is what Android passes when it restarts a sticky service, so the service
        // must fall back to the saved url and file name.
        service.onStartCommand(null, 0, 1);
        final File file = new File(videos, "Video_resumed.mp4");
        PostServer.waitFor(() -> file.length() == server.video.length);
        assertArrayEquals(server.video, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failedDownloadIsNotReportedAsFinished() throws Exception {
        final DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Nothing is saved under "pref" in this test, so the null-intent start has no url to
        // resume from.
        service.onStartCommand(null, 0, 1);
        PostServer.waitFor(() -> "Download failed!".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(shadowOf(app).getNextStoppedService());
        // A failed download must not broadcast "update_progress", which the activity would take as
        // progress.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse("update_progress".equals(sent.getAction()));
        }
    }

    @Test
    public void videoNameLeavingTheVideosFolderIsNotWritten() throws Exception {
        server = new PostServer();
        // "../escaped.mp4" would resolve into the InstaLord folder one level above Videos.
        Intent intent = new Intent(app, DownloadService.class).putExtra("url", server.url("/video.mp4")).putExtra("video_fname", "../escaped.mp4");
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        // Waits until the service stops, so the check below runs after any write could have
        // happened.
        PostServer.waitFor(() -> shadowOf(app).getNextStoppedService() != null);
        assertFalse(new File(videos.getParentFile(), "escaped.mp4").exists());
    }

    @Test
    public void shareAndRepostSendTheSavedPhoto() throws Exception {
        MainActivity activity = loadPhoto();
        activity.shareLayout.performClick();
        Intent share = chosen(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/JPEG", share.getType());
        // The stream is the file URI of the saved JPEG, and the missing package leaves every app
        // open to the chooser.
        assertEquals(Uri.fromFile(new File(images, activity.imageFileName)), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNull(share.getPackage());
        activity.repostLayout.performClick();
        // Repost sends the same content but restricts the target to the Instagram app package.
        assertEquals("com.instagram.android", chosen(activity).getPackage());
    }

    @Test
    public void shareAndRepostSendTheFinishedVideo() throws Exception {
        MainActivity activity = downloadVideo();
        activity.shareLayout.performClick();
        Intent share = chosen(activity);
        assertEquals("video/*", share.getType());
        // The stream points at the single file in the Videos folder, the one the service
        // downloaded.
        assertEquals(Uri.fromFile(videos.listFiles()[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));
        activity.repostLayout.performClick();
        assertEquals("com.instagram.android", chosen(activity).getPackage());
    }

    @Test
    public void deleteRemovesTheSavedFileAndShowsTheLogo() throws Exception {
        MainActivity activity = loadPhoto();
        // Deleting must remove the only saved image and return the screen to the logo.
        activity.deleteLayout.performClick();
        assertEquals(0, images.listFiles().length);
        assertEquals(View.VISIBLE, activity.logoLayout.getVisibility());
        assertEquals(View.GONE, activity.optionsLayout.getVisibility());
    }

    @Test
    public void shareBeforeLoadingAsksForAnInstagramImage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing loaded there is no file to share, so only a toast results.
        activity.shareLayout.performClick();
        assertEquals("Select image from Instagram", ShadowToast.getTextOfLatestToast());
    }
}
