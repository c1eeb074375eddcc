package jp.co.evvilor.hadacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galnevel.usb.client.CameraThread;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.Function;

import stubs.server.ApiServer;
import stubs.usb.ShadowCameraThread;
import stubs.usb.ShadowSkinCameraConnection;
import stubs.usb.SkinCamera;

/**
 * The skin camera's screens through the USB camera stand-in (stubs/host/stubs/usb). Tests that
 * preview and shoot begin behind the hardware-authenticity check with GenuineCameraThread, and
 * HeapBuffers gives CameraThread heap buffers where it allocates direct ones.
 */
@RunWith(UvcCameraFragmentTest.HeapBuffers.class)
@Config(shadows = {UvcCameraFragmentTest.PreviewCounter.class, UvcCameraFragmentTest.LoadedSoundPool.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UvcCameraFragmentTest {

    private final CommonUtility comm = (CommonUtility) RuntimeEnvironment.getApplication();
    private ApiServer server;
    private ActivityController<NavigationActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startAppServer(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        PreviewCounter.drawn.set(0);
        AppTestSupport.pauseFrames();
        GrayStillCamera.gray = false;
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy(); // the camera screen stops the camera's thread
        server.stop();
    }

    /** A custom-URL start (remarks3, sm:3) opens the camera from Home. */
    @Test
    @Config(shadows = GenuineCameraThread.class)
    public void shootsKimeAndShimiWithTheServersParametersAndSavesThem() throws Exception {
        comm.remarks3 = server.getBaseUrl();
        comm.shootingMode = "3";
        comm.setShemeFlg(true);
        NavigationActivity activity = start(HomeFragment.class);
        // from the camera screen, 撮影のコツ keeps the how-to-use page in the web view
        shadowOf(activity).clearNextStartedActivities();
        AppTestSupport.tap(activity.findViewById(R.id.shooting_tips_button));
        WebView page = activity.findViewById(R.id.web_baseView);
        shadowOf(page).getWebViewClient().onPageStarted(page, page.getUrl(), null);
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("撮影方法", activity.getTitle().toString());
        AppTestSupport.pressBack(activity);
        UvcCameraFragment camera = connect(activity);

        // the kime parameters of mode 3 reached the camera: contrast 40, sharpness 5, time 1125
        SkinCamera device = SkinCamera.current();
        assertEquals(40, device.control(2, 0x03));
        assertEquals(5, device.control(2, 0x08));
        assertEquals(1125, (device.register(0x09e0) & 0x3f) << 8 | device.register(0x09e1));
        // the gain step goes into the gain bits (the server's own steps are 0)
        Method exposure = UvcCameraFragment.class.getDeclaredMethod("doSetExposureValue", String.class, String.class);
        exposure.setAccessible(true);
        long stepped = Long.decode((String) exposure.invoke(camera, "2", "1125"));
        assertEquals(device.register(0x09e3) + 2, (stepped >> 16) & 0xff);

        AppTestSupport.tap(activity.findViewById(R.id.view_snapshot));
        AppTestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("capturedimage") != null
                && !activity.shotDate.isEmpty(), 30000);
        CapturedImageConfirmationFragment confirmation =
                (CapturedImageConfirmationFragment) activity.getSupportFragmentManager().findFragmentByTag("capturedimage");
        assertTrue(isJpeg(activity.getKimeByteArray()) && isJpeg(activity.getShimiByteArray()));
        assertNotNull(confirmation.kimeBmp);
        assertNotNull(confirmation.shimiBmp);

        // the action bar's save writes both pictures
        ContentResolver resolver = activity.getContentResolver();
        ShadowContentResolver shadowResolver = shadowOf(resolver);
        shadowResolver.setNextDatabaseIdForInserts(0);
        Saved[] saved = {new Saved(), new Saved()};
        for (int i = 0; i < saved.length; i++) {
            shadowResolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1)), saved[i]);
        }
        Thread.sleep(550);
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        AppTestSupport.runFor(100);
        AppTestSupport.pressDialogButton(activity, AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.idleUntil(() -> saved[0].closed && saved[1].closed, 10000);
        assertTrue(isJpeg(saved[0].toByteArray()) && isJpeg(saved[1].toByteArray()));
        List<String> names = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : shadowResolver.getInsertStatements()) {
            ContentValues values = insert.getContentValues();
            assertEquals("Pictures/hadacamera/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            names.add(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).replaceAll("^\\d{14}", ""));
        }
        assertTrue(names.toString(), names.contains("_Kime.jpg") && names.contains("_Shimi.jpg"));
    }

    /** The camera check from Settings, shot with the camera's own button. */
    @Test
    @Config(shadows = GenuineCameraThread.class)
    public void cameraCheckShotWithTheCamerasButtonEndsInSuccess() throws Exception {
        NavigationActivity activity = openCheck();
        connect(activity);

        SkinCamera.current().pressButton();
        AppTestSupport.idleUntil(() -> AppTestSupport.shownDialog(activity) != null, 30000);
        String text = AppTestSupport.dialogText(activity);
        assertTrue(text, text.contains(activity.getString(R.string.dialog_detail_check_uvc_camera_sucess)));
        assertEquals("true", comm.getCheckUvcCamera());
    }

    /** A shot that comes out gray, and the user shoots again 2 s later: the new shot has its own 8 s. */
    @Test
    @Config(shadows = GrayStillCamera.class)
    public void shotAfterAGrayShotHasItsOwn8Seconds() throws Exception {
        NavigationActivity activity = openCheck();
        connect(activity);
        View shutter = activity.findViewById(R.id.view_snapshot);
        GrayStillCamera.gray = true;
        AppTestSupport.tap(shutter);
        AppTestSupport.idleUntil(() -> AppTestSupport.shownDialog(activity) != null, 30000);
        String text = AppTestSupport.dialogText(activity);
        assertTrue(text, text.contains(activity.getString(R.string.dialog_uvc_check_error)));
        AppTestSupport.pressDialogButton(activity, AlertDialog.BUTTON_POSITIVE);
        GrayStillCamera.gray = false;

        long grayShot = System.currentTimeMillis();
        PreviewCounter.drawn.set(0);
        AppTestSupport.idleUntil(() -> System.currentTimeMillis() >= grayShot + 2000 && PreviewCounter.drawn.get() >= 3, 10000);
        // the camera slow with the new still: only the new shot's own 8 s end it
        SkinCamera.current().stall(true);
        long again = System.currentTimeMillis();
        AppTestSupport.tap(shutter);
        View grayout = activity.findViewById(R.id.grayout_view);
        assertEquals(View.VISIBLE, grayout.getVisibility());
        AppTestSupport.idleUntil(() -> grayout.getVisibility() != View.VISIBLE, 20000);
        assertTrue(System.currentTimeMillis() - again >= 8000);
    }

    /** A camera error reported from the camera's thread during a shot resets the shot; once reconnected, a shot succeeds. */
    @Test
    @Config(shadows = GenuineCameraThread.class)
    public void cameraErrorFromTheCameraThreadDuringAShotResetsTheShot() throws Exception {
        NavigationActivity activity = openCheck();
        connect(activity);
        SkinCamera first = SkinCamera.current();
        first.stall(true);
        View shutter = activity.findViewById(R.id.view_snapshot);
        AppTestSupport.tap(shutter);
        // as CameraThread reports it, from a thread of its own
        Thread callback = new Thread(() -> activity.notifyStatus(CameraThread.STATUS_CAMERA_ERROR));
        callback.start();
        callback.join();

        PreviewCounter.drawn.set(0);
        AppTestSupport.idleUntil(() -> SkinCamera.current() != first && PreviewCounter.drawn.get() >= 5 && shutter.isEnabled(), 30000);
        AppTestSupport.tap(shutter);
        AppTestSupport.idleUntil(() -> AppTestSupport.shownDialog(activity) != null, 20000);
        String text = AppTestSupport.dialogText(activity);
        assertTrue(text, text.contains(activity.getString(R.string.dialog_detail_check_uvc_camera_sucess)));
    }

    /** No alternate setting takes the camera's packets: the stream error stops the camera, its light goes off. */
    @Test
    @Config(shadows = {GenuineCameraThread.class, SmallPacketCamera.class})
    public void cameraWithoutALargeEnoughAlternateSettingTakesTheStreamErrorPath() throws Exception {
        UvcCameraFragment camera = openCheckOnANewCamera();
        assertTrue(camera.cameraThread.isActive());
        assertEquals(0, SkinCamera.current().control(2, 0x04)); // the texture mode's light (1) is off again
        assertEquals(0, PreviewCounter.drawn.get());
    }

    /** A YUV preview on a camera with MJPEG streams only runs and is drawn as JPEG; a saved negative pan keeps its value. */
    @Test
    @Config(shadows = GenuineCameraThread.class)
    @SuppressWarnings("unchecked")
    public void yuvPreviewOfAJpegCameraIsDrawnAndANegativePanIsSavedWhole() throws Exception {
        NavigationActivity activity = openCheck();
        CameraThread thread = connect(activity).cameraThread;

        PreviewCounter.drawn.set(0);
        assertTrue(thread.startPreview(CameraThread.FRAME_YUV, 640, 480));
        AppTestSupport.idleUntil(() -> PreviewCounter.drawn.get() >= 5, 10000);
        assertEquals(CameraThread.FRAME_JPEG, thread.getPreviewFormat());

        // pan -3600 (arc seconds) and tilt 5, as a camera with the pan/tilt control (the stand-in has none) reports them
        Field videoParams = CameraThread.class.getDeclaredField("videoParams");
        videoParams.setAccessible(true);
        CameraThread.PropertyInfo panTilt = ((SparseArray<CameraThread.PropertyInfo>) videoParams.get(thread)).get(CameraThread.UVC_CT_PANTILT_ABSOLUTE);
        panTilt.length = CameraThread.LEN_CT_PANTILT_ABSOLUTE;
        panTilt.currentValue = (5L << 32) | (-3600 & 0xffffffffL);
        assertTrue(thread.saveVideoParams());
        // the flash's parameter block at 0xf000: the mode's record at 256 + 16 + 272 * mode, its values at 128, pan then tilt
        byte[] saved = new byte[8];
        assertTrue(thread.flashRead(0xf000 + 256 + 16 + 272 * thread.getMode() + 128, saved));
        ByteBuffer panAndTilt = ByteBuffer.wrap(saved).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(-3600, panAndTilt.getInt(0));
        assertEquals(5, panAndTilt.getInt(4));
    }

    /** The stand-in refuses the authenticity check: the camera-error path releases and retries. */
    @Test
    public void cameraThatIsNotGenuineTakesTheCameraErrorPath() throws Exception {
        UvcCameraFragment camera = openCheckOnANewCamera();
        NavigationActivity activity = controller.get();
        SkinCamera first = SkinCamera.current();
        assertNull(camera.cameraThread);
        assertFalse(activity.findViewById(R.id.view_snapshot).isEnabled());
        assertEquals(activity.getString(R.string.uvc_check_message),
                ((TextView) activity.findViewById(R.id.shooting_message_textview)).getText().toString());
        AppTestSupport.runFor(1200);
        assertNotSame(first, SkinCamera.current());
        assertEquals(0, PreviewCounter.drawn.get());
        assertNull(AppTestSupport.shownDialog(activity));
    }

    /** No frames for 10 s: AliveTimerTask's check stops the camera and shows its dialog. */
    @Test
    @Config(shadows = GenuineCameraThread.class)
    public void cameraThatStopsSendingFramesGivesTheAliveCheckDialog() throws Exception {
        NavigationActivity activity = openCheck();
        connect(activity);

        SkinCamera.current().stall(true);
        AppTestSupport.idleUntil(() -> AppTestSupport.shownDialog(activity) != null, 20000);
        String text = AppTestSupport.dialogText(activity);
        assertTrue(text, text.contains(activity.getString(R.string.dialog_uvc_check_error_more)));
        assertFalse(activity.findViewById(R.id.view_snapshot).isEnabled());
    }

    /** A shot not done in 8 s: MyTimerTask stops it and shows the shooting error. */
    @Test
    @Config(shadows = GenuineCameraThread.class)
    public void shotThatIsNotDoneIn8SecondsIsStopped() throws Exception {
        NavigationActivity activity = openCheck();
        connect(activity);

        SkinCamera.current().stall(true);
        AppTestSupport.tap(activity.findViewById(R.id.view_snapshot));
        AppTestSupport.idleUntil(() -> AppTestSupport.shownDialog(activity) != null, 20000);
        String text = AppTestSupport.dialogText(activity);
        assertTrue(text, text.contains(activity.getString(R.string.dialog_camera_alive_error)));
        assertTrue(activity.findViewById(R.id.view_snapshot).isEnabled());
    }

    // ------------------------------------------------------------ helpers

    /** Starts NavigationActivity on the given screen, as the app does (next_fragment_type). */
    private NavigationActivity start(Class<? extends Fragment> first) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
                .putExtra("next_fragment_type", String.valueOf(first));
        for (String key : new String[] {"home_content", "home_type", "home_destination", "home_color", "home_version", "home_app_destination"}) {
            intent.putExtra(key, "");
        }
        controller = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        AppTestSupport.runFor(500);
        return controller.get();
    }

    /**
     * The USB permission chain: the app asks for the camera, the system's dialog covers the screen
     * and the user allows it (the stand-in); back on the screen, the chain opens the camera.
     */
    private void allowCamera(NavigationActivity activity) {
        UsbManager usb = activity.getSystemService(UsbManager.class);
        AppTestSupport.idleUntil(() -> usb.getDeviceList().values().stream().anyMatch(usb::hasPermission), 10000);
        controller.pause().resume();
    }

    /** Opens the camera check from Settings. */
    private NavigationActivity openCheck() throws InterruptedException {
        NavigationActivity activity = start(SettingFragment.class);
        AppTestSupport.tap(activity.findViewById(R.id.setting_show_checkUvcDevice_button));
        return activity;
    }

    /** Opens the camera check from Settings; the user allows the camera, which is opened anew. */
    private UvcCameraFragment openCheckOnANewCamera() throws InterruptedException {
        SkinCamera before = SkinCamera.current();
        NavigationActivity activity = openCheck();
        allowCamera(activity);
        AppTestSupport.idleUntil(() -> SkinCamera.current() != before, 10000);
        AppTestSupport.runFor(300);
        return (UvcCameraFragment) activity.getSupportFragmentManager().findFragmentByTag("uvchadacamera");
    }

    /** Allows the camera and waits for its preview: frames handed to the view, shutter enabled. */
    private UvcCameraFragment connect(NavigationActivity activity) {
        allowCamera(activity);
        View shutter = activity.findViewById(R.id.view_snapshot);
        AppTestSupport.idleUntil(() -> PreviewCounter.drawn.get() >= 5 && shutter.isEnabled(), 30000);
        return (UvcCameraFragment) activity.getSupportFragmentManager().findFragmentByTag("uvchadacamera");
    }

    private static boolean isJpeg(byte[] data) {
        return data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
    }

    static final class Saved extends ByteArrayOutputStream {
        volatile boolean closed;

        @Override
        public void close() {
            closed = true;
        }
    }

    // ------------------------------------------------------------ test-only shadows and runner

    /** Lets the authenticity check pass, as on a genuine camera. */
    @Implements(CameraThread.class)
    public static class GenuineCameraThread extends ShadowCameraThread {
        @Implementation
        protected static int getRandomNumber(byte[] parameter, byte[] esdn, byte[] version, byte[] serial) {
            return 1;
        }
    }

    /** A genuine camera whose stills, while gray is set, come out plain gray (128, 128, 128). */
    @Implements(CameraThread.class)
    public static class GrayStillCamera extends GenuineCameraThread {
        static volatile boolean gray;
        private static byte[] frames;

        @Implementation
        protected static int nativePrepareIsoTransfer(int usbFd, int endpoint, int count, int numPackets, int packetSize, byte[] buffer) {
            frames = buffer;
            return ShadowCameraThread.nativePrepareIsoTransfer(usbFd, endpoint, count, numPackets, packetSize, buffer);
        }

        @Implementation
        protected static long nativeReapTransfer(int usbFd) {
            long result = ShadowCameraThread.nativeReapTransfer(usbFd);
            if (!gray || (result & 0x30000000L) != 0x10000000L) {
                return result;
            }
            BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new java.awt.Color(128, 128, 128));
            graphics.fillRect(0, 0, 640, 480);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", jpeg);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.arraycopy(jpeg.toByteArray(), 0, frames, 0, jpeg.size());
            return 0x10000000L | jpeg.size();
        }
    }

    /** A camera whose alternate settings all take smaller packets (1024 bytes) than the 3072 it negotiates. */
    @Implements(UsbDeviceConnection.class)
    public static class SmallPacketCamera extends ShadowSkinCameraConnection {
        @Implementation
        @Override
        protected byte[] getRawDescriptors() {
            byte[] descriptors = super.getRawDescriptors();
            for (int i = 0; i + 5 < descriptors.length; i++) {
                if (descriptors[i] == 7 && descriptors[i + 1] == 0x05 && (descriptors[i + 2] & 0xff) == 0x82) {
                    descriptors[i + 4] = 0x00; // the iso endpoint's wMaxPacketSize: 0x0400
                    descriptors[i + 5] = 0x04;
                }
            }
            return descriptors;
        }
    }

    /** Counts the decoded frames the camera view is handed (CustomGLImageView.drawBitmap queues them). */
    @Implements(GLSurfaceView.class)
    public static class PreviewCounter extends ShadowGLSurfaceView {
        static final AtomicInteger drawn = new AtomicInteger();

        @Implementation
        protected void queueEvent(Runnable upload) {
            drawn.incrementAndGet();
        }
    }

    /** The shooting sounds load at once. */
    @Implements(SoundPool.class)
    public static class LoadedSoundPool extends ShadowSoundPool {
        @Implementation
        @Override
        protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
            super.setOnLoadCompleteListener(listener);
            listener.onLoadComplete(null, 1, 0);
        }
    }

    /** Gives CameraThread heap ByteBuffers for its direct ones, whose array() the JVM refuses. */
    public static class HeapBuffers extends RobolectricTestRunner {
        public HeapBuffers(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
            interceptors.add(new DirectToHeap());
            return interceptors;
        }
    }

    /** Made again inside each sandbox, so it has a constructor without arguments. */
    public static class DirectToHeap extends Interceptor {
        private static final String CAMERA_THREAD = "com.galnevel.usb.client.CameraThread";

        public DirectToHeap() {
            super(new MethodRef(ByteBuffer.class, "allocateDirect"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> allocateDirect((Integer) params[0]);
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(DirectToHeap.class, "allocateDirect", MethodType.methodType(ByteBuffer.class, int.class));
        }

        public static ByteBuffer allocateDirect(int capacity) {
            boolean camera = StackWalker.getInstance().walk(frames -> frames.limit(4).anyMatch(f -> f.getClassName().equals(CAMERA_THREAD)));
            return camera ? ByteBuffer.allocate(capacity) : ByteBuffer.allocateDirect(capacity);
        }
    }
}
