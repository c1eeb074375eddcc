/*
 * Holds the values received through the custom URL scheme, the API objects currently in flight and
 * references to the launch and navigation activities, and offers helpers that store settings in
 * one private SharedPreferences file, plus static utilities for files, bitmaps, QR codes, the
 * clipboard and input checks. Received values live in plain fields. doInitCustomURLValue resets
 * them, restoring remarks3 and remarks5 from their stored copies when asked, and
 * doCheckServiceValues writes them to the log. The API fields work as a busy flag:
 * isAPICanBeExecuted is true only while all seven are null, so doInitAPIInstance has to run before
 * the next request. Each enum maps string codes to constants and falls back to a default on
 * unknown input.
 */
package jp.co.evvilor.hadacamera;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.galnevel.usb.client.VideoUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Extends Application, so it can call getSharedPreferences, getResources and the Context constants
 * such as MODE_PRIVATE and CLIPBOARD_SERVICE directly on itself.
 */
public class CommonUtility extends Application {
    boolean isDebugMode = false;

    /** ---------- 受信値 ---------- */
    String scheme = "";
    /**
     * When this is non-empty, getCameraId(false) returns it instead of the stored camera ID.
     */
    String tempCameraId="";
    /**
     * Default "0", restored to the same value by doInitCustomURLValue.
     */
    String updateFlag = "0";
    String gender = "";
    String age = "";
    String skinPlace = "";
    /**
     * Defaults to "H" both here and in doInitCustomURLValue, so change the two together.
     */
    String serviceFlag = "H";
    String serviceName = "";
    String returnUrl = "";
    String transitionURL = "";
    String memo = "";
    String remarks1 = "";
    String remarks2 = "";
    String remarks3 = "";
    String remarks4 = "";
    String remarks5 = "";
    /**
     * doInitCustomURLValue does not reset this field, so it keeps its value across a reset. A
     * separate stored copy is handled by setPermanentForciblyReturnURL.
     */
    String forciblyReturnURL = "";
    String readyCode = "";
    String storeCode = "";
    String supportNumber = "";  //サポートコード
    String shootingMode = "";
    String isHiddenForShootingMethod = "";
    /**
     * Starts as null, unlike the other received values, and no method here resets it. Callers of
     * getNativeUVCGammaValue must handle null.
     */
    String nativeUVCGammaValue = null;
    public String getScheme() { return scheme; }
    public String getUpdateFlag() {
        return updateFlag;
    }
    public String getGender() {
        return gender;
    }
    public String getAge() {
        return age;
    }
    public String getSkinPlace() {
        return skinPlace;
    }
    public String getServiceFlag() {
        return serviceFlag;
    }
    public String getReturnUrl() {
        return returnUrl;
    }
    public String getTransitionURL() { return transitionURL; }
    public String getServiceName() {
        return serviceName;
    }
    public String getMemo() {
        return memo;
    }
    public String getRemarks1() {
        return remarks1;
    }
    public String getRemarks2() {
        return remarks2;
    }
    public String getRemarks3() {
        return remarks3;
    }
    public String getRemarks4() { return remarks4; }
    public String getRemarks5() { return remarks5; }
    public String getForciblyReturnURL() { return forciblyReturnURL; }
    public String getNativeUVCGammaValue() { return nativeUVCGammaValue; }
    /** ---------- 受信値 ---------- */

    /** Ui 形 */
    public enum UiOperationType {
        /**
         * These codes are what setUiOperation writes to preferences and what
         * convertToUiOperationType reads back.
         */
        Allow("isAllow"),
        Deny("isDeny"),
        Destroy("isDestroy");

        private final String type;

        UiOperationType(final String uiOperationType) {
            type = uiOperationType;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Scans the constants for a case-sensitive match on the code. Null or an unknown string gives
     * Allow, so "isDeny" maps to Deny but "isdeny" maps to Allow.
     */
    public static UiOperationType convertToUiOperationType(String type){
        for(UiOperationType uiOperationType: UiOperationType.values()){
            if(uiOperationType.getType().equals(type)) return uiOperationType;
        }
        return UiOperationType.Allow;
    }

    /** Dialog 形 */
    public enum DialogType{
        ok_only("ok_only"),
        ok_and_cancel("ok_and_cancel"),
        /**
         * Its code is the empty string, so convertToDialogType("") returns check_box rather than
         * the ok_only fallback.
         */
        check_box(""),
        pw_textfield("pw_textfield");

        private final String type;

        DialogType(final String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Null or an unknown code falls back to ok_only; "ok_and_cancel" maps to ok_and_cancel.
     */
    public static DialogType convertToDialogType(String type){
        for(DialogType dialogType: DialogType.values()){
            if(dialogType.getType().equals(type)) return dialogType;
        }
        return DialogType.ok_only;
    }

    /** チェックボタン形 */
    public enum CheckboxType{
        Unknown("unknown_checkbox"),
        Install("install_checkbox"),
        Show("show_checkbox"),
        WebApp("web_app_checkbox");

        private final String type;

        CheckboxType(final String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Both "unknown_checkbox" and any code that matches no constant, null included, give Unknown.
     */
    public static CheckboxType convertToCheckboxType(String type){
        for(CheckboxType checkboxType: CheckboxType.values()){
            if(checkboxType.getType().equals(type)) return checkboxType;
        }

        return CheckboxType.Unknown;
    }

    /** API形 */
    public enum APIType{
        Home("Home_Information"),
        IdAuth("ID_Authentication"),
        IdInfo("ID_Information"),
        Judge("Judge_And_Send"),
        Time("Notice_Time"),
        TOS("Term_Of_Service"),
        Uvc("Uvc_Property"),
        Unknown("Unknown_API");

        private final String type;

        APIType(final String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Maps the API name string to its constant, for example "Notice_Time" to Time. Anything else
     * gives Unknown.
     */
    public static APIType convertToAPIType(String type){
        for(APIType apiType: APIType.values()){
            if(apiType.getType().equals(type)) return apiType;
        }

        return APIType.Unknown;
    }

    /** API 関連 */
    // それぞれのAPIクラス
    public API_HomeInformation home;
    public API_IdAuthentication idAuth;
    public API_IdInformation idInfo;
    public API_JudgeAndSend send;
    public API_NoticeTime time;
    public API_TermOfService tos;
    public API_UvcProperties uvc;
    public boolean isApiCancel = false;

    /**
     * Returns false at the first non-null API field. For example, with only tos set, it stops at
     * the tos check. A finished request must be cleared through doInitAPIInstance, or every later
     * check keeps returning false.
     */
    public boolean isAPICanBeExecuted(){
        if(home != null) return false;
        if(idAuth != null) return false;
        if(idInfo != null) return false;
        if(send != null) return false;
        if(time != null) return false;
        if(tos != null) return false;
        if(uvc != null) return false;

        return true;
    }

    // それぞれのAPIインスタンスの初期化
    public void doInitAPIInstance(){
        // Nulling all seven references makes isAPICanBeExecuted return true again. isApiCancel is
        // not changed here.
        CLog.d("APIインスタンスを初期化します");
        home = null;
        idAuth = null;
        idInfo = null;
        send = null;
        time = null;
        tos = null;
        uvc = null;
    }

    // 最後のタップ時間
    private long lastActionTime=0;
    /**
     * Written by isTapAllowed on every call, so setting it by hand moves the start of the tap
     * guard window.
     */
    public void setLastActionTime(long time){ lastActionTime = time; }
    public long getLastActionTime(){ return lastActionTime; }

    /** 画面・スキーム関連 */
    private LaunchActivity launchActivity = null;
    private NavigationActivity navigationActivity = null;
    private boolean shemeFlg = false;
    public LaunchActivity getLaunchActivity() {
        return launchActivity;
    }
    public void setLaunchActivity(LaunchActivity launchActivity) {
        this.launchActivity = launchActivity;
    }
    public NavigationActivity getNavigationActivity() {
        return navigationActivity;
    }
    public void setNavigationActivity(NavigationActivity navigationActivity) {
        this.navigationActivity = navigationActivity;
    }
    public boolean isShemeFlg() {
        return shemeFlg;
    }
    public void setShemeFlg(boolean shemeFlg) {
        this.shemeFlg = shemeFlg;
    }

    /** カスタム URL値 最初化 */
    public void doInitCustomURLValue(boolean isRemarks5InitFlg) {
        // Sets each received value back to its field default. remarks3 changes only on the false
        // branch, so with isRemarks5InitFlg true it keeps its current value. forciblyReturnURL and
        // nativeUVCGammaValue are never touched here.
        CLog.d("");
        scheme = "";
        tempCameraId="";
        updateFlag = "0";
        gender = "";
        age = "";
        skinPlace = "";
        serviceFlag = "H";
        serviceName = "";
        returnUrl = "";
        transitionURL = "";
        memo = "";
        remarks1 = "";
        remarks2 = "";
        remarks4 = "";
        // True clears remarks5 both in memory and in storage. False reloads remarks5 and remarks3
        // from preferences, or blanks them when no copy was saved.
        if (isRemarks5InitFlg) {
            remarks5 = "";
            // Putting a null string into SharedPreferences removes the key, so
            // getPermanentRemarks5 returns null afterwards.
            setPermanentRemarks5(null);
            CLog.d("　　　　　　　　　　永続保存したドメインも削除します");
        }else{
            if(getPermanentRemarks5() != null) {
                remarks5 = getPermanentRemarks5();
                CLog.d("　　　　　　　　　　備考5の以前永続保存したドメインが存在するので再格納します："+remarks5);
            }else{
                remarks5 = "";
                CLog.d("　　　　　　　　　　備考5の以前永続保存したドメインは存在しないので初期化します");
            }

            if(getPermanentRemarks3() != null) {
                remarks3 = getPermanentRemarks3();
                CLog.d("　　　　　　　　　　備考3の以前永続保存したドメインが存在するので再格納します："+remarks3);
            }else{
                remarks3 = "";
                CLog.d("　　　　　　　　　　備考3の以前永続保存したドメインは存在しないので初期化します");
            }
        }
        readyCode = "";
        storeCode = "";
        supportNumber = "";
        shootingMode= "";
        isHiddenForShootingMethod = "";
    }

    /** サービス値をログとして出力 */
    public void doCheckServiceValues(){
        // The log covers every received field except nativeUVCGammaValue.
        CLog.d("---------- サービス受信値 ----------");
        CLog.d("scheme： "+scheme);
        CLog.d("tempCameraId： "+tempCameraId);
        CLog.d("updateFlag： "+updateFlag);
        CLog.d("gender： "+gender);
        CLog.d("age： "+age);
        CLog.d("skinPlace： "+skinPlace);
        CLog.d("serviceFlag： "+serviceFlag);
        CLog.d("serviceName： "+serviceName);
        CLog.d("returnUrl： "+returnUrl);
        CLog.d("transitionURL： "+transitionURL);
        CLog.d("memo： "+memo);
        CLog.d("remarks1： "+remarks1);
        CLog.d("remarks2： "+remarks2);
        CLog.d("remarks3： "+remarks3);
        CLog.d("remarks4： "+remarks4);
        CLog.d("remarks5： "+remarks5);
        CLog.d("forciblyReturnURL： "+forciblyReturnURL);
        CLog.d("readyCode： "+readyCode);
        CLog.d("storeCode： "+storeCode);
        CLog.d("supportNumber： "+supportNumber);
        CLog.d("shootingMode： "+shootingMode);
        CLog.d("isHiddenForShootingMethod： "+isHiddenForShootingMethod);
        CLog.d("---------- サービス受信値 ----------");
    }

    /** 永続値 */
    // AppEnv プリファレンス
    private SharedPreferences getAppEnvPref() {
        // Every stored value in this class shares this one private file, "pref_app_env". Each
        // getter and setter fetches it again rather than caching it.
        return getSharedPreferences("pref_app_env", MODE_PRIVATE);
    }

    // 永続値：規約
    public void setAgreement(String agreement) {
        // A null argument is ignored, so the stored agreement can't be erased through this setter.
        // apply updates memory at once and writes to disk later, so getAgreement sees the new
        // value immediately.
        if (agreement != null) {
            getAppEnvPref().edit()
                    .putString("agreement", agreement)
                    .apply();
        }
    }

    public String getAgreement() {
        return getAppEnvPref().getString("agreement", null);
    }

    // 永続値：規約Content
    public void setAgreementContent(String agreementContent) {
        // Like setAgreement, a null argument leaves the stored content as it is.
        if (agreementContent != null) {
            getAppEnvPref().edit()
                    .putString("agreement_content", agreementContent)
                    .apply();
        }
    }

    public String getAgreementContent() {
        return getAppEnvPref().getString("agreement_content", null);
    }

    // 永続値：規約バージョン
    public void setAgreementVer(String agreementVer) {
        // A null argument is ignored, so a stored version can only be replaced, never cleared,
        // here.
        if (agreementVer != null) {
            getAppEnvPref().edit()
                    .putString("agreement_ver", agreementVer)
                    .apply();
        }
    }

    public String getAgreementVer() {
        return getAppEnvPref().getString("agreement_ver", null);
    }

    // 永続値：カメラID
    public String getCameraId(boolean isSend) {
        // Null if no camera ID has ever been stored.
        String cameId = getAppEnvPref().getString("camera_id", null);
        if (!isSend) { // isSend時はテンポラリは利用しない（永続のみ利用する）
            // Example: tempCameraId "ab12" and stored "XY9" give "ab12" when isSend is false and
            // "XY9" when it is true. The temporary value is not upper-cased.
            if(this.tempCameraId != null && !this.tempCameraId.isEmpty()) {
                CLog.d("tempCameraIdを返します");
                return this.tempCameraId;
            }
        }
        CLog.d("cameraIDを返します");
        return cameId;
    }

    public void setCameraId(String cameraId) {
        if (cameraId != null) {
            // Stored upper-cased, so "ab12" is saved and later returned as "AB12".
            getAppEnvPref().edit()
                    .putString("camera_id", cameraId.toUpperCase())
                    .apply();
        }
    }

    // 永続値：UIID
    public String getUiid() {
        SharedPreferences pref = getAppEnvPref();
        String uiid = pref.getString("uiid", null);
        if (uiid == null) { // 未作成なら作る
            // A random UUID with its hyphens removed and upper-cased gives 32 hex characters. It
            // is saved on first use, so later calls return the same value.
            uiid = UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
            pref.edit()
                    .putString("uiid", uiid)
                    .apply();
        }
        return uiid;
    }

    // 永続値：UVCカメラ有無
    public void setCheckUvcCamera(String cekcUvcCamera) {
        // Null is ignored; the flag is kept as a string, not a boolean.
        if (cekcUvcCamera != null) {
            getAppEnvPref().edit()
                    .putString("check_uvc_camera", cekcUvcCamera)
                    .apply();
        }
    }

    public String getCheckUvcCamera() {
        return getAppEnvPref().getString("check_uvc_camera", null);
    }

    // 永続値：画面回転情報
    public void setScreenRotationInfo(int rotationInfo) {
        // Takes an int, so there is no null case. The value is any ActivityInfo orientation
        // constant the caller chooses.
        getAppEnvPref().edit()
                .putInt("screen_rotation_info", rotationInfo)
                .apply();
    }

    public int getScreenRotationInfo() {
        // Defaults to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT when nothing has been stored.
        return getAppEnvPref().getInt("screen_rotation_info", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // 永続値：UI操作
    public void setUiOperation(UiOperationType uiOperation) {
        // uiOperation must not be null, because getType is called on it.
        getAppEnvPref().edit()
                .putString("ui_operation", uiOperation.getType())
                .apply();
    }

    public UiOperationType getUiOperation() {
        // With nothing stored, the default is Allow's code, so this returns Allow. An unrecognised
        // stored code also yields Allow.
        return convertToUiOperationType(getAppEnvPref().getString("ui_operation", UiOperationType.Allow.getType()));
    }

    // 永続値：備考3
    public void setPermanentRemarks3(String remarks3) {
        // Unlike setAgreement there is no null check. Passing null removes the key, and
        // doInitCustomURLValue then blanks remarks3.
        getAppEnvPref().edit()
                .putString("remarks_3", remarks3)
                .apply();
    }

    public String getPermanentRemarks3(){
        return getAppEnvPref().getString("remarks_3", null);
    }

    // 永続値：備考5
    public void setPermanentRemarks5(String remarks5) {
        // Passing null removes the stored key, which is how doInitCustomURLValue clears it.
        getAppEnvPref().edit()
                .putString("remarks_5", remarks5)
                .apply();
    }

    public String getPermanentRemarks5(){
        return getAppEnvPref().getString("remarks_5", null);
    }

    // 永続値：タイムアウト返却先
    public void setPermanentForciblyReturnURL(String returnUrl) {
        getAppEnvPref().edit()
                .putString("forciblyReturnURL", returnUrl)
                .apply();
    }

    public String getPermanentForciblyReturnURL(){
        // Defaults to the empty string rather than null, unlike the other stored strings.
        return getAppEnvPref().getString("forciblyReturnURL", "");
    }

    /** アプリ関連 */
    // アプリケーション名称取得
    public static String getApplicationName(Context context) {
        // Reads the label from this package's ApplicationInfo. It returns "" if the package can't
        // be found.
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (final PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // アプリケーションのバージョンコードを取得
    public int doGetAppVersionCode(Context context) {
        // Returns 0 when the package info can't be read.
        CLog.d("");
        PackageManager packageManager = context.getPackageManager();
        int version = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    // アプリケーションのバージョン名を取得
    public String doGetAppVersionName(Context context) {
        CLog.d("");

        PackageManager packageManager = context.getPackageManager();
        // Stays "" when the package lookup fails.
        String appVersionName = "";

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            appVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionName;
    }

    // スマートフォンの向きを取得
    public Boolean doGetOrientation() {
        // True only for ORIENTATION_PORTRAIT. Landscape and undefined both give false.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    // 肌カメラデバイス接続確認
    public Object[] doCheckHadacameraDevice(Context context) {
        // Returns a three-element array that callers read by position: [0] the error message (""
        // on success), [1] the device list and [2] the index of the matching device, or -1 when
        // there is none.
        CLog.d("");

        String errMsg = "";
        int deviceNumber = -1;

        ArrayList<VideoUtilities.DeviceInfo> devices = VideoUtilities.getVideoDevices(context, true);
        if (devices.isEmpty()) {
            errMsg = "USBデバイスが接続されていません";
        } else {
            boolean isExistDevice = false;
            for (int index = 0; index < devices.size(); index++) {
                VideoUtilities.DeviceInfo device = devices.get(index);
                // Matches a fixed vendor and product ID. The loop does not break, so when several
                // devices match, the last index wins: for [other, match, match] the result is 2.
                if (device.vid == 1211 && device.pid == 1352) {
                    isExistDevice = true;
                    deviceNumber = index;
                }
            }
            if (!isExistDevice) {
                errMsg = "接続されているものに肌カメラはありません";
            } else {
                CLog.d("肌カメラが接続されています");
            }
        }

        return new Object[]{errMsg, devices, deviceNumber};
    }

    // 2次元コード作成
    public static Bitmap doCreateQrCode(String url, int width, int height) {
        // Returns null when ZXing fails to encode the text. width and height are the bitmap size
        // in pixels.
        CLog.d("2次元コードを作成します");
        Bitmap bmp = null;

        BarcodeEncoder encoder = new BarcodeEncoder();

        try {
            bmp = encoder.encodeBitmap(url, BarcodeFormat.QR_CODE, width, height);
        } catch (WriterException e) {
            CLog.e(e.getMessage());
        }

        return bmp;
    }

    // 画像byte変換
    public byte[] doConvertByte(Bitmap bmp, int quality) {
        // quality is the JPEG quality passed to Bitmap.compress, which expects 0 to 100. bmp must
        // not be null.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // ここでBMPから圧縮済みのJPEGフォーマットにしている
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        // バイトデータを取り出す→これでBMPからJPEGへの変換は終わり
        return baos.toByteArray();
    }

    // 画像変換
    public static Bitmap doConvertBitmap(byte[] byteArray){
        Bitmap bmp = null;

        try {
            // decodeByteArray returns null for data it can't decode. A null byteArray fails on
            // .length before decoding starts.
            bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        } catch (OutOfMemoryError e){
            // メモリ不足時は null を返す
        }

        return bmp;
    }

    // クリップボードに保存
    public static boolean doSaveToClipBoard(Context context, String text){
        CLog.d("クリップボードに保存します");

        boolean fResult = false;
        // Returns false only when the clipboard service is unavailable; otherwise the text
        // replaces the current primary clip.
        ClipboardManager clipMan = (ClipboardManager)context.getSystemService(CLIPBOARD_SERVICE);
        if (clipMan != null) {
            // The clip label is left empty; only the text is used.
            ClipData clipDate = ClipData.newPlainText("", text);
            clipMan.setPrimaryClip(clipDate);
            fResult = true;
        }

        return fResult;
    }

    // ファイル書き込み
    public static boolean doWriteFile(Activity activity, String filename, byte[] data) {
        // MODE_PRIVATE replaces any existing file of that name in the app's internal storage.
        // try-with-resources closes the underlying stream.
        try (final FileOutputStream outputStream = activity.openFileOutput(filename, Activity.MODE_PRIVATE)) {
            BufferedOutputStream bos = new BufferedOutputStream(outputStream);
            bos.write(data, 0, data.length);
            // The flush pushes buffered bytes into the file stream before try-with-resources
            // closes it. The wrapper itself is never closed, so without this flush the data could
            // be lost.
            bos.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    // ファイル読み込み
    public static byte[] doReadFile(Activity activity, String filename, int size) {
        // The caller supplies the expected length. The returned array is always size bytes long,
        // and any bytes the single read call did not fill stay zero. It returns null when the file
        // is missing or reading fails.
        byte[] buf = new byte[size];
        try (final FileInputStream inputStream = activity.openFileInput(filename)) {
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            bis.read(buf);
            return buf;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // ファイル削除
    public static boolean doDeleteFile(Activity activity, String filename) {
        // Returns false when no file of that name exists or it could not be deleted.
        return activity.deleteFile(filename);
    }

    // タイムアウト値取得
    public static long doGetTimeOutValue(Fragment fragment) {
        // The UVC camera fragment gets a fixed 10000. Every other fragment, and null too since
        // instanceof is false for null, gets Constants.API_TIMEOUT.
        if(fragment instanceof UvcCameraFragment) {
            return 10000;
        } else {
            return Constants.API_TIMEOUT;
        }
    }

    // 画面が常時タップされないように制約
    public boolean isTapAllowed() {
        // The time is recorded even when a tap is rejected, so steady tapping keeps pushing the
        // window forward. With guard G, taps at t and t+G-1 make the second one fail, and a third
        // at t+G also fails because it is measured from t+G-1.
        long curtime = System.currentTimeMillis();
        boolean res = (curtime - getLastActionTime()) >= Constants.TAP_GUARD_TIME;
        setLastActionTime(curtime);

        return res;
    }

    // キーボードを隠す
    public static void doHideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token selects the keyboard to hide, so the view should be attached to
        // a window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // 半角英大文字、数字
    public static boolean isUpperAlphaAndNumbernumeric(String str) {
        // Accepts one or more ASCII letters of either case or digits, anchored at both ends. An
        // empty string fails and null throws.
        String regex = "^[0-9a-zA-Z]+$";
        return Pattern.matches(regex, str);
    }

    /**
    * マルチバイトが含まれているかチェック
    * @param s チェック対象
    * @return 存在結果<BR>
    * true：マルチバイト文字が存在する場合。<BR>
    * false：マルチバイト文字が存在しない場合。
    */
    public static boolean multibyteCheck(String s){
        // getBytes uses the platform default charset, UTF-8 on Android. Each non-ASCII character
        // then takes more than one byte: "ab" gives 2 bytes for 2 chars (false), while "aé" gives
        // 3 bytes for 2 chars (true).
        byte byte_s[] = s.getBytes();
        int length = byte_s.length;
        if(length != s.length()){
            return true;
        }
        return false;
    }

}
