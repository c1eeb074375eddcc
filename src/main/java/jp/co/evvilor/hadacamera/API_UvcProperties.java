/*
 * Requests image settings (brightness, contrast, hue, gamma, exposure and others) from a server
 * over POST, optionally with a mode query, and delivers them to an UvcPropertiesCallback as a
 * Bundle. After setCommonUtility, setActivity and setCallback, dispatchUvcProperties builds the
 * URL, clears the shared comm.isApiCancel flag and starts a CommonAsyncTask. Its onSuccess copies
 * twenty string values, in one set prefixed kime and one prefixed shimi. A non-zero status or a
 * parse error goes instead to onFailure, which builds an error Bundle. Each result passes through
 * doCallback, which waits on a new thread until the UI no longer denies operations before calling
 * onApiFinish.
 */
package jp.co.evvilor.hadacamera;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UVCデバイスの画像プロパティ情報を扱うクラスです。<br>
 * コールバックをセットして{@link API_UvcProperties#dispatchUvcProperties(String)}で処理する事により、コールバックメソッド内で処理結果が取得できます。<br>
 * 処理結果をBundleオブジェクトでコールバックで取得します。<br>
 */
public class API_UvcProperties {
    /**
     * UVCデバイスの画像プロパティ取得用Tasc
     */
    private CommonAsyncTask getPropertiesTask;
    /**
     * 共通で利用する情報とメソッド集
     */
    private CommonUtility comm;
    /**
     * Used for resource strings in the error Bundles and passed to the task, so it must be set
     * before dispatchUvcProperties.
     */
    private Activity activity;
    /**
     * 通信結果のコールバックメソッド案
     */
    private UvcPropertiesCallback callback;

    /**
     * UVCデバイスの画像プロパティ情報取得処理の際に呼び出されるメソッドです。<br>
     * サーバーへUVCデバイスの画像プロパティ情報の取得を目的としたHTTPリクエストを送信し、そのレスポンスから取得した画像プロパティ情報をコールバックで渡します。<br>
     * コールバックは、{@link UvcPropertiesCallback#onApiFinish} で取得できます。<br>
     *
     * @param shootingMode リクエストに「mode」として付与する値。空なら付与しない
     */
    public void dispatchUvcProperties(String shootingMode) {
        CLog.d("■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■now UVCPrptyAPI■■■■■■■■■■■■■■■■■■■■■");
        try {
            // URL生成
            String url;
            // The base is chosen as for the terms-of-service request: a non-empty remarks3 wins,
            // and only its last character decides whether a "/" is inserted. So "a" and "a/" both
            // give "a/Hadacamera/COMM_ShootingParameters".
            if (!comm.remarks3.isEmpty()) {
                // 備考3(remarks3)に値がある場合
                if (comm.remarks3.startsWith("/", (comm.remarks3.length() - 1))) {
                    // 末尾が「/」ならそのままパスを連結する
                    url = comm.remarks3 + "Hadacamera/COMM_ShootingParameters";
                } else {
                    // 末尾が「/」でないなら「/」を挟んで連結する
                    url = comm.remarks3 + "/Hadacamera/COMM_ShootingParameters";
                }
                CLog.d("★★★★★★★★備考3使用");
            } else {
                // 備考3が空の場合はデフォルトのURLを使う
                if (comm.isDebugMode) {
                    // テスト環境に接続
                    url = "https://stg.service.example/LoungeApi/" + "Hadacamera/COMM_ShootingParameters";
                } else {
                    // With remarks3 empty, isDebugMode selects the test base instead of the
                    // production one.
                    url = "https://service.example/LoungeApi/" + "Hadacamera/COMM_ShootingParameters";
                }
                CLog.d("★★★★★★★★デフォルトURL使用");
            }
            // An empty id adds nothing, while "abc" gives "...COMM_ShootingParameters?mode=abc".
            // The value is appended exactly as given. A null shootingMode throws and is reported as
            // "data_error".
            url += ((shootingMode.isEmpty()) ? "" : "?mode=" + shootingMode);
            CLog.d("★★★★★★★★使用するURL：" + url);

            // Clearing the flag before the task starts lets the first handler call deliver a full
            // result. comm.isApiCancel is the same field API_TermOfService sets and clears.
            comm.isApiCancel = false;
            getPropertiesTask = new CommonAsyncTask(new CommonAsyncTask.AsyncCallback() {
                @Override
                public void preExecute() {
                    // preExecute runs before the request, so the task sends POST even though mode
                    // travels in the query string.
                    getPropertiesTask.setProtocol("POST");
                }

                @Override
                public void onFailure(Exception error, String code, String errorTitle, String errorMsg) {
                    CLog.d("UVCデバイスプロパティ取得失敗");
                    // A set flag means a result was already delivered, so only a null Bundle
                    // follows. onSuccess clears the flag before forwarding a server error so that
                    // the error reaches the else branch.
                    if (comm.isApiCancel) {
                        //  既に処理済みの場合は結果なしで通知する
                        doCallback(null);
                    } else {
                        //  処理済みのフラグを立てる
                        comm.isApiCancel = true;

                        // 画面側のonApiFinish内でcode、errorTitle、errorMsgを利用する為、Nullならばエラーコードを投げる
                        if(code==null){
                            code = "data_error";     // 「code」がNullの場合は「data_error」扱いにする
                        }
                        // There is no saved fallback here: every first failure sends code,
                        // errorTitle and errorMsg, and an empty code from the parse paths is kept
                        // as "".
                        Bundle data = new Bundle();
                        data.putString("code", code);
                        data.putString("errorTitle", errorTitle);
                        data.putString("errorMsg", errorMsg);
                        doCallback(data);
                    }
                }

                @Override
                public void onSuccess(JSONObject json) {
                    CLog.d("onSuccessが呼ばれました");
                    // A null json, or a result already sent, ends in a null Bundle. Otherwise the
                    // flag is set first, so later handler calls are ignored.
                    if (json != null && !comm.isApiCancel) {
                        comm.isApiCancel = true;
                        try {
                            Bundle data = new Bundle();
                            String status = json.getString("status");
                            data.putString("code", status);
                            // Only status "0" counts as success, and the Bundle sent then carries
                            // code "0". For other statuses this Bundle is dropped and onFailure
                            // builds its own.
                            if (status.equals("0")) {
                                CLog.d("UVCデバイスプロパティ取得成功");

                                // All twenty values are read with getString before any is put into
                                // the Bundle, so one missing key throws JSONException and no
                                // parameter reaches the callback. getString turns a number into
                                // text, so a value of 5 arrives as "5".
                                JSONObject rootData = json.getJSONObject("data");
                                // レスポンスから各撮影パラメータを取得
                                String kimeBrightnessValue      = rootData.getString("kime_brightness_value");
                                String shimiBrightnessValue     = rootData.getString("shimi_brightness_value");
                                String kimeContrastValue          = rootData.getString("kime_contrast_value");
                                String shimiContrastValue         = rootData.getString("shimi_contrast_value");
                                String kimeHueValue               = rootData.getString("kime_hue_value");
                                String shimiHueValue              = rootData.getString("shimi_hue_value");
                                String kimeSaturationValue        = rootData.getString("kime_saturation_value");
                                String shimiSaturationValue       = rootData.getString("shimi_saturation_value");
                                String kimeSharpnessValue         = rootData.getString("kime_sharpness_value");
                                String shimiSharpnessValue        = rootData.getString("shimi_sharpness_value");
                                String kimeGammaValue             = rootData.getString("kime_gamma_value");
                                String shimiGammaValue            = rootData.getString("shimi_gamma_value");
                                String kimeExposureTimeValue      = rootData.getString("kime_exposure_time_value");
                                String shimiExposureTimeValue     = rootData.getString("shimi_exposure_time_value");
                                String kimeExposureGainStep       = rootData.getString("kime_exposure_gain_step");
                                String shimiExposureGainStep      = rootData.getString("shimi_exposure_gain_step");
                                String kimeBrightnessStep         = rootData.getString("kime_brightness_step");
                                String shimiBrightnessStep        = rootData.getString("shimi_brightness_step");
                                String kimeExposureValue          = rootData.getString("kime_exposure_value");
                                String shimiExposureValue         = rootData.getString("shimi_exposure_value");
                                CLog.d("UVCプロパティ取得結果"
                                        +"\nkimeBrightness: "+ kimeBrightnessValue
                                        +"\nshimiBrightness: "+ shimiBrightnessValue
                                        +"\nkimeContrast: "+ kimeContrastValue
                                        +"\nshimiContrast: "+ shimiContrastValue
                                        +"\nkimeHue: "+ kimeHueValue
                                        +"\nshimiHue: "+ shimiHueValue
                                        +"\nkimeSaturation: "+ kimeSaturationValue
                                        +"\nshimiSaturation: "+ shimiSaturationValue
                                        +"\nkimeSharpness: "+ kimeSharpnessValue
                                        +"\nshimiSharpness: "+ shimiSharpnessValue
                                        +"\nkimeGamma: "+ kimeGammaValue
                                        +"\nshimiGamma: "+ shimiGammaValue
                                        +"\nkimeExposureTime: "+ kimeExposureTimeValue
                                        +"\nshimiExposureTime: "+ shimiExposureTimeValue
                                        +"\nkimeExposureGainStep: "+ kimeExposureGainStep
                                        +"\nshimiExposureGainStep: "+ shimiExposureGainStep
                                        +"\nkimeBrightnessStep: "+ kimeBrightnessStep
                                        +"\nshimiBrightnessStep: "+ shimiBrightnessStep
                                        +"\nkimeExposureValue: "+ kimeExposureValue
                                        +"\nshimiExposureValue: "+ shimiExposureValue
                                );
                                // Bundle keys reuse the JSON key names, so a receiver reads
                                // getString("kime_gamma_value") for the kime gamma. Values stay
                                // strings, and any numeric parsing is left to the receiver.
                                data.putString("kime_brightness_value", kimeBrightnessValue);
                                data.putString("shimi_brightness_value", shimiBrightnessValue);
                                data.putString("kime_contrast_value", kimeContrastValue);
                                data.putString("shimi_contrast_value", shimiContrastValue);
                                data.putString("kime_hue_value", kimeHueValue);
                                data.putString("shimi_hue_value", shimiHueValue);
                                data.putString("kime_saturation_value", kimeSaturationValue);
                                data.putString("shimi_saturation_value", shimiSaturationValue);
                                data.putString("kime_sharpness_value", kimeSharpnessValue);
                                data.putString("shimi_sharpness_value", shimiSharpnessValue);
                                data.putString("kime_gamma_value", kimeGammaValue);
                                data.putString("shimi_gamma_value", shimiGammaValue);
                                data.putString("kime_exposure_time_value", kimeExposureTimeValue);
                                data.putString("shimi_exposure_time_value", shimiExposureTimeValue);
                                data.putString("kime_exposure_gain_step", kimeExposureGainStep);
                                data.putString("shimi_exposure_gain_step", shimiExposureGainStep);
                                data.putString("kime_brightness_step", kimeBrightnessStep);
                                data.putString("shimi_brightness_step", shimiBrightnessStep);
                                data.putString("kime_exposure_value", kimeExposureValue);
                                data.putString("shimi_exposure_value", shimiExposureValue);
                                // The success Bundle holds code "0" and the twenty parameter keys;
                                // doCallback then adds "api_type".
                                doCallback(data);
                            } else {
                                // Clearing the flag before calling onFailure is required: with the
                                // flag still set, onFailure would send a null Bundle instead of
                                // the server's status, error_title and error_msg.
                                comm.isApiCancel = false;
                                String errorTitle = json.getString("error_title") ;
                                String errorMsg = json.getString("error_msg");
                                onFailure(new Exception("temporary exception throw"), status, errorTitle, errorMsg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            comm.isApiCancel = false;
                            // JSON problems reach onFailure with code "" and a title and message
                            // taken from resources. The flag is cleared for the same reason as for
                            // a non-zero status.
                            onFailure(e, "", activity.getResources().getString(R.string.dialog_title_server_comm_error), activity.getResources().getString(R.string.dialog_detail_json_parse_error));
                        } catch (Exception e) {
                            e.printStackTrace();
                            comm.isApiCancel = false;
                            // Other exceptions take the same route, but with the process-error
                            // message.
                            onFailure(e, "", activity.getResources().getString(R.string.dialog_title_server_comm_error), activity.getResources().getString(R.string.dialog_detail_process_error));
                        }
                    } else {
                        doCallback(null);
                    }
                }

                @Override
                public void onParseError(Exception e) {
                    CLog.d("onParseErrorが呼ばれました");
                    // Calls onFailure with the flag as it stands, so a parse error gives an error
                    // Bundle only when no result was sent yet.
                    onFailure(e,"", activity.getResources().getString(R.string.dialog_title_communication_error), activity.getResources().getString(R.string.dialog_detail_parse_error));
                }

                @Override
                public void getAuthorization(String authorization) {
                }
            }, "");
            // The timeout and Activity must be set on the task before execute(url) starts it.
            getPropertiesTask.setTimeOut(Constants.API_TIMEOUT);
            getPropertiesTask.setActivity(activity);
            getPropertiesTask.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
            CLog.d("Exceptionが呼ばれました");

            // Errors raised before the task starts, such as a null shootingMode, are reported with
            // code "data_error" and leave isApiCancel unchanged.
            Bundle data = new Bundle();
            String errorTitle = activity.getResources().getString(R.string.dialog_title_communication_error);
            String errorMsg = activity.getResources().getString(R.string.dialog_detail_process_error);
            data.putString("code", "data_error");
            data.putString("errorTitle", errorTitle);
            data.putString("errorMsg", errorMsg);
            doCallback(data);
        }
    }

    /**
     * 画像プロパティ取得処理の処理結果をコールバックで通知するメソッドです。<br>
     * コールバックに渡されるBundle型オブジェクトにはキーが設定されており、そのキーを元に各種データが取得できます。<br>
     * 各種キーは「code」と各画像プロパティのキー(「kime_brightness_value」等)
     * である為、それぞれのキーからgetStringで取得して下さい。<br>
     *
     * @param bundle API処理結果を含むBuldleオブジェクト。
     */
    private void doCallback(final Bundle bundle) {
        // 通信APIからのコールバックの処理
        new Thread(new Runnable() {
            public void run() {
                // Busy-waits on this new thread while comm reports Deny, so delivery is held back
                // during that state. onApiFinish then runs on this thread, not on the main thread.
                while (comm.getUiOperation() == CommonUtility.UiOperationType.Deny) { }
                // Non-null results are tagged with APIType.Uvc under "api_type"; a null result is
                // passed on untagged.
                if(bundle != null) bundle.putString("api_type", CommonUtility.APIType.Uvc.getType());
                callback.onApiFinish(bundle);
            }
        }).start();
    }

    /**
     * {@link API_UvcProperties}のコールバックメソッドです。<br>
     */
    public interface UvcPropertiesCallback {
        /**
         * このメソッド内で{@link API_UvcProperties#dispatchUvcProperties(String)}の処理結果を取得できます。<br>
         * @param bundle 処理結果。
         */
        void onApiFinish(Bundle bundle);
    }

    /**
     * UVCデバイスの画像プロパティ取得APIのコールバックメソッドを設定します。
     * @param callback UVCデバイスの画像プロパティ取得APIのコールバックメソッド。
     */
    public void setCallback(UvcPropertiesCallback callback) {
        // Every dispatch path ends in callback.onApiFinish, so this must be set before
        // dispatchUvcProperties.
        this.callback = callback;
    }

    /**
     * 共通処理クラスを設定します。
     * @param comm 共通処理クラス。
     */
    public void setCommonUtility(CommonUtility comm) {
        // comm provides the base URL, the debug switch, the shared flag and the UI operation state
        // read here.
        this.comm = comm;
    }

    /**
     * Activityを設定します。
     * @param activity Activity
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
