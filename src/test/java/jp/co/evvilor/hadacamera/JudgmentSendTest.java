/*
 * Tests the confirmation screen's send of two synthetic JPEGs, the send-completed screen, and the
 * care results that follow. setUp stores a camera ID and lands on Home against a fresh server.
 * Native graphics mode gives real pixels for JPEG encoding and for getPixel checks. Two further
 * tests cover the circular clip and font measuring of result views, and the error dialog when the
 * server is down at send time.
 */
package jp.co.evvilor.hadacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jp.co.evvilor.hadacamera.graph.CustomFontTypefaceSpan;
import stubs.server.ApiServer;

/** Sending both pictures from the confirmation screen, send completed, and the care results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JudgmentSendTest {

    private ApiServer server;
    private NavigationActivity nav;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startAppServer("1\n規約本文");
        CommonUtility comm = (CommonUtility) RuntimeEnvironment.getApplication();
        comm.setCameraId("QX7Z00K9M2P4R6T8");
        nav = AppTestSupport.startAtHome("1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A skin-coloured picture with darker dots, as JPEG. */
    private static byte[] jpeg(int skin, int dot) {
        // Dots every 60 px from x 20 and every 50 px from y 20 give 11 × 10 = 110 dots on the 640
        // × 480 picture.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(skin);
        Paint paint = new Paint();
        paint.setColor(dot);
        for (int x = 20; x < 640; x += 60) {
            for (int y = 20; y < 480; y += 50) {
                canvas.drawCircle(x, y, 4, paint);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Opens the confirmation screen as the camera screen does after its two stills. */
    private void openConfirmation() {
        nav.setKimeByteArray(jpeg(Color.rgb(226, 180, 160), Color.rgb(150, 100, 90)));
        nav.setShimiByteArray(jpeg(Color.rgb(220, 175, 150), Color.rgb(120, 80, 60)));
        // shotDate is emptied so the test can wait for the screen to fill it in before sending.
        nav.shotDate = "";
        nav.doSwitchFragment(String.valueOf(CapturedImageConfirmationFragment.class));
        AppTestSupport.runFor(200);
    }

    /** The send button reacts to touches, not clicks. */
    private static void touch(View view) throws InterruptedException {
        // The sleep passes the app's 500 ms guard against repeated taps; DOWN and then UP 50 ms
        // later at the centre make one touch.
        Thread.sleep(550);
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void bothPicturesAreJudgedThenSendCompletedLeadsToCareResults() throws Exception {
        openConfirmation();
        AppTestSupport.idleUntil(() -> nav.shotDate != null && !nav.shotDate.isEmpty(), 10000);
        // Both views are taken while the confirmation screen is shown, so they can be checked
        // after it is gone.
        View confirmationFrame = nav.findViewById(R.id.capture_image_pager_base);
        View confirmationThumbnail = nav.findViewById(R.id.capture_image_kime_base_view);

        touch(nav.findViewById(R.id.capture_image_send_button));
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof SendCompletedFragment, 20000);
        assertEquals("0", nav.judgeAndSendBundle.getString("code"));
        assertLeftAlone(confirmationFrame);
        assertLeftAlone(confirmationThumbnail);

        AppTestSupport.tap(nav.findViewById(R.id.send_completed_move_care));
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof SkinJudgmentResultFragment, 5000);

        // The date is compared in the Asia/Tokyo zone. The expected form has no zero padding for
        // month and day, and the time is HH:mm.
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Tokyo"));
        String date = ((TextView) nav.findViewById(R.id.judgment_result_ymd_textView)).getText().toString();
        assertTrue(date, date.matches(today.getYear() + "年" + today.getMonthValue() + "月" + today.getDayOfMonth() + "日 \\d\\d:\\d\\d"));

        Fragment graph = nav.getNowFragment().getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SkinJudgmentResultGraphFragment).findFirst().get();
        RadarChart chart = graph.requireView().findViewById(R.id.judgment_result_graph_view);
        // The chart's data is read through its field by reflection; data set 1 holds the scores,
        // and each axis index matches the label at that position.
        Field data = RadarChart.class.getDeclaredField("data");
        data.setAccessible(true);
        IRadarDataSet scores = ((RadarData) data.get(chart)).getDataSets().get(1);
        @SuppressWarnings("unchecked")
        ArrayList<ArrayList<String>> carePoints = (ArrayList<ArrayList<String>>) nav.judgeAndSendBundle.getSerializable("care_points");
        String[] labels = {"保湿", "毛穴", "美白"};
        for (int i = 0; i < 3; i++) {
            assertEquals(labels[i], chart.getXAxis().getValueFormatter().getFormattedValue(i));
            for (ArrayList<String> point : carePoints) {
                if (point.get(0).equals(labels[i])) {
                    // Each care point is a [label, score] list, and its score must equal the chart
                    // entry for that label exactly.
                    assertEquals(labels[i], Float.parseFloat(point.get(1)), scores.getEntryForIndex(i).getValue(), 0f);
                }
            }
        }
        // The chart values, cut to int, must equal the moisture and pore score strings in the send
        // result.
        assertEquals(nav.judgeAndSendBundle.getString("moisture_score"), String.valueOf((int) scores.getEntryForIndex(0).getValue()));
        assertEquals(nav.judgeAndSendBundle.getString("keana_score"), String.valueOf((int) scores.getEntryForIndex(1).getValue()));

        View thumbnailFrame = nav.findViewById(R.id.judgment_result_image_kime_base_view);
        AppTestSupport.pressBack(nav);
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof HomeFragment, 5000);
        assertLeftAlone(thumbnailFrame);
    }

    /** Once its screen is gone, a picture's frame is left alone by the window's later layout passes. */
    private void assertLeftAlone(View frame) {
        // The frame is hidden and a full layout pass is forced; if anything left from the departed
        // screen still acted on it, it would no longer be INVISIBLE.
        frame.setVisibility(View.INVISIBLE);
        nav.getWindow().getDecorView().requestLayout();
        AppTestSupport.runFor(100);
        assertEquals(View.INVISIBLE, frame.getVisibility());
    }

    @Test
    public void resultViewsClipToTheirCurrentCircleAndMeasureInTheirOwnFont() {
        ClipImageView clip = new ClipImageView(nav);
        clip.setScaleType(ImageView.ScaleType.FIT_XY);
        clip.setImageDrawable(new ColorDrawable(Color.RED));
        clip.layout(0, 0, 200, 200);
        clip.layout(0, 0, 100, 100); // a later layout pass at another size
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        clip.draw(new Canvas(drawn));
        assertEquals(Color.RED, drawn.getPixel(50, 50));
        // For the 100 × 100 circle centred at (50, 50) with radius 50, (90, 90) is about 56.6 away
        // and falls outside, while it lies about 14 from the old centre (100, 100).
        assertEquals(Color.TRANSPARENT, drawn.getPixel(90, 90)); // only inside the old circle at (100, 100)

        TextPaint measured = new TextPaint();
        // Measuring with the span must set the span's typeface on the paint.
        new CustomFontTypefaceSpan(nav, Typeface.MONOSPACE).updateMeasureState(measured);
        assertSame(Typeface.MONOSPACE, measured.getTypeface());
    }

    @Test
    public void unreachableServerAtSendingShowsTheErrorDialog() throws Exception {
        // The server is stopped before sending, so the send fails with a communication error and
        // the confirmation screen stays.
        server.stop();
        openConfirmation();

        touch(nav.findViewById(R.id.capture_image_send_button));
        AppTestSupport.idleUntil(() -> AppTestSupport.shownDialog(nav) != null, 10000);

        String text = AppTestSupport.dialogText(nav);
        assertTrue(text, text.startsWith(nav.getString(R.string.dialog_title_communication_error)));
        assertTrue(text, text.contains("code:data_error"));
        assertTrue(nav.getNowFragment() instanceof CapturedImageConfirmationFragment);
    }
}
