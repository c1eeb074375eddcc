/*
 * Runs the UVC skin-camera screen: it connects a USB camera through CameraThread, draws its JPEG
 * preview frames and, per shutter press from the screen or the device button, takes one still in
 * KIME mode and one in SHIMI mode. Connection goes through doConnectDevice,
 * checkBeforeStartingPreview, doSetupDevice, monitor, doSetProperty, setView and doStartPreview,
 * and monitor may pause until server properties return through doSetAPIProperties. Frames and
 * device events enter through notifyImage and notifyStatus, which advance the capture state
 * machine in imageCreateProcess via imageCreateState, isSnapRun, isSetModeLoad and
 * isSnapshotBusyWait. stop, doStopSnap and onPause reset those flags and cancel the timers.
 */
package jp.co.evvilor.hadacamera;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.galnevel.usb.client.CameraThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;

import jp.co.evvilor.hadacamera.camera.CameraShootingUtil;
import jp.co.evvilor.hadacamera.timer.AliveTimerTask;
import jp.co.evvilor.hadacamera.timer.MyTimerTask;

/**
 * UVCカメラモードの機能を提供する Fragment
 *
 */
public class UvcCameraFragment extends Fragment implements View.OnClickListener, CustomDialogFragment.DialogCallbackListener {
    private static final boolean DEBUG_RELEASE_FLAG = true;

    /**
     * With this true, initMode, setPropAll and setPropPart pick light level 1 for KIME and 2 for
     * SHIMI; set to false, they pass LIGHT_OFF instead.
     */
    private static final boolean USE_FLASH = true;

    /* ライトの状態 */
    private static final int LIGHT_OFF = 0;

    /* ライトモード(特殊モード) */
    private static final int KIME_MODE = 1;
    /**
     * KIME_MODE and SHIMI_MODE are the values held in imagePreviewState and in the select_mode
     * preference, and doSetMode passes them unchanged to cameraThread.setMode.
     */
    private static final int SHIMI_MODE = 2;

    /**
     * Keys for three flags held by NavigationActivity; onSaveInstanceState writes them and
     * onViewCreated copies them back into the activity when the fragment is recreated.
     */
    static final String SAVED_BOOL_CAMERA_PERMISSION_BLOCK = "isCameraPermissionBlock";
    static final String SAVED_BOOL_CAMERA_STAND_BY = "isCameraStandby";
    static final String SAVED_BOOL_CHECK_UVC_CAMERA_FLAG = "isCheckUvcCameraFlag";

    /* 撮影画像の作成状態 */
    private static final int IMAGE_CREATE_STATE_IDLE = 0;   // 撮影画像作成前
    /**
     * imageCreateProcess moves IDLE to KIME or SHIMI (whichever mode the preview shows), then to
     * the other one, then END; a good result leaves END_AFTER, which has no case there, so further
     * presses do nothing until stop, with a camera attached, sets the state back to IDLE.
     */
    private static final int IMAGE_CREATE_STATE_KIME = 1;   // キメ 撮影前
    private static final int IMAGE_CREATE_STATE_SHIMI = 2;  // シミ 撮影前
    private static final int IMAGE_CREATE_STATE_END = 3;    // 撮影終了
    private static final int IMAGE_CREATE_STATE_END_AFTER = 4;  // 撮影終了後

    /* JPEG サイズ */
    private static final int JPEG_SIZE = 1920 * 1080;

    /* Activity Interface */
    private NavigationInterface mListener;

    // UVCデバイス宣言
    //--------------------------------------------------------------------------
    CameraThread cameraThread;

    /**UVCデバイス操作を行う上で重要な変数 半身の撮影フラグ**/
    private boolean isSnapRun = false;

    /**モード変更通知フラグ**/
    private boolean isSetModeLoad = false;

    /**UVCデバイス プレビューイメージ**/
    private SurfaceView imageView;
    //--------------------------------------------------------------------------

    /**UVCデバイス プレビューイメージ設置コンテナー**/
    private FrameLayout imageContainer;

    /**UVCデバイス スナップイメージ**/
    private ImageView imgSnapshot;

    /**ボタン**/
    private Button kimeButton;
    private Button shimiButton;
    private Button focusButton;

    /**フィルター&フォーカスマーク**/
    private UvcCameraFilter filterView;
    /**
     * setView draws this with the same rectangle and center as filterView but with radius 0 and
     * black, so it forms the backdrop behind the keyhole filter.
     */
    private UvcCameraFilter filterViewBg;

    //--------------------------------------------------------------------------
    private final byte[] jpegImage = new byte[JPEG_SIZE];       // Preview描画用の変数
    /**
     * Hold the latest KIME and SHIMI shots; notifyImage copies each shot in from offset 0, and the
     * END check encodes and decodes the whole buffer, including any bytes left over from an
     * earlier, longer shot.
     */
    private final byte[] kimeImage = new byte[JPEG_SIZE];       // キメ画像の保存用、送信用変数
    private final byte[] shimiImage = new byte[JPEG_SIZE];      // シミ画像の保存用、送信用変数

    // アプリ設定宣言
    //--------------------------------------------------------------------------
    private Context context = null;

    /**フレームスタンバイタグ**/
    private String strMode = "";

    /**ディスプレーフォーマット**/
    private int displayFormat = CustomGLImageView.DISPLAY_PROPORTIONAL;

    /**ビデオフレームタイプ**/
    private int frameType = CameraThread.FRAME_JPEG;

    /**ビデオフォーマット ビデオ画面幅**/
    private int videoWidth = 640;

    /**ビデオフォーマット ビデオ画面高さ**/
    private int videoHeight = 480;

    /**ビデオ静止画フレームタイプ**/
    private int stillFrame = CameraThread.FRAME_JPEG;

    /**ビデオ静止画フォーマット スナップ画面幅**/
    private int snapshotWidth = 640;

    /**ビデオ静止画フォーマット スナップ画面高さ**/
    private int snapshotHeight = 480;

    /**LEDライト設定値**/
    private int ledLight = LIGHT_OFF;

    /** 撮影画像の作成状態 */
    private int imageCreateState = IMAGE_CREATE_STATE_IDLE;
    //--------------------------------------------------------------------------

    /**プリファレンス設定**/
    private SharedPreferences settings;

    // APIから取得したUVCプロパティ
    //--------------------------------------------------------------------------
    private Bundle properties = new Bundle();
    //--------------------------------------------------------------------------

    /**プレビュー表示済みフラグ**/
    private boolean isPreview = false;

    /**プレビュー開始呼び出し済みフラグ**/
    private boolean isCalledStartPreview = false;

    /**半身の撮影状態**/
    private int imagePreviewState = KIME_MODE;

    /**半身の撮影状態 スナップ撮影スタートフラグ**/
    private boolean isSnapshotBusyWait = false;

    // 画面デバイスの宣言
    //--------------------------------------------------------------------------
    /** ダミー用vs表示するViewを重ねる為のダミーView **/
    private View previewDummy;

    /**半身用パラメータ UVCデバイス Previewサイズ幅**/
    private int preview_dummy_height = 0;

    /**プレビューサイズ設定済みフラグ**/
    private boolean dummy_height_set = false;

    //助言メッセージ
    private OutlineTextView shootingMsgTextView;

    //フォーカスマーク
    private CustomFocusView focusView;

    //撮影ボタンを囲う白の枠線部タグ
    private CustomButtonBorderView snapshotBgView;

    /**
     * Overlay shown during a capture; its touch listener consumes touches so controls underneath
     * get none, and doSetGrayoutViewVisibility also tells the activity whether processing is in
     * progress.
     */
    private View grayoutView;

    /**
     * Shows 20 when a capture starts, 50 when the second shot is requested after the mode switch
     * and 100 at the image check, then is hidden.
     */
    private ProgressBar progressBarHorizontal;

    //対応デバイスやアプリ使用時のコツを表示するためのボタン
    private Button shootingTipsButton;

    //UVCデバイス応答監視タイマー
    private Timer cameraAliveTimer;
    /**
     * Time in milliseconds of the most recent non-busy frame; 0 means no frame since
     * doStartPreview or the last timeout, and doAliveCheck skips its timeout test while it is 0.
     */
    private long beforeAliveTime = 0;

    /**
     * Daemon timer for the capture timeout; it is created when a capture starts if none exists,
     * and cancelled and set to null when a capture ends or is aborted.
     */
    private Timer timeoutTimer;
    /**
     * Start time of a run of busy frames seen before the preview was shown; notifyImage reconnects
     * the device when the run lasts longer than SNAPSHOT_BUSY_RESETTIME, and 0 means no run is
     * being timed.
     */
    private long snapshotBusyResetTime = 0;

    /**
     * Plays the start, stop and failure sounds and owns the sound pool; imageCreateProcess starts
     * a capture only once its sounds have loaded.
     */
    private CameraShootingUtil mCameraUtil;

    NavigationActivity baseActivity;

    // モード別のビデオパラメータ
    SparseArray<CameraThread.PropertyInfo> textureParam = null;
    /**
     * Video parameters read from the device in monitor, once after switching it to the spots mode
     * and once after the texture mode.
     */
    SparseArray<CameraThread.PropertyInfo> spotsParam = null;
    /**
     * setProperty returns at once while this is null.
     */
    private SparseArray<CameraThread.PropertyInfo> videoParams = null;

    /**
     * Takes the host as both NavigationInterface and NavigationActivity and throws
     * RuntimeException if it is not both; most later methods rely on mListener and baseActivity
     * set here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        CLog.d("★onAttachがよびだされました");
        // 上位コンポーネント (=NavigationActivity) との通信設定
        if (context instanceof NavigationInterface && context instanceof NavigationActivity) {
            mListener = (NavigationInterface)context;
            baseActivity = (NavigationActivity)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement NavigationInterface and NavigationActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CLog.d("★onCreateが呼び出されました");
        // onAttach has already set baseActivity, so the application context is reachable here; it
        // backs the preferences, the GL preview view, resource lookups and CameraThread for the
        // fragment's lifetime.
        context = baseActivity.getApplication();
    }

    /**
     * Inflates the layout and wires the views through doSettingDisplayParts before creating
     * CameraShootingUtil, so nothing in that method can use mCameraUtil.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CLog.d("★onCreateViewが呼び出されました");

        View rootView = inflater.inflate(R.layout.fragment_uvc_camera, container, false);

        //表示パーツの設定
        doSettingDisplayParts(rootView);

        mCameraUtil = new CameraShootingUtil(context);

        return rootView;
    }

    /**
     * Restores the activity's permission, standby and check flags from a saved state, then puts
     * the views found in onCreateView into their disabled starting state.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CLog.d("");

        if(savedInstanceState != null) {
            baseActivity.isCameraPermissionBlock = savedInstanceState.getBoolean(SAVED_BOOL_CAMERA_PERMISSION_BLOCK);
            baseActivity.setCameraStandby(savedInstanceState.getBoolean(SAVED_BOOL_CAMERA_STAND_BY));
            baseActivity.setCheckUvcCameraFlag(savedInstanceState.getBoolean(SAVED_BOOL_CHECK_UVC_CAMERA_FLAG));
        }

        //状態を保ったウガジェットを初期状態に
        doSettingState();
    }

    /**
     * When the user comes back from an outside browser, as marked by the scheme flag, asks the
     * activity to run its update check.
     */
    @Override
    public void onStart() {
        super.onStart();

        // 外部のブラウザ等から本アプリに戻った場合のチェック
        if(mListener.getComm().isShemeFlg()){
            baseActivity.updateCheck();
        }
    }

    //*****************************************
    // lifecycle events
    //*****************************************

    @Override
    public void onResume() {
        // Allows UI operations again (onSaveInstanceState denies them), registers this fragment
        // with the activity, resumes the GL drawing thread, clears the overlays and then starts
        // connecting.
        super.onResume();
        CLog.d("");

        // 親(NavigationActivity)へ自身のインスタンスを登録
        mListener.getComm().setUiOperation(CommonUtility.UiOperationType.Allow);
        baseActivity.doSetFragment(this);

        // GLThread の起動 -> Preview描画開始
        ((CustomGLImageView)imageView).onResume();

        /** プログレスバー非表示 **/
        doManageProgressBar(View.GONE, 0, false);

        /** グレーアウトViewの非表示 **/
        doSetGrayoutViewVisibility( View.GONE );

        // インジケータ非表示
        baseActivity.doIndicatorDisplayManagement(View.GONE);

        // Cleared so that the next global layout pass on previewDummy measures it again and calls
        // setView, which re-adds the preview view if a preview was started.
        dummy_height_set = false;

        // Goes straight to device setup when the activity reports the camera on standby, otherwise
        // to the activity's device and permission check.
        doConnectDevice();
    }

    /**
     * Stops GL drawing and detaches the preview view; a capture in progress is abandoned here with
     * its flags reset and both timers cancelled, while the device itself is shut down by stop in
     * onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        CLog.d("");

        // GLThread の停止 -> Preview描画停止
        ((CustomGLImageView)imageView).onPause();

        //imageView も削除する
        imageContainer.removeView(imageView);

        // Sounds are stopped even when no capture is running.
        if ( mCameraUtil != null) {
            mCameraUtil.doStopShootingNow();    // 効果音も停止
        }

        if(isSnapRun){
            isSnapRun = false;
            imageCreateState = IMAGE_CREATE_STATE_IDLE;
            isSnapshotBusyWait = false;

            // ボタン有効化状態の管理
            doButtonEnableManagement(false);

            // プログレスバー非表示
            doManageProgressBar(View.GONE, 0, false);

            if (cameraAliveTimer != null) {
                cameraAliveTimer.cancel();
                cameraAliveTimer.purge();
                cameraAliveTimer = null;
            }

            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer.purge();
                timeoutTimer = null;
            }
        }
    }

    /**
     * Saves the three activity flags, then sets UI operations to Deny until onResume sets Allow
     * again.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        CLog.d("");

        outState.putBoolean(SAVED_BOOL_CAMERA_PERMISSION_BLOCK, baseActivity.isCameraPermissionBlock);
        outState.putBoolean(SAVED_BOOL_CAMERA_STAND_BY, baseActivity.isCameraStandby());
        outState.putBoolean(SAVED_BOOL_CHECK_UVC_CAMERA_FLAG, baseActivity.isCheckUvcCameraFlag());

        mListener.getComm().setUiOperation(CommonUtility.UiOperationType.Deny);
    }

    /**
     * Runs stop each time the fragment leaves the screen, which turns the light off, stops
     * preview, resets the capture flags and marks the camera as not on standby.
     */
    @Override
    public void onStop() {
        super.onStop();
        CLog.d("");

        stop();
    }

    /**
     * Frees the sound pool that doStartPreview created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CLog.d("");

        if (mCameraUtil != null) {
            mCameraUtil.doReleaseSoundPool();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        CLog.d("");

        mListener = null;
    }

    //*****************************************
    // subroutines
    //*****************************************

    // 表示パーツの設定
    private void doSettingDisplayParts(View rootView) {

        // Runs once per view creation: sets the title, loads the saved UVC format values, finds
        // the views, and installs the layout and click listeners that later place the preview and
        // filters.
        CLog.d("");

        //アクションバータイトルの設定
        if (baseActivity.isCheckUvcCameraFlag()) {
            // Check mode and shooting mode share this screen; the flag picks the action bar title
            // here and the visible buttons and messages in doSettingState.
            baseActivity.doSettingActionBar("肌カメラ接続確認");
        } else {
            baseActivity.doSettingActionBar("撮影");
        }

        //アプリ設定の取得
        settings = PreferenceManager.getDefaultSharedPreferences(context);

        // UVC設定値の取得
        displayFormat   = settings.getInt("display_format", displayFormat);
        // Each value falls back to the field default (640 x 480, JPEG) when its key is absent;
        // setCameraParams rewrites these same keys after the device reports its formats.
        frameType       = settings.getInt("frame_type", frameType);
        videoWidth      = settings.getInt("image_width", videoWidth);
        videoHeight     = settings.getInt("image_height", videoHeight);
        stillFrame      = settings.getInt("still_frame", stillFrame);
        snapshotWidth   = settings.getInt("snapshot_width", snapshotWidth);
        snapshotHeight  = settings.getInt("snapshot_height", snapshotHeight);
        ledLight        = settings.getInt("led_light", ledLight);

        // ビューの作成と取得
        imageView         = new CustomGLImageView(context);
        // The GL preview view is made in code rather than inflated; setView adds it to
        // imageContainer after removing it, and onPause and stop remove it, so it has at most one
        // parent at a time.
        imageContainer    = rootView.findViewById(R.id.view_image);
        imgSnapshot       = rootView.findViewById(R.id.view_snapshot);
        kimeButton        = rootView.findViewById(R.id.kime_bottun);
        shimiButton       = rootView.findViewById(R.id.shimi_button);
        focusButton       = rootView.findViewById(R.id.focus_button);
        filterView        = rootView.findViewById(R.id.view_filter);
        filterViewBg      = rootView.findViewById(R.id.view_filter_bg);
        focusView         = rootView.findViewById(R.id.focus_customView);
        snapshotBgView    = rootView.findViewById(R.id.view_snapshot_bg);
        shootingTipsButton= rootView.findViewById(R.id.shooting_tips_button);

        shootingMsgTextView = rootView.findViewById(R.id.shooting_message_textview);

        progressBarHorizontal = rootView.findViewById(R.id.shooting_progress_bar_horizontal);

        previewDummy = rootView.findViewById(R.id.preview_dummy_view);

        grayoutView = rootView.findViewById(R.id.grayout_view);

        // サービス名・リターンURLが指定されている場合、
        // サービス名で戻るボタンを表示させる
        TextView serviceBack = rootView.findViewById(R.id.service_back);

        // The back link appears only when both the service name and the return URL are non-empty;
        // its text wraps the name, and tapping it opens the return URL through onClick.
        if (!mListener.getComm().getServiceName().isEmpty() && !mListener.getComm().getReturnUrl().isEmpty()){
            serviceBack.setText("◀" + mListener.getComm().getServiceName() + "に戻る");
            serviceBack.setVisibility(View.VISIBLE);
            serviceBack.bringToFront();
        } else {
            // 指定されていない場合、表示させない
            serviceBack.setVisibility(View.INVISIBLE);
        }

        // グレーアウト中はタッチを下に通さない
        grayoutView.setOnTouchListener(new View.OnTouchListener(){

            // Returning true consumes each touch, so the controls under the overlay receive
            // nothing while it is shown.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });

        // Runs on every layout pass; until a pass finds a non-zero previewDummy height and setView
        // sets dummy_height_set, each pass retries, so the preview is placed as soon as layout
        // gives a real size.
        previewDummy.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (!dummy_height_set) {

                    CLog.d("previewDummy.getHeight():" + previewDummy.getHeight());
                    preview_dummy_height = previewDummy.getHeight();
                    // Passes whether a preview has been started, so the GL view is re-added only
                    // when frames are expected; with false, setView just sizes the container and
                    // filters.
                    setView(isCalledStartPreview); // フォーカスマークの初期配置設定
                }
            }
        });

        // 撮影ボタンを囲う枠線の描画
        if (!mListener.getComm().serviceFlag.equals("H")){
            // Draws the ring around the snapshot button on each layout pass unless serviceFlag is
            // H; its top and bottom extend past the button by the gap between the background's
            // left edge and the button's, and its radius is (width + 15) / 2, e.g. 67 for a
            // 120-pixel button.
            snapshotBgView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    snapshotBgView.showCanvas(
                            true,
                            (int)snapshotBgView.getX(),
                            (int)(imgSnapshot.getY()-(imgSnapshot.getX()-snapshotBgView.getX())),
                            (int)snapshotBgView.getX()+ snapshotBgView.getWidth(),
                            (int)(imgSnapshot.getY()+imgSnapshot.getHeight()+(imgSnapshot.getX()-snapshotBgView.getX())),
                            snapshotBgView.getWidth()/2,
                            snapshotBgView.getHeight()/2,
                            (imgSnapshot.getWidth()+15)/2
                    );
                }
            });
        }

        // Tapping the preview toggles the focus mark and the focus button's colors exactly as the
        // focus button does in onClick.
        imageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v){

                CLog.d("フォーカスマークが"+((focusView.getVisibility()== View.VISIBLE)?"表示中なので非表示にします":"非表示なので表示します"));
                if (focusView.getVisibility() == View.VISIBLE){
                    focusView.setVisibility(View.INVISIBLE);
                    focusButton.setTextColor(getResources().getColor(R.color.general_text, null));
                    focusButton.setBackground(context.getResources().getDrawable(R.drawable.style_default_btn, null));
                }else {
                    focusView.setVisibility(View.VISIBLE);
                    focusButton.setTextColor(getResources().getColor(R.color.focusmark_bg, null));
                    focusButton.setBackground(context.getResources().getDrawable(R.drawable.style_default_btn_highlight, null));
                }
            }
        });


        // クリックリスナーの設定
        imgSnapshot.setOnClickListener(this);
        // These controls all route to onClick, which tells them apart by view id.
        kimeButton.setOnClickListener(this);
        shimiButton.setOnClickListener(this);
        focusButton.setOnClickListener(this);
        shootingTipsButton.setOnClickListener(this);

        // セレクター機能用View
        filterViewBg.setOnClickListener(this);

        serviceBack.setOnClickListener(this);
    }

    //表示パーツの設定
    private void doSettingState(){

        // Puts the screen into its waiting state: progress hidden, focus mark hidden and the
        // capture controls disabled until the first preview frame in notifyImage enables them.
        CLog.d("");

        doManageProgressBar( View.GONE, 0, false );

        //フォーカスマークを非表示
        focusView.setVisibility(View.INVISIBLE);

        // ボタン有効化状態の管理
        imgSnapshot.setEnabled(false);
        kimeButton.setEnabled(false);
        shimiButton.setEnabled(false);
        focusButton.setEnabled(false);

        // Check mode hides the KIME, SHIMI and focus buttons and the snapshot ring, leaving the
        // snapshot button to confirm that the camera works.
        if (baseActivity.isCheckUvcCameraFlag()) {
            kimeButton.setVisibility(View.INVISIBLE);
            shimiButton.setVisibility(View.INVISIBLE);
            focusButton.setVisibility(View.INVISIBLE);

            // The release string must equal 10 exactly; until a capture succeeds on such a device
            // and stores can_be_shooting_android_10, the tips button is relabelled to lead to the
            // induction page.
            if(Build.VERSION.RELEASE.equals("10") && !settings.getBoolean("can_be_shooting_android_10",false))
            {
                shootingTipsButton.setText(R.string.to_induction_page);
            }
            else
            {
                shootingTipsButton.setVisibility(View.INVISIBLE);
            }

            snapshotBgView.setVisibility(View.INVISIBLE);
            setInformation(getResources().getString(R.string.uvc_check_message));
        }
        else
        {
            if(Build.VERSION.RELEASE.equals("10")&&!settings.getBoolean("can_be_shooting_android_10",false)) {
                shootingTipsButton.setText(R.string.to_induction_page);
            } else {
                shootingTipsButton.setText(R.string.shooting_tips);
            }
            setInformation(getResources().getString(R.string.shooting_message));
        }

        // A value of 0 hides the tips button whatever the branches above chose.
        if (baseActivity.getComm().isHiddenForShootingMethod.equals("0")){
            shootingTipsButton.setVisibility(View.INVISIBLE);
        }

    }

    /*
     *    JPEG 画像の描画
     */
    private void drawJpegImage(final byte[] image, final int length)
    {
        // Posts the draw to the UI thread so callers on any thread can use it; a null image is
        // ignored and length bounds the bytes the GL view reads.
        if (image != null) {
            baseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ((CustomGLImageView)imageView).drawImage(image, 0, length);
                }
            });
        }
    }

    //*****************************************
    // UVC device operate
    //*****************************************

    /*
     *    デバイス初期化
     */
    private void doSetupDevice(final int VID, final int PID)
    {
        // Restores the preference prefix for the saved select_mode, creates CameraThread only if
        // none exists, then reads the device's formats into the fields and preferences.
        CLog.d("cameraThread:"+cameraThread);
        // 現在のモードを取得
        int selectedMode = settings.getInt("select_mode", KIME_MODE);

        CLog.d("selectedMode:"+selectedMode);
        //フレームスタンバイタグの設定
        initMode(selectedMode);

        // デバイスオブジェクト生成
        if (cameraThread == null) {
            try {
                // A creation failure is reported as STATUS_CAMERA_ERROR, which runs stop, release
                // and a delayed reconnect; initParams is skipped because there is no device to
                // read.
                cameraThread = new CameraThread(context,baseActivity,VID,PID);
            } catch (IOException e) {
                e.printStackTrace();
                notifyStatus(CameraThread.STATUS_CAMERA_ERROR);
                return;
            }
        }

        // パラメータ初期値の設定
        initParams();
    }

    /*
     *    停止
     */
    private void stop()
    {
        CLog.d("肌カメラ接続状態を解除します");
        // Clearing isCalledStartPreview first means a layout pass during shutdown calls
        // setView(false), which does not put the preview view back.
        isCalledStartPreview = false;
        isPreview = false;
        // The device is stopped on the UI thread. Timers, buttons and flags below are reset on the
        // calling thread without waiting for that. The device is taken now, as release() may drop
        // cameraThread before the UI thread runs.
        final CameraThread stoppedThread = cameraThread;
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                imageContainer.removeView(imageView);

                if(stoppedThread!= null){
                    CLog.d("cameraThread.isActive() " + stoppedThread.isActive());
                    if(stoppedThread.isActive()){
                        stoppedThread.setLight(LIGHT_OFF);
                        stoppedThread.stopPreview();
                    }

                    //撮影中である場合は失敗している状態なので失敗音
                    if(isSnapRun && mCameraUtil != null) {
                        mCameraUtil.playShootFailedSound();
                    }
                    // These resets happen inside the posted task and only when a device was held;
                    // with no device, a running capture keeps isSnapRun until onPause or
                    // doStopSnap clears it.
                    isSnapRun = false;
                    imageCreateState = IMAGE_CREATE_STATE_IDLE;
                    isSnapshotBusyWait = false;
                    snapshotBusyResetTime = 0;

                    if( getContext() != null) {
                        setInformation(getResources().getString(baseActivity.isCheckUvcCameraFlag() ? R.string.uvc_check_message : R.string.shooting_message));
                    } else {
                        CLog.d("getContext()がnullです");
                    }
                }
            }
        });

        // Both timers are cancelled on the calling thread, so no new alive check or capture
        // timeout is started after stop returns.
        if(cameraAliveTimer != null) {
            cameraAliveTimer.cancel();
            cameraAliveTimer.purge();
            cameraAliveTimer = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }

        /** プログレスバー非表示 **/
        doManageProgressBar(View.GONE, 0, false);

        // インジケータ非表示
        baseActivity.doIndicatorDisplayManagement(View.GONE);

        // ボタンを無効状態にする
        doButtonEnableManagement(false);

        /** グレーアウトViewの非表示 **/
        doSetGrayoutViewVisibility( View.GONE );

        /** 画面の向きを戻す **/
        doSetOrientation(true);

        // セレクター機能用UIの初期化
        doKimebuttonSelected(false);
        doShimibuttonSelected(false);

        // With standby cleared, the next doConnectDevice asks the activity for a device and
        // permission check instead of going straight to setup.
        baseActivity.setCameraStandby(false);
    }

    /*
     *    解放
     */
    public void release()
    {
        // Turns the light off on an active device and drops the reference so the next
        // doSetupDevice builds a new CameraThread; it does not stop the preview, which stop does
        // on the UI thread.
        CLog.d("cameraThread:"+cameraThread);

        if(cameraThread != null){
            CLog.d("cameraThread.isActive():"+cameraThread.isActive());
            if (cameraThread != null && cameraThread.isActive()) {
                if (cameraThread != null) {
                    cameraThread.setLight(LIGHT_OFF);
                }
            }
            cameraThread = null;
        }
    }

    /*
     *    接続
     *    shootingMode_check 撮影モードの確認 true:行う false:行わない
     */
    public void monitor(final boolean shootingMode_check)
    {
        // Configures a connected device and starts its preview; with shootingMode_check it may
        // instead request server properties and return, and the response re-enters here through
        // doSetAPIProperties with the check turned off.
        CLog.d("isCalledStartPreview:"+isCalledStartPreview);

        // Needs an active device and an attached fragment; otherwise it reports
        // STATUS_CAMERA_ERROR, which leads to a delayed reconnect.
        if (cameraThread != null && cameraThread.isActive() && getContext() != null) {

            //--------------------------------------------------------------------------
            // Firmwareバージョンを取得し、ログに表示
            byte[] firmwareVersion = cameraThread.getFirmwareVersion();
            String versionString = String.format(
                    Locale.ENGLISH,
                    "%s = %d.%d.%d.%d",
                    "Firmware Version",
                    firmwareVersion[3],
                    firmwareVersion[2],
                    firmwareVersion[1],
                    firmwareVersion[0]
            );
            CLog.d("versionString:"+versionString);

            // Reads the parameters of both modes by switching the device through them; ending on
            // texture leaves the device in the mode that matches imagePreviewState, set to KIME
            // just below.
            cameraThread.setMode(CameraThread.MODE_SPOTS);
            spotsParam = cameraThread.getVideoParams();

            cameraThread.setMode(CameraThread.MODE_TEXTURE);
            textureParam = cameraThread.getVideoParams();

            // アプリ上のプレビューモードを1(キメ)に変更する
            imagePreviewState = KIME_MODE;

            //撮影モードの確認を行う場合
            if (shootingMode_check) {

                //UVCデバイスが旧版か新版かの判別
                boolean isNewModel = checkTheDeviceType();

                // Cleared so that properties from an earlier fetch are not applied when the
                // current shooting mode uses the device's own values.
                properties.clear();

                // Mode 1 and unknown modes keep the device's values; modes 2 and 3 fetch values
                // from the server, except that a newer device in mode 2 keeps its own values.
                switch (baseActivity.getComm().shootingMode) {
                    case "1":
                        CLog.d("shootingMode: 1\nUVCPropertyはセットせず、UVCデバイス設定値で撮影します。");
                        break;
                    case "2":
                    case "3":
                        CLog.d("shootingMode: " + baseActivity.getComm().shootingMode + (baseActivity.getComm().shootingMode.equals("2") ? ", 調整モードです。" : ", 強調モードです。"));

                        if (isNewModel && baseActivity.getComm().shootingMode.equals("2")) {
                            CLog.d("撮影モードが無い場合は1の標準(UVCデバイスに登録されている値で撮影)で撮影します。");
                        } else {
                            //モードに合わせたUVCプロパティの取得を行う(結果はdoSetAPIPropertiesで受け取る)
                            CLog.d("サーバからUVCプロパティ値を取得");
                            // The fetch result arrives in doSetAPIProperties, which stores it and
                            // calls monitor(false) to finish; returning here keeps the preview
                            // from starting before the values are known.
                            baseActivity.doGetUvcProperties();
                            CLog.d("API処理完了を待ちます");
                            return;
                        }
                        break;
                    default:
                        CLog.d("撮影モードが無い場合は1の標準(UVCデバイスに登録されている値で撮影)で撮影します。");
                        break;
                }
            }

            // A failed exposure or brightness calculation shows a dialog and stops here; that
            // dialog's positive button later runs setView and doStartPreview, and its negative
            // button abandons shooting.
            if(!doSetProperty(imagePreviewState, true)){
                return;
            }

            setView(true);
            doStartPreview();
        } else {
            notifyStatus(CameraThread.STATUS_CAMERA_ERROR);
        }

    }

    /**
     * プレビュー開始
     **/
    private void doStartPreview(){
        // Starts streaming with the current format fields and resets the per-session state:
        // selector buttons, stored shots, the busy-reset time, the sound pool and the alive-check
        // timer.
        CLog.d("");
        isSetModeLoad = false;
        snapshotBusyResetTime = 0;
        CLog.d("snapshotBusyResetTime:"+snapshotBusyResetTime);

        // セレクター機能用UIの初期化
        doKimebuttonSelected(false);
        doShimibuttonSelected(false);

        /** プレビュー開始 **/
        cameraThread.startPreview(frameType, videoWidth, videoHeight);
        // Marks that frames are expected, which the layout listener passes to setView to decide
        // whether to attach the preview view.
        isCalledStartPreview = true;

        // 静止画保存バイト配列を初期化
        baseActivity.setKimeByteArray(new byte[0]);
        // Empty arrays mean no shot is held; imageCreateProcess treats a capture as complete when
        // both arrays are non-empty.
        baseActivity.setShimiByteArray(new byte[0]);

        //SoundPoolをセット
        if ( mCameraUtil != null && !mCameraUtil.isOnLoadCompleted() ) {
            // Creates the sound pool only if it has not finished loading; until it has,
            // imageCreateProcess refuses to start a capture.
            mCameraUtil.doCreateSoundPool();
        }

        // Zero makes doAliveCheck wait for the first frame, so the camera's startup time is not
        // counted as silence.
        beforeAliveTime = 0;
        if (cameraAliveTimer != null) {
            cameraAliveTimer.cancel();
        }
        // The old timer is cancelled before replacement so one alive task runs; the new task
        // starts at once and repeats every CAMERA_ALIVE_INTERVAL milliseconds on a daemon thread.
        cameraAliveTimer = new Timer(true);
        cameraAliveTimer.schedule(new AliveTimerTask(baseActivity), 0, Constants.CAMERA_ALIVE_INTERVAL);


        // isPreview false makes the next non-busy frame in notifyImage show the container, enable
        // the buttons and set the standby message.
        isPreview = false;
        isSnapRun = false;
    }

    /*
     *    ビューサイズ処理
     */
    private void setView(Boolean is_doStartPreview)
    {
        // Fits the video aspect ratio into the available area, positions the container, draws the
        // keyhole filter and focus mark around one center, and re-adds the GL view when a preview
        // is running.
        CLog.d("setViewがコールされました");

        // Removed first so the addView at the end never finds the view already attached, which
        // Android rejects with an exception.
        imageContainer.removeView(imageView);

        // A zero height means layout has not finished; setView then only logs, and the layout
        // listener calls it again on a later pass.
        if(preview_dummy_height != 0) {
            dummy_height_set = true;

            int base_width = 0;
            int base_height = 0;
            // Portrait sizes against the whole display, landscape against previewDummy's own
            // bounds.
            if(baseActivity.getComm().doGetOrientation()){
                CLog.d("画面の向き：縦向き");

                ((CustomGLImageView)imageView).setSize(displayFormat, videoWidth, videoHeight);
                Point point = new Point(0,0);
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getSize(point);         // ディスプレイサイズを取得
                base_width = point.x;
                base_height = point.y;
            } else {
                CLog.d("画面の向き：横向き");
                ((CustomGLImageView)imageView).setSize(previewDummy.getWidth(), previewDummy.getHeight(), (int)previewDummy.getX(), (int)previewDummy.getY());
                base_width = previewDummy.getWidth();
                base_height = previewDummy.getHeight();
            }

            /** アスペクト比を維持したPreviewのImageViewのサイズ取得 **/
            final float aspectWidth = (float)base_width / videoWidth;
            final float aspectHeight = (float)base_height / videoHeight;
            // Takes the smaller scale so the frame fits both ways; e.g. a 1080 x 2160 display with
            // 640 x 480 video gives scales 1.6875 and 4.5, so 1.6875, a 1080 x 810 preview, and
            // padding of 0 horizontally and (2160 - 810) / 2 = 675 vertically.
            final float aspect = Math.min(aspectWidth, aspectHeight);

            final int scaledWidth = (int)(videoWidth * aspect);
            final int scaledHeight = (int)(videoHeight * aspect);

            final int centeringWidth = (base_width > scaledWidth) ? (base_width - scaledWidth) / 2 : 0;
            final int centeringHeight = (base_height > scaledHeight) ? (base_height - scaledHeight) / 2 : 0;

            // Centers the preview inside previewDummy; with a 1500-pixel dummy and an 810-pixel
            // preview this is (1500 - 810) / 2 = 345, and the portrait container's top margin
            // becomes 345 - 675 = -330.
            final int topMargin = (preview_dummy_height - scaledHeight) / 2;

            if(displayFormat == CustomGLImageView.DISPLAY_PROPORTIONAL) {

                if(baseActivity.getComm().doGetOrientation()){  //縦向きの場合

                    ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // 画面中央に配置し直す
                    params.setMargins(
                            0,
                            topMargin - centeringHeight,
                            0,
                            0
                    );
                    imageContainer.setLayoutParams(params);
                }
                // The keyhole radius is half the shorter preview side, cut to 92% and truncated;
                // for 1080 x 810 that is 405, then (int)(405 * 0.92) = 372.
                int keyhole_width = 0;

                //フィルターの半径(短辺の半分)
                if( scaledWidth > scaledHeight ){
                    keyhole_width = scaledHeight/2;
                } else {
                    keyhole_width = scaledWidth/2;
                }
                CLog.d("radius origin: "+keyhole_width);
                int radius = (int)( keyhole_width * 0.92f );  //半径を92%に調整
                // The filter spans the scaled preview widened by one pixel at top and bottom; for
                // the case above it covers x 0 to 1080 and y 344 to 1156 around center (540, 750).
                CLog.d("radius: "+radius);
                // キーホールフィルター、フォーカスマークの中心座標
                filterView.showCanvas(
                        true,
                        centeringWidth,
                        topMargin-1,
                        scaledWidth + centeringWidth,
                        scaledHeight + topMargin+1,
                        scaledWidth/2 + centeringWidth,
                        scaledHeight/2 + topMargin,
                        radius,
                        Color.WHITE
                );

                filterView.setVisibility( View.VISIBLE );

                // 背景フィルタを合わせて移動
                filterViewBg.showCanvas(
                        true,
                        centeringWidth,
                        topMargin-1,
                        scaledWidth + centeringWidth,
                        scaledHeight + topMargin+1,
                        scaledWidth/2 + centeringWidth,
                        scaledHeight/2 + topMargin,
                        0,
                        Color.BLACK
                );
                filterViewBg.setVisibility( View.VISIBLE );
                // The focus mark sits at the same center as both filters.
                focusView.showCanvas(scaledWidth/2 + centeringWidth, scaledHeight/2 + topMargin);
            }else{
                // Other display formats fill the parent with no margins and skip the filters and
                // focus mark.
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // 画面中央に配置し直す
                params.setMargins(
                    0,
                0,
                    0,
                0
                );
                imageContainer.setLayoutParams(params);
            }

            // The GL view goes back into the container only when a preview has been started, so
            // sizing before the device connects leaves the container empty.
            if(is_doStartPreview){
                CLog.d("");

                imageContainer.addView(imageView);
            }
        }else{
            CLog.e("タイミングが悪いです");
        }
    }

    /*
     *    フレームスタンバイタグ
     */
    private void initMode(int selectMode)
    {
        // Chooses the preference prefix for a mode (texture, spots or default) and, the first time
        // a prefix is used, seeds its format, size and light keys.
        int light;

        switch(selectMode){
            case KIME_MODE:     /*キメ*/
                strMode = "texture";
                light = USE_FLASH ? 1 : LIGHT_OFF;
                break;
            case SHIMI_MODE:     /*シミ*/
                strMode = "spots";
                light = USE_FLASH ? 2 : LIGHT_OFF;
                break;
            default:
                strMode = "default";
                light = LIGHT_OFF;
                break;
        }
        // The _light key marks a prefix as seeded, so these defaults are written once and later
        // values from setCameraParams are kept.
        if(!settings.contains(strMode + "_light")){
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(strMode + "_format", frameType);
            editor.putInt(strMode + "_width", videoWidth);
            editor.putInt(strMode + "_height", videoHeight);
            editor.putInt(strMode + "_light", light);
            editor.apply();
        }
    }

    /*
     *    パラメータ初期値の設定
     */
    private void initParams()
    {
        // Device values win: they are read into the fields first and then committed under the mode
        // prefix and the global keys.
        CLog.d("");

        // UVCデバイスから現在の解像度情報を取得する
        loadCameraParams();
        setCameraParams(true);
    }

    //*****************************************
    // camera parameters
    //*****************************************

    public void doSetAPIProperties(Bundle response){

        // Keeps the server's property bundle, whose values are read as strings with none meaning
        // not set, for doSetProperty, then resumes monitor with the mode check off so it does not
        // fetch again.
        CLog.d("doSetAPIPropertiesコール");

        properties = response;

        CLog.d("kimeBrightness: " + response.getString("kime_brightness_value") + "\n" +
                "shimiBrightness: " + response.getString("shimi_brightness_value") + "\n" +
                "kimeContrast: " + response.getString("kime_contrast_value") + "\n" +
                "shimiContrast: " + response.getString("shimi_contrast_value") + "\n" +
                "kimeHue: " + response.getString("kime_hue_value") + "\n" +
                "shimiHue: " + response.getString("shimi_hue_value") + "\n" +
                "kimeSaturation: " + response.getString("kime_saturation_value") + "\n" +
                "shimiSaturation: " + response.getString("shimi_saturation_value") + "\n" +
                "kimeSharpness: " + response.getString("kime_sharpness_value") + "\n" +
                "shimiSharpness: " + response.getString("shimi_sharpness_value") + "\n" +
                "kimeGamma: " + response.getString("kime_gamma_value") + "\n" +
                "shimiGamma: " + response.getString("shimi_gamma_value") + "\n" +
                "kimeExposureTime: " + response.getString("kime_exposure_time_value") + "\n" +
                "shimiExposureTime: " + response.getString("shimi_exposure_time_value") + "\n" +
                "kimeExposureGainStep: " + response.getString("kime_exposure_gain_step") + "\n" +
                "shimiExposureGainStep: " + response.getString("shimi_exposure_gain_step") + "\n" +
                "kimeBrightnessStep: " + response.getString("kime_brightness_step") + "\n" +
                "shimiBrightnessStep: " + response.getString("shimi_brightness_step") + "\n" +
                "kimeExposureValue: " + response.getString("kime_exposure_value") + "\n" +
                "shimiExposureValue: " + response.getString("shimi_exposure_value")
        );

        monitor(false);
    }

    /**
     * With is_commit, writes the current fields under the mode-prefixed keys; without it, reads
     * the fields back from them, keeping a field's value when its key is absent.
     */
    private void setCameraParams(final boolean is_commit)
    {
        if(is_commit){
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(strMode + "_format", frameType);
            editor.putInt(strMode + "_width", videoWidth);
            editor.putInt(strMode + "_height", videoHeight);
            editor.putInt(strMode + "_snapshot_format", stillFrame);
            editor.putInt(strMode + "_snapshot_width", snapshotWidth);
            editor.putInt(strMode + "_snapshot_height", snapshotHeight);
            editor.putInt(strMode + "_light", ledLight);
            editor.apply();
        }else{
            frameType = settings.getInt(strMode + "_format", frameType);
            videoWidth = settings.getInt(strMode + "_width", videoWidth);
            videoHeight = settings.getInt(strMode + "_height", videoHeight);
            stillFrame = settings.getInt(strMode + "_snapshot_format", stillFrame);
            snapshotWidth = settings.getInt(strMode + "_snapshot_width", snapshotWidth);
            snapshotHeight = settings.getInt(strMode + "_snapshot_height", snapshotHeight);
            ledLight = settings.getInt(strMode + "_light", ledLight);
        }

        // The global keys are written whatever is_commit is, and doSettingDisplayParts reads them
        // on the next view creation.
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("frame_type", frameType);
        editor.putInt("image_width", videoWidth);
        editor.putInt("image_height", videoHeight);
        editor.putInt("still_frame", stillFrame);
        editor.putInt("snapshot_width", snapshotWidth);
        editor.putInt("snapshot_height", snapshotHeight);
        editor.putInt("led_light", ledLight);
        editor.apply();
    }

    /**
     * Overwrites the format fields with what the device reports; resolutions come as strings such
     * as 640x480, split on x, and a string without two numeric parts throws.
     */
    private void loadCameraParams()
    {
        frameType = cameraThread.getPreviewFormat();


        String resolution = cameraThread.getPreviewResolution();
        String[] array = resolution.split("x");
        videoWidth = Integer.parseInt(array[0]);
        videoHeight = Integer.parseInt(array[1]);

        stillFrame = cameraThread.getSnapshotFormat();
        resolution = cameraThread.getSnapshotResolution();
        array = resolution.split("x");
        snapshotWidth = Integer.parseInt(array[0]);
        snapshotHeight = Integer.parseInt(array[1]);

        // The light level also comes from the device, so setCameraParams stores the device's value
        // rather than the mode default from initMode.
        ledLight = cameraThread.getLight();
    }

    /*
     *    UVCデバイスが新版か旧版かを判別する
     *    ガンマ値が72なら旧版、それ以外は新版
     */
    private boolean checkTheDeviceType(){

        // Reads the device's current gamma: exactly 72 counts as the older model and any other
        // value as the newer one; the value is also stored in the shared state as a string.
        CLog.d("デバイスタイプチェックを実施します");

        final CameraThread.PropertyInfo pu_gamma = cameraThread.getProperty(CameraThread.UVC_PU_GAMMA);
        final int type = (int)pu_gamma.currentValue;

        CLog.d(type + " UVCデバイスは"+((type!=72)?"新版(金版)です":"旧版(銀版)です"));

        baseActivity.getComm().nativeUVCGammaValue = String.valueOf(type);

        return (type != 72);
    }

    /*
     *   スナップ撮影開始
     */
    private void snapStart()
    {
        // Requests a still with the stored snapshot format and size on the UI thread; the return
        // value is only logged, and success shows later when notifyImage receives a frame with
        // snapImage set.
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cameraThread != null) {
                    boolean resultSnap = cameraThread.takeSnapshot(false, stillFrame, snapshotWidth, snapshotHeight);
                    CLog.d("resultSnap: " + (resultSnap ? "true" : "false"));
                }
            }
        });
    }

    /**
     * 撮影ボタンを押された後の処理
     */
    private void imageCreateProcess() {
        // Advances the two-shot capture by one step per call. A shutter press makes the first
        // call, and notifyImage makes the rest, each time a shot has been stored and a normal
        // frame follows.
        CLog.d("imageCreateProcess() mCameraUtil:"+mCameraUtil);

        switch(imageCreateState)
        {
            case IMAGE_CREATE_STATE_IDLE:

                CLog.d("IMAGE_CREATE_STATE_IDLE");
                // Nothing starts until the sounds have loaded, nor while a shot is running or a
                // mode switch is still waiting for its first frame.
                if( mCameraUtil != null && mCameraUtil.isOnLoadCompleted() )
                {
                    // スナップ撮影非実行中 かつ モード変更時以外の場合
                    if (!isSnapRun && !isSetModeLoad) {

                        // 静止画保存バイト配列を初期化
                        baseActivity.setKimeByteArray(new byte[0]);
                        baseActivity.setShimiByteArray(new byte[0]);

                        // スナップ撮影実行中
                        isSnapRun = true;

                        // ボタン有効化状態の管理
                        doButtonEnableManagement(false);

                        /** グレーアウトViewの表示 **/
                        doSetGrayoutViewVisibility( View.VISIBLE );

                        // The first shot uses the mode already on screen, which saves one mode
                        // switch; the other mode follows.
                        if(imagePreviewState == KIME_MODE) {
                            // 次はキメ→シミの順
                            imageCreateState = IMAGE_CREATE_STATE_KIME;
                        }
                        else{
                            // 次はシミ→キメの順
                            imageCreateState = IMAGE_CREATE_STATE_SHIMI;
                        }

                        if(mCameraUtil != null) {
                            mCameraUtil.playShootStartSound();
                        }

                        /** プログレスバーセット&表示 **/
                        doManageProgressBar(View.VISIBLE, 20, true);

                        // A timer left from an earlier capture is reused, otherwise a new daemon
                        // timer is made.
                        if (timeoutTimer == null) {
                            timeoutTimer = new Timer(true);
                        }
                        // Schedules an 8000 ms task on a daemon timer. The timer is cancelled when
                        // the capture ends, and in doStopSnap, stop and onPause.
                        timeoutTimer.schedule(new MyTimerTask(baseActivity), Constants.SKIN_SHOOT_TIMEOUT);

                        setInformation(getResources().getString(baseActivity.isCheckUvcCameraFlag() ? R.string.uvc_check_start : R.string.shooting_start));

                        // Cleared before requesting the shot so only the coming snapshot frame can
                        // trigger the next step.
                        isSnapshotBusyWait = false;
                        //スナップを開始
                        snapStart();
                    }
                }
                break;
            // Reached after the first shot when capture began in KIME, or after the second shot
            // when it began in SHIMI.
            case IMAGE_CREATE_STATE_KIME:

                if ( baseActivity.getKimeByteArray().length != 0 && baseActivity.getShimiByteArray().length != 0) {
                    CLog.d("- 撮影完了 -");
                    // 半身画像取得完了
                    imageCreateState = IMAGE_CREATE_STATE_END;
                }
                else {
                    CLog.d("- キメ撮影完了 → シミに切り替えます -");

                    // Switching mode restarts the preview; the first non-busy frame after that
                    // sees isSetModeLoad and requests the SHIMI shot.
                    imageCreateState = IMAGE_CREATE_STATE_SHIMI;

                    // UVCデバイスのモードをシミに設定
                    if (cameraThread != null) {
                        doSetMode(SHIMI_MODE, false);
                    }

                    // The break sits only in the else branch; when both shots are present the code
                    // falls through the next case into END.
                    break;
                }


            // Mirror of the case above with the modes swapped; with both shots present it also
            // falls through into END.
            case IMAGE_CREATE_STATE_SHIMI:

                if ( baseActivity.getKimeByteArray().length != 0 && baseActivity.getShimiByteArray().length != 0) {
                    CLog.d("- 撮影完了 -");
                    // 半身画像取得完了
                    imageCreateState = IMAGE_CREATE_STATE_END;
                }
                else {
                    CLog.d("- シミ撮影完了 → キメに切り替えます -");

                    imageCreateState = IMAGE_CREATE_STATE_KIME;

                    // UVCデバイスのモードをキメに設定
                    if (cameraThread != null) {
                        doSetMode(KIME_MODE, false);
                    }

                    break;
                }

            // Reached by fall-through once both shots are stored; checks the images, reports the
            // outcome and unlocks the screen.
            case IMAGE_CREATE_STATE_END:

                CLog.d("IMAGE_CREATE_STATE_END");

                /** プログレスバーセット&表示 **/
                doManageProgressBar(View.VISIBLE, 100, true);

                /* 画像チェック */
                String kime_result = Base64.encodeToString(kimeImage, Base64.NO_WRAP);
                // The full 2,073,600-byte buffers are encoded, but only their start is examined:
                // Base64 text beginning with /9j/ is taken as JPEG data.
                String shimi_result = Base64.encodeToString(shimiImage, Base64.NO_WRAP);

                boolean isGrayError = false;
                if(kime_result.startsWith("/9j/") && shimi_result.startsWith("/9j/")){
                    // JPEG形式である場合、BitmapFactoryでBitmapに変換
                    Bitmap bmp_kime = CommonUtility.doConvertBitmap(kimeImage);
                    Bitmap bmp_shimi = CommonUtility.doConvertBitmap(shimiImage);

                    if(bmp_kime != null || bmp_shimi != null) {

                        // Any exception while reading pixels counts as a gray error through the
                        // catch below.
                        try {
                            // 最下行の全ピクセルがグレー(R,G,Bのいずれかが128)であれば不正画像
                            isGrayError = true;
                            for (int x = 0; x < bmp_kime.getWidth(); x++) {
                                int pixel = bmp_kime.getPixel(x, bmp_kime.getHeight() - 1);
                                // A pixel counts as not gray only when none of its three channels
                                // equals 128, so (128, 40, 40) still counts as gray; the row is
                                // gray unless at least one pixel passes.
                                if (Color.red(pixel) != 128 && Color.green(pixel) != 128 && Color.blue(pixel) != 128) {
                                    isGrayError = false;
                                    break;
                                }
                            }
                            // キメ画像に問題がなければシミ画像も確認
                            if (!isGrayError) {
                                // The SHIMI shot's bottom row is checked the same way, and only
                                // after the KIME row passed.
                                isGrayError = true;
                                for (int x = 0; x < bmp_shimi.getWidth(); x++) {
                                    int pixel = bmp_shimi.getPixel(x, bmp_shimi.getHeight() - 1);
                                    if (Color.red(pixel) != 128 && Color.green(pixel) != 128 && Color.blue(pixel) != 128) {
                                        isGrayError = false;
                                        break;
                                    }
                                }
                            }
                        }
                        catch(Exception e){
                            e.printStackTrace();
                            isGrayError = true;
                        }
                        CLog.d("grayerror:"+isGrayError);
                    } else {
                        isGrayError = true;
                        CLog.d("画像不正 Bitmapに変換できない");
                    }
                }
                else{
                    isGrayError = true;
                    CLog.d("画像不正 jpgではない");
                }

                // 一回の撮影画像作成処理の終了状態
                imageCreateState = IMAGE_CREATE_STATE_END_AFTER;
                // END_AFTER is the result for a good pair; a gray error sets IDLE at once so the
                // user can shoot again.
                if(isGrayError){
                    // 画像に問題があった場合、以下処理
                    imageCreateState = IMAGE_CREATE_STATE_IDLE;

                    // アラートダイアログで撮影エラーの案内
                    if(baseActivity.isCheckUvcCameraFlag()) {
                        showError(getResources().getString(R.string.dialog_title_uvc_check_error), getResources().getString(R.string.dialog_uvc_check_error));
                        setInformation(getResources().getString(R.string.uvc_check_standby));
                    } else {
                        showError(getResources().getString(R.string.dialog_title_shooting_error), getResources().getString(R.string.dialog_camera_shooting_error));
                        setInformation(getResources().getString(R.string.shooting_standby));
                    }
                    // スナップ撮影完了
                    isSnapRun = false;

                    /** 半身撮影のエラーの場合キメ撮影中にセットしておく **/
                    if (cameraThread != null) {
                        // After an error the device returns to KIME mode; doSetMode does nothing
                        // when the preview is already in KIME.
                        doSetMode(KIME_MODE, true);
                    }

                    baseActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            //撮影に失敗しているのでエラー音
                            if(mCameraUtil != null) {
                                mCameraUtil.playShootFailedSound();
                            }
                        }
                    });
                }
                else{
                    baseActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if(mCameraUtil != null) {
                                mCameraUtil.playShootStopSound();
                            }

                            setInformation(getResources().getString(baseActivity.isCheckUvcCameraFlag() ? R.string.uvc_check_standby : R.string.shooting_standby));
                        }
                    });
                }
                // スナップ撮影完了
                isSnapRun = false;

                // The capture finished before the timeout, so the pending timeout task is
                // cancelled.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                    timeoutTimer = null;
                }

                // ボタン有効化状態の管理
                doButtonEnableManagement(true);

                /** プログレスバー非表示 **/
                doManageProgressBar(View.GONE, 0, false);

                /** グレーアウトViewの非表示 **/
                doSetGrayoutViewVisibility(View.GONE);

                /** 画面の向きを戻す **/
                doSetOrientation(true);

                // Only a good pair marks the camera as checked and, on an Android release string
                // of exactly 10, records that shooting works so doSettingState stops offering the
                // induction page.
                if(!isGrayError){
                    // 半身撮影完了
                    mListener.getComm().setCheckUvcCamera("true");

                    if (Build.VERSION.RELEASE.equals("10")) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("can_be_shooting_android_10",true);
                        editor.apply();
                    }

                    // Check mode ends with a success dialog whose positive button pops the back
                    // stack; shooting mode clears shotDate and switches to the captured-image
                    // confirmation fragment.
                    if (baseActivity.isCheckUvcCameraFlag()) {
                        CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(
                                CommonUtility.DialogType.ok_only,
                                getResources().getString(R.string.dialog_title_check_uvc_camera_sucess),
                                getResources().getString(R.string.dialog_detail_check_uvc_camera_sucess),
                                getResources().getString(R.string.dialog_positive_yes),
                                null);
                        dialogFragment.setCallbackListener(this);
                        dialogFragment.setCancelable(false);
                        dialogFragment.show(baseActivity.manager, "");
                    } else {
                        if( mListener != null ) {
                            baseActivity.shotDate = "";

                            // 画像撮影完了 → 撮影後画像確認画面に遷移
                            mListener.doSwitchFragment(String.valueOf(CapturedImageConfirmationFragment.class));
                        }
                    }
                }
                break;
        }
    }

    /**
     * Shows a one-button dialog with no callback listener, so closing it triggers nothing in this
     * fragment.
     */
    private void showError(final String title, final String text){
        CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(
                CommonUtility.DialogType.ok_only,
                title,
                text,
                "OK",
                null);
        dialogFragment.show(baseActivity.manager, "");
    }

    //画面上の助言メッセージ
    private void setInformation(final String str){
        // Posted to the UI thread so background callers can update the message.
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shootingMsgTextView.setText(str);
            }
        });
    }


    /**
     * UVCデバイスのVID/PIDチェック&撮影開始
     */
    public void checkBeforeStartingPreview() {

        // 肌カメラ DebugUVC :: VID
        final int debug_uvc_vid = settings.getInt("usb_vid", 0);

        // 肌カメラ DebugUVC :: PID
        final int debug_uvc_pid = settings.getInt("usb_pid", 0);

        // Setup runs only when the saved usb_vid and usb_pid equal this fixed pair; with the
        // defaults of 0, or any other pair, nothing happens.
        if(debug_uvc_vid == 1211 && debug_uvc_pid == 1352) {
            doSetupDevice(debug_uvc_vid, debug_uvc_pid);
            // UVC制御用モニタまとめ処理
            monitor(true);
        }
    }

    /**
     * 接続開始
     */
    private void doConnectDevice() {
        CLog.d("");

        // With the camera on standby the device is set up and monitored here; otherwise the
        // activity checks for a device and permission first.
        if(baseActivity.isCameraStandby()) {

            checkBeforeStartingPreview();
        } else {
            CLog.d("◇◇◇◇◇デバイスチェックとパーミッションチェックを行います◇◇◇◇◇");
            baseActivity.getDevices();
        }
    }

    /**
     * 再接続開始
     */
    private void doRetryConnectDevice() {
        // Schedules one reconnect on the main thread after RETRY_CONNECT_TIME milliseconds, only
        // while the fragment has a context; the delayed task does not check again.
        if( getContext() != null ) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    CLog.d("リトライします！！！");
                    doConnectDevice();
                }
            }, Constants.RETRY_CONNECT_TIME);
        }
    }

    /**
     * Switches the device between KIME and SHIMI on the UI thread: stop preview, set the mode,
     * apply that mode's properties, restart preview, then set isSetModeLoad so notifyImage
     * finishes the switch on the next non-busy frame.
     */
    private void doSetMode(final int mode, final boolean showPropertyMessage) {
        // The comparison runs on the caller's thread before posting, so a request for the mode
        // already shown is dropped at once.
        if( imagePreviewState != mode ) {
            baseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // デバイス操作
                    if (cameraThread != null) {

                        // Cleared during the switch so a layout pass in between does not re-add
                        // the preview view; it is set again right after startPreview.
                        isCalledStartPreview = false;
                        cameraThread.stopPreview();
                        cameraThread.setMode(mode);
                        //アプリ上のプレビューモードを変更する
                        imagePreviewState = mode;

                        //UVCプロパティの再設定
                        doSetProperty(mode, showPropertyMessage);

                        /** プレビュー開始 **/
                        cameraThread.startPreview(frameType, videoWidth, videoHeight);

                        // The result of doSetProperty is not used here, so the preview restarts
                        // even when its failure dialog appears.
                        isCalledStartPreview = true;

                        isSetModeLoad = true;
                    }
                }
            });
        }
    }


    /**
     * Posted to the UI thread so timer and device callbacks can call it; setProgress with an
     * animation flag needs API level 24 or later.
     */
    private void doManageProgressBar(final int visibility, final int progress, final boolean animation) {

        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                /** プログレスバー制御 **/
                progressBarHorizontal.setProgress(progress, animation);
                progressBarHorizontal.setVisibility(visibility);
            }
        });
    }

    /**
     * 撮影時のタイムアウト タイマー強制終了
     */
    public void doStopSnap()
    {
        // Aborts a running capture: resets the capture state, unlocks the screen, shows the
        // camera-alive error, plays the failure sound and returns the device to KIME. It does
        // nothing when no capture is running.
        CLog.d("");
        if(isSnapRun) {
            isSnapRun = false;
            imageCreateState = IMAGE_CREATE_STATE_IDLE;
            isSnapshotBusyWait = false;

            doButtonEnableManagement(true);

            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer.purge();
                timeoutTimer = null;
            }
            /** プログレスバー非表示 **/
            doManageProgressBar(View.GONE, 0, false);

            /** グレーアウトViewの非表示 **/
            doSetGrayoutViewVisibility(View.GONE);

            doSetOrientation(true);

            // アラートダイアログでエラーの案内
            if(baseActivity.isCheckUvcCameraFlag()) {
                showError(getResources().getString(R.string.dialog_title_uvc_check_error), getResources().getString(R.string.dialog_camera_alive_error));
                setInformation(getResources().getString(R.string.uvc_check_standby));
            } else {
                showError(getResources().getString(R.string.dialog_title_shooting_error), getResources().getString(R.string.dialog_camera_alive_error));
                setInformation(getResources().getString(R.string.shooting_standby));
            }

            baseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    //撮影に失敗しているのでエラー音
                    if(mCameraUtil != null) {
                        mCameraUtil.playShootFailedSound();
                    }
                }
            });

            /** 半身撮影のエラーの場合キメ撮影中にセットしておく **/
            if (cameraThread != null) {
                doSetMode(KIME_MODE, true);
            }
        }
    }

    /**
     * UVCデバイスの応答チェック
     */
    public void doAliveCheck(){

        // Stops the camera and shows an error once more than CAMERA_ALIVE_TIMEOUT milliseconds
        // have passed since the last non-busy frame; e.g. a last frame at t and a check at t +
        // CAMERA_ALIVE_TIMEOUT + 1 trigger it. It needs a live alive timer and at least one frame
        // since doStartPreview.
        final long alivemaxTime = Constants.CAMERA_ALIVE_TIMEOUT;
        final long currentTime = System.currentTimeMillis();

        CLog.d("currentTime:" + currentTime + " beforeAliveTime:" + beforeAliveTime + " cameraAliveTimer:" + cameraAliveTimer);

        if(cameraAliveTimer != null && beforeAliveTime != 0 && (currentTime - beforeAliveTime) > alivemaxTime) {

            CLog.d("UVCデバイスが一定時間応答がありません。");

            // Reset to 0 so no later check fires again until a new frame arrives.
            beforeAliveTime = 0;

            // エラー処理
            stop();

            // アラートダイアログでエラーの案内
            if(baseActivity.isCheckUvcCameraFlag()) {
                setInformation(getResources().getString(R.string.uvc_check_message));
                showError(getResources().getString(R.string.dialog_title_uvc_check_error), getResources().getString(R.string.dialog_uvc_check_error_more));
            } else {
                setInformation(getResources().getString(R.string.shooting_message));
                showError(getResources().getString(R.string.dialog_title_shooting_error), getResources().getString(R.string.dialog_camera_shooting_error_more));
            }
        }
    }


    /**
     * グレーアウトViewの表示・非表示 処理
     */
    private void doSetGrayoutViewVisibility(final int visibility)
    {
        // グレーアウトViewの制御
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity's processing flag is on exactly while the overlay is visible.
                baseActivity.doProcessingFlagManagement(visibility == View.VISIBLE);
                grayoutView.setVisibility(visibility);
            }
        });
    }

    /**
     * 画面の向きの変更を行う(カメラにて撮影中は画面の向きを固定にする)
     */
    private void doSetOrientation(final Boolean return_orientation)
    {
        // With true, restores the rotation chosen in settings; with false, locks the current
        // orientation group, portrait or sensor-driven landscape, for the length of a capture.
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(return_orientation){
                    CLog.d("設定画面で指定された画面回転設定に戻します");
                    baseActivity.setRequestedOrientation(mListener.getComm().getScreenRotationInfo());
                }
                else {

                    if(baseActivity.getComm().doGetOrientation()) {
                        CLog.d("画面の向きを縦画面固定にします");
                        baseActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    else{
                            CLog.d("画面の向きを横画面固定にします");
                        baseActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                }
            }
        });
    }

    /**
     * SurfaceViewの表示・非表示 処理
     */
    private void doSetImageContainer(final int visibility)
    {
        // Shows the preview container when the first preview frame arrives in notifyImage.
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                imageContainer.setVisibility(visibility);
            }
        });
    }

    /**
     * ボタン有効化状態の管理
     *
     * @param enable ( true → ボタン有効化(Lock解除、スナップ撮影中でない状態)   false → ボタン無効化(Lock、スナップ撮影実行中の状態) )
     */
    public void doButtonEnableManagement(final boolean enable) {

        // Enables or disables the four capture controls together and ties the focus mark to them:
        // enabling shows it, disabling hides it. The button's colors change only while the
        // fragment is attached, because getResources needs a context.
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                imgSnapshot.setEnabled(enable);
                kimeButton.setEnabled(enable);
                shimiButton.setEnabled(enable);
                focusButton.setEnabled(enable);
                focusView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
                if(!isAdded()){
                    CLog.e("Attachされていません");
                    return;
                }
                if (focusView.getVisibility() == View.VISIBLE){
                    focusButton.setTextColor(getResources().getColor(R.color.focusmark_bg, null));
                    focusButton.setBackground(context.getResources().getDrawable(R.drawable.style_default_btn_highlight, null));
                }else {
                    focusButton.setTextColor(getResources().getColor(R.color.general_text, null));
                    focusButton.setBackground(context.getResources().getDrawable(R.drawable.style_default_btn, null));
                }
            }
        });
    }

    /**
     * キメ ボタン 選択状態の設定
     */
    private void doKimebuttonSelected(final boolean selected) {

        // Highlights the KIME button for the mode on screen; notifyImage calls this and the SHIMI
        // version in opposite states after a mode switch or the first frame.
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (selected) {
                    kimeButton.setBackground(context.getResources().getDrawable(R.drawable.style_default_btn_highlight, null));
                } else {
                    kimeButton.setBackground(context.getResources().getDrawable(R.drawable.style_default_btn, null));
                }
            }
        });
    }

    /**
     * シミ ボタン 選択状態の設定
     */
    private void doShimibuttonSelected(final boolean selected) {

        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (selected) {
                    shimiButton.setBackground(context.getResources().getDrawable(R.drawable.style_default_btn_highlight, null));
                } else {
                    shimiButton.setBackground(context.getResources().getDrawable(R.drawable.style_default_btn, null));
                }
            }
        });
    }

    /**
     * Applies the stored server properties for one mode: KIME_MODE uses the kime_ keys and any
     * other value except 99 the shimi_ keys, skipping keys that are missing or none. Returns false
     * after a dialog when exposure or brightness could not be calculated and
     * showAlertWhenSetFailed is true; otherwise logs what was set and returns true.
     */
    private boolean doSetProperty(int param, boolean showAlertWhenSetFailed){
        CLog.d( "UVCデバイスのプロパティ設定を開始します" );

        final int set_kime = KIME_MODE;
        // Passing 99 applies nothing and returns true; onPositiveButtonClicked uses it to continue
        // with what the device already holds.
        final int set_setting_only = 99;
        final String propSplitString = "：";

        ArrayList<String> mParamsList = new ArrayList<>();

        // result 1 means the exposure calculation failed, 2 the brightness calculation, 3 both.
        int result = 0;

        // APIの応答を保持している かつ 設定値モードでない場合
        if( !properties.isEmpty() && param != set_setting_only ){

            CLog.d( "プロパティを保持しています" );

            if( param == set_kime ) {

                CLog.d( "キメ用のプロパティ設定を開始します" );

                mParamsList.add("キメ" + propSplitString);

                // Contrast
                String kimeContrast =     properties.getString("kime_contrast_value");
                if( kimeContrast != null && !kimeContrast.equals("none") ){
                    // Each numeric string goes to 32-bit hex and back: 25 gives 0x19 and 25, while
                    // -1 gives 0xffffffff and 4294967295. A non-numeric value throws
                    // NumberFormatException out of this method.
                    cameraThread.setProperty(CameraThread.UVC_PU_CONTRAST, Long.decode("0x"+Integer.toHexString(Integer.parseInt(kimeContrast))));
                    mParamsList.add("UVC_PU_CONTRAST: 0x" + Integer.toHexString(Integer.parseInt(kimeContrast)));
                }


                // Hue
                String kimeHue = properties.getString("kime_hue_value");
                if (kimeHue != null && !kimeHue.equals("none")) {
                    cameraThread.setProperty(CameraThread.UVC_PU_HUE, Long.decode("0x" + Integer.toHexString(Integer.parseInt(kimeHue))));
                    mParamsList.add("UVC_PU_HUE: 0x" + Integer.toHexString(Integer.parseInt(kimeHue)));
                }

                // Saturation
                String kimeSaturation = properties.getString("kime_saturation_value");
                if (kimeSaturation != null && !kimeSaturation.equals("none")) {
                    cameraThread.setProperty(CameraThread.UVC_PU_SATURATION, Long.decode("0x" + Integer.toHexString(Integer.parseInt(kimeSaturation))));
                    mParamsList.add("UVC_PU_SATURATION: 0x" + Integer.toHexString(Integer.parseInt(kimeSaturation)));
                }

                // Sharpness
                String kimeSharpness = properties.getString("kime_sharpness_value");
                if (kimeSharpness != null && !kimeSharpness.equals("none")) {
                    cameraThread.setProperty(CameraThread.UVC_PU_SHARPNESS, Long.decode("0x" + Integer.toHexString(Integer.parseInt(kimeSharpness))));
                    mParamsList.add("UVC_PU_SHARPNESS: 0x" + Integer.toHexString(Integer.parseInt(kimeSharpness)));
                }

                // Gamma
                String kimeGamma = properties.getString("kime_gamma_value");
                if (kimeGamma != null && !kimeGamma.equals("none")) {
                    cameraThread.setProperty(CameraThread.UVC_PU_GAMMA, Long.decode("0x" + Integer.toHexString(Integer.parseInt(kimeGamma))));
                    mParamsList.add("UVC_PU_GAMMA: 0x" + Integer.toHexString(Integer.parseInt(kimeGamma)));
                }

                //Exposureステップが指定されていたら算出して設定、なければAPIから来たExposureを直接設定
                String kimeExposureTime           = properties.getString("kime_exposure_time_value");
                String kime_exposure_gain_step    = properties.getString("kime_exposure_gain_step");
                String kimeExposure               = properties.getString("kime_exposure_value");

                // The computed exposure needs both a time and a gain step; failing that, a plain
                // exposure value is written if present, else the device keeps its own.
                if (kimeExposureTime != null && !kimeExposureTime.equals("none") &&
                        kime_exposure_gain_step != null && !kime_exposure_gain_step.equals("none")) {
                    CLog.d("ExposureTimeとExposureGainStep数を受け取ったので計算して設定します");
                    String stExposure = doSetExposureValue(kime_exposure_gain_step, kimeExposureTime);
                    // The remaining properties are still applied after an exposure failure; only
                    // the return value and the dialog reflect it.
                    if(stExposure == null){
                        result = 1;
                    }
                    else {
                        // 16進数String→数字
                        long longUvcExposure = Long.decode(stExposure);

                        // UVCに設定
                        CLog.d("ステップ後のExposure(16進数)：" + longUvcExposure);
                        cameraThread.setProperty(CameraThread.UVC_CT_EXPOSURE_TIME_ABSOLUTE, longUvcExposure);

                        // 設定値の確認
                        CLog.d("期待値：" + stExposure + " 設定値：" + longUvcExposure + " 結果：" + cameraThread.getProperty(CameraThread.UVC_CT_EXPOSURE_TIME_ABSOLUTE).currentValue);
                        mParamsList.add("UVC_CT_EXPOSURE_TIME_ABSOLUTE: " + longUvcExposure);
                    }
                } else if (kimeExposure != null && !kimeExposure.equals("none")) {
                    CLog.d("kimeExposureの値を受け取ったのでそのまま設定します");
                    cameraThread.setProperty(CameraThread.UVC_CT_EXPOSURE_TIME_ABSOLUTE, Long.decode("0x" + Integer.toHexString(Integer.parseInt(kimeExposure))));
                    mParamsList.add("UVC_CT_EXPOSURE_TIME_ABSOLUTE: 0x" + Integer.toHexString(Integer.parseInt(kimeExposure)));
                }else{
                    CLog.d("kimeExposureの値を受け取っていないので何もしません");
                }

                // BrightnessをUVCデバイスから取得したStep値などから計算して設定
                String uvcBrightnessStep = properties.getString("kime_brightness_step");
                String kimeBrightnessValue = properties.getString("kime_brightness_value");
                // A brightness step is added to the device's current brightness; a plain value is
                // written as is when no step is given.
                if( uvcBrightnessStep!=null && !uvcBrightnessStep.equals("none") ){
                    CLog.d("kimeBrightnessStep数を受け取ったので計算して設定します");
                    String stBrightness = doSetBrightness(uvcBrightnessStep);
                    if(stBrightness != null){
                        // 16進数String→数字
                        long longUVCBrightness = Long.decode( stBrightness );

                        // UVCに設定
                        CLog.d("ステップ後のBrightness(16進数)：" + longUVCBrightness);
                        cameraThread.setProperty( CameraThread.UVC_PU_BRIGHTNESS, longUVCBrightness );

                        // 設定値の確認
                        CLog.d("期待値：" + stBrightness + " 設定値：" + longUVCBrightness +  " 結果：" + cameraThread.getProperty( CameraThread.UVC_PU_BRIGHTNESS ).currentValue);
                        mParamsList.add("UVC_PU_BRIGHTNESS: " + longUVCBrightness);
                    } else if(result == 1){
                        result = 3;
                    } else {
                        result = 2;
                    }
                }
                else if(kimeBrightnessValue != null && !kimeBrightnessValue.equals("none")){
                    CLog.d("kimeBrightnessValueの値を受け取ったのでそのまま設定します");
                    cameraThread.setProperty( CameraThread.UVC_PU_BRIGHTNESS, Long.decode("0x" + Integer.toHexString(Integer.parseInt(kimeBrightnessValue)) ) );
                    mParamsList.add("UVC_PU_BRIGHTNESS: 0x" + Integer.toHexString(Integer.parseInt(kimeBrightnessValue)));
                }
                else {
                    CLog.d("kimeBrightnessの値を受け取っていないので何もしません");
                }
            }
            else{

                // Same sequence for the shimi_ keys; unlike the KIME branch it adds no header line
                // to the logged list.
                CLog.d( "シミ用のプロパティ設定を開始します" );

                // Contrast
                String shimiContrast = properties.getString("shimi_contrast_value");
                if (shimiContrast != null && !shimiContrast.equals("none")) {
                    cameraThread.setProperty(CameraThread.UVC_PU_CONTRAST, Long.decode("0x" + Integer.toHexString(Integer.parseInt(shimiContrast))));
                    mParamsList.add("UVC_PU_CONTRAST: 0x" + Integer.toHexString(Integer.parseInt(shimiContrast)));
                }

                // Hue
                String shimiHue = properties.getString("shimi_hue_value");
                if (shimiHue != null && !shimiHue.equals("none")) {
                    cameraThread.setProperty(CameraThread.UVC_PU_HUE, Long.decode("0x" + Integer.toHexString(Integer.parseInt(shimiHue))));
                    mParamsList.add("UVC_PU_HUE: 0x" + Integer.toHexString(Integer.parseInt(shimiHue)));
                }

                // Saturation
                String shimiSaturation = properties.getString("shimi_saturation_value");
                if (shimiSaturation != null && !shimiSaturation.equals("none")) {
                    cameraThread.setProperty(CameraThread.UVC_PU_SATURATION, Long.decode("0x" + Integer.toHexString(Integer.parseInt(shimiSaturation))));
                    mParamsList.add("UVC_PU_SATURATION: 0x" + Integer.toHexString(Integer.parseInt(shimiSaturation)));
                }

                // Sharpness
                String shimiSharpness = properties.getString("shimi_sharpness_value");
                if (shimiSharpness != null && !shimiSharpness.equals("none")) {
                    cameraThread.setProperty(CameraThread.UVC_PU_SHARPNESS, Long.decode("0x" + Integer.toHexString(Integer.parseInt(shimiSharpness))));
                    mParamsList.add("UVC_PU_SHARPNESS: 0x" + Integer.toHexString(Integer.parseInt(shimiSharpness)));
                }

                // Gamma
                String shimiGamma = properties.getString("shimi_gamma_value");
                if (shimiGamma != null && !shimiGamma.equals("none")) {
                    cameraThread.setProperty(CameraThread.UVC_PU_GAMMA, Long.decode("0x" + Integer.toHexString(Integer.parseInt(shimiGamma))));
                    mParamsList.add("UVC_PU_GAMMA: 0x" + Integer.toHexString(Integer.parseInt(shimiGamma)));
                }

                //Exposureステップが指定されていたら算出して設定、なければAPIから来たExposureを直接設定
                String shimiExposureTime           = properties.getString("shimi_exposure_time_value");
                String shimi_exposure_gain_step    = properties.getString("shimi_exposure_gain_step");
                String shimiExposure               = properties.getString("shimi_exposure_value");
                if (shimiExposureTime != null && !shimiExposureTime.equals("none") &&
                        shimi_exposure_gain_step != null && !shimi_exposure_gain_step.equals("none")) {
                    CLog.d("ExposureTimeとExposureGainStep数を受け取ったので計算して設定します");
                    String stExposure = doSetExposureValue(shimi_exposure_gain_step, shimiExposureTime);
                    if(stExposure == null){
                        result = 1;
                    }
                    else {
                        // 16進数String→数字
                        long longUvcExposure = Long.decode(stExposure);

                        // UVCに設定
                        CLog.d("ステップ後のExposure(16進数)：" + longUvcExposure);
                        cameraThread.setProperty(CameraThread.UVC_CT_EXPOSURE_TIME_ABSOLUTE, longUvcExposure);

                        // 設定値の確認
                        CLog.d("期待値：" + stExposure + " 設定値：" + longUvcExposure + " 結果：" + cameraThread.getProperty(CameraThread.UVC_CT_EXPOSURE_TIME_ABSOLUTE).currentValue);
                        mParamsList.add("UVC_CT_EXPOSURE_TIME_ABSOLUTE: " + longUvcExposure);
                    }
                } else if (shimiExposure != null && !shimiExposure.equals("none")) {
                    CLog.d("shimiExposureの値を受け取ったのでそのまま設定します");
                    cameraThread.setProperty(CameraThread.UVC_CT_EXPOSURE_TIME_ABSOLUTE, Long.decode("0x" + Integer.toHexString(Integer.parseInt(shimiExposure))));
                    mParamsList.add("UVC_CT_EXPOSURE_TIME_ABSOLUTE: 0x" + Integer.toHexString(Integer.parseInt(shimiExposure)));
                } else {
                    CLog.d("shimiExposureの値を受け取っていないので何もしません");
                }

                //BrightnessをUVCデバイスから取得したStep値などから計算して設定
                String uvcBrightnessStep = properties.getString("shimi_brightness_step");
                String shimiBrightnessValue = properties.getString("shimi_brightness_value");
                if( uvcBrightnessStep!=null && !uvcBrightnessStep.equals("none") ){
                    CLog.d("shimiBrightnessStep数を受け取ったので計算して設定します");
                    String stBrightness = doSetBrightness(uvcBrightnessStep);
                    if(stBrightness != null){
                        // 16進数String→数字
                        long longUVCBrightness = Long.decode( stBrightness );

                        // UVCに設定
                        CLog.d("ステップ後のBrightness(16進数)：" + longUVCBrightness);
                        cameraThread.setProperty( CameraThread.UVC_PU_BRIGHTNESS, longUVCBrightness );

                        // 設定値の確認
                        CLog.d("期待値：" + stBrightness + " 設定値：" + longUVCBrightness +  " 結果：" + cameraThread.getProperty( CameraThread.UVC_PU_BRIGHTNESS ).currentValue);
                        mParamsList.add("UVC_PU_BRIGHTNESS: " + longUVCBrightness);
                    } else if(result == 1){
                        result = 3;
                    } else {
                        result = 2;
                    }
                }
                else if(shimiBrightnessValue != null && !shimiBrightnessValue.equals("none")){
                    CLog.d("shimiBrightnessValueの値を受け取ったのでそのまま設定します");
                    cameraThread.setProperty( CameraThread.UVC_PU_BRIGHTNESS, Long.decode("0x" + Integer.toHexString(Integer.parseInt(shimiBrightnessValue)) ) );
                    mParamsList.add("UVC_PU_BRIGHTNESS: 0x" + Integer.toHexString(Integer.parseInt(shimiBrightnessValue)));
                }
                else{
                    CLog.d("shimiBrightnessの値を受け取っていないので何もしません");
                }
            }
        }
        else{
            CLog.d( "プロパティ設定しません" );
        }

        // The dialog's message text decides the later action in onPositiveButtonClicked and
        // onNegativeButtonClicked, so these three strings must stay distinct from the other
        // messages compared there.
        if(result != 0 && showAlertWhenSetFailed) {
            //エラーの種類
            //1：露出の設定に問題
            //2：明度の設定に問題
            //3：露出・明度の設定に問題
            String title = getResources().getString(R.string.dialog_title_property_setting_failure);
            String detail = "";
            if(result == 1) {
                CLog.d("露出の設定が行えませんでした");
                detail = getResources().getString(R.string.dialog_detail_exposure_property_failure);
            } else if(result == 2){
                CLog.d("明度の設定が行えませんでした");
                detail = getResources().getString(R.string.dialog_detail_brightness_property_failure);
            } else {
                CLog.d("露出と明度の設定が行えませんでした");
                detail = getResources().getString(R.string.dialog_detail_exposure_and_brightness_property_failure);
            }

            CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(
                    CommonUtility.DialogType.ok_and_cancel,
                    title,
                    detail,
                    getResources().getString(R.string.dialog_positive_shooting),
                    getResources().getString(R.string.dialog_negative_suspend));
            dialogFragment.setCallbackListener(this);
            dialogFragment.setCancelable(false);
            dialogFragment.show(baseActivity.manager, "");
            // Returning false makes monitor stop before setView and doStartPreview.
            return false;
        }

        CLog.d("---------- 設定したプロパティ ----------");

        for( String prop : mParamsList )
        {
            CLog.d( prop );
        }
        CLog.d("--------------------------------------");

        // プロパティ設定に問題ないのでtrueを返却
        return true;
    }

    /**
     * Adds a signed step to the device's brightness and clamps the sum to BRIGHTNESS_STEP_MIN and
     * BRIGHTNESS_STEP_MAX; returns a 0x hex string, or null if anything throws, including a
     * non-numeric step.
     */
    private String doSetBrightness(String stepValue){
        try{

            // 現在値の取得
            int UVCBrightness = (int)cameraThread.getProperty( CameraThread.UVC_PU_BRIGHTNESS ).currentValue;

            // Readings above 64 are taken as negative 16-bit values: 0xFFFE (65534) becomes 65534
            // - 65536 = -2, while 30 stays 30.
            if( UVCBrightness > 64 )
            {
                CLog.d("マイナス値なので変換します");
                UVCBrightness -= 0x10000;
            }

            CLog.d("[nowBrightness]UVC_PU_BRIGHTNESS is " + UVCBrightness);
            CLog.d("[getUvcBrightnessStep]UVC_PU_BRIGHTNESS is " + stepValue);

            // E.g. a current -2 with step 5 gives 3, and 30 with step -10 gives 20, each then
            // checked against the limits.
            UVCBrightness += Integer.parseInt(stepValue); // 数字に変換

            final int UPPER_LIMIT_OF_UVC_PU_BRIGHTNESS = Constants.BRIGHTNESS_STEP_MAX;
            final int LOWER_LIMIT_OF_UVC_PU_BRIGHTNESS = Constants.BRIGHTNESS_STEP_MIN;

            if( UVCBrightness > UPPER_LIMIT_OF_UVC_PU_BRIGHTNESS )
            {
                CLog.d("Brightnessが上限を超えている為" + UPPER_LIMIT_OF_UVC_PU_BRIGHTNESS + "にします");
                UVCBrightness = UPPER_LIMIT_OF_UVC_PU_BRIGHTNESS;
            }
            else if( UVCBrightness < LOWER_LIMIT_OF_UVC_PU_BRIGHTNESS )
            {
                CLog.d("Brightnessが上限を超えている為" + LOWER_LIMIT_OF_UVC_PU_BRIGHTNESS + "にします");
                UVCBrightness = LOWER_LIMIT_OF_UVC_PU_BRIGHTNESS;
            }

            CLog.d("ステップ後のBrightness(10進数)：" + UVCBrightness);

            // A negative result prints as eight hex digits, e.g. -5 becomes 0xfffffffb, which
            // Long.decode in doSetProperty reads as 4294967291.
            return "0x"+Integer.toHexString(UVCBrightness); // 16進のStringに変換更新
        }
        catch(Exception e)
        {
            CLog.d("Error: 明度の計算でExceptionが発生しました");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Rebuilds the 32-bit exposure value read from property 4. From the most significant bit down,
     * the layout is: 8 reserved bits, 8 gain bits, 2 reserved bits, then 14 time bits. The
     * reserved bits are copied through unchanged, the gain becomes the current gain plus
     * uvcExposureGainStep, and the time field is replaced with
     * uvcExposureTime. Returns a "0x..." string, or null on any failure.
     */
    private String doSetExposureValue(String uvcExposureGainStep, String uvcExposureTime){
        try {
            CLog.d("露出の設定を実施します");
            // 現在値の取得
            final CameraThread.PropertyInfo property = cameraThread.getProperty(CameraThread.UVC_CT_EXPOSURE_TIME_ABSOLUTE);
            final int currentValue = (int) property.currentValue;

            // 整数→2進数(BitString)に変換
            String bdCurrent = Integer.toBinaryString(currentValue);
            String strFinal;

            // bdCurrentの文字数が32桁ないときは0を追加して32文字にする
            if (bdCurrent.length() < 32) {
                // Pads to 32 digits; a negative reading already has 32, starting with 1.
                strFinal = String.format("%32s", bdCurrent).replace(" ", "0");
            } else if( bdCurrent.length() == 32 ){
                strFinal = bdCurrent;
            } else {
                CLog.d("Error: 桁数異常");
                return null;
            }

            CLog.d("桁数: " + strFinal.length() + " 内容: " + bdCurrent);
            // 0:1~8
            final String reserved1 = strFinal.substring(0,8);

            // 1:9~16
            String exposureGain = strFinal.substring(8,16);

            // 2:17~18
            final String reserved2 = strFinal.substring(16,18);

            // 3:19~32
            final String exposureTime = strFinal.substring(18,32);

            CLog.d("\nreserved1: " + reserved1   +
                    "\nexposureGain: " + exposureGain  +
                    "\nreserved2: " + reserved2 +
                    "\nexposureTime: " + exposureTime);

            // Gain+Step
            int addnum = Integer.parseInt(uvcExposureGainStep);
            // The gain field is parsed as an unsigned 8-bit number, e.g. 00011000 is 24.
            int uvcExpGainStep = Integer.parseInt(exposureGain,2);

            CLog.d("exposureGain(ステップアップ後): " + (uvcExpGainStep + addnum));

            // Time: APIから受け取った値を14桁の2進数にする
            String exposureTime_B = String.format("%14s", Integer.toBinaryString(Integer.parseInt(uvcExposureTime))).replace(" ", "0");
            CLog.d("exposureTime: " + exposureTime_B);
            // Gain: ステップアップ後の値を8桁の2進数にする
            exposureGain = String.format("%8s", Integer.toBinaryString(uvcExpGainStep + addnum)).replace(" ", "0");
            // Example: a reading of 0x00180300 splits into gain 00011000 (24), reserved 00 and
            // time 00001100000000 (768); with step 2 and time 1000 the pieces become 00000000,
            // 00011010, 00 and 00001111101000, returned as 0x1a03e8.
            String strResult = reserved1 + exposureGain + reserved2 + exposureTime_B;
            CLog.d("2進数： " + strResult);
            // A binary string worth more than Integer.MAX_VALUE, as when the reading's top bit is
            // set or the stepped gain is negative, makes parseInt throw, and the catch returns
            // null.
            String hexResult = "0x" + Integer.toHexString(Integer.parseInt(strResult, 2));

            CLog.d("16進数(セットする値)： " + hexResult);
            return hexResult;

        } catch(Exception e){
            e.printStackTrace();
            CLog.d("Error: 露出の計算でExceptionが発生しました");
            return null;
        }
    }

    /**
     * UVCデバイスの脱着イベントを受けた際に呼ばれる
     */
    public void doDettachEvent(){
        // Handles unplugging: when the previous back-stack entry names a screen other than
        // SettingFragment, only the device reference is dropped; otherwise, including an empty
        // name, the shooting screen is stopped and reset as well.
        CLog.d("UVCデバイスが取り外されました");

        if(!mListener.doGetPreviousBackStackName().isEmpty() && !mListener.doGetPreviousBackStackName().equals("class jp.co.evvilor.hadacamera.SettingFragment") ) {
            CLog.d("撮影画面以外です。" + mListener.doGetPreviousBackStackName());
            release();
        }
        else{
            CLog.d("撮影画面です。");
            // エラー処理
            stop();

            release();
            // グレーアウトViewの非表示
            doSetGrayoutViewVisibility(View.GONE);

            // 画面の向きを戻す
            doSetOrientation(true);

            // 助言メッセージ
            setInformation(getResources().getString(baseActivity.isCheckUvcCameraFlag() ? R.string.uvc_check_message : R.string.shooting_message));
        }
    }

    /**
     * UVCデバイスで接続エラーが発生した場合に呼ばれる
     */
    public void doCameraErrorEvent(){
        // Stops and drops the device, then schedules a reconnect; setup failures and monitor's
        // inactive-device case arrive here through notifyStatus.
        CLog.d("UVCデバイスを接続できません");
        // エラー処理
        stop();

        release();
        doRetryConnectDevice();
    }

    /**
     * UVCデバイスのプレビュー開始に失敗した際に呼ばれる
     */
    public void doStreamErrorEvent(){
        // Stops the session but keeps the CameraThread reference, so a later doSetupDevice reuses
        // it.
        CLog.d("プレビューを開始できません");
        // エラー処理
        stop();
    }

    /**
     * UVCデバイスのボタンが押し込まれた際に呼ばれる
     */
    public void doStatusButtonPressedEvent(){
        // The device's shutter button starts a capture under the same conditions as the on-screen
        // snapshot button, but without onClick's tap-allowed check.
        CLog.d("UVCデバイスのボタンが押し込まれました");

        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // カメラがビジー状態なら処理をしない
                if (!isSnapRun && (cameraThread != null) && !cameraThread.isSnapshotBusy()) {
                    /** 画面の向きを変更 **/
                    doSetOrientation(false);

                    // 撮影画像の作成処理を行う
                    imageCreateProcess();
                }
            }
        });
    }

    /**
     * UVCデバイスのボタンが離されたイベントを受けた際に呼ばれる
     */
    public void doStatusButtonReleasedEvent(){
        // Release needs no action; a capture already started continues through notifyImage.
        CLog.d("UVCデバイスのボタンが離されました");
    }

    /**
     * UVCデバイスの状態通知を受けた際に呼ばれる
     */
    public void notifyStatus(int status) {
        // Routes device status codes to their handlers; codes not listed are ignored.
        switch (status) {
            case CameraThread.STATUS_CAMERA_DETACH:
                //  Dettachイベント発行
                doDettachEvent();
                break;
            case CameraThread.STATUS_CAMERA_ERROR:
                //  cameraThread生成エラー発行
                doCameraErrorEvent();
                break;
            case CameraThread.STATUS_STREAM_ERROR:
                //  プレビュー開始エラー発行
                doStreamErrorEvent();
                break;
            case CameraThread.STATUS_BUTTON_PRESSED:
                //  シャッターボタンが押し込まれた
                doStatusButtonPressedEvent();
                break;
            case CameraThread.STATUS_BUTTON_RELEASED:
                //  シャッターボタンを放した
                doStatusButtonReleasedEvent();
                break;
        }
    }

    /**
     * 画像を受け取った際に呼ばれる
     */
    public void notifyImage(int imageType, byte[] frame, int length, boolean snapImage) {

        // Receives preview frames and snapshots. Non-busy frames refresh the alive time, finish a
        // pending mode switch, show the preview once and advance a capture whose shot was stored;
        // snapshot frames are copied into the buffer for the current capture state; ordinary
        // frames are drawn only when no capture is running.
        final long currentTime = System.currentTimeMillis();

        // The first frame after a reset starts the alive clock even when the device is busy.
        if (beforeAliveTime == 0){
            beforeAliveTime = currentTime;
        }

        /** プレビュー描画 **/
        if(cameraThread != null) {
            CLog.d(": " + snapImage + ", isSetModeLoad: " + isSetModeLoad + ", imageContainer.getVisibility(): " + imageContainer.getVisibility() +
                    ", imageContainer.getChildCount(): " + imageContainer.getChildCount() +
                    ", cameraThread.isSnapshotBusy(): " + cameraThread.isSnapshotBusy() +
                    ", cameraThread.isPreviewActive(): " + cameraThread.isPreviewActive() +
                    ", isPreview: " + isPreview +
                    ", imageSize: " + length);

            if(!cameraThread.isSnapshotBusy()) {
                beforeAliveTime = currentTime;

                // First non-busy frame after doSetMode: highlight the new mode's button, unlock
                // the screen outside a capture, and during a capture request the second shot.
                if(isSetModeLoad){
                    isSetModeLoad = false;

                    CLog.d("モード変更:" + imagePreviewState);

                    if( imagePreviewState == KIME_MODE ) {
                        doKimebuttonSelected(true);
                        doShimibuttonSelected(false);
                    }
                    else{
                        doKimebuttonSelected(false);
                        doShimibuttonSelected(true);
                    }

                    if(!isSnapRun && isPreview) {
                        baseActivity.doIndicatorDisplayManagement(View.GONE);
                        doButtonEnableManagement(true);
                    }

                    // キメ シミ画像連続取得にて 待機中画像が取れた場合
                    if(isSnapRun) {

                        CLog.d("次のSnap開始:");
                        doManageProgressBar(View.VISIBLE, 50, true);
                        snapStart();
                    }
                }

                // First non-busy frame of a session: show the container and message, unlock the
                // buttons and highlight the current mode.
                if(!isPreview) {

                    doSetImageContainer(View.VISIBLE);

                    setInformation(getResources().getString(baseActivity.isCheckUvcCameraFlag() ? R.string.uvc_check_standby : R.string.shooting_standby));

                    doButtonEnableManagement(true);

                    if( imagePreviewState == KIME_MODE ) {
                        doKimebuttonSelected(true);
                        doShimibuttonSelected(false);
                    }
                    else{
                        doKimebuttonSelected(false);
                        doShimibuttonSelected(true);
                    }

                    baseActivity.doIndicatorDisplayManagement(View.GONE);

                    isPreview = true;
                }

                // キメ シミ画像連続取得にて 撮影実行中の場合 かつ 待機中画像が取れた場合
                if( isSnapshotBusyWait ) {
                    CLog.d("次の撮影プロセスへ");
                    // Set by the snapshot branch below on an earlier call, so the next capture
                    // step runs on the first normal frame after a shot was stored.
                    isSnapshotBusyWait = false;
                    imageCreateProcess();
                }
            } else if(!isPreview) {
                // Busy frames before any preview was shown are timed from the first one; once
                // SNAPSHOT_BUSY_RESETTIME has passed since it, the device is stopped, released and
                // reconnected at once.
                if(snapshotBusyResetTime == 0) {
                    snapshotBusyResetTime = currentTime;
                }

                CLog.d("snapshotBusyResetTime:"+snapshotBusyResetTime+", time:" + (currentTime - snapshotBusyResetTime));

                if ((snapshotBusyResetTime != 0) && ((currentTime - snapshotBusyResetTime) > Constants.SNAPSHOT_BUSY_RESETTIME) ) {

                    snapshotBusyResetTime = 0;

                    //  stopのみだとカメラ動かなくなるので、解放して再接続
                    stop();
                    release();
                    CLog.d("リトライします！！！！！");
                    doConnectDevice();
                }
            }
        }

        if (snapImage) {
            // Only JPEG stills are stored; with another still format the shot is dropped and
            // isSnapshotBusyWait stays false.
            if(stillFrame == CameraThread.FRAME_JPEG){
                CLog.d("imageData.length:" + frame.length + ",imageSize:" + length);
                // The shot goes to the buffer of the current capture state; in IDLE or END states
                // nothing is stored, but isSnapshotBusyWait is still set.
                switch (imageCreateState){
                    case IMAGE_CREATE_STATE_KIME:
                        // The length must not exceed JPEG_SIZE (1920 * 1080 bytes), otherwise
                        // arraycopy throws. The activity is handed a copy of the shot's length.
                        System.arraycopy(frame, 0, kimeImage, 0, length);
                        baseActivity.setKimeByteArray(Arrays.copyOf(kimeImage, length));
                        break;
                    case IMAGE_CREATE_STATE_SHIMI:
                        System.arraycopy(frame, 0, shimiImage, 0, length);
                        baseActivity.setShimiByteArray(Arrays.copyOf(shimiImage, length));
                        break;
                }

                CLog.d("Snap格納");

                // スナップ画像が取得完了したことを通知
                isSnapshotBusyWait = true;
            }
        } else {
            // カメラがビジー状態なら処理をしない
            if (!isSnapRun && (cameraThread != null) && !cameraThread.isSnapshotBusy()) {
                // Only JPEG preview frames are drawn; each is copied into jpegImage, which holds
                // up to JPEG_SIZE bytes.
                switch (imageType) {
                    case CameraThread.FRAME_JPEG:
                        System.arraycopy(frame,0,jpegImage,0,length);
                        drawJpegImage(jpegImage, length);
                        break;
                    default:
                        CLog.e("フレーム設定がJPEGではありません imageType: " + imageType);
                        break;
                }
            }
        }
    }

    /**
     * クリックリスナー
     */
    @Override
    public void onClick(View view){
        // The focus button works at any time; every other control must first pass the shared tap
        // check, then is told apart by view id.
        CLog.d("");

        if( view.getId() == R.id.focus_button ){
            CLog.d("フォーカスマークが"+((focusView.getVisibility()== View.VISIBLE)?"表示中なので非表示にします":"非表示なので表示します"));
            if (focusView.getVisibility() == View.VISIBLE){
                focusView.setVisibility(View.INVISIBLE);
                focusButton.setTextColor(getResources().getColor(R.color.general_text, null));
                focusButton.setBackground(context.getResources().getDrawable(R.drawable.style_default_btn, null));
            }else {
                focusView.setVisibility(View.VISIBLE);
                focusButton.setTextColor(getResources().getColor(R.color.focusmark_bg, null));
                focusButton.setBackground(context.getResources().getDrawable(R.drawable.style_default_btn_highlight, null));
            }
            return;
        }

        // 連打対策
        if( !mListener.getComm().isTapAllowed() ) {
            CLog.d("パーツの押下禁止中です");
            return;
        }

        // Same guard as the hardware shutter: no capture running, a device present and not busy.
        if(view.getId() == R.id.view_snapshot){     /*スナップ*/

            // スナップが実行状態 かつ カメラがビジー状態なら処理をしない
            if (!isSnapRun && (cameraThread != null) && !cameraThread.isSnapshotBusy()) {

                // 画面の向きを変更
                doSetOrientation(false);

                imageCreateProcess();
            }
        }else if(view.getId() == R.id.kime_bottun){    /*キメ*/
            // isSnapRun or isSetModeLoad が falseの時だけ 、imagePreviewStateが1(キメ)の時以外
            // カメラがビジー状態なら処理をしない
            if (!isSnapRun && !isSetModeLoad && imagePreviewState != KIME_MODE && (cameraThread != null) && !cameraThread.isSnapshotBusy()) {
                /*プレビュー静止中を表示 */
                CLog.d("kime_bottun_onClick");
                // Shows the indicator and locks the buttons; notifyImage hides it and unlocks them
                // on the first frame after the switch.
                baseActivity.doIndicatorDisplayManagement(View.VISIBLE);

                // ボタン有効化状態の管理
                doButtonEnableManagement(false);

                /** UVCデバイスのモードをキメに設定 **/
                doSetMode(KIME_MODE, true);
            }
        }
        else if(view.getId() == R.id.shimi_button){    /*シミ*/
            // isSnapRun or isSetModeLoad が falseの時だけ 、imagePreviewStateが2(シミ)の時以外
            // カメラがビジー状態なら処理をしない
            if (!isSnapRun && !isSetModeLoad && imagePreviewState != SHIMI_MODE && (cameraThread != null) && !cameraThread.isSnapshotBusy()) {
                /*プレビュー静止中を表示 */
                CLog.d("shimi_button_onClick");
                baseActivity.doIndicatorDisplayManagement(View.VISIBLE);

                // ボタン有効化状態の管理
                doButtonEnableManagement(false);

                /** UVCデバイスのモードをシミに設定 **/
                doSetMode(SHIMI_MODE, true);
            }
        }
        else if(view.getId() == R.id.shooting_tips_button){    /*撮影のコツ*/
            // The label set in doSettingState decides the action: the induction label asks before
            // opening a browser, any other label opens the help page in the in-app web view.
            if( !isSnapRun) {
                // view is the tips button itself, and findViewById on a view returns that view
                // when its own id matches.
                Button btn = view.findViewById(R.id.shooting_tips_button);
                String label = btn.getText().toString();
                if (label.equals(getString(R.string.to_induction_page))){
                    CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(
                            CommonUtility.DialogType.ok_and_cancel,
                            getResources().getString(R.string.dialog_title_confirmation),
                            getResources().getString(R.string.dialog_detail_browser_open),
                            getResources().getString(R.string.dialog_positive_hai),
                            getResources().getString(R.string.dialog_negative_iie));
                    dialogFragment.setCallbackListener(this);
                    dialogFragment.show(baseActivity.manager, "");
                }
                else {
                    baseActivity.webViewUrl = "https://doc.service.example/how-to-use/";
                    CLog.d("webview URL is "+ baseActivity.webViewUrl);

                    baseActivity.doSwitchFragment(String.valueOf(WebViewFragment.class));
                }
            }
        }
        else if(view.getId() == R.id.service_back){

        // サービス名に戻るのタッチ時の処理
        Uri uri = Uri.parse(mListener.getComm().getReturnUrl());
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    @Override
    public void onPositiveButtonClicked(CustomDialogFragment dialog, CommonUtility.DialogType dialogType, CommonUtility.CheckboxType checkboxType, String dialogMessage) {
        // Dialogs are told apart by message text: the check-success dialog leaves the screen, a
        // property-failure dialog continues to preview, and the browser dialog opens the Android
        // 10 page, showing a toast if no app can open it.
        CLog.d("ポジティブボタンが押下されました【タイトル："+dialogMessage+"】");

        if(dialogMessage.equals(getResources().getString(R.string.dialog_detail_check_uvc_camera_sucess))) {
            baseActivity.manager.popBackStack();
        } else if(dialogMessage.equals(getResources().getString(R.string.dialog_detail_exposure_property_failure)) ||
                dialogMessage.equals(getResources().getString(R.string.dialog_detail_brightness_property_failure)) ||
                dialogMessage.equals(getResources().getString(R.string.dialog_detail_exposure_and_brightness_property_failure))){

            CLog.d("撮影続行なのでプレビューを開始します");

            // With 99 nothing more is applied, so the preview starts with whatever properties were
            // written before the failure.
            doSetProperty(99, false);
            setView(true);
            doStartPreview();
        } else if(dialogMessage.equals(getResources().getString(R.string.dialog_detail_browser_open))) {

            // Android10向けの対処法ページをブラウザで開く
            Uri uri = Uri.parse("https://doc.service.example/android10-how-to-install/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (Exception e) {
                mListener.doShowToast("Android10対策サイトに遷移できませんでした", true);
            }
        }
    }

    @Override
    public void onNegativeButtonClicked(CustomDialogFragment dialog, CommonUtility.DialogType dialogType, CommonUtility.CheckboxType checkboxType, String dialogMessage) {
        // Acts only on the three property-failure dialogs: clears the server properties, opens the
        // transition URL when one is set, clears the scheme flag and returns to the home
        // information.
        CLog.d("ネガティブボタンが押下されました【タイトル："+dialogMessage+"】");

        if(!dialogMessage.equals(getResources().getString(R.string.dialog_detail_check_uvc_camera_sucess)) &&
                (dialogMessage.equals(getResources().getString(R.string.dialog_detail_exposure_property_failure)) ||
                dialogMessage.equals(getResources().getString(R.string.dialog_detail_brightness_property_failure)) ||
                dialogMessage.equals(getResources().getString(R.string.dialog_detail_exposure_and_brightness_property_failure)))){

            CLog.d("撮影中断");
            properties.clear();
            if (!baseActivity.getComm().getTransitionURL().isEmpty()){
                CLog.d("transitionURLへ遷移します");
                Uri uri = Uri.parse(baseActivity.getComm().getTransitionURL());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);

                } catch (Exception e){
                    mListener.doShowToast("指定されたURLに遷移できませんでした", true);
                }
            }
            baseActivity.getComm().setShemeFlg( false );
            mListener.doGetHomeInformation();

        }
    }

    @Override
    public void onDismiss(CustomDialogFragment dialog, String dialogMessage) {
        CLog.d("onDismissが呼ばれました");
    }

    // low light 照明制御
    private void setLight(int setValue)
    {
        // Changes the light only when the value differs from ledLight and a device exists, saving
        // it under both the global and the mode-prefixed keys before sending it.
        if(setValue != ledLight && cameraThread != null){
            SharedPreferences.Editor editor = settings.edit();
            ledLight = setValue;
            editor.putInt("led_light", ledLight);
            editor.putInt(strMode + "_light", ledLight);
            editor.apply();
            cameraThread.setLight(ledLight);
        }
    }

    // set property (auto -> manual)
    private void setProperty(int type, int setValue)
    {
        // Sets a property from a step index: the value is minimum + resolution * setValue, e.g.
        // minimum 0 and resolution 1 with 29 give 29. It is stored in videoParams and in a
        // preference keyed by strMode, an underscore and the type as two hex digits, then sent to
        // the device.
        if(videoParams == null) {
            return;
        }

        if(cameraThread != null) {
            CameraThread.PropertyInfo property = videoParams.get(type);
            if (property != null && property.length != 0) {
                property.currentValue = property.minimum + property.resolution * setValue;
                videoParams.put(type, property);
                settings.edit().putInt(strMode + "_" + String.format("%02x", type), (int) property.currentValue).apply();
                // Brightness(66)とHue(70)は下位16bitのみ設定する
                if (type != CameraThread.UVC_PU_BRIGHTNESS && type != CameraThread.UVC_PU_HUE) {
                    cameraThread.setProperty(type, property.currentValue);
                } else {
                    // Brightness and hue are masked to 16 bits before sending, so -2 goes out as
                    // 0xFFFE.
                    cameraThread.setProperty(type, property.currentValue & 0xFFFFL);
                }
            }
        }
    }

    // modeList つまりキメかシミかで数種類の設定セットを呼び出す
    private void setPropAll(final int modeList, final int debugMode)
    {
        // Applies a fixed property set: modeList 0 uses the texture values and light 1, any other
        // value the spots values and light 2; a positive debugMode logs the device values before
        // and after.
        long start = System.currentTimeMillis();
        if(debugMode>0) {
            getPropertyLogout();
        }
        if(modeList==0){
            // texture
            setLight(USE_FLASH ? 1 : LIGHT_OFF);
            setProperty(CameraThread.UVC_PU_HUE, 5);
            setProperty(CameraThread.UVC_PU_BACKLIGHT_COMPENSATION, 1);
            setProperty(CameraThread.UVC_CT_EXPOSURE_TIME_ABSOLUTE, 0x180300);
            setProperty(CameraThread.UVC_PU_BRIGHTNESS, 29);
            setProperty(CameraThread.UVC_PU_CONTRAST, 25);
            setProperty(CameraThread.UVC_PU_SATURATION, 36);
            setProperty(CameraThread.UVC_PU_SHARPNESS, 0x0);
            setProperty(CameraThread.UVC_PU_GAMMA, 0x48);
            setProperty(CameraThread.UVC_PU_WHITE_BALANCE_TEMPERATURE, 0x41F0D2);
        }else{
            // spots
            setLight(USE_FLASH ? 2 : LIGHT_OFF);
            setProperty(CameraThread.UVC_PU_HUE, 6);
            setProperty(CameraThread.UVC_PU_BACKLIGHT_COMPENSATION, 0);
            setProperty(CameraThread.UVC_CT_EXPOSURE_TIME_ABSOLUTE, 0x300300);
            setProperty(CameraThread.UVC_PU_BRIGHTNESS, 29);
            setProperty(CameraThread.UVC_PU_CONTRAST, 25);
            setProperty(CameraThread.UVC_PU_SATURATION, 36);
            setProperty(CameraThread.UVC_PU_SHARPNESS, 0x0);
            setProperty(CameraThread.UVC_PU_GAMMA, 0x48);
            setProperty(CameraThread.UVC_PU_WHITE_BALANCE_TEMPERATURE, 0x41F0D2);

        }
        if(debugMode>0) {
            getPropertyLogout();
        }
    }

    private void setPropPart(final int modeList, final int debugMode)
    {
        // Applies only the light, hue, backlight compensation and exposure from the sets in
        // setPropAll; a positive debugMode logs the device values afterwards.
        long start = System.currentTimeMillis();
        if(modeList==0){
            // texture
            setLight(USE_FLASH ? 1 : LIGHT_OFF);
            setProperty(CameraThread.UVC_PU_HUE, 5);
            setProperty(CameraThread.UVC_PU_BACKLIGHT_COMPENSATION, 1);
            setProperty(CameraThread.UVC_CT_EXPOSURE_TIME_ABSOLUTE, 0x180300);
        }else{
            // spots
            setLight(USE_FLASH ? 2 : LIGHT_OFF);
            setProperty(CameraThread.UVC_PU_HUE, 6);
            setProperty(CameraThread.UVC_PU_BACKLIGHT_COMPENSATION, 0);
            setProperty(CameraThread.UVC_CT_EXPOSURE_TIME_ABSOLUTE, 0x300300);
        }

        if(debugMode>0) {
            getPropertyLogout();
        }
    }

    final void getPropertyLogout()
    {
        // Logs the light and ten device properties; each getProperty result is dereferenced, so a
        // device must be present.
        Log.d("d_getLight()", ""+ cameraThread.getLight());
        Log.d("d_getProp(HUE)", ""+ cameraThread.getProperty(CameraThread.UVC_PU_HUE).currentValue);
        Log.d("d_getProp(BL )", ""+ cameraThread.getProperty(CameraThread.UVC_PU_BACKLIGHT_COMPENSATION).currentValue);
        Log.d("d_getProp(EXP)", ""+ cameraThread.getProperty(CameraThread.UVC_CT_EXPOSURE_TIME_ABSOLUTE).currentValue);
        Log.d("d_getProp(WB )", ""+ cameraThread.getProperty(CameraThread.UVC_PU_WHITE_BALANCE_TEMPERATURE).currentValue);
        Log.d("d_getProp(WBA)", ""+ cameraThread.getProperty(CameraThread.UVC_PU_WHITE_BALANCE_TEMPERATURE_AUTO).currentValue);
        Log.d("d_getProp(BRI)", ""+ cameraThread.getProperty(CameraThread.UVC_PU_BRIGHTNESS).currentValue);
        Log.d("d_getProp(CON)", ""+ cameraThread.getProperty(CameraThread.UVC_PU_CONTRAST).currentValue);
        Log.d("d_getProp(SAT)", ""+ cameraThread.getProperty(CameraThread.UVC_PU_SATURATION).currentValue);
        Log.d("d_getProp(SHA)", ""+ cameraThread.getProperty(CameraThread.UVC_PU_SHARPNESS).currentValue);
        Log.d("d_getProp(GAM)", ""+ cameraThread.getProperty(CameraThread.UVC_PU_GAMMA).currentValue);
    }

    /**
     * Empty body; calling it changes nothing.
     */
    private void setPropOrg(final int modeList, final int debugMode) {}

}
