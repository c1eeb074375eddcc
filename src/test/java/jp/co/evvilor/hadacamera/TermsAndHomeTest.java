/*
 * Drives the app's launch against a local API server and checks where launch leads and what the
 * next screen shows. setUp starts a fresh server for each test that serves a terms version and
 * text, and tearDown stops it. The tests also read and write the agreement state kept on the
 * application object. The cases are: a first start that must agree to the terms, an already agreed
 * start that shows Home's notice and a forced update, a maintenance status at launch, and return
 * links that no app can open.
 */
package jp.co.evvilor.hadacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

/** The start's terms check, agreeing to the terms, and Home's notice and forced update. */
@RunWith(RobolectricTestRunner.class)
public class TermsAndHomeTest {

    /**
     * A fresh server is made for each test, so home information, latest version and forced status
     * set by one test never carry into the next.
     */
    private ApiServer server;
    private CommonUtility comm;

    @Before
    public void setUp() throws Exception {
        // The terms payload's first line becomes the agreement version and the rest becomes the
        // content, as the first test's assertions show ("2.5" and the article text).
        server = AppTestSupport.startAppServer("2.5\n第1条 本規約は肌カメラアプリの利用条件を定めます。");
        // Agreement values stored by the app live on this application object, so the tests read
        // them and preset them through it.
        comm = (CommonUtility) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void checkboxEnablesAgreeAndAgreeStoresTermsAndLoadsHome() throws Exception {
        // With no agreed version stored, launch hands off to the terms screen; next_fragment_type
        // carries the class as String.valueOf gives it, that is "class " plus the full class name.
        AppTestSupport.tapLaunch(AppTestSupport.startLaunch(null));
        Intent intent = AppTestSupport.nextStartedActivity(10000);
        assertEquals(String.valueOf(TOSFragment.class), intent.getStringExtra("next_fragment_type"));
        NavigationActivity nav = AppTestSupport.follow(intent);

        assertEquals("第1条 本規約は肌カメラアプリの利用条件を定めます。",
                ((TextView) nav.findViewById(R.id.tos_textView)).getText().toString());
        CheckBox box = nav.findViewById(R.id.tos_checkBox);
        // The agree button starts disabled, and only the checkbox tap enables it.
        assertFalse(nav.findViewById(R.id.tos_agree_button).isEnabled());
        AppTestSupport.tap(box);
        assertTrue(nav.findViewById(R.id.tos_agree_button).isEnabled());

        AppTestSupport.tap(nav.findViewById(R.id.tos_agree_button));
        // Agreeing involves a server round trip, so idleUntil waits up to 10000 ms for Home to
        // become the current fragment.
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof HomeFragment, 10000);

        assertEquals("2.5", comm.getAgreementVer());
        assertEquals("第1条 本規約は肌カメラアプリの利用条件を定めます。", comm.getAgreementContent());
        // The agreement flag is stored as the string "1", not as a boolean.
        assertEquals("1", comm.getAgreement());
        // No home information was set on the server, so the notice shows its default text.
        assertEquals("お知らせはありません。", ((TextView) nav.findViewById(R.id.home_notice_textView)).getText().toString());
    }

    @Test
    public void agreedStartShowsHomeNoticeAndForcedUpdateThatOpensTheStore() throws Exception {
        // The stored version equals the server's "2.5", so launch skips the terms and goes
        // straight to Home.
        comm.setAgreementVer("2.5");
        // The arguments are content, type "0", an empty destination and the colour "#12AB34"; the
        // six-digit colour is expected back fully opaque, as 0xFF12AB34.
        server.setHomeInformation("メンテナンスのお知らせ", "0", "", "#12AB34");
        // The server reports a latest version and a store URL; the forced-update dialog's positive
        // button is expected to open that URL.
        server.setLatestAppVersion("1.3.0", "https://store.example/hadacamera");

        AppTestSupport.tapLaunch(AppTestSupport.startLaunch(null));
        Intent intent = AppTestSupport.nextStartedActivity(10000);
        assertEquals(String.valueOf(HomeFragment.class), intent.getStringExtra("next_fragment_type"));
        NavigationActivity nav = AppTestSupport.follow(intent);

        TextView notice = nav.findViewById(R.id.home_notice_textView);
        assertEquals("メンテナンスのお知らせ", notice.getText().toString());
        assertEquals(0xFF12AB34, notice.getCurrentTextColor());
        String text = AppTestSupport.dialogText(nav);
        assertTrue(text, text != null && text.contains(nav.getString(R.string.dialog_detail_forced_update)));

        AppTestSupport.pressDialogButton(nav, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/hadacamera", store.getDataString());
    }

    @Test
    public void maintenanceCodeAtTheStartShowsTheMaintenanceText() throws Exception {
        // The forced status code reaches the dialog as "code:77777777" next to the maintenance
        // text.
        server.setForcedStatus(77777777);
        LaunchActivity launch = AppTestSupport.startLaunch(null);
        AppTestSupport.tapLaunch(launch);
        AppTestSupport.idleUntil(() -> AppTestSupport.shownDialog(launch) != null, 10000);

        String text = AppTestSupport.dialogText(launch);
        assertTrue(text, text.contains(launch.getString(R.string.dialog_detail_maintenance)));
        assertTrue(text, text.contains("code:77777777"));
        // After the maintenance dialog no activity is started, so the app stays on the launch
        // screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void returnLinksThatNoAppOpensShowTheNoBrowserMessage() throws Exception {
        NavigationActivity nav = AppTestSupport.startAtHome("2.5");
        comm.serviceName = "提携サロン";
        comm.returnUrl = "https://partner.example/back";
        AppTestSupport.tapMenuItem(nav, R.id.menu_setting);
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof SettingFragment, 5000);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves an intent, so opening the return link fails the way it does when no
        // browser is installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppTestSupport.tap(nav.findViewById(R.id.service_back));
        // From Settings the failure is reported as a toast; the same tap from Home, at the end,
        // reports it as a dialog instead.
        assertEquals(nav.getString(R.string.dialog_detail_no_browser), ShadowToast.getTextOfLatestToast());
        AppTestSupport.pressBack(nav);
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof HomeFragment, 5000);
        // The return link is still visible on Home after coming back from Settings.
        assertEquals(View.VISIBLE, nav.findViewById(R.id.service_back).getVisibility());

        AppTestSupport.tap(nav.findViewById(R.id.service_back));
        String text = AppTestSupport.dialogText(nav);
        assertTrue(text, text != null && text.contains(nav.getString(R.string.dialog_detail_no_browser)));
    }
}
