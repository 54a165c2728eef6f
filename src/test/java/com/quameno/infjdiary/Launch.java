/*
 * Drives MainActivity under Robolectric from system properties: calendars seeds the calendar
 * provider, calls names a file of bridge messages, and ask decides how permissions are handled.
 * start registers the provider, inserts the calendars, may grant calendar permissions and builds
 * the activity. post then pushes each message through the WebView's androidBridge interface and
 * returns the last JavaScript the bridge evaluated. settle follows every post and every permission
 * answer, so work done on the plugin thread and the main looper has finished before the reply is
 * read. MainActivityTest reuses start and post.
 */
package com.quameno.infjdiary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.webkit.WebView;

import com.android.providers.calendar.CalendarProvider;
import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Runs the app in Robolectric, the Android host here, as README.md's "Start" says. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        // With no ask property both permissions are granted up front; with ask set nothing is
        // granted, and any prompt is answered yes only when ask is "yes" and denied otherwise.
        String ask = System.getProperty("ask");
        ActivityController<MainActivity> app = start(System.getProperty("calendars", "[]"), ask == null);
        // Each non-blank line is one whole message, and its reply is printed in file order;
        // without a calls property Paths.get receives null and throws.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank()) {
                System.out.println(post(app.get(), line, "yes".equals(ask)));
            }
        }
        app.destroy();
    }

    /** Registers the calendar stand-in, adds the calendars and starts MainActivity. */
    static ActivityController<MainActivity> start(String calendars, boolean granted) throws Exception {
        // The provider is registered before any insert and before the activity starts, so both the
        // seeding below and the plugin reach it.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        JSONArray list = new JSONArray(calendars);
        for (int i = 0; i < list.length(); i++) {
            JSONObject calendar = list.getJSONObject(i);
            ContentValues values = new ContentValues();
            // Every value goes in through getString, so 700 is stored as "700"; the provider's
            // INTEGER columns turn it back into a number by SQLite type affinity.
            for (String key : (Iterable<String>) calendar::keys) {
                values.put(key, calendar.getString(key));
            }
            RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values);
        }
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        }
        // setup carries the activity through create, start and resume, so the bridge and its
        // WebView exist before post is called.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts a message to the page's bridge, answers a permission prompt that it raises, and returns the last reply. */
    static String post(MainActivity activity, String message, boolean yes) throws InterruptedException {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
        settle(activity);
        // Only a permission request is answered; any other started activity is left alone.
        IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        if (prompt != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.intent.getAction())) {
            String[] permissions = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            // A new int array is all zeros, which is PERMISSION_GRANTED, so the yes branch only
            // needs to grant on the application; the no branch fills it with PERMISSION_DENIED.
            int[] results = new int[permissions.length];
            if (yes) {
                shadowOf(activity.getApplication()).grantPermissions(permissions);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            settle(activity);
        }
        // Only the last evaluation is returned, so if a call evaluates script several times, only
        // the final script is seen.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Waits for the plugin thread's queue, then runs what it handed to the main thread. */
    private static void settle(MainActivity activity) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued on the bridge's executor behind the plugin call, so when it
        // runs, the work queued before it has run.
        activity.getBridge().execute(done::countDown);
        // The await result is ignored: after 10 seconds the method carries on even if the queue
        // has not drained.
        done.await(10, TimeUnit.SECONDS);
        // Idling runs what the plugin posted to the main thread, such as the script that carries
        // the reply.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
