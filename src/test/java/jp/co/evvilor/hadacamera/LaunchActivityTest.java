package jp.co.evvilor.hadacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void splashFadesInAndTapWithoutServerShowsErrorDialog() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        CommonUtility comm = (CommonUtility) RuntimeEnvironment.getApplication();
        comm.setPermanentRemarks3("http://127.0.0.1:" + closedPort + "/");

        LaunchActivity activity = AppTestSupport.startLaunch(null);
        AppTestSupport.runFor(5000);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.launch_background_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launch_egg_imageView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launch_touch_start_imageView).getVisibility());

        AppTestSupport.tapLaunch(activity);
        AppTestSupport.idleUntil(() -> AppTestSupport.shownDialog(activity) != null, 10000);

        String text = AppTestSupport.dialogText(activity);
        assertNotNull(text);
        assertTrue(text, text.contains(activity.getString(R.string.dialog_detail_data_error)));
        assertTrue(text, text.contains("code:data_error"));
    }
}
