/*
 * Checks what MainActivity and its neighbours start from the drawer, the toolbar menu and the
 * buttons on the main screen, comparing the intents recorded by the shadow activity. It also
 * checks that the guide stores its done flag so MainActivity does not relaunch it, and that the
 * about screen shows its texts and closes. Drawer tests must wait for the open animation, because
 * the items can only be clicked once the drawer is open.
 */
package com.norbevia.instalord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Opening animates over frames: each 16 ms step advances the clock and computeScroll moves the
     * drawer on, for up to 100 steps (1.6 s) before the assertion fails.
     */
    private static void waitUntilOpen(MainActivity activity) {
        for (int i = 0; i < 100 && !activity.drawer.isDrawerOpen(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.drawer.getDrawerLayout().computeScroll();
        }
        assertTrue(activity.drawer.isDrawerOpen());
    }

    /** What each drawer item, after the title, starts: a screen's class or a page's address. */
    private static final String[] STARTS = {
            "market://details?id=com.instagram.android",
            GallaryActivity.class.getName(),
            AppIntroductionActivity.class.getName(),
            "text/plain",
            "market://details?id=com.norbevia.instalord",
            "market://search?q=pub:Norbevia",
            "https://community.example/",
            AboutUsActivity.class.getName()};

    @Test
    public void eachDrawerItemStartsWhatItsListenerSays() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // android.R.id.home is the toolbar's navigation button, which opens the drawer here.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitUntilOpen(activity);
        RecyclerView list = activity.drawer.getRecyclerView();
        for (int i = 0; i < STARTS.length; i++) {
            // Item 0 is the title, hence i + 1; getPosition maps the item to its adapter position.
            int position = activity.drawer.getPosition(activity.drawer.getDrawerItems().get(i + 1));
            // The row has to be scrolled into view and laid out before
            // findViewHolderForAdapterPosition returns a holder to click.
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The share item starts a chooser; the intent it wraps is the actual send, which must
            // mention the app's package and whose type text/plain is the value STARTS holds.
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                started = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertTrue(started.getStringExtra(Intent.EXTRA_TEXT).contains("com.norbevia.instalord"));
            }
            // Reduces each intent to one string: the class name for a screen, the data URI for a
            // store or web page, and otherwise the MIME type.
            String what = started.getComponent() != null ? started.getComponent().getClassName()
                    : started.getData() != null ? started.getData().toString() : started.getType();
            assertEquals(STARTS[i], what);
            // Items that close the drawer are followed by opening it again, so the next row can be
            // clicked.
            if (!activity.drawer.isDrawerOpen()) {
                activity.drawer.openDrawer();
                waitUntilOpen(activity);
            }
        }
    }

    @Test
    public void toolbarMenuOpensGalleryAndInstalledInstagram() {
        // Installs a fake Instagram package with one launcher activity, so that a launch intent
        // for that package resolves under Robolectric.
        ActivityInfo launcher = new ActivityInfo();
        launcher.packageName = "com.instagram.android";
        launcher.name = "com.instagram.android.Main";
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = launcher.packageName;
        instagram.activities = new ActivityInfo[]{launcher};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(instagram);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(launcher.packageName);
        // This resolve info makes the launcher query for that package return the fake activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(main, new android.content.pm.ResolveInfo() {{
            activityInfo = launcher;
        }});
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_gallary));
        assertEquals(GallaryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.instagram));
        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // Opening Instagram also finishes MainActivity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishedGuideIsNotShownAgain() {
        AppIntroductionActivity intro = Robolectric.buildActivity(AppIntroductionActivity.class).setup().get();
        intro.findViewById(R.id.btn_done).performClick();
        assertTrue(intro.isFinishing());
        // With a default of true, this fails unless the guide really stored false.
        assertFalse(intro.getSharedPreferences(AppConstants.prefsName, 0).getBoolean("AppIntro", true));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains every started activity; with the flag stored, none may name a component, so no
        // screen such as the guide is started, while implicit intents are allowed.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            assertEquals(null, i.getComponent());
        }
    }

    @Test
    public void aboutShowsNameVersionAndEmail() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // Collects the TextViews that share a parent with the back button, in layout order, each
        // followed by '|'.
        ViewGroup screen = (ViewGroup) about.findViewById(R.id.btn_back).getParent();
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof TextView) {
                texts.append(((TextView) screen.getChildAt(i)).getText()).append('|');
            }
        }
        // The message argument prints the collected texts when the prefix does not match.
        assertTrue(texts.toString(), texts.toString().startsWith("InstaLord|Version 1.0|support@instalord.example|"));
        about.findViewById(R.id.btn_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void feedbackRateAndShareCardButtons() {
        // Lower-case values show the capitalising in the device line: the test expects a model
        // that already begins with the manufacturer to be used alone, with each word capitalised,
        // giving "Samsung Sm-G960".
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("samsung sm-G960");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.feedbackButton.performClick();
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@instalord.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Device :Samsung Sm-G960\n SystemVersion:35"));
        ShadowBuild.setManufacturer("lg");
        ShadowBuild.setModel("G6 thinq");
        // When the model does not begin with the manufacturer, the test expects the capitalised
        // manufacturer in front and the model left in its own case.
        assertEquals("Lg G6 thinq", MainActivity.getDeviceModel());
        activity.rateButton.performClick();
        assertEquals("market://details?id=com.norbevia.instalord", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.shareCard.performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.norbevia.instalord"));
    }
}
