// The host's part for this app here: no Android device can be had, so Robolectric stands in for
// it. This launcher starts LaunchActivity as a device would (optionally with a custom URL),
// follows the activities the app starts, and writes what the screen shows under target/.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import jp.co.evvilor.hadacamera.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Run with: mvn test -Dtest=AppStart [-Durl=hadacameraapp://skinshoot?...] [-Dtap=true]
 * Writes target/screen.png (with the dialog shown over the screen, if any) and target/screen.txt
 * (the visible texts).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowChoreographer.setPaused(true);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        Activity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        activity = run(activity, 5000);
        if (Boolean.getBoolean("tap") && shownDialog() == null) { // a dialog would take the touch
            long now = SystemClock.uptimeMillis();
            activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
            activity = run(activity, 5000);
        }
        write(activity);
    }

    /** Runs the app for the given time, starting each activity it asks for as the device would. */
    private Activity run(Activity current, long ms) throws InterruptedException {
        long frame = ShadowChoreographer.getFrameDelay().toMillis() + 1;
        for (long t = 0; t < ms; t += frame) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frame));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current = startActivity(next);
            }
            Thread.sleep(5);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private Activity startActivity(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void write(Activity activity) throws Exception {
        File dir = new File("target");
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        clearAnimations(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = shownDialog();
        if (dialog != null) {
            // the dialog's own window, dimmed behind and centred over the screen as the device shows it
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            if ((attributes.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(255 * attributes.dimAmount), 0, 0, 0));
            }
            View top = dialog.getWindow().getDecorView();
            clearAnimations(top);
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
            out.println("[" + activity.getClass().getSimpleName() + "]");
            texts(root, out);
            if (dialog != null) {
                out.println("[dialog]");
                texts(dialog.getWindow().getDecorView(), out);
            }
        }
        System.out.println("screen: " + new File(dir, "screen.png").getAbsolutePath());
    }

    /** The dialog showing over the screen, or null. */
    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Animations have no frame clock in this host's drawing: each view is drawn as its animation leaves it. */
    private void clearAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clearAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void texts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
