/*
 * Tests the launch screen's fade-in and the error dialog when the stored server cannot be reached.
 * They also test that CommonAsyncTask reports exactly one result for a refused connection and for
 * an answer that arrives after its timeout. The results helper runs one request against a
 * throwaway Activity, waits two seconds for any late answer, and then runs the main looper to
 * deliver queued callbacks.
 */
package jp.co.evvilor.hadacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void splashFadesInAndTapWithoutServerShowsErrorDialog() throws Exception {
        // Binding port 0 and closing the socket at once leaves a local port with no listener.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        CommonUtility comm = (CommonUtility) RuntimeEnvironment.getApplication();
        comm.setPermanentRemarks3("http://127.0.0.1:" + closedPort + "/");

        LaunchActivity activity = AppTestSupport.startLaunch(null);
        // Five seconds of frames let the fade-in animations finish before visibility is checked.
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

    /** Runs one request and returns what it reported, after it and any late answer (within 2 s) are over. */
    private static List<String> results(String url, long timeout) throws Exception {
        // Callbacks may come from the task's worker thread as well as the main looper, so the list
        // must allow writes from both.
        List<String> results = new CopyOnWriteArrayList<>();
        CommonAsyncTask task = new CommonAsyncTask(new CommonAsyncTask.AsyncCallback() {
            public void onParseError(Exception e) { results.add("parseError"); }
            public void onFailure(Exception e, String strInfo, String title, String detail) { results.add("failure:" + detail); }
            public void onSuccess(JSONObject success) { results.add("success:" + success); }
            public void preExecute() {}
            public void getAuthorization(String authorization) {}
        }, "");
        task.setActivity(Robolectric.buildActivity(Activity.class).get());
        task.setTimeOut(timeout);
        task.execute(url);
        // Two seconds cover both a refused connection and the slow server's reply at about 1 s;
        // the looper is then idled to deliver queued callbacks.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void aRequestReportsOneResultOnly() throws Exception {
        String timeoutText = RuntimeEnvironment.getApplication().getString(R.string.dialog_detail_timeout);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Even with a 40 s timeout a refused connection must fail at once and only once.
        List<String> refused = results("http://127.0.0.1:" + closedPort + "/", 40000L);
        assertEquals(refused.toString(), 1, refused.size());
        assertTrue(refused.toString(), refused.get(0).startsWith("failure:"));

        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "{\"status\":\"0\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        try {
            // The server answers after about 1000 ms but the timeout is 300 ms, so the timeout
            // failure must be the only result, with no later success.
            assertEquals(Arrays.asList("failure:" + timeoutText),
                    results("http://127.0.0.1:" + slow.getAddress().getPort() + "/", 300L));
        } finally {
            slow.stop(0);
        }
    }
}
