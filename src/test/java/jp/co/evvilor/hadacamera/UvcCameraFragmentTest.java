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
import android.hardware.usb.UsbManager;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galnevel.usb.client.CameraThread;

import java.io.ByteArrayOutputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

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
import stubs.usb.SkinCamera;

/**
 * The skin camera's jobs through the USB camera stand-in (stubs/host/stubs/usb). Tests that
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
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy(); // the camera screen stops the camera's thread
        server.stop();
    }

    /** Jobs 9 to 11: a custom-URL start (remarks3, sm:3) opens the camera from Home. */
    @Test
    @Config(shadows = GenuineCameraThread.class)
    public void shootsKimeAndShimiWithTheServersParametersAndSavesThem() throws Exception {
        comm.remarks3 = server.getBaseUrl();
        comm.shootingMode = "3";
        comm.setShemeFlg(true);
        NavigationActivity activity = start(HomeFragment.class);
        // job 14 from the camera screen: 撮影のコツ keeps the how-to-use page in the web view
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

        // job 11: the action bar's save writes both pictures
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

    /** Job 8: the check from Settings, shot with the camera's own button. */
    @Test
    @Config(shadows = GenuineCameraThread.class)
    public void cameraCheckShotWithTheCamerasButtonEndsInSuccess() throws Exception {
        NavigationActivity activity = start(SettingFragment.class);
        AppTestSupport.tap(activity.findViewById(R.id.setting_show_checkUvcDevice_button));
        connect(activity);

        SkinCamera.current().pressButton();
        AppTestSupport.idleUntil(() -> AppTestSupport.shownDialog(activity) != null, 30000);
        String text = AppTestSupport.dialogText(activity);
        assertTrue(text, text.contains(activity.getString(R.string.dialog_detail_check_uvc_camera_sucess)));
        assertEquals("true", comm.getCheckUvcCamera());
    }

    /** The stand-in refuses the authenticity check: the camera-error path releases and retries. */
    @Test
    public void cameraThatIsNotGenuineTakesTheCameraErrorPath() throws Exception {
        SkinCamera before = SkinCamera.current();
        NavigationActivity activity = start(SettingFragment.class);
        AppTestSupport.tap(activity.findViewById(R.id.setting_show_checkUvcDevice_button));
        allowCamera(activity);
        AppTestSupport.idleUntil(() -> SkinCamera.current() != before, 10000);
        AppTestSupport.runFor(300);

        UvcCameraFragment camera = (UvcCameraFragment) activity.getSupportFragmentManager().findFragmentByTag("uvchadacamera");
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
        NavigationActivity activity = start(SettingFragment.class);
        AppTestSupport.tap(activity.findViewById(R.id.setting_show_checkUvcDevice_button));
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
        NavigationActivity activity = start(SettingFragment.class);
        AppTestSupport.tap(activity.findViewById(R.id.setting_show_checkUvcDevice_button));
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
