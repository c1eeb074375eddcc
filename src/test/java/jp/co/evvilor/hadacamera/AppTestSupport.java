package jp.co.evvilor.hadacamera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowChoreographer;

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
}
