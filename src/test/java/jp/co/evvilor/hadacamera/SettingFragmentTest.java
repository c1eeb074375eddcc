/*
 * Starts the app at Home with a stored camera ID and a stub server, opens Settings from the action
 * bar, and tests the screen's buttons. The first test follows each button to the screen or intent
 * it opens, answering yes where the app asks before leaving it. The second covers the rotation
 * setting, which is applied to the activity and stored in the application, the version label that
 * reveals the version code after ten taps, and the own-ID popup. In that popup the QR image is
 * decoded back to the ID, saved through MediaStore and copied to the clipboard. The third stacks
 * three dialogs and checks that each answer reaches its own dialog. setUp stores the ID before
 * Home starts, so every screen reads it from there.
 */
package jp.co.evvilor.hadacamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiServer;

/** The settings screen's buttons, reached from Home through the action bar. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    /**
     * The ID the labels, the popup QR, the mail body and the saved file's name are all expected to
     * carry.
     */
    private static final String CAMERA_ID = "SET1CAM2ID3QR4AB";

    private ApiServer server;
    private CommonUtility comm;
    private NavigationActivity nav;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startAppServer(null);
        comm = (CommonUtility) RuntimeEnvironment.getApplication();
        comm.setCameraId(CAMERA_ID);
        nav = AppTestSupport.startAtHome("1.0");
        AppTestSupport.tapMenuItem(nav, R.id.menu_setting);
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof SettingFragment, 5000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void buttonsOpenRegistrationCameraCheckTermsLinksMailerAndLicences() throws Exception {
        AppTestSupport.tap(nav.findViewById(R.id.setting_id_register_button));
        // Checked without idling, so the switch to the registration screen happens within the tap.
        assertTrue(nav.getNowFragment() instanceof IdRegisterFragment);
        backToSettings();

        AppTestSupport.tap(nav.findViewById(R.id.setting_show_checkUvcDevice_button));
        assertTrue(nav.getNowFragment() instanceof UvcCameraFragment);
        // Opened from Settings, the camera screen runs with the activity's check flag set.
        assertTrue(nav.isCheckUvcCameraFlag());
        backToSettings();

        AppTestSupport.tap(nav.findViewById(R.id.setting_tos_button));
        // The terms screen loads its text from the server, so this step waits.
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof TOSFragment, 5000);
        assertTrue(((TextView) nav.findViewById(R.id.tos_textView)).getText().toString().contains("利用規約"));
        backToSettings();

        assertEquals(Uri.parse("https://policy.example/privacypolicy.html"), confirmAndOpen(R.id.setting_privacy_button).getData());
        assertEquals(Uri.parse("https://docs.example/enabled-devices/"), confirmAndOpen(R.id.setting_btn_confirmed_button).getData());
        assertEquals(Settings.ACTION_SETTINGS, confirmAndOpen(R.id.setting_move_device_setting).getAction());

        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, so the
        // mail's own fields are read from there.
        Intent mail = confirmAndOpen(R.id.setting_contact_button).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertArrayEquals(new String[] {"support@contact.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("肌カメラ for androidに関するお問い合わせ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body lines end in CRLF; passing the body as the message prints it in full if the
        // check fails.
        assertTrue(body, body.contains("LensID: " + CAMERA_ID + "\r\nAppVerName: 1.1.2\r\nAppVerCode: 1010200\r\n"));
        // The Domain line carries the base URL the app sends its calls to, here the stub server's.
        assertTrue(body, body.contains("Domain: " + server.getBaseUrl() + "\r\n"));

        AppTestSupport.tap(nav.findViewById(R.id.setting_show_ossList_button));
        assertEquals(OssLicensesMenuActivity.class.getName(),
                shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rotationVersionModelAndOwnIdQrWithSaveAndCopy() throws Exception {
        Button rotation = nav.findViewById(R.id.setting_show_ScreenRotation_button);
        // The default setting is portrait lock.
        assertEquals("画面回転設定：縦画面固定", rotation.getText().toString());
        AppTestSupport.tap(rotation);
        // Yes allows rotation: the label, the activity's requested orientation and the stored
        // setting must all change together.
        AppTestSupport.pressDialogButton(nav, AlertDialog.BUTTON_POSITIVE); // 回転を許可
        assertEquals("画面回転設定：回転を許可", rotation.getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, nav.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, comm.getScreenRotationInfo());
        AppTestSupport.tap(rotation);
        AppTestSupport.pressDialogButton(nav, AlertDialog.BUTTON_NEGATIVE); // 縦向きに固定
        assertEquals("画面回転設定：縦画面固定", rotation.getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, nav.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, comm.getScreenRotationInfo());

        Button version = nav.findViewById(R.id.setting_show_appVer_button);
        // The label is checked before each of the ten taps, so it must still be plain after nine
        // and change only on the tenth.
        for (int i = 1; i <= 10; i++) {
            assertEquals("アプリバージョン：1.1.2", version.getText().toString());
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same point inside the button, 50 ms apart, make one click.
            version.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            version.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        assertEquals("アプリバージョン：1.1.2(1010200)", version.getText().toString());
        assertEquals("機種/OS：" + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")",
                ((Button) nav.findViewById(R.id.setting_show_model_button)).getText().toString());

        Button showId = nav.findViewById(R.id.setting_show_id_button);
        assertEquals("あなたのID：" + CAMERA_ID, showId.getText().toString());
        AppTestSupport.tap(showId);
        // The ID button opens a popup rather than a dialog, so it is fetched as the latest
        // PopupWindow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        Bitmap qr = ((BitmapDrawable) ((ImageView) content.findViewById(R.id.popup_qr_imageView)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Decoding the popup's pixels with ZXing proves the image encodes the ID itself.
        assertEquals(CAMERA_ID, new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        // The gallery: the picture the app inserts into MediaStore is written here.
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Robolectric's resolver answers the first insert with the collection URI plus "/1", so
        // writes to that row land in the gallery stream.
        shadowOf(nav.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), gallery);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        AppTestSupport.tap(content.findViewById(R.id.popup_save_image_button));
        AppTestSupport.pressDialogButton(nav, AlertDialog.BUTTON_POSITIVE); // はい
        // The completion dialog appears before the image bytes are written, so the test waits for
        // the stream only after checking it.
        assertEquals("完了\nQRコード画像を保存しました。", AppTestSupport.dialogText(nav));
        AppTestSupport.idleUntil(() -> gallery.size() > 0, 5000);
        // The first insert names the file after the ID.
        assertEquals("CameraID_" + CAMERA_ID + ".jpg", shadowOf(nav.getContentResolver()).getInsertStatements()
                .get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // Dismisses the completion dialog before the copy button is tapped.
        AppTestSupport.pressDialogButton(nav, AlertDialog.BUTTON_POSITIVE);

        AppTestSupport.tap(content.findViewById(R.id.popup_save_code_button));
        ClipboardManager clipboard = (ClipboardManager) nav.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(CAMERA_ID, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also reports the ID in its completion dialog.
        assertEquals("完了\nIDをクリップボードにコピーしました。\n\nあなたのID：" + CAMERA_ID, AppTestSupport.dialogText(nav));
    }

    @Test
    public void dialogsShownTogetherEachAnswerForThemselves() throws Exception {
        // The privacy button's confirmation comes first and ends up at the bottom of the stack.
        AppTestSupport.tap(nav.findViewById(R.id.setting_privacy_button));
        CustomDialogFragment text = CustomDialogFragment.newInstance(CommonUtility.DialogType.pw_textfield,
                "パスワード", "入力してください", "PW", "OK", "戻る");
        // Only the text dialog gets the activity as listener; the error dialog shown next has
        // none.
        text.setCallbackListener(nav);
        nav.doShowDialog(text);
        CustomDialogFragment error = CustomDialogFragment.newInstance(CommonUtility.DialogType.ok_only, "通信エラー", "もう一度お試しください。", "OK", null);
        nav.doShowDialog(error);
        AppTestSupport.runFor(100);

        // Answered from the top down: the error, the text, then the privacy policy's question.
        pressOk(error);
        ((EditText) text.getDialog().findViewById(R.id.dialog_textfield)).setText("pw1234");
        pressOk(text);
        // OK stores the typed text in the dialog's own arguments, not in any other dialog.
        assertEquals("pw1234", text.getArguments().getString(CustomDialogFragment.DIALOG_TEXTVIEW_VALUE));
        // The one dialog left is the privacy confirmation; yes opens the policy page.
        AppTestSupport.pressDialogButton(nav, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("https://policy.example/privacypolicy.html"), shadowOf(nav).getNextStartedActivity().getData());
    }

    private static void pressOk(CustomDialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the dismissal and its callbacks time to run before the next dialog is used.
        AppTestSupport.runFor(100);
    }

    private void backToSettings() {
        AppTestSupport.pressBack(nav);
        // Waits because some screens go back to Settings only after a pending transaction.
        AppTestSupport.idleUntil(() -> nav.getNowFragment() instanceof SettingFragment, 5000);
    }

    /** Taps a button that asks before leaving the app, answers yes, and returns what it opened. */
    private Intent confirmAndOpen(int buttonId) throws InterruptedException {
        AppTestSupport.tap(nav.findViewById(buttonId));
        AppTestSupport.pressDialogButton(nav, AlertDialog.BUTTON_POSITIVE);
        // getNextStartedActivity removes the intent it returns, so each call sees only the
        // activity its own button started.
        return shadowOf(nav).getNextStartedActivity();
    }
}
