/*
 * Robolectric tests that launch StartActivity through Launcher.launch with a chosen ad answer,
 * then check what it shows, stores and starts. They cover the banner and the default calls, the
 * path to the call list, when an ad dialog appears and what its OK does, the rating prompt, and
 * sharing. Robolectric gives each test a fresh application with empty preferences and database,
 * while a test that launches more than once sees the state left by its earlier launches.
 */
package com.ixnolix.halloween;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void shutDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds the ad answer; for example, ad("x", 1, true) gives {"package":"x","message":"Get
     * it","force":1,"result":true}, and the ad tests vary package, force and result.
     */
    private static String ad(String packageID, int force, boolean result) {
        return "{\"package\":\"" + packageID + "\",\"message\":\"Get it\",\"force\":" + force + ",\"result\":" + result + "}";
    }

    private Activity launch(String body) throws Exception {
        return Launcher.launch(server, body).get();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launchShowsStartScreenAndStoresDefaultCallsOnce() throws Exception {
        Activity screen = launch(null);
        // The banner view is added at runtime as the first child of layAdMob.
        assertTrue(((LinearLayout) screen.findViewById(R.id.layAdMob)).getChildAt(0) instanceof AdView);
        // After a second launch there are still 11 calls while the counter reaches 2, so the
        // default calls are stored only on the first launch.
        launch(null);
        try (Cursor calls = new MySQLiteHelper(app).getAllCallItems()) {
            assertEquals(11, calls.getCount());
        }
        assertEquals(2, GamePreferences.restoreNumGameLaunch(app));
    }

    @Test
    public void startPrankCallOpensTheListOfStoredCalls() throws Exception {
        Activity screen = launch(null);
        Launcher.press(screen, "Start prank call");
        Intent started = nextStarted();
        assertEquals(CreateOrChooseCallActivity.class.getName(), started.getComponent().getClassName());
        // Opening the call list also finishes the start screen.
        assertTrue(screen.isFinishing());

        // The recorded intent is given to a freshly built activity, because Robolectric does not
        // start it.
        ListAdapter list = Robolectric.buildActivity(CreateOrChooseCallActivity.class, started).setup().get().getListAdapter();
        assertEquals(11, list.getCount());
        // Rows follow _id order: the first stored call is named Unknown, and the eleventh has
        // number +031545541.
        assertEquals("Unknown", ((TextView) list.getView(0, null, null).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("+031545541", ((TextView) list.getView(10, null, null).findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void forcedAdOkOpensStoreStoresDateAndFinishes() throws Exception {
        // With force 1 and result true the message shows in a dialog; OK opens the store page for
        // the named package, stores a nonzero time and finishes the screen.
        Activity screen = launch(ad("com.other.app", 1, true));
        assertEquals("Get it", ((TextView) Launcher.openDialog().findViewById(android.R.id.message)).getText().toString());
        Launcher.press(screen, "OK");
        assertEquals("market://details?id=com.other.app", nextStarted().getDataString());
        assertNotEquals(0, GamePreferences.restoreLastDateAdShown(app).getTime());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void adRulesOnResultAndSpacing() throws Exception {
        // With result false no dialog shows, even when forced.
        launch(ad("com.other.app", 1, false));
        assertNull(Launcher.openDialog());

        // With force 0, OK leaves the screen open, and an immediate relaunch shows no dialog, so
        // an unforced ad is held back after one has just been shown.
        Activity screen = launch(ad("com.other.app", 0, true));
        Launcher.press(screen, "OK");
        assertFalse(screen.isFinishing());
        launch(ad("com.other.app", 0, true));
        assertNull(Launcher.openDialog());
    }

    @Test
    public void adRulesOnInstalledPackages() throws Exception {
        // An ad for a package the package manager lists as installed shows no dialog, while an ad
        // naming this app's own package still does.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.other.app";
        shadowOf(app.getPackageManager()).installPackage(installed);
        launch(ad("com.other.app", 1, true));
        assertNull(Launcher.openDialog());

        launch(ad(app.getPackageName(), 1, true));
        assertNotNull(Launcher.openDialog());
    }

    @Test
    public void badAnswersShowNoAd() throws Exception {
        // Malformed JSON shows no dialog and leaves the screen open; a 404 and an empty body also
        // show none.
        Activity screen = launch("{");
        assertNull(Launcher.openDialog());
        assertFalse(screen.isFinishing());
        launch(null);
        assertNull(Launcher.openDialog());
        launch("");
        assertNull(Launcher.openDialog());
    }

    /**
     * Seeds the launch count and rating flag, launches once, runs one second of main-thread time,
     * and returns the prompt's rating bar, or null when no dialog is open.
     */
    private RatingBar ratePrompt(int numLaunches, boolean isFiveStar) throws Exception {
        GamePreferences.saveNumGameLaunch(app, numLaunches);
        GamePreferences.saveIsFiveStarRating(app, isFiveStar);
        launch(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return Launcher.openDialog() == null ? null : (RatingBar) Launcher.openDialog().findViewById(R.id.ratingBar);
    }

    @Test
    public void fifthLaunchPromptsAndFiveStarsOpensStore() throws Exception {
        // A stored count of 4 makes this the fifth launch, which prompts; five stars opens this
        // app's store page, stores the flag and closes the dialog.
        ratePrompt(4, false).setRating(5);
        assertEquals("market://details?id=com.ixnolix.halloween", nextStarted().getDataString());
        assertTrue(GamePreferences.restoreIsFiveStarRating(app));
        assertNull(Launcher.openDialog());
    }

    @Test
    public void ratePromptRules() throws Exception {
        // Three stars shows a thank-you toast, starts nothing and closes the dialog.
        ratePrompt(4, false).setRating(3);
        assertEquals("Thanks for rating your rating", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertNull(Launcher.openDialog());

        // No prompt on the sixth launch, and none on the seventh when a five-star rating is
        // already stored.
        assertNull(ratePrompt(5, false));
        assertNull(ratePrompt(6, true));
    }

    @Test
    public void shareStartsChooserWithStoreLink() throws Exception {
        // Share wraps an ACTION_SEND intent, whose text is this app's store link, in a chooser.
        Launcher.press(launch(null), "Share");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.ixnolix.halloween", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
