/*
 * Tests that start LaunchActivity with an ACTION_VIEW intent whose custom-scheme URL carries the
 * encrypted serial, and then check what CommonUtility keeps, which dialog appears and whether a
 * next activity starts. Each test gets a fresh server that serves terms version 3. The remarks3
 * parameter points the app either at that server or at a local server that answers with errors.
 * The encryption helper produces the same format that CameraEncryptionAES.decrypt reads.
 */
package jp.co.evvilor.hadacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.server.ApiServer;

/** The start from a partner's custom URL. */
@RunWith(RobolectricTestRunner.class)
public class CustomUrlStartTest {

    private static final String SERIAL = "AB12CD34EF56GH78";
    /**
     * Used as the encryption key and also sent Base64-encoded after the underscore in camera_id,
     * so the URL carries its own key.
     */
    private static final String KEY = "partner-key-2024";

    private ApiServer server;
    private CommonUtility comm;

    @Before
    public void setUp() throws Exception {
        // The first line of the terms text is the version; the first test agrees to the same
        // version "3".
        server = AppTestSupport.startServer("3\n規約本文");
        comm = (CommonUtility) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** hex(IV + AES/CBC/PKCS5Padding ciphertext) with the key SHA-256(key), as the partner sends it. */
    private static String encrypt(String plain, String key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : iv) {
            hex.append(String.format("%02x", b));
        }
        for (byte b : body) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private String url(String remarks3) throws Exception {
        String b64 = Base64.getEncoder().encodeToString(KEY.getBytes(StandardCharsets.UTF_8));
        // The Base64 text is URL-encoded because it may contain characters that have a meaning in
        // a URL.
        return "hadacameraapp://skinshoot?camera_id=" + encrypt(SERIAL, KEY) + "_" + Uri.encode(b64)
                + "&camera_update=1&gender=2&age=35&skin_place=3&service_flag=S"
                + "&service_name=" + Uri.encode("提携サロン")
                + "&return_url=" + Uri.encode("https://vendor-site.example/back|https://vendor-site.example/done|https://check-site.example/timeout")
                + "&memo=" + Uri.encode("初回カウンセリング")
                + "&remarks1=" + Uri.encode("RD0001|ST0002") + "&remarks2=r2"
                + "&remarks3=" + Uri.encode(remarks3)
                + "&remarks4=" + Uri.encode("rt:5551234|sm:3|smv:1")
                + "&remarks5=" + Uri.encode("https://judge.example/");
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void goodUrlRegistersDecryptedIdThenGoesHomeKeepingRemarks() throws Exception {
        // The serial is registered on the server so registration succeeds. The agreed version
        // matches the served "3", and the test expects Home next.
        server.addCamera(SERIAL, "店頭用カメラ");
        comm.setAgreementVer("3");

        AppTestSupport.startLaunch(view(url(server.getBaseUrl())));
        Intent intent = AppTestSupport.nextStartedActivity(10000);

        assertEquals(SERIAL, comm.getCameraId(true));
        assertEquals(String.valueOf(HomeFragment.class), intent.getStringExtra("next_fragment_type"));
        assertEquals("1", comm.updateFlag);
        assertEquals("2|35|3|S|提携サロン|初回カウンセリング|r2", String.join("|",
                comm.gender, comm.age, comm.skinPlace, comm.serviceFlag, comm.serviceName, comm.memo, comm.remarks2));
        assertEquals("https://vendor-site.example/back|https://vendor-site.example/done|https://check-site.example/timeout",
                String.join("|", comm.returnUrl, comm.transitionURL, comm.forciblyReturnURL));
        // remarks1 splits into readyCode and storeCode, and the values of remarks4's rt, sm and
        // smv parts fill the next three fields.
        assertEquals("RD0001|ST0002|5551234|3|1", String.join("|",
                comm.readyCode, comm.storeCode, comm.supportNumber, comm.shootingMode, comm.isHiddenForShootingMethod));
        assertEquals("rt:5551234|sm:3|smv:1", comm.remarks4);

        assertEquals("https://check-site.example/timeout", comm.getPermanentForciblyReturnURL());

        // remarks3 and remarks5 are kept for good only once the started activity runs, so the null
        // check must come before follow.
        assertNull(comm.getPermanentRemarks3());
        AppTestSupport.follow(intent);
        assertEquals(server.getBaseUrl(), comm.getPermanentRemarks3());
        assertEquals("https://judge.example/", comm.getPermanentRemarks5());
    }

    @Test
    public void forciblyReturnUrlOfAnotherSiteIsNotKept() throws Exception {
        // Only the third return URL changes to another host. The first URL is still kept, but the
        // forcibly-return URL is emptied both in memory and in permanent storage.
        AppTestSupport.startLaunch(view(url(server.getBaseUrl())
                .replace(Uri.encode("https://check-site.example/timeout"), Uri.encode("https://other.example/timeout"))));

        assertEquals("https://vendor-site.example/back", comm.returnUrl);
        assertEquals("", comm.forciblyReturnURL);
        assertEquals("", comm.getPermanentForciblyReturnURL());
    }

    @Test
    public void unexpectedLensUsedFlagShowsAnErrorDialog() throws Exception {
        HttpServer lensServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This server answers every path with status "0" and a lens_used_flag of "3", and the test
        // expects that value to end in an error dialog.
        lensServer.createContext("/", exchange -> {
            byte[] body = "{\"status\":\"0\",\"data\":{\"lens_used_flag\":\"3\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        lensServer.start();
        try {
            LaunchActivity launch = AppTestSupport.startLaunch(
                    view(url("http://127.0.0.1:" + lensServer.getAddress().getPort() + "/")));
            AppTestSupport.idleUntil(() -> AppTestSupport.shownDialog(launch) != null, 10000);

            String text = AppTestSupport.dialogText(launch);
            assertTrue(text, text.contains("99999999"));
            assertNull(comm.getCameraId(true));
        } finally {
            // Stopping with no delay in finally frees the port even when an assertion fails.
            lensServer.stop(0);
        }
    }

    @Test
    public void fullWidthRemarks3ShowsItsDialogAndRegistersNothing() throws Exception {
        server.addCamera(SERIAL, "店頭用カメラ");
        // Full-width characters in remarks3 are rejected before any request is made. One second of
        // frames is therefore enough, and no camera ID or activity follows.
        LaunchActivity launch = AppTestSupport.startLaunch(view(url("ｈｔｔｐ：／／１２７．０．０．１/")));
        AppTestSupport.runFor(1000);

        String text = AppTestSupport.dialogText(launch);
        assertTrue(text, text != null && text.contains(launch.getString(R.string.dialog_detail_multibyte_rem3_error)));
        assertNull(comm.getCameraId(true));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void unknownSerialShowsTheServersNoSerialDialog() throws Exception {
        // The serial was never added to the server, so registration fails with the server's
        // no-serial answer, and the dialog shows its code.
        LaunchActivity launch = AppTestSupport.startLaunch(view(url(server.getBaseUrl())));
        AppTestSupport.idleUntil(() -> AppTestSupport.shownDialog(launch) != null, 10000);

        String text = AppTestSupport.dialogText(launch);
        assertTrue(text, text.contains(launch.getString(R.string.dialog_detail_regist_no_sirial)));
        assertTrue(text, text.contains("code:10002002"));
        assertNull(comm.getCameraId(true));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void urlWithoutCameraIdShowsItsDialogAndLogsWhy() throws Exception {
        // A URL without camera_id: the raw URL is logged at debug level and the failure at error
        // level under the same tag.
        String url = "hadacameraapp://skinshoot?camera_update=1";
        LaunchActivity launch = AppTestSupport.startLaunch(view(url));
        AppTestSupport.runFor(1000);

        String text = AppTestSupport.dialogText(launch);
        assertTrue(text, text != null && text.contains(launch.getString(R.string.dialog_detail_custom_url_error)));
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("Merida2");
        assertTrue(log.stream().anyMatch(item -> item.type == Log.DEBUG && url.equals(item.msg)));
        assertTrue(log.stream().anyMatch(item -> item.type == Log.ERROR && "schemeかcameraIDが取得できませんでした。".equals(item.msg)));
    }
}
