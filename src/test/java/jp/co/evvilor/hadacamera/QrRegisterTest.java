package jp.co.evvilor.hadacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.server.ApiServer;

/** Job 6: the ID registration's QR reader reads the camera ID from the device camera's preview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QrRegisterTest.BackCamera.class, QrRegisterTest.PreviewSurface.class})
public class QrRegisterTest {

    /** The device's camera as Robolectric gives it, remembered when the app opens it. */
    @Implements(Camera.class)
    public static class BackCamera extends ShadowCamera {
        static Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            opened = ShadowCamera.open(cameraId);
            return opened;
        }
    }

    /** A SurfaceView whose holder has a surface, as on a device once the view is on screen. */
    @Implements(SurfaceView.class)
    public static class PreviewSurface extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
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
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sixteenCharacterCodeFillsIdAndClosesReaderOtherLengthIsIgnoredLeavingReleasesCamera() throws Exception {
        server.addCamera("QR12AB34CD56EF78", "受付カウンターのカメラ");
        NavigationActivity nav = AppTestSupport.startAtHome("1.0");
        AppTestSupport.tap(nav.findViewById(R.id.home_camera_mode_button)); // no ID yet: registration
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof IdRegisterFragment, 5000);

        AppTestSupport.tap(nav.findViewById(R.id.register_qr_reader_startup_button));
        AppTestSupport.runFor(200); // the reader is measured and attaches the camera preview
        ViewGroup reader = nav.findViewById(R.id.qrcamera_preview);
        assertEquals(View.VISIBLE, reader.getVisibility());
        SurfaceView preview = (SurfaceView) reader.getChildAt(0);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.TRANSLUCENT, preview.getWidth(), preview.getHeight());
        }
        ShadowCamera camera = Shadow.extract(BackCamera.opened);
        assertTrue(camera.isPreviewing());

        TextView idField = nav.findViewById(R.id.register_input_id_editText);
        camera.invokePreviewCallback(previewFrame("SHORT12345"));
        AppTestSupport.runFor(50);
        assertEquals("", idField.getText().toString());
        assertEquals(View.VISIBLE, reader.getVisibility());

        camera.invokePreviewCallback(previewFrame("QR12AB34CD56EF78"));
        assertEquals("QR12AB34CD56EF78", idField.getText().toString());
        assertEquals(View.GONE, reader.getVisibility());
        assertTrue(nav.findViewById(R.id.register_finish_button).isEnabled());
        TextView memo = nav.findViewById(R.id.register_show_memo_textView);
        AppTestSupport.idleUntil(() -> memo.getText().toString().equals("受付カウンターのカメラ"), 5000);

        // Leaving the screen hands the device camera back.
        AppTestSupport.pressBack(nav);
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof HomeFragment, 5000);
        assertTrue(camera.isReleased());
    }

    /** An NV21 frame of the preview size the app set, white with the QR code in its middle. */
    private static byte[] previewFrame(String text) throws Exception {
        Camera.Size size = BackCamera.opened.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 0xFF);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 150, 150);
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
