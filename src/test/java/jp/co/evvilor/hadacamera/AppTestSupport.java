package jp.co.evvilor.hadacamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import stubs.server.ApiServer;

/** Helpers the app's tests share: running the main looper while worker threads answer, and reading dialogs. */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Frames then come only as the clock advances: the launch screen's blinking never ends, and an
     * auto-advancing clock would keep the looper busy for ever. Call before the activity starts.
     */
    static void pauseFrames() {
        ShadowChoreographer.setPaused(true);
        forgetEarlierReceivers();
    }

    /**
     * LocalBroadcastManager keeps one instance in a static field, which outlives a test here; the
     * activities of an earlier test stay registered in it and would take this test's API results.
     */
    private static void forgetEarlierReceivers() {
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Advances the clock frame by frame, so that view animations run as long as the time given. */
    static void runFor(long ms) {
        long frame = ShadowChoreographer.getFrameDelay().toMillis() + 1;
        for (long t = 0; t < ms; t += frame) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frame));
        }
    }

    /** Runs the main looper frame by frame while worker threads answer, until the condition holds. */
    static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            runFor(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The arguments of the CustomDialogFragment the activity shows, or null. */
    static Bundle shownDialog(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CustomDialogFragment && fragment.isAdded()) {
                return fragment.getArguments();
            }
        }
        return null;
    }

    static String dialogText(FragmentActivity activity) {
        Bundle args = shownDialog(activity);
        return args == null ? null : args.getString("dialog_title") + "\n" + args.getString("dialog_message");
    }

    /** Starts LaunchActivity (frames paused) with the given intent, or a plain launch when null. */
    static LaunchActivity startLaunch(Intent intent) {
        pauseFrames();
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
    }

    /** Taps the launch screen, as the user does to go on from the splash. */
    static void tapLaunch(LaunchActivity activity) {
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Runs the looper until the app starts an activity, and returns that intent. */
    static Intent nextStartedActivity(long timeoutMs) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }

    /** Starts an activity the app asked for, as the device would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks a view after the app's 500 ms guard against repeated taps (CommonUtility.isTapAllowed). */
    static void tap(View view) throws InterruptedException {
        Thread.sleep(550);
        view.performClick();
        runFor(100);
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE or _NEGATIVE) of the dialog the activity shows. */
    static void pressDialogButton(FragmentActivity activity, int which) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CustomDialogFragment && fragment.isAdded()) {
                ((AlertDialog) ((CustomDialogFragment) fragment).getDialog()).getButton(which).performClick();
                runFor(100);
                return;
            }
        }
        throw new AssertionError("no dialog shown");
    }

    /** Starts the app as a user who agreed to the given terms version, and follows it to Home. */
    static NavigationActivity startAtHome(String agreedTermsVersion) throws ClassNotFoundException {
        ((CommonUtility) RuntimeEnvironment.getApplication()).setAgreementVer(agreedTermsVersion);
        tapLaunch(startLaunch(null));
        NavigationActivity nav = follow(nextStartedActivity(10000));
        idleUntil(() -> nav.getNowFragment() instanceof HomeFragment, 10000);
        return nav;
    }

    /** The action bar's menu, as the screen now shows it. */
    static Menu actionBarMenu(Activity activity) {
        runFor(50);
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** Taps an action-bar item, after the app's guard against repeated taps as tap() does. */
    static void tapMenuItem(Activity activity, int itemId) throws InterruptedException {
        Menu menu = actionBarMenu(activity);
        Thread.sleep(550);
        menu.performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses and releases the back key. */
    static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the API stand-in serving the given terms file text (version on the first line), or its own terms when null. */
    static ApiServer startServer(String terms) throws IOException {
        ApiServer server;
        if (terms == null) {
            server = new ApiServer(0);
        } else {
            Path file = Files.createTempFile("terms", ".txt");
            file.toFile().deleteOnExit();
            Files.write(file, terms.getBytes(StandardCharsets.UTF_8));
            server = new ApiServer(0, file);
        }
        server.start();
        return server;
    }

    /** Starts the API stand-in as the server the app keeps in remarks3. */
    static ApiServer startAppServer(String terms) throws IOException {
        ApiServer server = startServer(terms);
        ((CommonUtility) RuntimeEnvironment.getApplication()).setPermanentRemarks3(server.getBaseUrl());
        return server;
    }
}
