/*
 * Tests the ID-registration QR reader with two shadows. BackCamera keeps the Camera the app opens,
 * so tests can push preview frames into it. PreviewSurface gives every SurfaceView a holder with
 * an existing surface, so the app's surface callbacks can be replayed. The first test goes from
 * Launch to Home to IdRegisterFragment and feeds NV21 frames containing QR codes: a 10-character
 * code is ignored, a 16-character code fills the ID, and the camera is released on stop and
 * reopened on start or when leaving the screen. The other two tests check the preview size and fps
 * range that QRCodeReaderCameraParameters picks, and how the preview view is sized and drawn.
 */
package jp.co.evvilor.hadacamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import jp.co.evvilor.hadacamera.qrcode.QRCodeReader;
import jp.co.evvilor.hadacamera.qrcode.QRCodeReaderCameraParameters;
import jp.co.evvilor.hadacamera.qrcode.QRCodeReaderFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.ApiServer;

/** The ID registration's QR reader reads the camera ID from the device camera's preview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QrRegisterTest.BackCamera.class, QrRegisterTest.PreviewSurface.class})
public class QrRegisterTest {

    /** The device's camera as Robolectric gives it, remembered when the app opens it. */
    @Implements(Camera.class)
    public static class BackCamera extends ShadowCamera {
        /**
         * The most recent Camera that open returned. previewShown and previewFrame read it, so
         * both require the app to have opened the camera first.
         */
        static Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to ShadowCamera.open, so the app still gets Robolectric's usual camera and
            // only the reference is kept.
            opened = ShadowCamera.open(cameraId);
            return opened;
        }
    }

    /** A SurfaceView whose holder has a surface, as on a device once the view is on screen. */
    @Implements(SurfaceView.class)
    public static class PreviewSurface extends ShadowSurfaceView {
        /**
         * A single holder per shadowed view, returned by both getHolder and getFakeSurfaceHolder.
         * This way, the callbacks the app registers through getHolder are the ones previewShown
         * replays.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            // A shadow-made Surface, so getSurface returns non-null as it would once the view is
            // on screen.
            private final Surface surface = Shadow.newInstanceOf(Surface.class);

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startAppServer(null);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as back-facing; the direct Camera.open(0) in the size test relies on
        // it.
        ShadowCamera.addCameraInfo(0, back);
        // The runtime permission the reader needs before it opens the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sixteenCharacterCodeFillsIdAndClosesReaderOtherLengthIsIgnoredLeavingReleasesCamera() throws Exception {
        // The stub server knows this ID with a memo; after the QR read, the memo text is expected
        // to arrive in the memo field.
        server.addCamera("QR12AB34CD56EF78", "受付カウンターのカメラ");
        ((CommonUtility) RuntimeEnvironment.getApplication()).setAgreementVer("1.0");
        // nextStartedActivity supplies the intent that Launch started, so the NavigationActivity
        // is built exactly as Launch asked.
        AppTestSupport.tapLaunch(AppTestSupport.startLaunch(null));
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class,
                AppTestSupport.nextStartedActivity(10000)).setup();
        NavigationActivity nav = controller.get();
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof HomeFragment, 10000);
        // An ID already set would take this button elsewhere, so registration opens only because
        // none is stored.
        AppTestSupport.tap(nav.findViewById(R.id.home_camera_mode_button)); // no ID yet: registration
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof IdRegisterFragment, 5000);

        AppTestSupport.tap(nav.findViewById(R.id.register_qr_reader_startup_button));
        AppTestSupport.runFor(200); // the reader is measured and attaches the camera preview
        ViewGroup reader = nav.findViewById(R.id.qrcamera_preview);
        assertEquals(View.VISIBLE, reader.getVisibility());
        // The app starts previewing only after the surface callbacks run, so they are replayed
        // before isPreviewing is read.
        ShadowCamera camera = previewShown(reader);
        assertTrue(camera.isPreviewing());

        TextView idField = nav.findViewById(R.id.register_input_id_editText);
        // A 10-character code must leave the field empty and the reader open.
        camera.invokePreviewCallback(previewFrame("SHORT12345"));
        AppTestSupport.runFor(50);
        assertEquals("", idField.getText().toString());
        assertEquals(View.VISIBLE, reader.getVisibility());

        // Home and back: the stop hands the camera back, and the start opens it again.
        controller.pause().stop();
        // A stop must release the device camera so other apps can open it.
        assertTrue(camera.isReleased());
        controller.restart().start().resume();
        AppTestSupport.runFor(200);
        // The reader holds exactly one child after the restart, which previewShown reads at index
        // 0.
        assertEquals(1, reader.getChildCount());
        // Replayed again because the restart opened a new camera, which BackCamera.opened now
        // points at.
        camera = previewShown(reader);
        assertTrue(!camera.isReleased() && camera.isPreviewing());

        camera.invokePreviewCallback(previewFrame("QR12AB34CD56EF78"));
        // Asserted without running the looper, so the field is filled inside the preview callback
        // itself.
        assertEquals("QR12AB34CD56EF78", idField.getText().toString());
        assertEquals(View.GONE, reader.getVisibility());
        // With a valid ID in the field, the finish button becomes usable.
        assertTrue(nav.findViewById(R.id.register_finish_button).isEnabled());
        TextView memo = nav.findViewById(R.id.register_show_memo_textView);
        // The memo comes from the stub server for the read ID, so the test waits for it.
        AppTestSupport.idleUntil(() -> memo.getText().toString().equals("受付カウンターのカメラ"), 5000);

        // Home and back with the reader closed, then the reader opened again: it opens the camera.
        controller.pause().stop().restart().start().resume();
        AppTestSupport.runFor(200);
        AppTestSupport.tap(nav.findViewById(R.id.register_qr_reader_startup_button));
        AppTestSupport.runFor(200);
        assertEquals(View.VISIBLE, reader.getVisibility());
        assertEquals(1, reader.getChildCount());
        camera = previewShown(reader);
        assertTrue(!camera.isReleased() && camera.isPreviewing());

        // Leaving the screen hands the device camera back.
        AppTestSupport.pressBack(nav);
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof HomeFragment, 5000);
        // Going back to Home must release the camera the reopened reader held.
        assertTrue(camera.isReleased());
    }

    @Test
    public void cameraGetsSizeMeetingQrMinimumAndFrameRateNearestTarget() {
        Camera device = Camera.open(0);
        Camera.Parameters supported = device.getParameters();
        // Android fps ranges are frames per second times 1000. The expected pick is (20000,30000):
        // the wider (10000,30000) also covers 20 fps, and (15000,15000) stays below it.
        supported.set("preview-fps-range-values", "(15000,15000),(20000,30000),(10000,30000)");
        supported.set("preview-size-values", "1920x1080,320x240"); // the size aimed at is 640x480
        new QRCodeReaderCameraParameters(480, 640, 200, 200, 20).apply(device);
        // 1920x1080 is expected although 320x240 is also offered, so a size smaller than the
        // 640x480 aimed at is never chosen over a larger one.
        assertEquals(1920, device.getParameters().getPreviewSize().width);
        int[] fps = new int[2];
        device.getParameters().getPreviewFpsRange(fps);
        assertArrayEquals(new int[] {20000, 30000}, fps);

        supported.set("preview-size-values", "320x240,1280x720,1920x1080");
        new QRCodeReaderCameraParameters(480, 640, 200, 200, 20).apply(device);
        // With 1280x720 offered as well, the smaller of the two sizes above 640x480 wins over
        // 1920x1080.
        assertEquals(1280, device.getParameters().getPreviewSize().width);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewMeasuredAtZeroFirstFillsFrameShowsDetectFrameAndClearsOverflowBands() {
        Bitmap portrait = readerPreviewDrawn(480, 600); // a 640x480 camera image, 40 pixels taller
        assertEquals(480, portrait.getWidth());
        assertEquals(640, portrait.getHeight());
        assertEquals(Color.GREEN, portrait.getPixel(140, 300)); // the detect frame's left side
        // The bitmap starts black. Pixels inside the 600-pixel-tall frame keep that black, while
        // rows 10 and 630 fall outside the frame, where the 640-pixel preview overflows it; onDraw
        // clears those rows to transparent.
        assertEquals(Color.BLACK, portrait.getPixel(240, 100));
        assertEquals(Color.TRANSPARENT, portrait.getPixel(240, 10));
        assertEquals(Color.TRANSPARENT, portrait.getPixel(240, 630));

        // Landscape qualifiers lay the camera image out with its long side across; a 600-wide
        // frame then gets a 640-wide preview overflowing left and right.
        RuntimeEnvironment.setQualifiers("+land");
        Bitmap landscape = readerPreviewDrawn(600, 480); // 40 pixels wider
        assertEquals(640, landscape.getWidth());
        assertEquals(Color.BLACK, landscape.getPixel(100, 100));
        assertEquals(Color.TRANSPARENT, landscape.getPixel(10, 240));
        assertEquals(Color.TRANSPARENT, landscape.getPixel(630, 240));
    }

    /** Creates the surface of the reader's preview, as the device does when it shows, and returns the camera. */
    private static ShadowCamera previewShown(ViewGroup reader) {
        // The reader attaches its preview SurfaceView as child 0.
        SurfaceView preview = (SurfaceView) reader.getChildAt(0);
        SurfaceHolder holder = preview.getHolder();
        // Replays creation and a size change on every callback the app registered, as a device
        // does once the view's surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.TRANSLUCENT, preview.getWidth(), preview.getHeight());
        }
        // The shadow of the camera the app opened last, so tests can query previewing and release
        // state and push frames.
        return Shadow.extract(BackCamera.opened);
    }

    /** The QR reader's preview in a frame measured at zero and then at the given size, drawn over black. */
    private static Bitmap readerPreviewDrawn(int frameWidth, int frameHeight) {
        Context context = RuntimeEnvironment.getApplication();
        QRCodeReader reader = new QRCodeReader(context);
        reader.setParameters(new QRCodeReaderCameraParameters(480, 640, 200, 200, 20));
        reader.resume();
        QRCodeReaderFrame frame = new QRCodeReaderFrame(context);
        frame.attachCamera(reader);
        // The first pass at zero size imitates a layout that runs before the frame has a size; the
        // later pass must still give the preview its real size.
        frame.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
        frame.measure(View.MeasureSpec.makeMeasureSpec(frameWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(frameHeight, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, frameWidth, frameHeight);
        View preview = reader.getPreview();
        // createBitmap throws on a zero width or height, which a preview left unsized would
        // report, so each side is at least 1.
        Bitmap drawn = Bitmap.createBitmap(Math.max(1, preview.getWidth()), Math.max(1, preview.getHeight()),
                Bitmap.Config.ARGB_8888);
        drawn.eraseColor(Color.BLACK);
        // onDraw is protected, so reflection calls it directly on a canvas over the black bitmap,
        // drawing only what the preview itself paints.
        ReflectionHelpers.callInstanceMethod(preview, "onDraw", ReflectionHelpers.ClassParameter.from(Canvas.class, new Canvas(drawn)));
        return drawn;
    }

    /** An NV21 frame of the preview size the app set, white with the QR code in its middle. */
    private static byte[] previewFrame(String text) throws Exception {
        Camera.Size size = BackCamera.opened.getParameters().getPreviewSize();
        // NV21 is a full-size luminance plane followed by interleaved chroma at half size, hence
        // 3/2 bytes per pixel; 1280x720 gives 921600 plus 460800 = 1382400 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 0xFF);
        // A chroma value of 0x80 is neutral, so the frame is grey-scale and white where luminance
        // is 0xFF.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 150, 150);
        // Centres the code; for a 150x150 matrix in a 1280x720 frame, left = 565 and top = 285.
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Only the luminance plane is written, row by row, with 0 (black) for each
                    // dark module.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
