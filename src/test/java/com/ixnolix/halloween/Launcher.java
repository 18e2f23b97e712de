/*
 * Drives the app under Robolectric and prints the visible text of each screen as an indented
 * outline. launch queues the ad answer on a MockWebServer, sends the activity's OkHttp client
 * there, and waits until the call ends and the main looper is idle. press and find locate a view
 * by its exact text, searching an open dialog first. print walks the views and expands adapter
 * rows, and describe turns intents into one line, including a chooser's target. StartActivityTest
 * reuses launch, press and openDialog.
 */
package com.ixnolix.halloween;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric, as Android's launcher would, and prints what its screens show.
 * Not a test: surefire's name patterns leave it out, and it runs only when named:
 * mvn -q test -Dtest=Launcher -Dad=AD.json -Dpress="OK,Start prank call"
 * The ad request is answered by a local MockWebServer with the named file (no ad without one).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Launches StartActivity, its ad request answered by body (HTTP 404 when null), and waits for the answer. */
    static ActivityController<StartActivity> launch(MockWebServer server, String body) throws Exception {
        // The server answers requests in queue order, so each launch queues the answer for the
        // next request it receives.
        server.enqueue(body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body));
        // Keeps the requested path and query but sends them to the local server; for example, path
        // /ads with query id=5 goes to the mock as /ads?id=5.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            return chain.proceed(chain.request().newBuilder()
                    .url(server.url(url.encodedPath() + "?" + url.encodedQuery())).build());
        }).build();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Assigned before setup() runs create, start and resume, so code in those callbacks
        // already sees the rerouted client.
        controller.get().client = client;
        controller.setup();
        // OkHttp runs calls on its own dispatcher threads, so this polls until none is running;
        // idling the main looper afterwards runs the tasks queued to it meanwhile.
        while (client.dispatcher().runningCallsCount() > 0)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Returns the latest dialog only while it still shows, so a dismissed dialog counts as none,
     * as does the case where no dialog was ever made.
     */
    static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Clicks the view that shows text, in the open dialog or else on the screen. */
    static void press(Activity screen, String text) {
        Dialog dialog = openDialog();
        // While a dialog is open, only its window is searched, so text on the screen beneath it
        // can't be pressed until the dialog closes.
        View view = find((dialog != null ? dialog.getWindow() : screen.getWindow()).getDecorView(), text);
        if (view == null)
            throw new IllegalArgumentException("Nothing shows \"" + text + "\"");
        // performClick runs the listener at once; idling then runs anything the listener posted to
        // the main thread.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that checks a view before its children and matches the whole text
     * exactly; the first match in child order wins.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void print(View view, String indent) {
        // Returning here skips the whole subtree, so a hidden or gone container prints nothing
        // inside it.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Buttons are TextViews, so their labels print too, and those labels are the names that
        // press accepts.
        if (view instanceof TextView && ((TextView) view).length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        // Rows are built straight from the adapter and printed two spaces deeper, which covers
        // every item rather than only the laid-out rows.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++)
                print(list.getAdapter().getView(i, null, list), indent + "  ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    private static void print(Activity screen) {
        // Adds " (finished)" once the screen has called finish(), for example after starting the
        // call list.
        System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
        print(screen.getWindow().getDecorView(), "  ");
        Dialog dialog = openDialog();
        if (dialog != null) {
            System.out.println("-- dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    /**
     * Joins the parts that are present with single spaces, and recurses into a chooser's wrapped
     * intent, so a share chooser reads as its chooser action, then "of", then the send action,
     * type and text; trim removes the leading space left when the action is null.
     */
    private static String describe(Intent intent) {
        Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return ((intent.getAction() == null ? "" : intent.getAction())
                + (intent.getDataString() == null ? "" : " " + intent.getDataString())
                + (intent.getComponent() == null ? "" : " " + intent.getComponent().getShortClassName())
                + (intent.getType() == null ? "" : " " + intent.getType())
                + (intent.getStringExtra(Intent.EXTRA_TEXT) == null ? "" : " " + intent.getStringExtra(Intent.EXTRA_TEXT))
                + (chosen == null ? "" : " of " + describe(chosen))).trim();
    }

    @Test
    public void start() throws Exception {
        // The ad property names a file whose contents become the ad answer; without it the server
        // answers 404.
        String ad = System.getProperty("ad");
        MockWebServer server = new MockWebServer();
        Activity screen = launch(server, ad == null ? null : new String(Files.readAllBytes(Paths.get(ad)))).get();
        // Runs main-thread tasks scheduled up to one second ahead, the same wait StartActivityTest
        // uses before it looks for the rating prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print(screen);
        // Labels are pressed in order; empty entries are skipped, including the single empty one
        // that split returns when the press property is absent.
        for (String text : System.getProperty("press", "").split(",")) {
            if (text.isEmpty())
                continue;
            System.out.println(">> press " + text);
            press(screen, text);
            // getNextStartedActivity removes the intent it returns, so each start is reported
            // once.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                System.out.println(">> started " + describe(started));
                // Robolectric only records starts, so an intent naming a component is built and
                // set up here as the new screen; implicit intents such as store links or choosers
                // are printed but leave the screen unchanged.
                if (started.getComponent() != null)
                    screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                            .asSubclass(Activity.class), started).setup().get();
            }
            print(screen);
        }
        server.shutdown();
    }
}
