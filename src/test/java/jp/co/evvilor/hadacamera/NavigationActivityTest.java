/*
 * Drives NavigationActivity under Robolectric against a stub API server that each test starts and
 * tearDown stops. setUp points the application's remarks3 field at that server before any activity
 * is built, because the app's API calls go to the base URL held there. The first test walks from a
 * results screen to Home, then Settings, then Home again, checking which action-bar items each
 * screen shows and what back does on each. On the way it sends a call to a socket that never
 * answers, to check how the screen behaves while the call waits and after it times out. The second
 * test installs a UsbManager shadow that answers every permission request with a denial.
 */
package jp.co.evvilor.hadacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.server.ApiServer;
import stubs.usb.ShadowSkinCameraUsbManager;
import stubs.usb.SkinCamera;

/** The action bar per screen, the back key's rules and the loading indicator's timeout. */
@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    private ApiServer server;
    /**
     * The application object as CommonUtility; the tests rewrite its remarks3 to redirect API
     * calls and poll isAPICanBeExecuted to learn when a call has finished.
     */
    private CommonUtility comm;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startAppServer(null);
        comm = (CommonUtility) RuntimeEnvironment.getApplication();
        comm.remarks3 = server.getBaseUrl(); // as LaunchActivity restores it before opening this activity
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void actionBarPerScreenBackKeyRulesAndIndicatorTimeout() throws Exception {
        // String.valueOf of a Class gives "class " followed by its full name; the activity takes
        // this extra to open straight on SendCompletedFragment.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
                .putExtra("next_fragment_type", String.valueOf(SendCompletedFragment.class));
        AppTestSupport.pauseFrames();
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        AppTestSupport.runFor(100);
        // A results screen shows only Home; Setting and Save stay hidden.
        assertMenu(nav, true, false, false);

        AppTestSupport.pressBack(nav); // a results screen reloads Home instead of going back
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof HomeFragment, 5000);
        assertFalse(nav.isFinishing());
        assertMenu(nav, false, true, false);

        AppTestSupport.tapMenuItem(nav, R.id.menu_setting);
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof SettingFragment, 5000);
        assertMenu(nav, true, false, false);

        // Port 0 lets the system pick a free port on loopback. The backlog of 5 queues the app's
        // connection, but nothing ever accepts or answers it, so the request hangs until the app
        // gives up. Closing the socket at the end of the block makes the pending connection fail.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            comm.remarks3 = "http://127.0.0.1:" + silent.getLocalPort() + "/"; // a server that never answers
            AppTestSupport.tap(nav.findViewById(R.id.setting_tos_button));
            AppTestSupport.runFor(100);
            // 100 ms in, the call is still pending, so the progress bar, the touch guard and a
            // disabled Home item must all be showing.
            assertEquals(View.VISIBLE, nav.findViewById(R.id.navigation_progressBar).getVisibility());
            assertEquals(View.VISIBLE, nav.findViewById(R.id.navigation_guard_view).getVisibility());
            assertFalse(AppTestSupport.actionBarMenu(nav).findItem(R.id.menu_home).isEnabled());
            AppTestSupport.pressBack(nav); // swallowed while the API runs
            assertTrue(nav.getNowFragment() instanceof SettingFragment);

            // Moves the main looper's clock 40 seconds ahead so the activity's indicator timeout
            // fires without real waiting; the socket is still open here, so the timeout alone must
            // hide the indicator.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
            assertEquals(View.GONE, nav.findViewById(R.id.navigation_progressBar).getVisibility());
            assertEquals(View.GONE, nav.findViewById(R.id.navigation_guard_view).getVisibility());
            assertTrue(AppTestSupport.actionBarMenu(nav).findItem(R.id.menu_home).isEnabled());
        }
        // The late answer (the connection fails once the server closes) is dropped.
        AppTestSupport.idleUntil(comm::isAPICanBeExecuted, 10000);
        // Once isAPICanBeExecuted is true again, the timed-out call has ended; no dialog and an
        // unchanged screen show its failure was ignored.
        assertNull(AppTestSupport.dialogText(nav));
        assertTrue(nav.getNowFragment() instanceof SettingFragment);

        // Restores the live server so the Home reload below succeeds.
        comm.remarks3 = server.getBaseUrl();
        AppTestSupport.tapMenuItem(nav, R.id.menu_home);
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof HomeFragment, 5000);
        AppTestSupport.pressBack(nav); // Home is the root: back leaves the app
        assertTrue(nav.isFinishing());
    }

    /** The user denies the USB camera: the answer reaches the app, and the camera stays closed. */
    @Test
    @Config(shadows = UserWhoDenies.class)
    public void deniedUsbCameraIsNotOpened() throws Exception {
        // The runtime camera permission is granted up front, so the USB permission is the only one
        // refused in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
                .putExtra("next_fragment_type", String.valueOf(UvcCameraFragment.class));
        AppTestSupport.pauseFrames();
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        AppTestSupport.runFor(500);
        // Remembered so the identity check below can show that no other SkinCamera appeared after
        // the denial.
        SkinCamera before = SkinCamera.current();

        // the system's answer to the app's prompt, which the user denied
        nav.sendBroadcast(new Intent("com.android.example.USB_PERMISSION"));
        AppTestSupport.runFor(500);
        // The activity must not report the camera as standing by after a denied request.
        assertFalse(nav.isCameraStandby());
        assertSame(before, SkinCamera.current());
    }

    /** A user who denies the USB camera when the app asks; the answer goes out through the PendingIntent. */
    @Implements(UsbManager.class)
    public static class UserWhoDenies extends ShadowSkinCameraUsbManager {
        /**
         * Replaces the shadow's request with an immediate reply: it sends the app's PendingIntent,
         * filling in the device and EXTRA_PERMISSION_GRANTED set to false. The app therefore gets
         * the same extras a real system reply would carry.
         */
        @Implementation
        @Override
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            } catch (PendingIntent.CanceledException e) {
                // nobody waits for the answer any more
            }
        }
    }

    /**
     * Checks the visibility of the three action-bar items at once; each assertion names its item,
     * so a failure shows which one is wrong.
     */
    private static void assertMenu(NavigationActivity nav, boolean home, boolean setting, boolean save) {
        Menu menu = AppTestSupport.actionBarMenu(nav);
        assertEquals("home", home, menu.findItem(R.id.menu_home).isVisible());
        assertEquals("setting", setting, menu.findItem(R.id.menu_setting).isVisible());
        assertEquals("save", save, menu.findItem(R.id.menu_save).isVisible());
    }
}
