/*
 * Writes small dated files into the images and videos folders and then drives GallaryActivity and
 * ShowImages against them. The tests check listing order, switching tabs through the strip,
 * deleting and sharing the selection, opening a tapped image or video, and ShowImages' own share,
 * delete and missing-storage paths. Selection is made by calling the grid's long-press listener
 * directly.
 */
package com.norbevia.instalord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;

import com.norbevia.instalord.fragments.ImagesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GallaryActivityTest {
    /**
     * The same paths the fragments build from the root and folder names, written out literally.
     */
    final File images = new File(Environment.getExternalStorageDirectory(), "InstaLord/Images");
    final File videos = new File(Environment.getExternalStorageDirectory(), "InstaLord/Videos");

    /** Saves files named 0..count-1 in the folder, the higher the newer. */
    private File[] save(File folder, String extension, int count) throws Exception {
        // Storage is marked mounted first, since the last test shows that unmounted storage makes
        // ShowImages report an error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder.mkdirs();
        File[] files = new File[count];
        for (int i = 0; i < count; i++) {
            files[i] = new File(folder, i + extension);
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                // One byte each: the files exist and differ, but they are not real images or
                // videos.
                out.write(new byte[]{(byte) i});
            }
            // Each file is one minute (60000 ms) newer than the one before, so a newest-first list
            // of three is 2, 1, 0.
            files[i].setLastModified(1000000000000L + i * 60000L);
        }
        return files;
    }

    private static GridView grid(ImagesFragment fragment) {
        return (GridView) fragment.getView();
    }

    private static void longPress(ImagesFragment fragment, int position) {
        // Calls the grid's listener directly with a null view, since only the position is used.
        grid(fragment).getOnItemLongClickListener().onItemLongClick(grid(fragment), null, position, position);
    }

    @Test
    public void tabsListTheSavedFilesAndTheStripSwitchesPages() throws Exception {
        save(images, ".jpg", 3);
        save(videos, ".mp4", 2);
        GallaryActivity activity = Robolectric.buildActivity(GallaryActivity.class).setup().get();
        assertEquals(3, grid(activity.imagesFragment).getCount());
        // Position 0 is the newest file, 2.jpg.
        assertEquals("2.jpg", ((File) grid(activity.imagesFragment).getItemAtPosition(0)).getName());
        assertEquals(2, grid(activity.videosFragment).getCount());
        // Clicking strip child 1 moves the pager to page 1, and moving the pager back selects
        // strip child 0, so the two stay in step both ways.
        activity.tabStrip.getChildAt(1).performClick();
        assertEquals(1, activity.viewPager.getCurrentItem());
        activity.viewPager.setCurrentItem(0);
        assertTrue(activity.tabStrip.getChildAt(0).isSelected());
    }

    @Test
    public void selectedImagesAndVideosAreDeleted() throws Exception {
        File[] saved = save(images, ".jpg", 3);
        File[] clips = save(videos, ".mp4", 2);
        GallaryActivity activity = Robolectric.buildActivity(GallaryActivity.class).setup().get();
        assertFalse(GallaryActivity.deleteItem.isVisible());
        // Positions 0, 1 and 2 are 2.jpg, 1.jpg and 0.jpg; the second press on position 2
        // unselects 0.jpg, leaving 2.jpg and 1.jpg selected.
        longPress(activity.imagesFragment, 0);
        longPress(activity.imagesFragment, 1);
        longPress(activity.imagesFragment, 2);
        longPress(activity.imagesFragment, 2);
        assertTrue(GallaryActivity.deleteItem.isVisible() && GallaryActivity.shareItem.isVisible());
        activity.onOptionsItemSelected(GallaryActivity.deleteItem);
        // Only saved[0], the unselected 0.jpg, is left, and the grid reloads to one tile with the
        // selection cleared, which hides delete again.
        assertEquals(Arrays.asList(saved[0]), Arrays.asList(images.listFiles()));
        assertEquals(1, grid(activity.imagesFragment).getCount());
        assertFalse(GallaryActivity.deleteItem.isVisible());

        // Moving to the videos tab lets that fragment drive the menu items.
        activity.viewPager.setCurrentItem(1);
        // In newest-first order position 1 is 0.mp4, so clips[1] is left.
        longPress(activity.videosFragment, 1);
        activity.onOptionsItemSelected(GallaryActivity.deleteItem);
        assertEquals(Arrays.asList(clips[1]), Arrays.asList(videos.listFiles()));
    }

    @Test
    public void selectedImagesAndVideosAreShared() throws Exception {
        File[] saved = save(images, ".jpg", 2);
        File[] clips = save(videos, ".mp4", 1);
        GallaryActivity activity = Robolectric.buildActivity(GallaryActivity.class).setup().get();
        longPress(activity.imagesFragment, 0);
        longPress(activity.imagesFragment, 1);
        activity.onOptionsItemSelected(GallaryActivity.shareItem);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Positions 0 and 1 are saved[1] and saved[0], and the stream list keeps the order in
        // which they were selected.
        assertEquals(Arrays.asList(Uri.fromFile(saved[1]), Uri.fromFile(saved[0])), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        activity.viewPager.setCurrentItem(1);
        longPress(activity.videosFragment, 0);
        activity.onOptionsItemSelected(GallaryActivity.shareItem);
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With only mp4 files selected, the share type is video/mp4.
        assertEquals("video/mp4", share.getType());
        assertEquals(Arrays.asList(Uri.fromFile(clips[0])), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void tappedImageOpensShowImagesThereAndVideoPlays() throws Exception {
        File[] saved = save(images, ".jpg", 3);
        save(videos, ".mp4", 1);
        PostServer.forgetFileProviderRoots();
        GallaryActivity activity = Robolectric.buildActivity(GallaryActivity.class).setup().get();
        // Tapping position 1 (1.jpg) passes pos 1; ShowImages titles it "2/3", a one-based index
        // over three files.
        grid(activity.imagesFragment).performItemClick(null, 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("pos", 0));
        ShowImages show = Robolectric.buildActivity(ShowImages.class, open).setup().get();
        assertEquals("2/3", show.getSupportActionBar().getTitle().toString());
        // The shown file is saved[1], so both screens list the files in the same newest-first
        // order.
        assertEquals(saved[1], show.imageFiles[show.viewPager.getCurrentItem()]);
        show.viewPager.setCurrentItem(2);
        assertEquals("3/3", show.toolbar.getTitle().toString());

        grid(activity.videosFragment).performItemClick(null, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", play.getType());
        // The video goes out as a content URI under the package name plus ".provider".
        assertEquals("com.norbevia.instalord.provider", play.getData().getAuthority());
    }

    @Test
    public void showImagesSharesAndDeletesTheCurrentImage() throws Exception {
        File[] saved = save(images, ".jpg", 2);
        // With two files, pos 1 in newest-first order is saved[0].
        ShowImages show = Robolectric.buildActivity(ShowImages.class, new Intent().putExtra("pos", 1)).setup().get();
        shadowOf(show).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(show).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(saved[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Deleting the current image removes it, rebuilds the pager with one page titled 1/1 and
        // keeps the screen open; deleting the last image finishes it.
        shadowOf(show).clickMenuItem(R.id.action_delete);
        assertFalse(saved[0].exists());
        assertEquals(1, show.viewPager.getAdapter().getCount());
        assertEquals("1/1", show.toolbar.getTitle().toString());
        assertFalse(show.isFinishing());
        shadowOf(show).clickMenuItem(R.id.action_delete);
        assertFalse(saved[1].exists());
        assertTrue(show.isFinishing());
    }

    @Test
    public void showImagesWithoutStorageSaysSo() {
        // Storage is set to unmounted before the screen is created, and the screen then reports it
        // in a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Robolectric.buildActivity(ShowImages.class).setup();
        assertEquals("Error! No SD CARD found!", ShadowToast.getTextOfLatestToast());
    }
}
