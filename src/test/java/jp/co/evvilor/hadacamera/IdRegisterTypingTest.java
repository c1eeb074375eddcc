/*
 * Walks from Home to ID registration, types a camera ID a character at a time, and checks the memo
 * feedback, the server lookup, and the stored ID after Register. The server is installed as the
 * app's stored server before startAtHome, and the agreed terms version "1" matches the served
 * version.
 */
package jp.co.evvilor.hadacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiServer;

/** Home's camera button without an ID opens registration; typing the ID fetches its memo; Register registers it. */
@RunWith(RobolectricTestRunner.class)
public class IdRegisterTypingTest {

    private ApiServer server;
    private CommonUtility comm;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startAppServer("1\n規約本文");
        comm = (CommonUtility) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void typedIdShowsItsMemoAndRegisterStoresIt() throws Exception {
        server.addCamera("QX7Z00K9M2P4R6T8", "洗面台の肌カメラ");
        NavigationActivity nav = AppTestSupport.startAtHome("1");

        AppTestSupport.tap(nav.findViewById(R.id.home_camera_mode_button));
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof IdRegisterFragment, 5000);

        EditText field = nav.findViewById(R.id.register_input_id_editText);
        TextView memo = nav.findViewById(R.id.register_show_memo_textView);
        // Fifteen lowercase characters leave the ID one short of 16, so the memo shows the
        // shortage message and no lookup runs yet.
        for (char c : "qx7z00k9m2p4r6t".toCharArray()) {
            field.getText().append(c);
        }
        assertEquals("カメラIDは16桁です。1文字不足しています。", memo.getText().toString());
        // The 16th character completes the ID, so the memo is fetched from the server; the field
        // then holds the ID in upper case.
        field.getText().append('8');
        AppTestSupport.idleUntil(() -> memo.getText().toString().equals("洗面台の肌カメラ"), 10000);
        assertEquals("QX7Z00K9M2P4R6T8", field.getText().toString());

        // Register shows the success dialog, and the typed ID becomes the stored camera ID.
        AppTestSupport.tap(nav.findViewById(R.id.register_finish_button));
        AppTestSupport.idleUntil(() -> AppTestSupport.shownDialog(nav) != null, 10000);
        String text = AppTestSupport.dialogText(nav);
        assertTrue(text, text.contains(nav.getString(R.string.dialog_detail_regist_sucess)));
        assertEquals("QX7Z00K9M2P4R6T8", comm.getCameraId(true));
    }
}
