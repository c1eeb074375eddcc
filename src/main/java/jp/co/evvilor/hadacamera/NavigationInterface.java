package jp.co.evvilor.hadacamera;

import android.os.Bundle;

import jp.co.evvilor.hadacamera.api.HanteiPicSendRequest;

/**
 * <b>ナビゲーションインターフェイス</b>
 */
public interface NavigationInterface {
    //操作先Fragmentのメソッド
    // 内部処理
    /** 指定された画面へ切り替えの指示を出します。
     * @param pNextFragmentType Fragment名
     */
    void doSwitchFragment(String pNextFragmentType);
    /** 前画面へ戻る指示を出します。
     * @param pFragmentTag Fragment名
     */
    void doReturnFragment(String pFragmentTag, Bundle pBundle);
    /**
     * Back stack names are compared by suffix against class names, for example in
     * IdRegisterFragment.
     */
    String doGetPreviousBackStackName();
    void doShowDialog(CustomDialogFragment customDialogFragment);
    void doShowToast(String message, boolean isLong);
    void doShowOssList();
    /**
     * The shared CommonUtility that the fragments use for UI operation state, tap permission,
     * camera ID and service values.
     */
    CommonUtility getComm();

    // API通信
    /** ID情報取得
     * @param pQrcodeStr カメラID
     */
    void doGetIdInformation(String pQrcodeStr);
    /** ID認証
     * @param pQrcodeStr カメラID
     */
    void doGetIdAuthentication(String pQrcodeStr);
    /** UVCサービス情報取得
     */
    void doGetUvcProperties();
    /** 利用規約取得
     */
    void doGetTermOfService();
    /** お知らせ時間取得
     */
    void doGetNoticeTime(boolean isClick);
    /** 判定＆画像送信
     */
    void doGetJudgeAndSend(HanteiPicSendRequest pHanteiPicSendRequest);
    /** ホーム情報取得
     */
    void doGetHomeInformation();
    // Fragment間共通
    /** IDの認証完了後に呼び出される
     */
    void doIdAuthenticationReturn(String resultCode, String dialogTitle, String dialogDetail);
}
