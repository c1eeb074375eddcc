/*
 * Runs the launch screen, which fades in a background, an egg image and a touch-start image, then
 * runs a chain of server calls that ends by opening NavigationActivity with either the
 * terms-of-service fragment or the home fragment and finishing itself. A launch from a link with
 * the custom scheme, or an https link on one of the two accepted domains, is parsed into fields of
 * the shared CommonUtility application object; a "skinshoot" host then starts camera ID
 * registration. A plain launch waits for a tap, which starts the terms-version check. Each API
 * object reports back through onApiFinish, which rebroadcasts the result Bundle locally so
 * mApiReceiver can branch on its "api_type": a successful registration leads to the terms check,
 * and an already-agreed terms version leads to the home-information call. During each call a
 * progress bar and a touch-swallowing guard view cover the screen; a delayed timeout hides them
 * and sets the UI state to Destroy, which makes onApiFinish drop a late result.
 */
package jp.co.evvilor.hadacamera;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.evvilor.hadacamera.AES.CameraEncryptionAES;

/**
 * Acts as its own animation listener, callback target for the three API classes, and listener for
 * the dialogs it shows, so every asynchronous step returns to a method of this activity.
 */
public class LaunchActivity extends AppCompatActivity
        implements Animation.AnimationListener, API_TermOfService.TOSCallback, API_HomeInformation.HomeCallback,
        API_IdAuthentication.IdAuthenticationCallback, CustomDialogFragment.DialogCallbackListener {

    /**
     * Used both for the receiver's IntentFilter and for the Intent in doSendBroadcast, so results
     * only reach mApiReceiver in this process through LocalBroadcastManager.
     */
    public static final String LAU_ACTION_CONNECTION_END = "jp.co.evvilor.hadacamera"  + ".connectionend.for.lau";

    private ProgressBar progressBar;
    private View guardView;
    private ImageView eggImageView;
    private ImageView touchStartImageView;
    private View backgroundView;
    private CommonUtility comm;
    /**
     * Stage of the fade sequence, from 0 to 3; onAnimationStart advances it and onAnimationEnd
     * reads it to choose the next fade.
     */
    private Integer animationCounter;
    /**
     * Also serves as a marker: it stays null until doSettingDisplayParts runs, so onStart builds
     * the views and starts the first fade only once per activity instance.
     */
    private ConstraintLayout launch;
    /**
     * Defaults to GONE; onRestoreInstanceState overwrites it with the saved guard view visibility,
     * and doSettingDisplayParts applies it to both the guard view and progress bar.
     */
    private int indicatorStatus = View.GONE;
    /**
     * Holds the pending indicator timeout; it is replaced on each show, and its callbacks are
     * removed on each later show or hide and before leaving for NavigationActivity.
     */
    private Handler indicatorHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CLog.d("");

        setContentView(R.layout.activity_launch);

        // The Application object is cast to CommonUtility, which carries the state shared with
        // other screens; registering this activity there is undone in onDestroy.
        comm = ((CommonUtility)this.getApplication());
        comm.setLaunchActivity(LaunchActivity.this);

        animationCounter = 0;

        // 定数格納領域.備考5保存値があれば復元する
        String previousRemarks5 = comm.getPermanentRemarks5();
        // The restore is skipped while the scheme flag is set. Because this runs in onCreate,
        // before onResume parses any launch link, a link that carries remarks5 or remarks3
        // overwrites the restored values.
        if(!comm.isShemeFlg() && previousRemarks5 != null) {
            comm.remarks5 = previousRemarks5;
            CLog.d("◇◇◇ 指定ドメインがあります ◇◇◇ 備考5の値を復帰させました。["+ comm.remarks5 +"]");
        }

        // 定数格納領域.備考3保存値があれば復元する
        String previousRemarks3 = comm.getPermanentRemarks3();
        if(!comm.isShemeFlg() && previousRemarks3 != null) {
            comm.remarks3 = previousRemarks3;
            CLog.d("◇◇◇ 指定ドメインがあります ◇◇◇ 備考3の値を復帰させました。["+ comm.remarks3 +"]");
        }

        // 画面固定
        setRequestedOrientation(comm.getScreenRotationInfo());

        // 通信結果BroadcastReceiver登録
        IntentFilter filter = new IntentFilter(LAU_ACTION_CONNECTION_END);
        // Registered in onCreate and unregistered in onDestroy, so results that arrive while the
        // activity is stopped but not yet destroyed are still handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(mApiReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        //　画面の初期化
        CLog.d("★Onstart");

        // True only on the first start of this instance; a restart after the activity was stopped
        // keeps the existing views and animations.
        if(launch == null) {
            doSettingDisplayParts();
            doFadeIn(backgroundView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        CLog.d("★Onresume");

        // Resets the UI state to Allow, undoing the Deny set in onSaveInstanceState and any
        // Destroy left by an indicator timeout.
        comm.setUiOperation(CommonUtility.UiOperationType.Allow);

        // Custom URLスキームチェック
        doCheckCustomURLScheme();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        CLog.d("");

        // Reset so a later instance starts its fade sequence from the background stage.
        animationCounter = 0;

        // 通信結果BroadcastReceiver破棄
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mApiReceiver);

        // Clears the reference so the application object no longer points at a destroyed activity.
        comm.setLaunchActivity(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the guard view visibility is saved; the progress bar takes the same value, since
        // every place in this class sets the two views together.
        super.onSaveInstanceState(outState);

        CLog.d("プログレスバーのステータスを退避します");

        // Indicatorのステータスを保存する
        outState.putInt("indicator_status", guardView.getVisibility());

        // Deny is reset to Allow in onResume.
        comm.setUiOperation(CommonUtility.UiOperationType.Deny);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        CLog.d("");
        CLog.d("プログレスバーのステータスを復帰します");

        // インジケータの状態更新(onStartで初期値が反映済みのため、ここで表示にも反映する)
        indicatorStatus = savedInstanceState.getInt("indicator_status");
        // onRestoreInstanceState runs after onStart, so these calls override the visibility
        // doSettingDisplayParts set from the default value.
        guardView.setVisibility(indicatorStatus);
        progressBar.setVisibility(indicatorStatus);
    }

    @Override
    protected void onPause() {
        super.onPause();

        CLog.d("");
    }

    // 表示要素の初期化
    private void doSettingDisplayParts() {

        CLog.d("");

        // 各部品のIDを取得
        launch = findViewById(R.id.launch_constraint_layout);
        eggImageView = findViewById(R.id.launch_egg_imageView);
        touchStartImageView = findViewById(R.id.launch_touch_start_imageView);
        backgroundView = findViewById(R.id.launch_background_view);
        guardView = findViewById(R.id.launch_guard_view);
        progressBar = findViewById(R.id.launch_progressBar);

        CLog.d("プログレスバーのステータスを再設定します");
        CLog.d("indicatorStatus: " + indicatorStatus);

        // インジケータがタイムアウトで非表示になっていなければ復帰させる
        guardView.setVisibility(indicatorStatus);
        // Applied here because a restored or earlier value must survive the view lookup; GONE when
        // the indicator was not showing.
        progressBar.setVisibility(indicatorStatus);

        // 逆順にすると表示優先順位が逆転するため注意すること
        guardView.bringToFront();
        // The progress bar is raised last so it ends up above the guard view, and both end up
        // above the images.
        progressBar.bringToFront();

        // 背景色を白で塗りつぶす
        launch.setBackgroundColor(Color.WHITE);

        // 表示優先度の高いガードビューをタップしても特に何もしない
        guardView.setOnTouchListener(new View.OnTouchListener() {
            // Returning true consumes every touch on the guard view, so while the indicator shows,
            // taps never reach the activity's onTouchEvent and cannot start another terms check.
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });

        // 非表示にする
        eggImageView.setVisibility(View.INVISIBLE);
        // The images and background stay invisible until onAnimationStart makes each one visible
        // as its fade begins.
        touchStartImageView.setVisibility(View.INVISIBLE);
        backgroundView.setVisibility(View.INVISIBLE);
    }

    /*
     * インジケータ制御
     * visibility : View.VISIBLE(表示), View.GONE(非表示)
     */
    private void doIndicatorDisplayManagement(int visibility) {

        // Posts to the main looper so callers on any thread, including the broadcast receiver, can
        // use it. Each call first cancels any pending timeout, then a show schedules a new one
        // that hides both views and sets Destroy after Constants.API_TIMEOUT.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            public void run() {
                if(indicatorHandler != null) {
                    CLog.d("indicatorHandlerをremoveします: " + (visibility == View.VISIBLE ? "表示" : "非表示"));
                    // A null token removes every pending callback and message on this handler,
                    // which here is only the earlier timeout.
                    indicatorHandler.removeCallbacksAndMessages(null);
                }

                CLog.d("doIndicatorDisplayManagement call: " + (visibility == View.VISIBLE ? "表示" : "非表示"));

                if(visibility == View.VISIBLE) {
                    // A fresh handler per show; a hide call creates none, so the old one stays
                    // referenced but empty after the removal above.
                    indicatorHandler = new Handler(Looper.getMainLooper());

                    indicatorHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            CLog.d("タイムアウト：インディケーター表示");

                            progressBar.setVisibility(View.GONE);
                            guardView.setVisibility(View.GONE);
                            // Destroy is the state onApiFinish checks to discard a result that
                            // arrives after this timeout.
                            comm.setUiOperation(CommonUtility.UiOperationType.Destroy);
                        }
                    }, Constants.API_TIMEOUT);    // 40秒後に無条件でプログレスインジケータを非表示にする
                }

                guardView.setVisibility(visibility);
                progressBar.setVisibility(visibility);

                // 逆順にすると表示優先順位が逆転するため注意すること
                guardView.bringToFront();
                progressBar.bringToFront();
            }
        });
    }

    // ID認証(登録)通信
    private void doGetIdAuthentication() {

        // Stops a second call from starting while CommonUtility reports one already in progress.
        if(!comm.isAPICanBeExecuted()) {
            CLog.d("API通信中なので通信は行いません");
            return;
        }

        // Skips registration when the parsed camera ID matches the stored one or the update flag
        // is "0", and fakes a success Bundle through onApiFinish so the normal path continues.
        // Example: updateFlag "0" gives code "0" and type IdAuth, which reaches
        // doProcessingIdAuthenticationResult and then doGetTermOfService.
        if(comm.tempCameraId.equals(comm.getCameraId(true)) || comm.updateFlag.equals("0")) {
            CLog.d("スキーマ起動 or アプリ内に登録済のカメラIDと同じなので登録しません");

            Bundle bundle = new Bundle();
            bundle.putString("code", "0");
            bundle.putString("api_type", CommonUtility.APIType.IdAuth.getType());
            onApiFinish(bundle);
            return;
        }

        CLog.d("ID認証(登録)通信を開始します");

        // Sets Allow before the call, clearing a Destroy left by an earlier timeout so this call's
        // result is not dropped.
        comm.setUiOperation(CommonUtility.UiOperationType.Allow);

        doIndicatorDisplayManagement(View.VISIBLE);

        // A new API instance is created per call and stored on CommonUtility; onApiFinish calls
        // doInitAPIInstance once the result arrives.
        comm.idAuth = new API_IdAuthentication();
        comm.idAuth.setCallback(LaunchActivity.this);
        comm.idAuth.setActivity(LaunchActivity.this);
        comm.idAuth.setCommonUtility(comm);

        // The second argument is true only when updateFlag is exactly "1"; any other value,
        // including "0", passes false.
        comm.idAuth.authenticationId(comm.tempCameraId, "1".equals(comm.updateFlag));
    }

    // 利用規約バージョンチェック通信
    private void doGetTermOfService() {

        if(!comm.isAPICanBeExecuted()) {
            CLog.d("API通信中なので通信は行いません");
            return;
        }

        CLog.d("利用規約バージョンチェック通信を開始します");

        comm.setUiOperation(CommonUtility.UiOperationType.Allow);

        doIndicatorDisplayManagement(View.VISIBLE);

        // Same pattern as the other calls: guard against a running call, allow UI, show the
        // indicator, then create and wire a fresh API object before dispatching.
        comm.tos = new API_TermOfService();
        comm.tos.setCallback(LaunchActivity.this);
        comm.tos.setCommonUtility(comm);
        comm.tos.setActivity(LaunchActivity.this);

        // The result returns later through onApiFinish with api_type TOS.
        comm.tos.dispatchAgreement();
    }

    // ホーム情報取得通信
    private void doGetHomeInformation() {

        if(!comm.isAPICanBeExecuted()) {
            CLog.d("API通信中なので通信は行いません");
            return;
        }

        CLog.d("ホーム情報取得通信を開始します");

        comm.setUiOperation(CommonUtility.UiOperationType.Allow);

        doIndicatorDisplayManagement(View.VISIBLE);

        // The home call also needs an application Context, which the other two calls are not
        // given.
        comm.home = new API_HomeInformation();
        comm.home.setCallback(LaunchActivity.this);
        comm.home.setActivity(LaunchActivity.this);
        comm.home.setContext(getApplicationContext());
        comm.home.setCommonUtility(comm);

        // The result returns through onApiFinish with api_type Home, and mApiReceiver then opens
        // the home screen.
        comm.home.dispatchHome();
    }

    // 共通のAPIレスポンス受信メソッド
    //   各APIで必要な情報をBundleに詰めて、LocalBroadcastにて通知。
    //   Bundle内の ["api_type"]にコールしたAPIを判別可能なTypeを渡しているので、
    //   LocalBroadcast受信側でこのタイプで判別して分岐処理を行う。
    @Override
    public void onApiFinish(Bundle bundle) {
        CLog.d("★★★"+"comm.getUiOperation().getType():"+comm.getUiOperation().getType());
        CLog.d("bandle:"+(bundle == null));

        CLog.d("API通信コールバックが呼ばれました");
        
        // インディケータタイムアウト後、またはBundleが無い場合は通知しない
        if(comm.getUiOperation() == CommonUtility.UiOperationType.Destroy || bundle == null) {
            CLog.d("インディケータータイムアウト or Bundleがnullなので処理終了させます。");
            // 画面制御用フラグを復帰させる
            comm.doInitAPIInstance();
            comm.setUiOperation(CommonUtility.UiOperationType.Allow);

            return;
        }

        // Resets the API instances before broadcasting, so the receiver's follow-up call finds no
        // instance left over from this one.
        comm.doInitAPIInstance();

        // BroadCast通知
        doSendBroadcast(bundle);
    }

    // ステータスコードを判別し、コードに応じたエラーダイアログを出す
    // 0:正常
    private void doProcessingIdAuthenticationResult(String code, String errorTitle, String errorMsg) {

        // 利用規約バージョン通信開始
        if(code.equals("0")) {

            // Only a registration that was actually sent with update requested stores the ID; the
            // skipped case leaves the stored ID unchanged.
            if (comm.updateFlag.equals("1")) {
                // 登録が成功した場合はカメラIDを更新する
                comm.setCameraId(comm.getCameraId(false));
            }
            doGetTermOfService();
            return;
        }

        // Each of these four codes clears the custom URL values and shows an OK-only dialog with
        // its own detail string, and the flow stops there.
        if(code.equals("10002002")){

            // カスタムURLの値を初期化
            comm.doInitCustomURLValue(false);

            doShowDefaultDialog(errorTitle, errorMsg + "\n" + getResources().getString(R.string.dialog_detail_regist_no_sirial) + "\r\ncode:" + code);
            return;
        }

        if(code.equals("10002003")) {

            // カスタムURLの値を初期化
            comm.doInitCustomURLValue(false);

            doShowDefaultDialog(errorTitle, errorMsg + "\n" + getResources().getString(R.string.dialog_detail_regist_invalid) + "\r\ncode:" + code);
            return;
        }

        if(code.equals("10002101")) {

            // カスタムURLの値を初期化
            comm.doInitCustomURLValue(false);

            doShowDefaultDialog(errorTitle, errorMsg + "\n" + getResources().getString(R.string.dialog_detail_regist_error) + "\r\ncode:" + code);
            return;
        }

        if(code.equals("10002102")) {

            // カスタムURLの値を初期化
            comm.doInitCustomURLValue(false);

            doShowDefaultDialog(errorTitle, errorMsg + "\n" + getResources().getString(R.string.dialog_detail_regist_error_uiid) + "\r\ncode:" + code);
            return;
        }

        // These three codes, and through the fallback below any other non-zero code, get an OK /
        // "再登録" dialog: OK continues to the terms check without registering, and "再登録" retries
        // registration.
        if(code.equals("10002001")
                || code.equals("10002800")
                || code.equals("77777777")) {
            doShowIdAuthenticationErrorDialog(errorTitle, errorMsg + "\n" + getString(R.string.dialog_detail_custom_url_id_error) + " code：" + code);
            return;
        }

        // The fallback ignores the server's title and message and uses fixed strings, appending
        // only the code.
        doShowIdAuthenticationErrorDialog(getString(R.string.dialog_title_custom_url_id_error), getString(R.string.dialog_detail_custom_url_id_error) + " code：" + code);
    }

    private void doShowDefaultDialog(String title, String msg) {

        // No callback listener is set, so closing this dialog starts nothing.
        doShowDialog(CustomDialogFragment.newInstance(CommonUtility.DialogType.ok_only, title, msg, "OK", null));
    }

    private void doShowIdAuthenticationErrorDialog(String title, String msg) {

        // Not cancelable, so the user must press one of the two buttons, each of which drives the
        // next step through the listener methods below.
        CustomDialogFragment dialog = CustomDialogFragment.newInstance(CommonUtility.DialogType.ok_and_cancel, title, msg, "OK", "再登録");
        dialog.setCallbackListener(LaunchActivity.this);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "");
    }

    public void doShowDialog(CustomDialogFragment dialog) {

        CLog.d("");

        dialog.show(getSupportFragmentManager(), "");

    }


    /*
     * LocalBroadcastManager経由で通信結果を通知し、
     * Broadcast受信側で各API通信後の画面遷移処理を行う。
     */
    public void doSendBroadcast(Bundle bundle) {
        CLog.d("");

        // The Bundle travels as a single extra, which mApiReceiver reads back with
        // getBundleExtra("bundle").
        Intent intent = new Intent(LAU_ACTION_CONNECTION_END);
        intent.putExtra("bundle", bundle);
        // sendBroadcast returns false when no receiver matched the action; the value is only
        // logged.
        Boolean result = LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // debug用ログ
        CLog.d("mApiReceiverが" + (mApiReceiver == null ? "nullです" : "存在します"));
        CLog.d("sendBroadcast result is " + (result ? "true" : "false"));
    }

    // API通信結果BroadcastReceiver
    private BroadcastReceiver mApiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CLog.d("通信結果BroadcastReceiverがコールされました");

            // The Bundle built by the API object, or the synthetic one from doGetIdAuthentication,
            // passed through onApiFinish.
            Bundle bundle = intent.getBundleExtra("bundle");
            String api_type = bundle.getString("api_type");
            String code = "";
            String errorTitle = "";
            String errorMsg = "";

            // APIタイプから各API個別処理
            CommonUtility.APIType type = CommonUtility.convertToAPIType(api_type);
            switch(type) {
                case TOS:
                    CLog.d("利用規約取得API結果処理を行います");

                    // 利用規約のバージョンと内容を取得する
                    String agreement_ver = bundle.getString("agreement_ver", "");
                    String agreement_content = bundle.getString("agreement_content", "");

                    // An empty version or content is treated as failure; the indicator is hidden
                    // before the dialog so the dialog is not blocked by the guard view.
                    if(agreement_ver.isEmpty() || agreement_content.isEmpty()) {

                        // 利用規約情報が取得できない場合はエラーダイアログを表示
                        doIndicatorDisplayManagement(View.GONE);

                        errorTitle = bundle.getString("errorTitle", "エラー");
                        errorMsg = bundle.getString("errorMsg", "通信が行えませんでした。");
                        code = bundle.getString("code", "");

                        String errorDetailMsg = "";

                        // Only two codes add a detail string; any other code leaves the detail
                        // empty and the dialog shows the message and code alone.
                        if(code.equals("77777777")) {
                            errorDetailMsg = getString(R.string.dialog_detail_maintenance);
                        } else if(code.equals("data_error")){
                            errorDetailMsg = getString(R.string.dialog_detail_data_error);
                        }

                        doShowDefaultDialog(errorTitle, errorMsg + "\n" + errorDetailMsg + "\r\ncode:" + code);

                        break;
                    }

                    // 利用規約画面に遷移
                    if(comm.getNavigationActivity() != null) {
                        // Finishes an existing NavigationActivity so the one started below is the
                        // only instance.
                        CLog.d("NavigationActivityが存在するので削除します");
                        comm.getNavigationActivity().finish();
                    }

                    // A non-empty stored agreement version equal to the server's version means the
                    // terms were already accepted, so the flow skips the terms screen and asks for
                    // home information.
                    if(comm.getAgreementVer() != null && !comm.getAgreementVer().equals("") && comm.getAgreementVer().equals(agreement_ver)) {
                        // 同意済の規約と同じバージョンなのでホーム情報を取得する
                        doGetHomeInformation();
                    } else {
                        Intent tosIntent = new Intent(getApplication(), NavigationActivity.class);
                        CLog.d(String.valueOf(TOSFragment.class));
                        tosIntent.putExtra("next_fragment_type", String.valueOf(TOSFragment.class));
                        tosIntent.putExtra("tos_version", agreement_ver);
                        tosIntent.putExtra("tos_content", agreement_content);

                        startActivity(tosIntent);

                        // Cancels the timeout before finishing, so it cannot later hide views and
                        // set Destroy on behalf of a finished screen.
                        if(indicatorHandler != null) {
                            CLog.d("NavigationActivityに遷移するのでindicatorHandlerをremoveします");
                            indicatorHandler.removeCallbacksAndMessages(null);
                        }

                        finish();
                    }

                    break;
                case Home:
                    CLog.d("ホーム情報取得API結果処理を行います");

                    // ホーム情報取得結果処理
                    String information_message = bundle.getString("information_message");
                    // Each value defaults to an empty string when absent, except the information
                    // message, which may be null.
                    String home_type = bundle.getString("transition_type", "");
                    String home_destination = bundle.getString("transition_destination", "");
                    String home_color = bundle.getString("text_color", "");
                    String home_version = bundle.getString("app_version", "");
                    String home_app_destination = bundle.getString("app_destination", "");

                    // ホーム画面に遷移
                    Intent in = new Intent(getApplication(), NavigationActivity.class);
                    // The fragment is chosen by passing the class's string form, which
                    // NavigationActivity reads as "next_fragment_type".
                    in.putExtra("next_fragment_type", String.valueOf(HomeFragment.class));
                    in.putExtra("home_content", information_message);
                    in.putExtra("home_type", home_type);
                    in.putExtra("home_destination", home_destination);
                    in.putExtra("home_color", home_color);
                    in.putExtra("home_version", home_version);
                    in.putExtra("home_app_destination", home_app_destination);

                    startActivity(in);

                    if (indicatorHandler != null) {
                        CLog.d("NavigationActivityに遷移するのでindicatorHandlerをremoveします");
                        indicatorHandler.removeCallbacksAndMessages(null);
                    }

                    // Finishing removes the launch screen from the back stack after the home
                    // screen starts.
                    finish();
                    break;
                case IdAuth:
                    CLog.d("カメラID登録API結果処理を行います");
                    code = bundle.getString("code", "");
                    errorTitle = bundle.getString("errorTitle", "エラー");
                    errorMsg = bundle.getString("errorMsg", "カメラIDを登録できません");
                    // On success the indicator stays visible, since the terms call started next
                    // shows it again and restarts its timeout.
                    if (!code.equals("0")) {
                        doIndicatorDisplayManagement(View.GONE);
                    }
                    doProcessingIdAuthenticationResult(code, errorTitle, errorMsg);
                    break;
                // Returning here ends the method; the default branch only breaks, with the same
                // outcome.
                case Unknown:
                    CLog.e("APIを特定できないので処理継続できません");
                    return;
                default:
                    break;
            }
        }
    };

    // アニメーション開始処理
    @Override
    public void onAnimationStart(final Animation animation) {
        // With fade listeners chained, the counter moves 0→1 (background shown), 1→2 (egg shown),
        // 2→3 (touch image shown); each end starts the next fade. At 3 a fade-out starts, its
        // start drops the counter to 2, and its end fades the touch image in again, so the touch
        // image blinks without end.
        switch(animationCounter) {
            case 0:
                backgroundView.setVisibility(View.VISIBLE);
                animationCounter++;
                break;
            case 1:
                eggImageView.setVisibility(View.VISIBLE);
                animationCounter++;
                break;
            case 2:
                touchStartImageView.setVisibility(View.VISIBLE);
                animationCounter++;
                break;
            case 3:
                // 透明アニメーションに切り替えたのでカウンターを切り替える
                animationCounter--;
                break;
            default:
                break;
        }
    }

    @Override
    public void onAnimationEnd(final Animation animation) {

        CLog.d("");
        // Read after onAnimationStart already advanced it, so value 1 means the background fade
        // just ended and the egg comes next.
        switch(animationCounter) {
            case 1:
                doFadeIn(eggImageView);
                break;
            case 2:
                doFadeIn(touchStartImageView);
                break;
            case 3:
                doFadeOut(touchStartImageView);
                break;
            default:
                break;
        }
    }

    /**
     * Each animation runs once, so this is not expected to be called.
     */
    @Override
    public void onAnimationRepeat(final Animation animation) {

    }

    // フェードイン処理用関数
    private void doFadeIn(final View view) {

        CLog.d("");

        AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(1500);            // アニメーションの時間を設定(1.5s)
        // Keeps the final alpha after the animation ends, so a faded-in view stays shown and a
        // faded-out one stays hidden.
        animation.setFillAfter(true);
        // The activity as listener is what chains the fades through animationCounter.
        animation.setAnimationListener(this);

        view.startAnimation(animation);
    }

    // フェードアウト処理用関数
    private void doFadeOut(final View view) {

        CLog.d("");

        // Mirror of doFadeIn: same duration, fill-after and listener, reversing the alpha range.
        AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
        animation.setDuration(1500);          // アニメーションの時間を設定(1.5s)
        animation.setFillAfter(true);
        animation.setAnimationListener(this);

        view.startAnimation(animation);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view consumes reach here, so the guard view blocks this while
        // the indicator shows. A release clears the link values and scheme flag, making the tap a
        // plain launch before the terms check.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            CLog.d("");

            // カスタムURLの実行を解除する
            comm.doInitCustomURLValue(false);
            comm.setShemeFlg(false);

            doGetTermOfService();
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onPositiveButtonClicked(CustomDialogFragment dialog, CommonUtility.DialogType type, CommonUtility.CheckboxType checkType, String dialogMessage) {

        // The dialog message ends with "code:" plus the code, so a substring test on these four
        // codes tells a registration-error dialog apart and stops any further step.
        CLog.d("ポジティブボタンが押下されました【タイトル："+dialogMessage+"】");

        // カスタムURLの登録エラーの場合、次の処理をキャンセルする
        if(dialogMessage.contains("10002002")
           || dialogMessage.contains("10002003")
           || dialogMessage.contains("10002101")
           || dialogMessage.contains("10002102")) {
            return;
        }

        // Setting "0" makes a later doGetIdAuthentication skip registration; the flow continues to
        // the terms check without retrying.
        comm.updateFlag = "0";
        doGetTermOfService();

    }

    @Override
    public void onNegativeButtonClicked(CustomDialogFragment dialog, CommonUtility.DialogType type, CommonUtility.CheckboxType checkType, String dialogMessage) {

        CLog.d("ネガティブボタンが押下されました【タイトル："+dialogMessage+"】");

        if(dialogMessage.contains("10002002")
           || dialogMessage.contains("10002003")
           || dialogMessage.contains("10002101")
           || dialogMessage.contains("10002102")){
            return;
        }

        // Retries registration with the same parsed camera ID and update flag.
        doGetIdAuthentication();
    }

    @Override
    public void onDismiss(CustomDialogFragment dialog, String dialogMessage) {
        // Dismissal has no effect; the next step is driven only by the button callbacks.
        CLog.d("onDismissが呼ばれました");
    }

    // 以下ストア関連処理
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        CLog.d("onActivityResult call");

        // Only results for Constants.MY_REQUEST_CODE are examined, and every result code is only
        // logged.
        if(requestCode == Constants.MY_REQUEST_CODE) {
            switch(resultCode) {
                case RESULT_OK :
                    CLog.d("RESULT_OK");
                    break;
                case RESULT_CANCELED:
                    CLog.d("RESULT_CANCELED");
                    CLog.d("Update flow failed! Result code: " + resultCode);
                    break;
                default :
                    // 不明な resultCode
                    CLog.e("不明な結果");
                    CLog.d("Update flow failed! Result code: " + resultCode);
                    break;
            }
        }
    }

    /*
     * custom url scheme
     */
    private void doCheckCustomURLScheme(){

        CLog.d("");

        // onResume calls this on every resume, so the launch intent's data is parsed again each
        // time the activity comes back to the foreground.
        Uri uri = getIntent().getData();

        // スキームが「hadacameraapp」か、ホスト名が指定ドメインを含む場合のみカスタムURLとして起動
        if(uri == null ||
                !(uri.getScheme().equals("hadacameraapp") || isHostInDomain(uri.getHost(), "vendor-site.example") || isHostInDomain(uri.getHost(), "check-site.example"))){
            // カスタムURLではない
            comm.forciblyReturnURL = comm.getPermanentForciblyReturnURL();

            // For a plain launch, a persisted return URL is opened with ACTION_VIEW; if starting
            // it throws, for example when no app handles the URL, the error is logged and the
            // launch screen stays.
            if(!comm.getForciblyReturnURL().isEmpty()) {

                CLog.d("LA: 強制リターンURLの値が有るのでURL先に遷移させます");

                Uri forciblyUri = Uri.parse(comm.getForciblyReturnURL());

                Intent returnIntent = new Intent(Intent.ACTION_VIEW, forciblyUri);
                try {
                    startActivity(returnIntent);

                } catch (Exception e) {
                    CLog.d("LA: 強制リターンURLで遷移出来ません");
                }
            }else{
                CLog.d("LA: 強制リターンURLの値が無いので通常処理を行います");

            }

            // Returns before any link values are cleared, so the fields on CommonUtility keep
            // their earlier values for a plain launch.
            return;
        }

        CLog.d(uri.toString());

        // Clears earlier link values before filling them from this URI.
        comm.doInitCustomURLValue(false);

        // ホスト・カメラ情報を取得
        String host;
        String cameraId;

        // For the custom scheme the host is the command; for an https link the last path segment
        // plays that role, so a link whose path ends in "/skinshoot" behaves like a custom-scheme
        // link with host "skinshoot".
        if(uri.getScheme().equals("hadacameraapp")) {
            // スキーマがカスタムURLスキーマ
            CLog.d("");

            // アプリ起動の最上位ホストを取得する
            host = uri.getHost();
        } else {
            // スキーマがHTTPS
            CLog.d("");

            // パスの最後のセグメントをホストとして扱う
            host = uri.getLastPathSegment();
        }

        // 共通処理
        {
            // Read from the same query in both link forms.
            cameraId = uri.getQueryParameter("camera_id");

            // A missing command or camera_id stops the flow with an error dialog, before any field
            // is assigned and before the scheme flag is set.
            if(host == null || cameraId == null) {
                // スキーマ・カメラIDどちらかがNull、終了
                CLog.e("schemeかcameraIDが取得できませんでした。");

                // エラーメッセージ
                doShowDefaultDialog(getString(R.string.dialog_title_custom_url_error), getString(R.string.dialog_detail_custom_url_error));

                return;
            }

            try {
                // 「暗号化カメラID_Base64エンコードされた値」の形式を復号する
                String splitCam[] = cameraId.split("_");
                // The value is expected as two parts joined by "_": the second is Base64-decoded
                // into a string, which decrypt receives with the first part. Missing parts or bad
                // Base64 throw, and the catch leaves tempCameraId unset by this block.
                byte[] decord = Base64.decode(splitCam[1], Base64.DEFAULT);
                String newCrypto = new String(decord);
                comm.tempCameraId = CameraEncryptionAES.decrypt(splitCam[0], newCrypto);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // その他、指定項目の割り当て
            comm.scheme = uri.getScheme();                  // スキーマ名
            // Any value other than "1" leads doGetIdAuthentication to pass false; "0" skips
            // registration entirely.
            comm.updateFlag = uri.getQueryParameter("camera_update");        // カメラIDアップデートフラグ(0:更新しない、1:更新する)
            // An absent flag is treated as "0", so registration is skipped unless the link asks
            // for it.
            if(comm.updateFlag == null) comm.updateFlag = "0";    // 取得できない場合は更新しない

            // 性別
            comm.gender = uri.getQueryParameter("gender");
            // Absent optional fields become empty strings so later code can use them without null
            // checks.
            if(comm.gender == null)
                comm.gender = "";

            // 年齢
            comm.age = uri.getQueryParameter("age");
            if(comm.age == null)
                comm.age = "";

            // カメラ撮影場所
            comm.skinPlace = uri.getQueryParameter("skin_place");
            if (comm.skinPlace == null) comm.skinPlace = "";

            comm.serviceFlag = uri.getQueryParameter("service_flag");// サービスフラグ
            // Only an absent service_flag gets "H"; an empty value in the query is kept as empty.
            if(comm.serviceFlag == null) {
                // 取得できない場合は「H」のサービスフラグを格納
                comm.serviceFlag = "H";
            }

            comm.serviceName = uri.getQueryParameter("service_name");// サービス名
            if(comm.serviceName == null) comm.serviceName = "";

            // 「URL|URL|URL」形式の分割処理はdoSplitURLメソッドで行う
            String returnUrl = uri.getQueryParameter("return_url");
            // Without return_url all three URLs are cleared in memory, but the persisted return
            // URL is left as it was.
            if(returnUrl == null) {
                comm.returnUrl = "";
                comm.transitionURL = "";
                comm.forciblyReturnURL = "";
            } else {
                doSplitURL(returnUrl);
            }

            comm.memo = uri.getQueryParameter("memo");           // メモ
            if(comm.memo == null) comm.memo = "";

            // 備考１[レディコード|店舗コード]
            comm.remarks1 = uri.getQueryParameter("remarks1");
            CLog.d("comm.remarks1 is: "+comm.remarks1);
            // A limit of -1 keeps empty trailing parts: "A|" gives readyCode "A" and storeCode "",
            // while "A" alone leaves storeCode unset by this method.
            if (comm.remarks1 != null) {

                // "|" は正規表現上の特殊文字(OR の意味)なので回避するためバックスラッシュ付き
                String[] remarks1_params = comm.remarks1.split("\\|", -1);

                for (int i = 0; i < remarks1_params.length; i++) {
                    switch (i) {
                        case 0:
                            comm.readyCode = remarks1_params[i];
                            break;
                        case 1:
                            comm.storeCode = remarks1_params[i];
                            break;
                        default:
                            // 未指定
                            CLog.d("未指定の値です - index: " + i + ", 値: " + remarks1_params[i]);
                            break;
                    }
                }

                CLog.d("\nレディコード: " + comm.readyCode + "\n店舗コード: " + comm.storeCode);
            } else {
                comm.remarks1 = "";
            }

            // 備考欄２
            comm.remarks2 = uri.getQueryParameter("remarks2");
            if(comm.remarks2 == null) comm.remarks2 = "";

            // 備考欄３
            comm.remarks3 = uri.getQueryParameter("remarks3");
            // A value in which multibyteCheck finds a full-width character aborts the whole link:
            // error dialog, values cleared, scheme flag cleared, and no registration.
            if(comm.remarks3 == null) comm.remarks3 = "";
            else {
                // 全角が含まれている場合は処理を行わない
                boolean mbFlag = CommonUtility.multibyteCheck(comm.remarks3);
                if(mbFlag) {
                    CLog.d("備考3の値に全角が含まれています:" + comm.remarks3);

                    doShowDefaultDialog(getString(R.string.dialog_title_custom_url_error), getString(R.string.dialog_detail_multibyte_rem3_error));

                    comm.doInitCustomURLValue(false);
                    comm.setShemeFlg(false);
                    return;
                }
            }
            // Also reached when remarks3 was absent and is now an empty string.
            CLog.d("全角が含まれていない(半角英数のみ)のため、通常処理に流します:" + comm.remarks3);

            // 備考欄４(「キー:値」を「|」で区切った形式)
            comm.remarks4 = uri.getQueryParameter("remarks4");
            // Entries must be exactly "key:value". For example "rt:123|sm:2" sets supportNumber
            // "123" and shootingMode "2", "a:b:c" splits into three parts and is skipped, and
            // "rt:" stores an empty support number.
            if (comm.remarks4 != null) {

                String[] remarks4_params;
                remarks4_params = comm.remarks4.split("\\|", -1);        // "|" は正規表現上の特殊文字(OR の意味)なので回避するための指定

                for (String param : remarks4_params) {
                    String keyValue[] = param.split(":", -1);
                    if(keyValue.length != 2) {
                        // キーと値の組でなければ格納しない
                        continue;
                    }

                    // Unknown keys are logged and ignored; a repeated key keeps the last value.
                    switch (keyValue[0]) {
                        case "rt": // サポートに使う番号
                            comm.supportNumber = keyValue[1];
                            CLog.d("サポート番号を格納しました" + " Key: " + keyValue[0] + ", Value: " + comm.supportNumber);
                            break;
                        case "sm":// 撮影モード
                            comm.shootingMode = keyValue[1];
                            CLog.d("撮影モードを格納しました" + " Key: " + keyValue[0] + ", Value: " + comm.shootingMode);
                            break;
                        case "smv": // 撮影方法ボタンの表示非表示フラグ
                            comm.isHiddenForShootingMethod = keyValue[1];
                            CLog.d("撮影方法ボタン表示非表示フラグ格納しました" + " Key: " + keyValue[0] + ", Value: " + comm.isHiddenForShootingMethod);
                            break;
                        default:
                            // 未指定
                            CLog.d("未指定の値です - Key: " + keyValue[0] + ", Value: " + keyValue[1]);
                            break;
                    }
                }
            } else {
                comm.remarks4 = "";
            }

            // 備考欄５　
            comm.remarks5 = uri.getQueryParameter("remarks5");
            // Same full-width rule as remarks3; it runs after remarks1 to remarks4 have already
            // been stored on CommonUtility.
            if(comm.remarks5 == null) comm.remarks5 = "";
            else {

                // 全角が含まれている場合は処理を行わない
                boolean mbFlag = CommonUtility.multibyteCheck(comm.remarks5);
                // Failing here also clears the values stored above through doInitCustomURLValue.
                if(mbFlag) {
                    CLog.d("備考5の値に全角が含まれています:" + comm.remarks5);

                    doShowDefaultDialog(getString(R.string.dialog_title_custom_url_error), getString(R.string.dialog_detail_multibyte_rem5_error));

                    comm.doInitCustomURLValue(false);
                    comm.setShemeFlg(false);
                    return;
                }
            }
            CLog.d("備考5に全角が含まれていない(半角英数のみ)のため、通常処理に流します:" + comm.remarks5);

            // Logs every parsed value, including the fields split from remarks1 and remarks4.
            CLog.d("----- スキーマ受信値 -----");
            CLog.d("scheme: " + comm.scheme);
            CLog.d("tempCameraId: " + comm.tempCameraId);
            CLog.d("updateFlag: " + comm.updateFlag);
            CLog.d("gender: " + comm.gender);
            CLog.d("age: " + comm.age);
            CLog.d("skinPlace: " + comm.skinPlace);
            CLog.d("serviceFlag: " + comm.serviceFlag);
            CLog.d("serviceName: " + comm.serviceName);
            CLog.d("returnUrl: " + comm.returnUrl);
            CLog.d("transitionURL: " + comm.transitionURL);
            CLog.d("memo: " + comm.memo);
            CLog.d("remarks1: " + comm.remarks1);
            CLog.d("remarks2: " + comm.remarks2);
            CLog.d("remarks3: " + comm.remarks3);
            CLog.d("remarks4: " + comm.remarks4);
            CLog.d("remarks5: " + comm.remarks5);
            CLog.d("forciblyReturnURL: " + comm.forciblyReturnURL);
            // 分割した値
            CLog.d("readyCode: " + comm.readyCode);
            CLog.d("storeCode: " + comm.storeCode);
            CLog.d("supportNumber: " + comm.supportNumber);
            CLog.d("shootingMode: " + comm.shootingMode);
            CLog.d("isHiddenForShootingMethod: " + comm.isHiddenForShootingMethod);
            CLog.d("--------------------------");

            // スキーマ起動フラグを立てる
            comm.setShemeFlg(true);

            // カメラID登録通信
            switch (host) {
                // Only "skinshoot" starts registration; any other host has already set the scheme
                // flag and falls through to the return-URL handling below.
                case "skinshoot":
                    // LA自動遷移を行わない
                    CLog.d("LA: スキーマ起動の為、自動遷移させません");
                    doGetIdAuthentication();
                    return;
            }
    }

        // スキーマ起動でなければ強制リターンURLを起動する
        comm.forciblyReturnURL = comm.getPermanentForciblyReturnURL();

        // Reached only by a valid link whose command is not "skinshoot".
        if(!comm.getForciblyReturnURL().isEmpty()) {

            CLog.d("LA: 強制リターンURLの値が有るのでURL先に遷移させます");

            // The URL may have been persisted during this same call by doSplitURL, or by an
            // earlier launch.
            Uri forciblyUri = Uri.parse(comm.getForciblyReturnURL());

            Intent returnIntent = new Intent(Intent.ACTION_VIEW, forciblyUri);
            try {
                // A failure to start the view intent is logged and the launch screen stays.
                startActivity(returnIntent);

            } catch (Exception e) {
                CLog.d("LA: 強制リターンURLで遷移出来ません");
            }
        }else{
            CLog.d("LA: 強制リターンURLの値が無いので通常処理を行います");

        }

    }

    // ホスト名が指定ドメインそのもの、またはそのサブドメインかを判定する
    private static boolean isHostInDomain(String host, String domain) {
        // The dot prefix stops look-alike hosts: with domain "example.org", "a.example.org" and
        // "example.org" match, "badexample.org" does not, and a null host returns false.
        return host != null && (host.equals(domain) || host.endsWith("." + domain));
    }

        // 置換文字 | で分割された複数URL値を格納する処理
        private void doSplitURL(String url_params) {

            String[] return_url_params;
            // Up to three "|"-separated parts, in the fixed order: return URL, transition URL,
            // forced return URL; -1 keeps empty parts so positions are not shifted.
            return_url_params = url_params.split("\\|", -1);

            for (int i = 0; i < return_url_params.length; i++) {
                switch (i) {
                    case 0:
                        comm.returnUrl = return_url_params[i].contains("://") || return_url_params[i].contains(":/") ? return_url_params[i] : "";
                        break;
                    case 1:
                        // Same test as the return URL; a part that fails becomes "".
                        comm.transitionURL = return_url_params[i].contains("://") || return_url_params[i].contains(":/") ? return_url_params[i] : "";
                        break;
                    case 2:
                        // 以後の起動で自動的に開くため、連携元ドメインのhttpsのURLのみ受け付ける
                        Uri forciblyUri = Uri.parse(return_url_params[i]);
                        // The third part is kept only with scheme https and a host on one of the
                        // two accepted domains; an http URL, or one on another host, becomes "".
                        comm.forciblyReturnURL = "https".equals(forciblyUri.getScheme()) && (isHostInDomain(forciblyUri.getHost(), "vendor-site.example") || isHostInDomain(forciblyUri.getHost(), "check-site.example")) ? return_url_params[i] : "";
                        // マスター領域に保存する
                        comm.setPermanentForciblyReturnURL(comm.forciblyReturnURL);
                        break;
                    default:
                        // 未指定
                        CLog.d("未指定のURLです - index: " + i + ", URL: " + return_url_params[i]);
                        break;
                }

            }

            // Parts beyond the third were logged and dropped in the loop above.
            CLog.d("\n戻りURL: " + comm.returnUrl + "\n遷移指定URL: " + comm.transitionURL + "\n強制リターンURL: " + comm.forciblyReturnURL);
        }

}
