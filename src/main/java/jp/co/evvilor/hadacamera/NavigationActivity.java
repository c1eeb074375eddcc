/*
 * Runs the app's main screen flow after launch. It swaps screens into one container by a
 * class-name string and starts each server API call. Each result handed to onApiFinish is
 * rebroadcast locally, and mApiReceiver routes it by "api_type" to a screen change or an error
 * dialog. The shared CommonUtility application object holds the API instances, the "can execute"
 * gate and the UI-operation state. A progress indicator with a per-screen timeout blocks touches
 * and disables toolbar items during a call. Permission results are stored when they arrive and
 * acted on in onResume, which leads through a USB permission broadcast to starting the UVC camera.
 */
package jp.co.evvilor.hadacamera;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.galnevel.usb.client.CameraThread;
import com.galnevel.usb.client.VideoUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.evvilor.hadacamera.api.HanteiPicSendRequest;
import jp.co.evvilor.hadacamera.api.HanteiPicSendResult;

/**
 * Implements every API callback interface, the camera-thread parent and the dialog listener. The
 * API helpers, the camera thread and the dialogs all report back to this one object, which
 * forwards each event to the fragment found by its tag or held in nowFragment.
 */
public class NavigationActivity extends AppCompatActivity implements
        NavigationInterface,
        CameraThread.CameraParent,
        FragmentInteractionListener,
        API_HomeInformation.HomeCallback,
        API_IdAuthentication.IdAuthenticationCallback,
        API_TermOfService.TOSCallback,
        API_IdInformation.IdInformationCallback,
        API_NoticeTime.NoticeTimeCallback,
        API_JudgeAndSend.JudgeAndSendCallback,
        API_UvcProperties.UvcPropertiesCallback,
        CustomDialogFragment.DialogCallbackListener {

    // リエゾンインターフェース
    public FragmentManager manager;

    /**
     * Set only through doSetFragment, not by doSwitchFragment, so it holds whichever screen last
     * registered itself. The back key, the toolbar layout, the indicator timeout and permission
     * routing all branch on its runtime type, so a screen that never calls doSetFragment is
     * treated as the previous one.
     */
    private Fragment nowFragment;

    // APIの結果格納
    private HanteiPicSendResult mResultHanteiPic;

    // 共通処理クラス
    private CommonUtility comm;

    // インジケーターガードビュー
    private View guardView;
    // インジケータープログレスバー
    private ProgressBar progressBar;

    // パーツ使用規約表示有無（"0":表示しない、"1":表示する）
    public String isTherePartsDisplay = "";

    /**
     * Filled from the launch intent and later replaced by the TOS API branch of mApiReceiver.
     * tosVersion changes only when the server version differs from the agreed one, while
     * tosContent changes on every successful TOS result. TOSFragment.newInstance reads both.
     */
    private String tosVersion;
    private String tosContent;

    /**
     * Filled from the launch intent, then overwritten by doSetHomeInformation on each Home result
     * before HomeFragment is built from them. homeVersion and homeAppDestination also drive
     * updateCheck and the store link opened from the forced-update dialog.
     */
    private String homeMessage;
    private String homeType;
    private String homeDestination;
    private String homeColor;
    private String homeVersion;
    private String homeAppDestination;

    /**
     * A broadcast PendingIntent for ACTION_USB_PERMISSION. It is handed to
     * UsbManager.requestPermission, and its answer comes back to mUsbReceiver through the filter
     * registered in onCreate.
     */
    private PendingIntent mPermissionIntent;

    // WebView遷移時のURL格納変数
    public String webViewUrl = "";

    // 判定送信APIから利用するカメラで撮影した画像のデータ
    private byte[] kimeByteArray;
    /**
     * Encoded image bytes set by other screens. doSaveSkinImage decodes both of them, and saving
     * goes ahead only when both decode to a Bitmap.
     */
    private byte[] shimiByteArray;

    // 撮影日格納（現在日時API結果）
    public String shotDate;

    // 初回登録フラグ
    public boolean isFirstRegister;

    // 判定＆送信リクエストフラグ（現在日時APIの結果を待ってからリクエストするため）
    public boolean isJudgmentBtnTapped;

    // インジケーター制御用Handler
    private Handler indicatorHandler;
    /**
     * Visibility to apply when onResume first looks up the indicator views. It starts as GONE and
     * is replaced from the "indicator_status" key when the activity is recreated, so an indicator
     * showing before recreation shows again.
     */
    private int indicatorStatus = View.GONE;

    // 判定＆送信APIから利用
    public Bundle judgeAndSendBundle;

    // シェアプリファレンス
    private SharedPreferences settings;

    // プログレスダイアログ表示制御
    private Boolean isProcessing = false;

    // インテントリスナー
    public static final String NAV_ACTION_CONNECTION_END = "jp.co.evvilor.hadacamera.connectionend.for.nav";

    // 現在のボトムのボタンクリックイベントの種別
    public int dialogButtonInfo;

    // インスタンス情報保持用のタグ
    static final String SAVED_BOOL_PROCESSING = "isProcessing";
    static final String SAVED_INT_DIALOG_INFO = "dialogInfo";
    static final String SAVED_STRING_SHOOTING_DATE = "shooting_date_string";
    static final String SAVED_INT_KIME_DATA_LENGTH = "kime_image_data_length";
    static final String SAVED_INT_SHIMI_DATA_LENGTH = "shimi_image_data_length";
    /**
     * The pending permission request code and grant results are saved so that a result which
     * arrived before the activity was recreated is still handled by the switch in onResume.
     */
    static final String SAVED_INT_MY_REQUEST_CODE = "myRequestCode";
    static final String SAVED_INT_ARRAY_MY_GRANT_RESULTS = "myGrantResults";

    // カメラ切り替え
    public final VideoUtilities.DeviceInfo device = new VideoUtilities.DeviceInfo();

    private UsbManager mUsbManager;

    /**
     * Kept so mUsbReceiver can dismiss the settings dialog once USB access arrives. The fragment
     * tag "openSettingsDialogFragment" is what stops a second copy from opening.
     */
    private CustomDialogFragment openSettingsDialogFragment;

    // 許諾確認ダイアログ表示フラグ
    public Boolean isCameraPermissionBlock = false;

    // 許諾状態判定用変数
    private String permissionName = "";
    /**
     * permissionName and requestCode are stashed by denyPermission before the explanation dialog
     * opens. onNegativeButtonClicked uses them to ask again and then clears them. popBackFlg
     * decides what a "no" on the settings dialog does: pop the back stack when true, otherwise
     * only hide the indicator on the UVC screen.
     */
    private int requestCode = 0;
    private boolean popBackFlg = false;

    public Fragment getNowFragment() {
        return nowFragment;
    }

    public void setResultHanteiPic(HanteiPicSendResult resultHanteiPic) {
        this.mResultHanteiPic = resultHanteiPic;
    }

    public HanteiPicSendResult getResultHanteiPic() {
        return mResultHanteiPic;
    }

    public byte[] getKimeByteArray() {
        return kimeByteArray;
    }

    public void setKimeByteArray(byte[] kimeByteArray) {
        this.kimeByteArray = kimeByteArray;
    }

    public byte[] getShimiByteArray() {
        return shimiByteArray;
    }

    public void setShimiByteArray(byte[] shimiByteArray) {
        this.shimiByteArray = shimiByteArray;
    }

    /**
     * Set to true when the user chooses the UVC camera, either from the dialog or directly.
     * onPrepareOptionsMenu reads it to pick the toolbar layout on the camera screen, and the
     * camera denial path copies it into popBackFlg.
     */
    private boolean checkUvcCameraFlag;

    public Boolean isCheckUvcCameraFlag() {
        return checkUvcCameraFlag;
    }

    public void setCheckUvcCameraFlag(boolean checkUvcCameraFlag) {
        this.checkUvcCameraFlag = checkUvcCameraFlag;
    }

    // ユーザーがカメラを生成したか(初回起動時はカメラ切断処理が走ってしまうのでその防止用)
    private boolean isCameraStandby;

    public boolean isCameraStandby() {
        return isCameraStandby;
    }

    public void setCameraStandby(boolean cameraStandby) {
        isCameraStandby = cameraStandby;
    }

    /**
     * guardView is looked up in onResume, so the saved visibility reflects the indicator as last
     * shown. It is read back into indicatorStatus, not into the view.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        CLog.d("NavigationActivityのonSaveInstanceStateがコールされました");
        // プログレスダイアログ表示制御
        outState.putBoolean(SAVED_BOOL_PROCESSING, isProcessing);
        // パーミッションチェック用のレスポンスコード
        outState.putInt(SAVED_INT_MY_REQUEST_CODE, myRequestCode);
        // パーミッションチェックの許可/拒否の結果
        outState.putIntArray(SAVED_INT_ARRAY_MY_GRANT_RESULTS, myGrantResults);
        // ボトム表示のボタンクリックイベント
        outState.putInt(SAVED_INT_DIALOG_INFO, dialogButtonInfo);
        // インジケーターの状態保持用
        outState.putInt("indicator_status", guardView.getVisibility());
    }

    /**
     * The platform calls this after onStart and before onResume. The restored request code, grant
     * results and indicator status are therefore in place when onResume reads them.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        CLog.d("");

        // プログレスダイアログ表示制御
        isProcessing = savedInstanceState.getBoolean(SAVED_BOOL_PROCESSING);

        // パーミッションチェック用のレスポンスコード
        myRequestCode = savedInstanceState.getInt(SAVED_INT_MY_REQUEST_CODE);

        // パーミッションチェックの許可/拒否の結果
        myGrantResults = savedInstanceState.getIntArray(SAVED_INT_ARRAY_MY_GRANT_RESULTS);

        // ボトム表示のボタンクリックイベント
        dialogButtonInfo = savedInstanceState.getInt(SAVED_INT_DIALOG_INFO);

        // インジケーターの状態保持用
        indicatorStatus = savedInstanceState.getInt("indicator_status");

    }

    /**
     * Builds the screen, registers with the application object, chooses the first screen from the
     * launch extras, and registers the USB-permission and API-result receivers. onDestroy undoes
     * both registrations.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        CLog.d("NavigationActivityが生成されました");

        // The Application is cast to CommonUtility, so this activity only works under that
        // application class. Registering here lets other code reach the activity until onDestroy
        // clears it.
        comm = (CommonUtility) getApplication();
        comm.setNavigationActivity(this);

        if (manager == null) {
            manager = getSupportFragmentManager();
        }

        // LaunchActivityから渡されたデータ取得
        Intent launchIntent = getIntent();
        // A null "next_fragment_type" means the launcher picked no screen, so the Home API is
        // called and its result opens HomeFragment. Otherwise the value must be one of the class
        // strings that doSwitchFragment accepts.
        String fragmentInfo = launchIntent.getStringExtra("next_fragment_type");
        tosVersion = launchIntent.getStringExtra("tos_version");
        tosContent = launchIntent.getStringExtra("tos_content");
        homeMessage = launchIntent.getStringExtra("home_content");
        homeType = launchIntent.getStringExtra("home_type");
        homeDestination = launchIntent.getStringExtra("home_destination");
        homeColor = launchIntent.getStringExtra("home_color");
        homeVersion = launchIntent.getStringExtra("home_version");
        homeAppDestination = launchIntent.getStringExtra("home_app_destination");

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // ソフトキーボードの読み込み位置調整（EditTextが隠れないようにする）
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // スクリーンの向きを設定
        setRequestedOrientation(comm.getScreenRotationInfo());

        // 「nextFragment」の有無で取得する画面に対応した取得処理を行う
        if (fragmentInfo == null) {
            // ホーム情報取得APIを呼び出す
            doGetHomeInformation();
        } else {
            // On recreation the FragmentManager restores the existing fragments itself. Switching
            // again would replace them and add a duplicate back stack entry, so the first screen
            // is only created on a fresh start.
            if (savedInstanceState == null) {
                doSwitchFragment(fragmentInfo);
            }
        }

        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // FLAG_IMMUTABLE keeps the PendingIntent extras fixed. The action string must match the
        // IntentFilter below, or mUsbReceiver never sees the answer.
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION),
                PendingIntent.FLAG_IMMUTABLE);
        final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The registerReceiver overload that takes an export flag exists from API 33, so older
        // devices use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mUsbReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mUsbReceiver, filter);
        }
        // API通信結果を受取るBroadCastReceiverの生成
        IntentFilter filterAPI = new IntentFilter(NAV_ACTION_CONNECTION_END);

        // BroadCastManagerを用いたBroadCastReceiverの登録
        LocalBroadcastManager.getInstance(this).registerReceiver(mApiReceiver, filterAPI);
    }

    @Override
    protected void onResume() {

        super.onResume();
        CLog.d("★NavigationActivityのonResumeです");

        // 強制リターンURL取得（このアクティビティに来る前に判定WEBで利用終了した場合を想定）
        comm.forciblyReturnURL = comm.getPermanentForciblyReturnURL();

        // A stored forced-return URL is opened in another app on every resume unless the scheme
        // flag is set. A failed launch is only logged, and normal setup continues either way.
        if (!comm.isShemeFlg() && !comm.getForciblyReturnURL().isEmpty()) {
            CLog.d("強制リターンURLの値が有るのでURL先に遷移させます");
            Uri uri = Uri.parse(comm.getForciblyReturnURL());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (Exception e) {
                CLog.d("強制リターンURLで遷移出来ません");
            }

        } else {
            CLog.d("強制リターンURLの値が無いので通常処理を行います");
        }
        // インジケーターの初期化と表示状態の引継ぎ
        if (guardView == null || progressBar == null) {
            // The views are looked up once. After the initial lookup they are not null, so later
            // resumes skip this block and keep whatever visibility doIndicatorDisplayManagement
            // last set.
            guardView = findViewById(R.id.navigation_guard_view);
            progressBar = findViewById(R.id.navigation_progressBar);
            CLog.d("インディケーターの表示ステータスを引き継ぎます");
            CLog.d("indicatorStatus: " + indicatorStatus);
            guardView.setVisibility(indicatorStatus);
            progressBar.setVisibility(indicatorStatus);
            // インジケーターを最前面に
            guardView.bringToFront();
            progressBar.bringToFront();
            // ツールバーのボタン制御
            doProcessingFlagManagement(indicatorStatus == View.VISIBLE);

            CLog.d("guardView visivility: " + guardView.getVisibility());
            CLog.d("progressBar visivility: " + progressBar.getVisibility());

        }

        // Returning true consumes every touch that reaches the guard view. While it is visible and
        // in front, the screen beneath cannot be tapped.
        guardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // コントロールパネルから戻ってくる場合にパーミッションチェックAPIからの結果を受けてから実行しないと落ちるので
        // ガードしています
        CLog.d("myRequestCode is " + myRequestCode);

        // Results stored by onRequestPermissionsResult are acted on here. Storage and QR codes go
        // to the generic handler, and both camera codes go to the UVC handler. Any other code,
        // including 0, does nothing.
        switch (myRequestCode) {
            case Constants.REQUEST_PERMISSION_STRAGE:
                permissionsResultProcessing(myRequestCode, myGrantResults);
                break;
            case Constants.REQUEST_PERMISSION_CAMERA_QR:
                permissionsResultProcessing(myRequestCode, myGrantResults);
                break;
            case Constants.REQUEST_PERMISSION_HADACAMERA:
                permissionsResultProcessingUvc(myGrantResults);
                break;
            case Constants.REQUEST_PERMISSION_HADACAMERA_DEVICE:
                permissionsResultProcessingUvc(myGrantResults);
                break;
        }
        // Clearing the code makes each stored result handled once. A later resume without a new
        // result then falls through the switch.
        myRequestCode = 0;
    }

    @Override
    protected void onPause() {

        super.onPause();
        CLog.d("★NavigationActivityのonPauseです");
    }

    @Override
    public void onStop() {

        super.onStop();
        CLog.d("★NavigationActivityのonStopです");
        // Leaving the screen lifts the camera permission block, so the USB camera request methods
        // may ask again after the user returns.
        isCameraPermissionBlock = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CLog.d("★NavigationActivityのonDestroyです");
        // Both receivers registered in onCreate are removed here, and the application object stops
        // pointing at this activity.
        unregisterReceiver(mUsbReceiver);

        // BroadCastReceiverの登録解除
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mApiReceiver);
        comm.setNavigationActivity(null);

    }

    /**
     * indicator表示制御
     */
    public void doIndicatorDisplayManagement(int visibility) {

        // Posts to the main looper, so it may be called from any thread, and each call first
        // cancels the previous timeout. Showing arms a new timeout whose length comes from
        // doGetTimeOutValue for the current screen. When it fires, it hides the indicator,
        // re-enables the toolbar and sets the UI operation to Destroy, so onApiFinish drops the
        // late result. For example, if a call shows the indicator and its result hides it before
        // the timeout, the second call's removeCallbacksAndMessages cancels the pending timeout.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (indicatorHandler != null) {
                    CLog.d("indicatorHandlerをremoveします: " + (visibility == View.VISIBLE ? "表示" : "非表示"));
                    indicatorHandler.removeCallbacksAndMessages(null);
                }
                CLog.d("doIndicatorDisplayManagement call: " + (visibility == View.VISIBLE ? "表示" : "非表示"));
                if (visibility == View.VISIBLE) {
                    // A fresh Handler is kept in indicatorHandler, so the next call can cancel
                    // exactly this timeout with removeCallbacksAndMessages(null).
                    indicatorHandler = new Handler(Looper.getMainLooper());
                    // タイムアウト時間を現在の画面に応じて秒数を変更する
                    indicatorHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CLog.d("タイムアウト：インディケーター表示(Timeout period is " + CommonUtility.doGetTimeOutValue(nowFragment) + ")");
                            // 進捗ダイアログの非表示
                            progressBar.setVisibility(View.GONE);
                            guardView.setVisibility(View.GONE);
                            // プログレスダイアログ表示制御
                            doProcessingFlagManagement(false);
                            // UI関連の処理を終了
                            comm.setUiOperation(CommonUtility.UiOperationType.Destroy);
                        }
                    }, CommonUtility.doGetTimeOutValue(nowFragment));
                }
                // The visibility and the toolbar state are applied on every call, including a GONE
                // request when nothing was showing.
                guardView.setVisibility(visibility);
                progressBar.setVisibility(visibility);
                // インジケーターを最前面に
                guardView.bringToFront();
                progressBar.bringToFront();
                // ツールバーのインジケーター対応
                doProcessingFlagManagement(visibility == View.VISIBLE);
            }
        });
    };

    /**
     * ホーム遷移時に利用するデータを格納
     */
    private void doSetHomeInformation(String home_message, String home_type, String home_destination, String home_color, String home_version, String home_app_destination) {
        CLog.d("");
        this.homeMessage = home_message;
        this.homeType = home_type;
        this.homeDestination = home_destination;
        this.homeColor = home_color;
        this.homeVersion = home_version;
        this.homeAppDestination = home_app_destination;
    }

    /**
     * デフォルトダイアログ表示
     */
    private void doShowDefaultDialog(String dialogTitle, String dialogMessage, String positiveButton) {
        // ダイアログの表示
        doShowDialog(CustomDialogFragment.newInstance(CommonUtility.DialogType.ok_only, dialogTitle, dialogMessage, positiveButton, null));
    }

    /**
     * スキン画像保存
     */
    private void doSaveSkinImage() {
        CLog.d("");

        // Each image is decoded from its byte array. A decode that yields null for either image
        // sends the save straight to the failure dialog, and neither file is written.
        Bitmap kime_screen_bitmap = CommonUtility.doConvertBitmap(getKimeByteArray());
        Bitmap shimi_screen_bitmap = CommonUtility.doConvertBitmap(getShimiByteArray());

        if (kime_screen_bitmap != null && shimi_screen_bitmap != null) {
            // 撮影日時を取得
            Date shoot_date = new Date();
            SimpleDateFormat file_format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN);
            // ファイル名に撮影日時を追加
            String kime_filename = file_format.format(shoot_date) + "_Kime.jpg";
            String shimi_filename = file_format.format(shoot_date) + "_Shimi.jpg";
            // Both names share one timestamp in the "yyyyMMddHHmmss" pattern, so a pair saved
            // together sorts together and differs only by the _Kime or _Shimi suffix. saveBitmap
            // returns after starting its thread, so the success dialog follows right away. Errors
            // during the actual write are reported by a toast from that thread.
            try {
                // ディレクトリを作成し画像保存
                saveBitmap(kime_screen_bitmap, kime_filename);
                saveBitmap(shimi_screen_bitmap, shimi_filename);

                // 保存成功メッセージの表示
                doSaveFinish(getString(R.string.dialog_title_save_completed),getString(R.string.dialog_detail_save_completed), getString(R.string.dialog_positive_close));

            } catch (IOException e) {
                e.printStackTrace();
                // 保存失敗メッセージの表示
                doSaveFinish(getString(R.string.dialog_title_save_failed),getString(R.string.dialog_detail_save_failed), getString(R.string.dialog_positive_close));
            }
        } else {
            // 保存失敗メッセージの表示
            doSaveFinish(getString(R.string.dialog_title_save_failed),getString(R.string.dialog_detail_save_failed), getString(R.string.dialog_positive_close));

        }
    }

    /**
     * 非同期で画像保存処理を実施
     *
     * @param saveImage 保存対象画像
     * @param filename  保存ファイル名
     * @throws IOException エラー発生
     */
    public void saveBitmap(final Bitmap saveImage, final String filename) throws IOException {
        // Runs the write on a new thread so JPEG compression and file I/O stay off the UI thread.
        // From Android 10 it inserts a MediaStore row under a Pictures subfolder. Before that it
        // writes a file into the public Pictures directory.
        Thread osThread = new Thread(new Runnable() {
            @Override
            public void run() {
                CLog.d("画像をギャラリーに保存します");
                // OS判定 Android10以上かどうかで保存処理を変える
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    CLog.d("Android 10 以上です");

                    // ContentResolverを取得
                    ContentResolver resolver = getContentResolver();
                    // コンテンツとして格納する画像の情報を準備
                    ContentValues contents = new ContentValues();
                    contents.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                    contents.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    contents.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/hadacamera/");
                    // The MediaStore insert creates the gallery entry. The bytes are then written
                    // through the returned content URI, with quality set by JPEG_COMPRESS_QUALITY.
                    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contents);

                    // uriに対するファイル作成
                    try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                        saveImage.compress(Bitmap.CompressFormat.JPEG, Constants.JPEG_COMPRESS_QUALITY, outputStream);
                        outputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            throw e;
                        } catch (IOException e2) {
                            e2.printStackTrace();
                            // トーストはUIスレッドで表示する
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    doShowToast(getString(R.string.setting_message_save_failure), true);
                                }
                            });
                        }
                    }
                } else {
                    CLog.d("Android 9 以下です");

                    // インスタンスの生成
                    String storagePath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES).toString() + "/hadacamera/";
                    // mkdir creates only the last path segment. The public Pictures directory is
                    // expected to exist already.
                    File saveDir = new File(storagePath);

                    // ディレクトリを作成
                    if (!saveDir.exists()) {
                        saveDir.mkdir();
                    }

                    // ファイルの生成
                    File file = new File(storagePath, filename);

                    // 生成したファイルへのOutputStreamを生成
                    try (OutputStream outputStream = new FileOutputStream(file)) {
                        // ストリームに対してBitmapを出力
                        saveImage.compress(Bitmap.CompressFormat.JPEG, Constants.JPEG_COMPRESS_QUALITY, outputStream);
                        outputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            throw e;
                        } catch (IOException e2) {
                            e2.printStackTrace();
                            // トーストはUIスレッドで表示する
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    doShowToast(getString(R.string.setting_message_save_failure), true);
                                }
                            });
                        }
                    }
                }
            }
        });
        // 保存処理の実行
        osThread.start();
    }

    /**
     * Hides the indicator before the result dialog opens, so the dialog is not covered and the
     * toolbar is enabled again.
     */
    private void doSaveFinish(String title, String message, String okMessage) {
        // 進捗ダイアログの非表示
        doIndicatorDisplayManagement(View.GONE);

        // 確認ダイアログの表示
        doShowDefaultDialog(title, message, okMessage);
    }

    /**
     * アクティビティ再生成処理
     */
    public void restart() {
        // Starts LaunchActivity and finishes this one, so the app goes back through launch-time
        // checks with a new NavigationActivity.
        CLog.d("");
        startActivity(new Intent(getApplication(), LaunchActivity.class));
        finish();
    }

    /**
     * 各Fragment(タスク)からのBroadCast送信
     *
     * @param bundle Bundle
     */
    public void doSendBroadcast(final Bundle bundle) {
        CLog.d("");
        // The bundle rides under the key "bundle", which mApiReceiver reads back.
        // LocalBroadcastManager delivers it later on the main thread rather than inside this call.
        Intent intent = new Intent(NAV_ACTION_CONNECTION_END);
        intent.putExtra("bundle", bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 強制アップデートチェック処理
     */
    public void updateCheck() {

        // 遷移先のURL・バージョンの値が有無チェック
        if (homeVersion != null && homeAppDestination != null) {
            // The check runs only when the home result carried both app_version and app_destination.
            if (!homeVersion.isEmpty() && !homeAppDestination.isEmpty()) {
                // Only the major and minor parts are compared, and patch digits are ignored. For
                // example, store "1.3.0" against local "1.2.5" has equal majors and 3 > 2, so the
                // minor branch opens the dialog. Store "1.2.0" against local "1.2.9" needs no
                // update. Both strings need at least two dot-separated integers, or parsing
                // throws.
                CLog.d("強制アップデートチェックを行います");
                // ホーム情報取得APIより取得した値のバージョン（homeVersion = 1.0.0）を利用
                String[] storeVersionArray = homeVersion.split("\\.");
                int storeMajorVersion = Integer.parseInt(storeVersionArray[0]);
                int storeMinorVersion = Integer.parseInt(storeVersionArray[1]);

                CLog.d("Store app version is " + homeVersion);
                CLog.d("Store app major version is " + storeMajorVersion);
                CLog.d("Store app minor version is " + storeMinorVersion);

                // 現在のアプリのバージョンを取得
                String localAppVersionName = String.valueOf(comm.doGetAppVersionName(this));
                CLog.d("Local app version is " + localAppVersionName);

                if (!localAppVersionName.isEmpty()) {

                    String[] localVersionArray = localAppVersionName.split("\\.");
                    int localMajorVersion = Integer.parseInt(localVersionArray[0]);
                    int localMinorVersion = Integer.parseInt(localVersionArray[1]);

                    CLog.d("Local app major version is " + localMajorVersion);
                    CLog.d("Local app minor version is " + localMinorVersion);

                    // The first test covers "store not newer". With that ruled out, the else-if
                    // catches a higher store major, and the final else covers an equal major with
                    // a higher store minor.
                    if (storeMajorVersion < localMajorVersion
                            || (storeMajorVersion == localMajorVersion && storeMinorVersion <= localMinorVersion)) {
                        CLog.d("ディビジョンがインクリメントされているのでアップデートはしません");

                    } else if (storeMajorVersion > localMajorVersion) {
                        CLog.d("メジャーバージョンがインクリメントされているのでアップデートします");
                        // 強制アップデートダイアログを表示
                        CustomDialogFragment dialogCheck = CustomDialogFragment.newInstance(CommonUtility.DialogType.ok_only, getResources().getString(R.string.dialog_title_forced_update), getResources().getString(R.string.dialog_detail_forced_update), "OK", null);
                        dialogCheck.setCallbackListener(this);
                        dialogCheck.setCancelable(false);  //ダイアログの外枠を触ってもキャンセルできないようにする
                        dialogCheck.show(manager, "");
                    } else {
                        CLog.d("マイナーバージョンがインクリメントされているのでアップデートします");
                        // 強制アップデートダイアログを表示
                        CustomDialogFragment dialogCheck = CustomDialogFragment.newInstance(CommonUtility.DialogType.ok_only, getResources().getString(R.string.dialog_title_forced_update), getResources().getString(R.string.dialog_detail_forced_update), "OK", null);
                        dialogCheck.setCallbackListener(this);
                        dialogCheck.setCancelable(false);  //ダイアログの外枠を触ってもキャンセルできないようにする
                        dialogCheck.show(manager, "");
                    }

                } else {
                    CLog.e("ローカルアプリバージョンネームが取得できませんでしたので強制アップデートチェックは行いません");
                }
            }
        }
    }

    /**
     * ダイアログのボタンクリック通知
     */
    @Override
    public void onPositiveButtonClicked(CustomDialogFragment targetFragment, CommonUtility.DialogType type, CommonUtility.CheckboxType checkboxType, String dialogMessage) {

        // Each branch starts a different action: opening the UVC screen, opening app settings,
        // checking storage permission, or opening the store link. The explanation dialogs'
        // positive button does nothing.
        CLog.d("ポジティブボタンが押下されました【タイトル：" + dialogMessage + "】");

        // Dialogs are told apart by their dialogMessage, which is compared here against detail text
        // resources. Two dialogs sharing the same detail text would take the same branch.
        if (dialogMessage.equals(getResources().getString(R.string.dialog_detail_check_uvc_camera))) {
            setCheckUvcCameraFlag(true);
            doSwitchFragment(String.valueOf(UvcCameraFragment.class));

        } else if (dialogMessage.equals(getResources().getString(R.string.dialog_detail_explanation_of_save))
                || dialogMessage.equals(getResources().getString(R.string.dialog_detail_explanation_of_camera))) {
            // 処理なし

        } else if (dialogMessage.equals(getResources().getString(R.string.dialog_detail_can_not_start_camera_open_setting))) {
            // [OK]ボタンを押下した場合、設定を開く
            openSettings();

        } else if (dialogMessage.equals(getResources().getString(R.string.dialog_detail_save_image))) {
            // [保存]ボタンを押下した場合、許可されているかチェック
            checkPermission(Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2
                    ? Manifest.permission.READ_MEDIA_IMAGES
                    : Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.REQUEST_PERMISSION_STRAGE);

        } else if (dialogMessage.equals(getResources().getString(R.string.dialog_detail_forced_update))) {
            // [OK]ボタンを押下した場合、アップデート先のストアを開く
            try {
                // homeAppDestination is the store URL from the last Home result. With no app to
                // handle the VIEW intent, the store error dialog opens instead.
                Uri uri = Uri.parse(homeAppDestination);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // ブラウザが存在しない場合のエラーダイアログ表示
                e.printStackTrace();
                doShowDefaultDialog(getResources().getString(R.string.dialog_title_unable_to_go_store), getResources().getString(R.string.dialog_detail_unable_to_go_store), "OK");
            }

        } else if (dialogMessage.equals(getResources().getString(R.string.dialog_detail_nora_forced_update))) {
            // [OK]ボタンを押下した場合、アップデート先のストアを開く
            try {
                // This branch opens the same homeAppDestination link, but a missing handler shows
                // the no-browser dialog texts.
                Uri uri = Uri.parse(homeAppDestination);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // ブラウザが存在しない場合のエラーダイアログ表示
                e.printStackTrace();
                doShowDefaultDialog(getResources().getString(R.string.dialog_title_no_browser), getResources().getString(R.string.dialog_detail_no_browser), "OK");
            }
        }
    }

    @Override
    public void onNegativeButtonClicked(CustomDialogFragment targetFragment, CommonUtility.DialogType type, CommonUtility.CheckboxType checkboxType, String dialogMessage) {
        CLog.d("ネガティブボタンが押下されました【タイトル：" + dialogMessage + "】");

        // Declining the UVC dialog records "true" through setCheckUvcCamera and stays on the
        // current screen.
        if (dialogMessage.equals(getResources().getString(R.string.dialog_detail_check_uvc_camera))) {
            comm.setCheckUvcCamera("true");
        } else if (dialogMessage.equals(getResources().getString(R.string.dialog_detail_explanation_of_save))
                || dialogMessage.equals(getResources().getString(R.string.dialog_detail_explanation_of_camera))) {
            // もう一度許可を求める
            requestRuntimePermission(permissionName, requestCode);
            permissionName = "";
            requestCode = 0;

        } else if (dialogMessage.equals(getResources().getString(R.string.dialog_detail_can_not_start_camera_open_setting))) {
            // [いいえ]ボタンを押下した場合
            isCameraPermissionBlock = false;   // カメラパーミッションブロック解除
            // popBackFlg was copied from the UVC flag when camera permission was denied. With it
            // set, "no" leaves the camera screen. Otherwise only the indicator is hidden, and only
            // if the UVC screen exists.
            if (popBackFlg) {
                manager.popBackStack();
            } else {
                Fragment mFragment = manager.findFragmentByTag("uvchadacamera");
                if (mFragment != null) {
                    // インジケーター非表示
                    doIndicatorDisplayManagement(View.GONE);
                }
            }
            // Reset after use, so the next settings dialog decides from its own value.
            popBackFlg = false;

        } else if (dialogMessage.equals(getResources().getString(R.string.dialog_detail_save_image))) {
            // 処理なし
        }
    }

    @Override
    public void onDismiss(CustomDialogFragment targetFragment, String dialogMessage) {
        CLog.d("onDismissが呼ばれました");
    }

    /**
     * 物理キー押下時のイベント取得・処理
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While an API call runs, back is consumed and ignored. On a WebView with history, back
        // steps that history. On the result or sent screens, or on the UVC screen opened from the
        // sent screen, back fetches Home instead of popping the stack. All other cases fall
        // through to the default handling.
        CLog.d("");
        //戻るキー/ボタンの判定
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            //戻るキーの処理を無効化
            if (!comm.isAPICanBeExecuted()) {
                //APIの通信中は処理を行わない
                CLog.d("API通信中なので戻るボタンのイベントを行いません");
                return true;
            } else {
                if (event.getAction() == KeyEvent.ACTION_DOWN && nowFragment instanceof WebViewFragment) {
                    // WebViewの場合戻るボタン押下で1つ前の画面に遷移する
                    if (((WebViewFragment) nowFragment).webView.canGoBack()) {
                        ((WebViewFragment) nowFragment).webView.goBack();
                        return true;
                    }

                } else if (event.getAction() == KeyEvent.ACTION_DOWN && (nowFragment instanceof SendCompletedFragment || nowFragment instanceof SkinJudgmentResultFragment || (nowFragment instanceof UvcCameraFragment && doGetPreviousBackStackName().endsWith(SendCompletedFragment.class.getName())))) {
                    // 判定結果画面と送信完了画面時は戻るボタン押下でHome情報取得
                    comm.setShemeFlg(false);
                    doGetHomeInformation();
                    return true;

                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Fragment制御
     */
    @Override
    public void doSwitchFragment(String nextFragmentType) {
        // Replaces the content of navigationConstraintLayout. Each screen gets a fixed tag that
        // other methods look it up by: "tos", "home", "register", "uvchadacamera",
        // "capturedimage", "sendcompleted", "skinjudgmentresult", "setting" and "webview". An
        // unrecognised string changes nothing.
        CLog.d("");

        FragmentTransaction transaction;
        Fragment fragment;

        // Fragment types are compared by String.valueOf(Class), which gives "class " plus the full
        // name, for example "class jp.co.evvilor.hadacamera.TOSFragment". The same strings become
        // back stack names, which is why other code matches them with endsWith(getName()).
        if (nextFragmentType.equals(String.valueOf(TOSFragment.class))) {
            //LaunchActivityで利用規約API結果によりFragmentを判定しているため、利用規約に関する引継ぎ値でチェックを行う
            CLog.d("Next fragment is TOSFragment");

            fragment = TOSFragment.newInstance(tosVersion, tosContent, isTherePartsDisplay);

            transaction = manager.beginTransaction();
            transaction.replace(R.id.navigationConstraintLayout, fragment, "tos");

            // 戻った場合はアプリ終了させるためスタックは追加しない
            if (!isTherePartsDisplay.isEmpty()) {
                // isTherePartsDisplay stays "" until a TOS API result sets "0" or "1". The terms
                // screen opened from launch therefore has no back entry, and back leaves the app.
                transaction.addToBackStack(String.valueOf(TOSFragment.class));    //戻るボタン押下時に効くようにするのとFragment判定用
            }

            // コミット処理
            transaction.commit();
        } else if (nextFragmentType.equals(String.valueOf(HomeFragment.class))) {
            CLog.d("Next fragment is HomeFragment");
            // 初回表示時など前のスタックがある場合を想定して残ってるスタックをクリア
            doClearBackStack();

            // Home comes after the stack is cleared and is never added to the back stack, so it
            // becomes the root screen.
            fragment = HomeFragment.newInstance(homeMessage, homeType, homeDestination, homeColor, homeVersion, homeAppDestination);

            // コミット処理
            manager.beginTransaction().replace(R.id.navigationConstraintLayout, fragment, "home").commit();
        } else if (nextFragmentType.equals(String.valueOf(IdRegisterFragment.class))) {
            CLog.d("Next fragment is IdRegisterFragment");

            fragment = new IdRegisterFragment();

            transaction = manager.beginTransaction();
            transaction.replace(R.id.navigationConstraintLayout, fragment, "register")
                    .addToBackStack(String.valueOf(IdRegisterFragment.class)).commit();

        } else if (nextFragmentType.equals(String.valueOf(UvcCameraFragment.class))) {
            CLog.d("Next fragment is UvchadacameraFragment");

            fragment = new UvcCameraFragment();

            transaction = manager.beginTransaction();
            transaction.replace(R.id.navigationConstraintLayout, fragment, "uvchadacamera")
                    .addToBackStack(String.valueOf(UvcCameraFragment.class)).commit();
        } else if (nextFragmentType.equals(String.valueOf(CapturedImageConfirmationFragment.class))) {
            CLog.d("Next fragment is CapturedImageConfirmationFragment");

            fragment = new CapturedImageConfirmationFragment();

            transaction = manager.beginTransaction();
            transaction.replace(R.id.navigationConstraintLayout, fragment, "capturedimage")
                    .addToBackStack(String.valueOf(CapturedImageConfirmationFragment.class)).commit();
        } else if (nextFragmentType.equals(String.valueOf(SendCompletedFragment.class))) {
            CLog.d("Next fragment is SendCompletedFragment");

            CLog.d("manager is " + (manager == null ? "null" : "not null"));

            fragment = new SendCompletedFragment();

            transaction = manager.beginTransaction();
            transaction.replace(R.id.navigationConstraintLayout, fragment, "sendcompleted")
                    .addToBackStack(String.valueOf(SendCompletedFragment.class)).commit();
        } else if (nextFragmentType.equals(String.valueOf(SkinJudgmentResultFragment.class))) {
            CLog.d("Next fragment is SkinJudgmentResultFragment");

            fragment = new SkinJudgmentResultFragment();

            transaction = manager.beginTransaction();
            transaction.replace(R.id.navigationConstraintLayout, fragment, "skinjudgmentresult")
                    .addToBackStack(String.valueOf(SkinJudgmentResultFragment.class)).commit();
        } else if (nextFragmentType.equals(String.valueOf(SettingFragment.class))) {
            CLog.d("Next fragment is SettingFragment");

            fragment = new SettingFragment();

            transaction = manager.beginTransaction();
            transaction.replace(R.id.navigationConstraintLayout, fragment, "setting")
                    .addToBackStack(String.valueOf(SettingFragment.class)).commit();
        } else if (nextFragmentType.equals(String.valueOf(WebViewFragment.class))) {
            CLog.d("Next fragment is WebViewFragment");

            // webViewUrl must be set before switching. It is read once here and reset, so a later
            // switch without a new URL gets "".
            fragment = WebViewFragment.newInstance(webViewUrl);

            transaction = manager.beginTransaction();
            transaction.replace(R.id.navigationConstraintLayout, fragment, "webview")
                    .addToBackStack(String.valueOf(WebViewFragment.class)).commit();

            // WebView用URLを初期化
            webViewUrl = "";
        } else {
            CLog.d("Next fragment is unknown");
        }
    }

    /**
     * バックスストックをすべてクリア
     */
    private void doClearBackStack() {
        // popBackStack only queues a pop and returns. The count is taken before the loop so the
        // number of queued pops matches the entries present at the call. For example, 3 entries
        // give 3 pops.
        CLog.d("[BackStack:" + manager.getBackStackEntryCount() + "]");
        int backStackEntryCount = manager.getBackStackEntryCount();
        for (int i = 0; i < backStackEntryCount; i++) {
            // 最終地点から一つずつスタックを消していく
            manager.popBackStack();
        }
    }

    /**
     * 現在のFragmentを格納
     */
    public void doSetFragment(Fragment nowFragment) {
        CLog.d("");
        // Screens report themselves here. Until the next call, nowFragment keeps pointing at the
        // last reporter.
        this.nowFragment = nowFragment;
    }

    @Override
    public CommonUtility getComm() {
        return comm;
    }

    /***
     * IdRegisterFragment-->ID認証API
     */
    @Override
    public void doIdAuthenticationReturn(String code, String title, String message) {
        // The cast requires the ID registration screen to be current. The IdAuth branch of
        // mApiReceiver and the same-ID shortcut both reach this method.
        CLog.d("");
        ((IdRegisterFragment) nowFragment).doIdAuthenticationReturn(code, title, message);
    }

    /***
     * インターフェース経由で設定したダイアログの表示
     */
    @Override
    public void doShowDialog(CustomDialogFragment fragment) {
        CLog.d("");
        // Dialogs shown this way use an empty tag, so openSettingsDialog's tag lookup cannot find
        // them.
        fragment.show(manager, "");
    }

    @Override
    public void doReturnFragment(String tag, Bundle bundle) {
        CLog.d("");

        // The screen is found by tag, not by nowFragment. Only the ID registration and UVC
        // branches read the bundle, so grantPermission may pass null for the settings and
        // confirmation screens. An empty memo is replaced by a single space before it is passed
        // on.
        Fragment returnFragment = manager.findFragmentByTag(tag);

        if (returnFragment != null) {
            if (returnFragment instanceof TOSFragment) {
                // 処理なし
                return;
            } else if (returnFragment instanceof HomeFragment) {
                // 処理なし
                return;
            } else if (returnFragment instanceof IdRegisterFragment) {
                // IDメモ情報更新
                String memo = bundle.getString("memo", "");
                if (memo.isEmpty()) {
                    memo = " ";
                }
                ((IdRegisterFragment) returnFragment).doSetMemoText(memo);
                return;
            } else if (returnFragment instanceof CapturedImageConfirmationFragment) {
                // インジケータ-表示
                doIndicatorDisplayManagement(View.VISIBLE);
                return;
            } else if (returnFragment instanceof SettingFragment) {
                // QRコード表示
                ((SettingFragment) returnFragment).doSaveQrCode();
                return;
            } else if (returnFragment instanceof UvcCameraFragment) {
                // UVCプロパティ設定
                ((UvcCameraFragment) returnFragment).doSetAPIProperties(bundle);
            }
        }
        CLog.e("tagからFragmentを取得出来ません");
    }

    /**
     * 1つ前のフラグメント名を取得
     */
    @Override
    public String doGetPreviousBackStackName() {
        // Entry names are the class strings given to addToBackStack. With fewer than two entries
        // there is no previous screen, and "" is returned, which no endsWith check matches.
        if (manager.getBackStackEntryCount() > 1) {
            FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 2);
            // Tag名を取得（Tag名はFragmentのクラス名）
            return entry.getName();
        } else {
            return "";
        }
    }

    /**
     * オープンソースライセンスの表示
     */
    @Override
    public void doShowOssList() {

        // Opens the library's open-source license list as a separate activity.
        Intent it = new Intent(this, OssLicensesMenuActivity.class);
        startActivity(it);
    }


    /***
     * トースト表示
     */
    @Override
    public void doShowToast(String message, boolean isLong) {

        // The application context is used, so the toast does not hold a reference to this
        // activity.
        if (isLong) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * API-Home（ホーム情報取得）通信開始
     */
    @Override
    public void doGetHomeInformation() {
        // Every API starter uses the same order: gate check, UI operation set to Allow, indicator
        // shown, a new API instance stored on comm, then dispatch. The instance lives on comm so
        // doInitAPIInstance can drop it when the result or timeout arrives. The callback then
        // reaches onApiFinish.
        if (!comm.isAPICanBeExecuted()) {
            //APIの通信中は処理を行わない
            CLog.d("API通信中なので通信は行いません");
            return;
        }
        CLog.d("ホーム情報取得通信を開始します");
        // UI関連処理許可
        comm.setUiOperation(CommonUtility.UiOperationType.Allow);
        // 進捗ダイアログの表示
        doIndicatorDisplayManagement(View.VISIBLE);
        // APIインスタンスを生成
        comm.home = new API_HomeInformation();
        // BaseAPIのプロパティをセット
        comm.home.setCallback(this);
        comm.home.setActivity(this);
        comm.home.setContext(getApplicationContext());
        comm.home.setCommonUtility(comm);
        // ホーム情報取得APIを呼び出す
        comm.home.dispatchHome();
    }

    /**
     * API-IDInformation（ID情報(メモ)取得）通信開始
     */
    @Override
    public void doGetIdInformation(String camera_id) {
        if (!comm.isAPICanBeExecuted()) {
            //APIの通信中は処理を行わない
            CLog.d("API通信中なので通信は行いません");
            return;
        }
        CLog.d("ID情報(メモ取得)通信を開始します");
        // UI関連処理許可
        comm.setUiOperation(CommonUtility.UiOperationType.Allow);
        // 進捗ダイアログの表示
        doIndicatorDisplayManagement(View.VISIBLE);
        // APIインスタンスを生成
        comm.idInfo = new API_IdInformation();
        // BaseAPIのプロパティをセット
        comm.idInfo.setCallback(this);
        comm.idInfo.setActivity(this);
        comm.idInfo.setCommonUtility(comm);
        comm.idInfo.dispatchIdInformation(camera_id);
    }

    /**
     * API-TOS（利用規約バージョンチェック）通信開始
     */
    @Override
    public void doGetTermOfService() {
        if (!comm.isAPICanBeExecuted()) {
            //APIの通信中は処理を行わない
            CLog.d("API通信中なので通信は行いません");
            return;
        }
        CLog.d("利用規約バージョンチェック通信を開始します");
        // UI関連処理許可
        comm.setUiOperation(CommonUtility.UiOperationType.Allow);
        // 進捗ダイアログの表示
        doIndicatorDisplayManagement(View.VISIBLE);
        // APIインスタンスを生成
        comm.tos = new API_TermOfService();
        // BaseAPIのプロパティをセット
        comm.tos.setCallback(this);
        comm.tos.setActivity(this);
        comm.tos.setCommonUtility(comm);
        comm.tos.dispatchAgreement();
    }

    /**
     * API-NoticeTime（現在日時取得）通信開始
     */
    @Override
    public void doGetNoticeTime(boolean isShowDialog) {
        // Unlike the other starters, this one returns without a log when an API call is already
        // running.
        if (!comm.isAPICanBeExecuted()) {
            //APIの通信中は処理を行わない
            return;
        }
        CLog.d("現在日時取得通信を開始します");
        // UI関連処理許可
        comm.setUiOperation(CommonUtility.UiOperationType.Allow);
        // 進捗ダイアログの表示
        doIndicatorDisplayManagement(View.VISIBLE);
        // With isShowDialog, the confirmation screen's judging message is also shown. The Time
        // branch of mApiReceiver hides it again.
        if (isShowDialog) {
            if (nowFragment instanceof CapturedImageConfirmationFragment) {
                ((CapturedImageConfirmationFragment) nowFragment).doMessageManagementDuringJudgment(View.VISIBLE);
            }
        }
        // APIインスタンスを生成
        comm.time = new API_NoticeTime();
        // BaseAPIのプロパティをセット
        comm.time.setCallback(this);
        comm.time.setActivity(this);
        comm.time.setCommonUtility(comm);
        // 進捗ダイアログ表示有無をセット
        comm.time.setShowDialog(isShowDialog);
        // NoticeTimeAPIを呼び出す
        comm.time.dispatchNoticeTime();
    }

    /**
     * API-JudgeAndSend（判定して送信）通信開始
     */
    @Override
    public void doGetJudgeAndSend(HanteiPicSendRequest requestData) {
        // When another call is running, this one shows a send-error dialog rather than returning
        // silently.
        if (!comm.isAPICanBeExecuted()) {
            //APIの通信中は処理を行わない
            doShowDefaultDialog(getString(R.string.dialog_title_send_error),getString(R.string.dialog_detail_send_error),"OK");
            return;
        }
        CLog.d("判定して送信通信を開始します");
        // UI関連処理許可
        comm.setUiOperation(CommonUtility.UiOperationType.Allow);
        // 進捗ダイアログの表示
        doIndicatorDisplayManagement(View.VISIBLE);
        if (nowFragment instanceof CapturedImageConfirmationFragment) {
            ((CapturedImageConfirmationFragment) nowFragment).doMessageManagementDuringJudgment(View.VISIBLE);
        }
        // APIインスタンスを生成
        comm.send = new API_JudgeAndSend();
        // BaseAPIのプロパティをセット
        comm.send.setCallback(this);
        comm.send.setActivity(this);
        comm.send.setCommonUtility(comm);
        // リクエストのJSONデータをセット
        comm.send.dispatchJudgeAndSend(requestData);
    }

    /**
     * API-IdAuthentication（カメラID認証）通信開始
     */
    @Override
    public void doGetIdAuthentication(String camID) {
        if (!comm.isAPICanBeExecuted()) {
            //APIの通信中は処理を行わない
            CLog.d("API通信中なので通信は行いません");
            return;
        }

        //カメラIDが登録済のカメラIDと一致していた場合はそのまま画面遷移する
        if (camID.equals(comm.getCameraId(true))) {
            CLog.d("アプリ内に登録済のカメラIDと同じなので登録しません");
            //各種値のセット
            Bundle bundleTmp = new Bundle();
            bundleTmp.putString("code", "0");
            bundleTmp.putString("api_type", CommonUtility.APIType.IdAuth.getType());

            //BroadcastReceiverにそのまま渡してreturn
            onApiFinish(bundleTmp);
            return;
        }

        CLog.d("ID認証(登録)通信を開始します");
        // UI関連処理許可
        comm.setUiOperation(CommonUtility.UiOperationType.Allow);
        // 進捗ダイアログの表示
        doIndicatorDisplayManagement(View.VISIBLE);
        // APIインスタンスを生成
        comm.idAuth = new API_IdAuthentication();
        // BaseAPIのプロパティをセット
        comm.idAuth.setCallback(this);
        comm.idAuth.setActivity(this);
        comm.idAuth.setCommonUtility(comm);
        comm.idAuth.authenticationId(camID, true);
    }


    /**
     * API-UvcProperties（通信開始）
     */
    @Override
    public void doGetUvcProperties() {
        if (!comm.isAPICanBeExecuted()) {
            //APIの通信中は処理を行わない
            CLog.d("API通信中なので通信は行いません");
            return;
        }
        CLog.d("強調モード用UVCデバイスプロパティ取得通信を開始します");
        // UI関連処理許可
        comm.setUiOperation(CommonUtility.UiOperationType.Allow);
        // 進捗ダイアログの表示
        doIndicatorDisplayManagement(View.VISIBLE);
        // APIインスタンスを生成
        comm.uvc = new API_UvcProperties();
        // BaseAPIのプロパティをセット
        comm.uvc.setCallback(this);
        comm.uvc.setCommonUtility(comm);
        comm.uvc.setActivity(this);
        // The current comm.shootingMode is sent, and the Uvc branch of mApiReceiver passes a "0"
        // result to the UVC screen by tag.
        comm.uvc.dispatchUvcProperties(comm.shootingMode);
    }

    /***
     * 呼び出し前の画面から最後にAPIを呼び出していたFragmentに値を渡す
     */
    @Override
    public void onApiFinish(Bundle bundle) {
        CLog.d("API通信コールバックが呼ばれました");
        // Destroy is set by the indicator timeout. A result arriving after it is dropped, the API
        // instances are cleared and the state returns to Allow, so the next call can start. A null
        // bundle is dropped the same way, which keeps the receiver from reading a null bundle.
        if (comm.getUiOperation() == CommonUtility.UiOperationType.Destroy || bundle == null) {
            // 処理終了

            CLog.d("インディケータータイムアウト or Bundleがnullなので処理終了させます。");
            // 各APIインスタンスの初期化（タイムアウトですべてのタスクを終了させたい場合があるため）
            comm.doInitAPIInstance();

            // 実行可能状態にセット
            comm.setUiOperation(CommonUtility.UiOperationType.Allow);
        } else {
            // 各APIインスタンスの初期化
            comm.doInitAPIInstance();

            // 進捗ダイアログの非表示は各結果処理で行う
            // NavigationActivityへブロードキャストする
            doSendBroadcast(bundle);
        }
    }

    /**
     * アップデートフローの結果取得
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CLog.d("onActivityResult call");

        // Only results for MY_REQUEST_CODE are looked at, and those are just logged. No result
        // changes any state here.
        if (requestCode != Constants.MY_REQUEST_CODE) {
            //処理なし
            return;
        }
        switch (resultCode) {
            case RESULT_OK:
                CLog.d("RESULT_OK");
                break;
            case RESULT_CANCELED:
                CLog.d("RESULT_CANCELED");
                CLog.d("Update flow failed! Result code: " + resultCode);
                break;
            default:
                CLog.e("不明な結果");
                CLog.d("Update flow failed! Result code: " + resultCode);
                break;
        }

    }

    //UVC動画カメラ
    public void doCheckUvcCamera(boolean isShowDialog) {
        // With the dialog, the UVC flag and screen switch wait for "yes" in
        // onPositiveButtonClicked. Without it they happen at once.
        if (isShowDialog) {    // ダイアログ表示
            CustomDialogFragment dialogUvc = CustomDialogFragment.newInstance(
                    CommonUtility.DialogType.ok_and_cancel,
                    getResources().getString(R.string.dialog_title_check_uvc_camera),
                    getResources().getString(R.string.dialog_detail_check_uvc_camera),
                    getResources().getString(R.string.dialog_positive_yes),
                    getResources().getString(R.string.dialog_negative_no));
            dialogUvc.setCallbackListener(this);
            dialogUvc.setCancelable(false);  //ダイアログの外枠を触ってもキャンセルできないようにする
            dialogUvc.show(manager, "dialog_check_uvc_device");
        } else {     // 表示しない
            setCheckUvcCameraFlag(true);
            doSwitchFragment(String.valueOf(UvcCameraFragment.class));
        }
    }

    public void getDevices() {
        CLog.d("");

        // The result array holds a message at index 0, which is empty when a device was found.
        // Index 1 holds the device list and index 2 the selected index. The selected device's USB
        // handle, VID and PID are copied into the shared device field and the IDs are saved in
        // preferences.
        Object[] resultArray = comm.doCheckHadacameraDevice(this);
        String resultMessage = (String) resultArray[0];

        if (resultMessage.isEmpty()) {
            ArrayList<VideoUtilities.DeviceInfo> devices = (ArrayList<VideoUtilities.DeviceInfo>) resultArray[1];
            int selectedIndex = (int) resultArray[2];
            VideoUtilities.DeviceInfo deviceInfo = devices.get(selectedIndex);
            device.usbDevice = deviceInfo.usbDevice;
            device.vid = deviceInfo.vid;
            device.pid = deviceInfo.pid;

            // USBデバイスのVID/PIDを保存
            SharedPreferences.Editor e = settings.edit();
            e.putInt("usb_vid", device.vid);
            e.putInt("usb_pid", device.pid);
            e.apply();
            Fragment mFragment = manager.findFragmentByTag("uvchadacamera");
            // While permissions are requested, the indicator covers the UVC screen and its camera
            // button is disabled. The request uses REQUEST_PERMISSION_HADACAMERA, the first code
            // in the camera permission chain.
            if (mFragment != null) {
                // インジケーター表示
                doIndicatorDisplayManagement(View.VISIBLE);
                // UVC動画カメラボタン非活性化
                ((UvcCameraFragment) mFragment).doButtonEnableManagement(false);
            }
            CLog.d("パーミッションを確認します");
            checkPermission(Manifest.permission.CAMERA, Constants.REQUEST_PERMISSION_HADACAMERA);
        } else {
            CLog.d("デバイス接続無し");
            CLog.d(resultMessage);
        }
    }

    private void permissionsResultProcessingUvc(int[] grantResults) {
        // Only the first grant result counts. A grant moves on to the USB device request. A denial
        // without a rationale opens the settings dialog and sets the block flag. A denial with a
        // rationale does nothing here.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CLog.d("許可されました");
            requestUsbDevicePermission();
        } else {
            //許可されない場合
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // 「今後は確認しない」のチェックボックスをオンにした場合、再許諾ダイアログを表示しない
                popBackFlg = isCheckUvcCameraFlag();   // UVCデバイスチェックフラグを更新
                openSettingsDialog(getResources().getString(R.string.dialog_title_can_not_start_camera));
                isCameraPermissionBlock = true;   // カメラパーミッションブロック
            }
        }
    }

    private void requestUsbCameraPermission() {
        CLog.d("isCameraPermissionBlock:" + isCameraPermissionBlock);
        // Skipped while the block flag is set. When VideoUtilities reports camera permission, the
        // chain continues with the device-level code through checkPermission.
        if (!isCameraPermissionBlock) {
            try {
                if (VideoUtilities.hasCameraPermission(this, this, Constants.REQUEST_PERMISSION_HADACAMERA)) {
                    CLog.d("カメラ権限が許可されています");
                    //パーミッション確認スタート
                    checkPermission(Manifest.permission.CAMERA, Constants.REQUEST_PERMISSION_HADACAMERA_DEVICE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void requestUsbDevicePermission() {
        CLog.d("isCameraPermissionBlock:" + isCameraPermissionBlock);
        if (!isCameraPermissionBlock) {
            try {
                // When the library reports permission for this device, UsbManager shows its own
                // prompt, and the answer arrives at mUsbReceiver through mPermissionIntent.
                if (VideoUtilities.hasCameraPermission(this, this, device, Constants.REQUEST_PERMISSION_HADACAMERA_DEVICE)) {
                    CLog.d("Brodcastを発行します");
                    mUsbManager.requestPermission(device.usbDevice, mPermissionIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The same action string is used for the PendingIntent and the IntentFilter, which is what
     * ties the USB prompt to mUsbReceiver.
     */
    private final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private void showDetailDialog(String title, String message) {
        // Unlike the other dialogs here, this one stays cancelable. Its buttons are matched by
        // detail text in the two click handlers.
        CustomDialogFragment dialogCheck = CustomDialogFragment.newInstance(
                CommonUtility.DialogType.ok_and_cancel,
                title, message,
                getResources().getString(R.string.dialog_positive_yes),
                getResources().getString(R.string.dialog_negative_return));
        dialogCheck.setCallbackListener(this);
        dialogCheck.show(manager, "");
    }

    public void openSettingsDialog(String title) {
        if (openSettingsDialogFragment != null) CLog.d("openSettingsDialogFragment.isVisible():" + openSettingsDialogFragment.isVisible());
        // 既に表示されていたら処理を行わない
        Fragment fragment = manager.findFragmentByTag("openSettingsDialogFragment");
        if (fragment != null) return;

        openSettingsDialogFragment = CustomDialogFragment.newInstance(
                CommonUtility.DialogType.ok_and_cancel,
                title,
                getResources().getString(R.string.dialog_detail_can_not_start_camera_open_setting),
                getResources().getString(R.string.dialog_positive_hai),
                getResources().getString(R.string.dialog_negative_iie));
        openSettingsDialogFragment.setCallbackListener(this);
        openSettingsDialogFragment.setCancelable(false);  //ダイアログの外枠を触ってもキャンセルできないようにする
        openSettingsDialogFragment.show(manager, "openSettingsDialogFragment");
    }

    private void openSettings() {
        // アプリの設定画面を開くIntent
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * UvchadacameraFragmentからステータス取得
     */
    @Override
    public void notifyStatus(int status) {
        // A camera-thread callback. It is forwarded only while the tagged UVC screen exists and is
        // dropped otherwise.
        Fragment mFragment = manager.findFragmentByTag("uvchadacamera");
        if (mFragment != null) {
            // UVC動画カメラのステータス取得
            ((UvcCameraFragment) mFragment).notifyStatus(status);
        }
    }

    /**
     * UvchadacameraFragmentから撮影画像取得
     */
    @Override
    public void notifyImage(int sequence, byte[] image, int length, boolean finalImage) {
        // Image chunks carry a sequence number, a length and a final flag. The UVC screen receives
        // them as given, with no buffering here.
        Fragment mFragment = manager.findFragmentByTag("uvchadacamera");
        if (mFragment != null) {
            ((UvcCameraFragment) mFragment).notifyImage(sequence, image, length, finalImage);
        }
    }

    /**
     * カメラ終了
     */
    public void doStopSnap() {
        // Forwarded by tag. Nothing happens if the UVC screen is not attached.
        Fragment mFragment = manager.findFragmentByTag("uvchadacamera");
        if (mFragment != null) {
            ((UvcCameraFragment) mFragment).doStopSnap();
        }
    }

    /**
     * 生存確認
     */
    public void doAliveCheck() {
        // Forwarded by tag in the same way as doStopSnap.
        Fragment mFragment = manager.findFragmentByTag("uvchadacamera");
        if (mFragment != null) {
            ((UvcCameraFragment) mFragment).doAliveCheck();
        }
    }

    /**
     * ActionBar作成
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * ActionBarボタン押下時のイベント取得
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ボタンの連打防止
        if (!comm.isTapAllowed()) {
            CLog.d("パーツの押下禁止中です");
            return true;
        }

        int itemId = item.getItemId();
        if (itemId == R.id.menu_home) {
            // ホーム情報取得
            comm.setShemeFlg(false);
            doGetHomeInformation();
        } else if (itemId == R.id.menu_setting) {
            // 設定画面へ
            doSwitchFragment(String.valueOf(SettingFragment.class));
        } else if (itemId == R.id.menu_save) {

            // ダイアログの表示
            // 保存ボタン押下時にダイアログ表示してYESにて保存処理を行う
            CustomDialogFragment mCustomDialog = CustomDialogFragment.newInstance(
                    CommonUtility.DialogType.ok_and_cancel,
                    getResources().getString(R.string.dialog_title_save_image),
                    getResources().getString(R.string.dialog_detail_save_image),
                    getResources().getString(R.string.dialog_positive_save),
                    getResources().getString(R.string.dialog_negative_return));
            mCustomDialog.setCallbackListener(this);
            mCustomDialog.show(manager, "");
        }

        return true;
    }

    /**
     * ボタン制御
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // ActionBarメニューアイテムを取得
        MenuItem menu_main_home = menu.findItem(R.id.menu_home);
        MenuItem menu_main_setting = menu.findItem(R.id.menu_setting);
        MenuItem menu_main_save = menu.findItem(R.id.menu_save);
        CLog.d("isProcessing is " + (isProcessing ? "true" : "false"));
        // Each enabled state is !isProcessing, so items grey out while the indicator shows. The
        // first group of screens shows only Home. HomeFragment shows only Setting. The
        // confirmation screen shows Home and Save. Anything else hides all three. For example, the
        // UVC screen with the flag set and SettingFragment before it shows Home.
        if (nowFragment instanceof IdRegisterFragment ||
                (nowFragment instanceof TOSFragment && !isTherePartsDisplay.isEmpty()) ||
                (nowFragment instanceof UvcCameraFragment && !isCheckUvcCameraFlag()) ||
                (nowFragment instanceof UvcCameraFragment && isCheckUvcCameraFlag() && (doGetPreviousBackStackName().endsWith(SettingFragment.class.getName()))) ||
                nowFragment instanceof SendCompletedFragment ||
                nowFragment instanceof SkinJudgmentResultFragment ||
                nowFragment instanceof SettingFragment ||
                nowFragment instanceof WebViewFragment) {

            // ActionBarメニューアイテムを表示
            // プログレスダイアログが表示されている場合は押せない
            menu_main_home.setEnabled(!isProcessing);
            menu_main_setting.setEnabled(!isProcessing);
            menu_main_save.setEnabled(!isProcessing);
            // ActionBarボタン表示設定
            menu_main_home.setVisible(true);
            menu_main_setting.setVisible(false);
            menu_main_save.setVisible(false);
        } else if (nowFragment instanceof HomeFragment) {
            // プログレスダイアログが表示されている場合は押せない
            menu_main_home.setEnabled(!isProcessing);
            menu_main_setting.setEnabled(!isProcessing);
            menu_main_save.setEnabled(!isProcessing);
            // ActionBarボタン表示設定
            menu_main_home.setVisible(false);
            menu_main_setting.setVisible(true);
            menu_main_save.setVisible(false);
        } else if (nowFragment instanceof CapturedImageConfirmationFragment) {
            CLog.d("CapturedImageConfirmationFragmentのアクションバーボタン設定を行います");
            CLog.d("isProcessing: " + (isProcessing ? "true" : "false") + "なので" + (isProcessing ? "非活性にします" : "活性にします"));

            // プログレスダイアログが表示されている場合は押せない
            menu_main_home.setEnabled(!isProcessing);
            menu_main_setting.setEnabled(!isProcessing);
            menu_main_save.setEnabled(!isProcessing);
            // ActionBarボタン表示設定
            menu_main_home.setVisible(true);
            menu_main_setting.setVisible(false);
            menu_main_save.setVisible(true);
        } else {
            // ActionBarメニューアイテムを非表示
            menu_main_home.setVisible(false);
            menu_main_setting.setVisible(false);
            menu_main_save.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * ActionBar文字列変更
     */
    public void doSettingActionBar(String title) {
        // Also forces isProcessing to false, so toolbar items become enabled even if the indicator
        // is still visible.
        isProcessing = false;
        setTitle(title);
        invalidateOptionsMenu();
    }

    /**
     * プログレスダイアログの表示制御による処理制御
     */
    public void doProcessingFlagManagement(Boolean isShow) {
        // invalidateOptionsMenu makes the system call onPrepareOptionsMenu again, which applies
        // the new flag to the items.
        isProcessing = isShow;
        invalidateOptionsMenu();
    }

    /**
     * マシュマロ対応
     */
    public void checkPermission(String permission, int code) {
        // When granted, the storage and QR codes go to grantPermission, while the two camera codes
        // continue the USB camera chain. When not granted, storage, skin-camera and QR ask at
        // runtime, and the camera codes again go to the USB request methods. Codes outside these
        // cases are ignored.
        CLog.d("code: " + code);
        // 権限チェック
        if (ActivityCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED) {
            CLog.d(permission + " 許可済");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                switch (code) {
                    case Constants.REQUEST_PERMISSION_STRAGE:
                        grantPermission();
                        break;
                    case Constants.REQUEST_PERMISSION_CAMERA_QR:
                        grantPermission();
                        break;
                    case Constants.REQUEST_PERMISSION_HADACAMERA:
                        requestUsbCameraPermission();
                        break;
                    case Constants.REQUEST_PERMISSION_HADACAMERA_DEVICE:
                        requestUsbDevicePermission();
                        break;
                }
            } else {
                switch (code) {
                    case Constants.REQUEST_PERMISSION_STRAGE:
                        grantPermission();
                        break;
                    case Constants.REQUEST_PERMISSION_CAMERA_QR:
                        grantPermission();
                        break;
                    case Constants.REQUEST_PERMISSION_HADACAMERA:
                        requestUsbCameraPermission();
                        break;
                    case Constants.REQUEST_PERMISSION_HADACAMERA_DEVICE:
                        requestUsbDevicePermission();
                        break;
                }
            }
        } else {
            CLog.d(permission + " 未確認か拒否");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                switch (code) {
                    case Constants.REQUEST_PERMISSION_STRAGE:
                        requestRuntimePermission(permission, code);
                        break;
                    case Constants.REQUEST_PERMISSION_CAMERA_SKIN:
                        requestRuntimePermission(permission, code);
                        break;
                    case Constants.REQUEST_PERMISSION_CAMERA_QR:
                        requestRuntimePermission(permission, code);
                        break;
                    case Constants.REQUEST_PERMISSION_HADACAMERA:
                        requestUsbCameraPermission();
                        break;
                    case Constants.REQUEST_PERMISSION_HADACAMERA_DEVICE:
                        requestUsbDevicePermission();
                        break;
                }
            } else {
                switch (code) {
                    case Constants.REQUEST_PERMISSION_STRAGE:
                        requestRuntimePermission(permission, code);
                        break;
                    case Constants.REQUEST_PERMISSION_CAMERA_SKIN:
                        requestRuntimePermission(permission, code);
                        break;
                    case Constants.REQUEST_PERMISSION_CAMERA_QR:
                        requestRuntimePermission(permission, code);
                        break;
                    case Constants.REQUEST_PERMISSION_HADACAMERA:
                        requestUsbCameraPermission();
                        break;
                    case Constants.REQUEST_PERMISSION_HADACAMERA_DEVICE:
                        requestUsbDevicePermission();
                        break;
                }
            }
        }
    }

    public void requestRuntimePermission(String permission, int code) {
        CLog.d("requestRuntimePermission called");
        // ユーザーが許可を求めるダイアログで「拒否」を過去に選択したことがあるか
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // Both branches send the same single-permission request. The answer arrives in
            // onRequestPermissionsResult under the given code.
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    code);

        } else {
            // まだ許可を求めていない、または「今後表示しない」をチェックして「拒否」を選択した場合
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    code);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        CLog.d("requestCode: " + requestCode);
        // The result is only stored. onResume runs when the permission dialog closes and then acts
        // on it once.
        myRequestCode = requestCode;
        myGrantResults = grantResults;
        CLog.d("shouldShowRequestPermissionRationale:" + ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA));
    }

    // パーミッションチェック用のレスポンスコード
    private int myRequestCode;

    // パーミッションチェックの許可/拒否の結果
    private int[] myGrantResults;

    // USBデバイスのパーミッション結果を受け取るBroadcastReceiver
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Standby is set on the first allowed USB answer, after which this receiver returns at
            // once.
            CLog.d("onReceive():");
            // Once the camera is in standby, every later USB permission broadcast is ignored. The
            // first broadcast that finds the device allowed is what switches standby on.
            if (isCameraStandby) {
                CLog.d("カメラ生成準備は終わっているのでこのレシーバ呼出しはスルーします");
                return;
            }
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                // A denied prompt leaves the camera off. The answer is read from UsbManager, since
                // the immutable mPermissionIntent is sent without EXTRA_PERMISSION_GRANTED.
                if (!mUsbManager.hasPermission(device.usbDevice)) return;
                //処理を開始する前にcustomDialogを消しておく。カメラ準備はアプリ起動時の１回のみのはずなのでnullでなければ必ず存在しているはず
                if (openSettingsDialogFragment != null) {
                    // The settings dialog is closed once access arrives, and the reference is
                    // cleared, so a later call to openSettingsDialog makes a new one.
                    openSettingsDialogFragment.dismiss();
                    openSettingsDialogFragment = null;
                }
                // カメラ生成の準備
                setCameraStandby(true);
                // ハダカメラをチェックする
                if (nowFragment instanceof UvcCameraFragment) {
                    // The preview starts only if the camera screen is current. Otherwise standby
                    // stays set, and later broadcasts are still skipped.
                    CLog.d("撮影画面に処理移譲します");
                    ((UvcCameraFragment) nowFragment).checkBeforeStartingPreview();
                } else {
                    CLog.e("Fragmentが判定できません");
                }

            } else {
                CLog.d("USB以外のアクション");
            }
        }
    };

    // API通信結果を受け取るBroadcastReceiver
    private BroadcastReceiver mApiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CLog.d("通信結果BroadcastReceiverがコールされました");
            // The bundle is never null here, because onApiFinish broadcasts only non-null bundles.
            // Each branch hides the indicator first. Error dialogs join errorMsg, a detail line
            // and the code. For example, "data_error" gives errorMsg, a newline, the data-error
            // text, then "\r\ncode:data_error". Other codes leave the detail line blank.
            Bundle bundle = intent.getBundleExtra("bundle");
            // エラーダイアログの補足メッセージ
            String detail = "";
            switch (CommonUtility.convertToAPIType(bundle.getString("api_type"))) {
                case Home: {
                    CLog.d("ホーム情報取得API結果処理を行います");
                    // インジケーター非表示
                    doIndicatorDisplayManagement(View.GONE);
                    String message = bundle.getString("information_message");
                    String type = bundle.getString("transition_type", "");
                    String destination = bundle.getString("transition_destination", "");
                    String color = bundle.getString("text_color", "");
                    String version = bundle.getString("app_version", "");
                    String appDestination = bundle.getString("app_destination", "");
                    doSetHomeInformation(message, type, destination, color, version, appDestination);
                    doSwitchFragment(String.valueOf(HomeFragment.class));
                    break;
                }
                case IdAuth: {
                    CLog.d("カメラID登録API結果処理を行います");
                    // インジケーター非表示
                    doIndicatorDisplayManagement(View.GONE);
                    String code = bundle.getString("code", "");
                    String title = bundle.getString("errorTitle", "エラー");
                    String message = bundle.getString("errorMsg", "通信が行えませんでした。");
                    doIdAuthenticationReturn(code, title, message);
                    break;
                }
                case IdInfo:
                    CLog.d("カメラIDメモ情報取得API結果処理を行います");
                    // インジケーター非表示
                    doIndicatorDisplayManagement(View.GONE);
                    doReturnFragment("register", bundle);
                    break;
                case Judge: {
                    CLog.d("判定API結果処理を行います");
                    // インジケーター非表示
                    doIndicatorDisplayManagement(View.GONE);
                    if (nowFragment instanceof CapturedImageConfirmationFragment) {
                        ((CapturedImageConfirmationFragment) nowFragment).doMessageManagementDuringJudgment(View.INVISIBLE);
                    }
                    String code = bundle.getString("code", "");
                    // Code "0" means success. With a transition URL, the external page opens, and
                    // the finally block goes Home whether or not the launch worked.
                    if (code.equals("0")) {
                        if (!comm.getTransitionURL().isEmpty()) {
                            CLog.d("遷移指定URLで遷移します");
                            Uri uri = Uri.parse(comm.getTransitionURL());
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(viewIntent);
                            } catch (Exception e) {
                                doShowToast("遷移出来ませんでした。\n申し訳ございませんが手動で判定完了時の遷移先に移動してください。", true);
                            } finally {
                                // 遷移の成否にかかわらずホームに戻す
                                doSetFragment(new HomeFragment());
                                comm.setShemeFlg(false);
                                doGetHomeInformation();
                            }
                            break;
                        }
                        CLog.d("判定結果画面に遷移します");
                        // shotDate is cleared so the next judgment needs a fresh time result. The
                        // bundle is kept in judgeAndSendBundle for SendCompletedFragment to read.
                        shotDate = "";
                        judgeAndSendBundle = bundle;
                        doSwitchFragment(String.valueOf(SendCompletedFragment.class));
                        break;
                    }
                    String title = bundle.getString("errorTitle", "エラー");
                    String message = bundle.getString("errorMsg", "判定できません。");
                    // Code "77777777" adds the maintenance detail text, "data_error" adds the
                    // data-error text, and any other code adds none.
                    if (code.equals("77777777")) {
                        detail = getString(R.string.dialog_detail_maintenance);
                    } else if (code.equals("data_error")) {
                        detail = getString(R.string.dialog_detail_data_error);
                    }
                    doShowDefaultDialog(title, message + "\n" + detail + "\r\ncode:" + code, "OK");
                    break;
                }
                case Time: {
                    CLog.d("現在日時取得API結果処理を行います");
                    // インジケーター非表示
                    doIndicatorDisplayManagement(View.GONE);
                    if (nowFragment instanceof CapturedImageConfirmationFragment) {
                        ((CapturedImageConfirmationFragment) nowFragment).doMessageManagementDuringJudgment(View.INVISIBLE);
                    }
                    String timeTokyo = bundle.getString("time_tokyo");
                    if (timeTokyo != null) {
                        // A present time_tokyo becomes shotDate. If judgment was already
                        // requested, the flag is cleared before the send, so a second time result
                        // cannot send twice. The request carries only the shot date.
                        shotDate = timeTokyo;
                        // 判定ボタン押下済みの場合は判定＆送信APIを呼び出す
                        if (isJudgmentBtnTapped) {
                            isJudgmentBtnTapped = false;
                            HanteiPicSendRequest request = new HanteiPicSendRequest();
                            request.setShotDate(shotDate);
                            doGetJudgeAndSend(request);
                        }
                        break;
                    }
                    // A missing time shows an error dialog only when "is_show_dialog" is true.
                    // Otherwise the failure passes silently.
                    if (bundle.getBoolean("is_show_dialog")) {
                        String title = bundle.getString("errorTitle", "エラー");
                        String message = bundle.getString("errorMsg", "通信が行えませんでした。");
                        String code = bundle.getString("code", "");
                        if (code.equals("77777777")) {
                            detail = getString(R.string.dialog_detail_maintenance);
                        } else if (code.equals("data_error")) {
                            detail = getString(R.string.dialog_detail_data_error);
                        }
                        doShowDefaultDialog(title, message + "\n" + detail + "\r\ncode:" + code, "OK");
                    }
                    break;
                }
                case TOS: {
                    CLog.d("利用規約取得API結果処理を行います");
                    // インジケーター非表示
                    doIndicatorDisplayManagement(View.GONE);
                    String version = bundle.getString("agreement_ver", "");
                    String content = bundle.getString("agreement_content", "");
                    // Both version and content must be non-empty. A version equal to a non-empty
                    // agreed one sets "0"; any other sets "1" and adopts the new version. For
                    // example, agreed "2" and server "3" gives "1" and tosVersion "3". The content
                    // is always taken.
                    if (!version.isEmpty() && !content.isEmpty()) {
                        // 同意済みのバージョンと同じ場合はパーツを表示しない
                        if (comm.getAgreementVer() != null
                                && !comm.getAgreementVer().equals("")
                                && comm.getAgreementVer().equals(version)) {
                            isTherePartsDisplay = "0";
                        } else {
                            isTherePartsDisplay = "1";
                            tosVersion = version;
                        }
                        tosContent = content;
                        doSwitchFragment(String.valueOf(TOSFragment.class));
                        break;
                    }
                    String title = bundle.getString("errorTitle", "エラー");
                    String message = bundle.getString("errorMsg", "通信が行えませんでした。");
                    String code = bundle.getString("code", "");
                    if (code.equals("77777777")) {
                        detail = getString(R.string.dialog_detail_maintenance);
                    } else if (code.equals("data_error")) {
                        detail = getString(R.string.dialog_detail_data_error);
                    }
                    doShowDefaultDialog(title, message + "\n" + detail + "\r\ncode:" + code, "OK");
                    break;
                }
                case Uvc: {
                    CLog.d("UVCプロパティ取得API結果処理を行います");
                    // インジケーター非表示
                    doIndicatorDisplayManagement(View.GONE);
                    String code = bundle.getString("code", "");
                    // Success passes the whole bundle to the tagged UVC screen, and any other code
                    // falls to the error dialog below.
                    if (code.equals("0")) {
                        doReturnFragment("uvchadacamera", bundle);
                        break;
                    }
                    String title = bundle.getString("errorTitle", "エラー");
                    String message = bundle.getString("errorMsg", "通信が行えませんでした。");
                    if (code.equals("77777777")) {
                        detail = getString(R.string.dialog_detail_maintenance);
                    } else if (code.equals("data_error")) {
                        detail = getString(R.string.dialog_detail_data_error);
                    }
                    doShowDefaultDialog(title, message + "\n" + detail + "\r\ncode:" + code, "OK");
                    break;
                }
                case Unknown:
                    CLog.e("APIを特定できないので処理継続できません");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only the first permission's result counts, and an empty array counts as denial.
     */
    public void permissionsResultProcessing(int requestCode, int[] grantResults) {
        // 許可されたかどうかで処理を分岐
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CLog.d("許可されました");
            // 許可された場合の処理
            grantPermission();
        } else {
            // 拒否された場合の処理
            CLog.d("拒否されました");
            denyPermission(requestCode);
        }
    }

    // 拒否された場合 再許諾
    private void denyPermission(int requestCode) {
        // Only storage and QR denials are handled here. With no rationale, the settings dialog
        // opens with popBackFlg false. With a rationale, the permission and code are stashed and
        // an explanation dialog offers to ask again.
        switch (requestCode) {
            case Constants.REQUEST_PERMISSION_STRAGE:
                // 保存が拒否された場合は、ダイアログ表示
                // ユーザーが許可を求めるダイアログで「拒否」を過去に選択したことがあるか
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2
                                    ? Manifest.permission.READ_MEDIA_IMAGES
                                    : Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        popBackFlg = false;
                        openSettingsDialog(getResources().getString(R.string.dialog_title_save_failed));
                    } else {
                        // 一度拒否済み もう一度許可を求めるダイアログを表示
                        permissionName = Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2
                                ? Manifest.permission.READ_MEDIA_IMAGES
                                : Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        this.requestCode = requestCode;
                        showDetailDialog(getResources().getString(R.string.dialog_title_save_failed),
                                getResources().getString(R.string.dialog_detail_explanation_of_save));
                    }
                } else {
                    // ユーザーが許可を求めるダイアログで「拒否」を過去に選択したことがあるか
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        popBackFlg = false;
                        openSettingsDialog(getResources().getString(R.string.dialog_title_save_failed));
                    } else {
                        // 一度拒否済み もう一度許可を求めるダイアログを表示
                        permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        this.requestCode = requestCode;
                        showDetailDialog(getResources().getString(R.string.dialog_title_save_failed),
                                getResources().getString(R.string.dialog_detail_explanation_of_save));
                    }
                }
                break;

            case Constants.REQUEST_PERMISSION_CAMERA_QR:
                // カメラ起動が拒否された場合は、ダイアログ表示
                // ユーザーが許可を求めるダイアログで「拒否」を過去に選択したことがあるか
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.CAMERA)) {
                        popBackFlg = false;   // 再許諾ダイアログ表示
                        openSettingsDialog(getResources().getString(R.string.dialog_title_can_not_start_camera));
                    } else {
                        // 一度拒否済み もう一度許可を求めるダイアログを表示
                        permissionName = Manifest.permission.CAMERA;
                        this.requestCode = requestCode;
                        showDetailDialog(getResources().getString(R.string.dialog_title_can_not_start_camera),
                                getResources().getString(R.string.dialog_detail_explanation_of_camera));
                    }
                } else {
                    // ユーザーが許可を求めるダイアログで「拒否」を過去に選択したことがあるか
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.CAMERA)) {
                        popBackFlg = false;   // 再許諾ダイアログ表示
                        openSettingsDialog(getResources().getString(R.string.dialog_title_can_not_start_camera));
                    } else {
                        // 一度拒否済み もう一度許可を求めるダイアログを表示
                        permissionName = Manifest.permission.CAMERA;
                        this.requestCode = requestCode;
                        showDetailDialog(getResources().getString(R.string.dialog_title_can_not_start_camera),
                                getResources().getString(R.string.dialog_detail_explanation_of_camera));
                    }
                }
                break;
        }
    }

    // 許可された場合呼び出し
    private void grantPermission() {
        // フラグメントごとにパーミッション許可された際にこの処理へ
        if (nowFragment instanceof SettingFragment) {
            // 設定画面へ処理を返す
            doReturnFragment("setting", null);
        } else if (nowFragment instanceof CapturedImageConfirmationFragment) {
            // 撮影確認画面へ処理を返す
            doReturnFragment("capturedimage", null);

            // 画像保存
            doSaveSkinImage();

        } else if (nowFragment instanceof IdRegisterFragment) {
            // ID登録画面でパーミッション処理後の処理を委譲する。
            ((IdRegisterFragment) nowFragment).permissionAllowed();
        }
    }

}
