/*
 * Requests the home-screen notice from the server and hands the outcome to a HomeCallback as a
 * Bundle. The setters supply a CommonUtility, Activity, Context and callback, and they must all be
 * called before dispatchHome. dispatchHome picks the base URL, then builds a POST carrying device
 * and app details and runs it on a CommonAsyncTask. The task's success, failure and parse-error
 * hooks all end in doCallback. The shared comm.isApiCancel flag lets only the first outcome of a
 * request carry data; later ones deliver null. doCallback delivers on a new thread once the UI
 * stops denying operations.
 */
package jp.co.evvilor.hadacamera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class API_HomeInformation {
    /**
     * Shared utility that supplies the URL override, the debug switch and the uiid, and holds the
     * isApiCancel flag that this class and the task callbacks both read and write.
     */
    private CommonUtility comm;
    private Activity activity;
    private Context mContext;
    private HomeCallback callback;
    /**
     * Kept as a field so the anonymous callback's preExecute can reach its own task; it is
     * assigned before execute, so the field is set by the time preExecute runs.
     */
    private CommonAsyncTask homeInformationTask;

    /**
     * Starts one request and returns at once. The result always arrives later through doCallback,
     * even when building the request throws.
     */
    public void dispatchHome() {
        CLog.d("\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0now HomeAPI\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0");
        try {
            String apiUrl;
            if(!comm.remarks3.isEmpty()) {
                if(comm.remarks3.startsWith("/",comm.remarks3.length() - 1)) {
                    apiUrl = comm.remarks3 + "Hadacamera/COMM_HomeInformation";
                } else {
                    apiUrl = comm.remarks3 + "/Hadacamera/COMM_HomeInformation";
                }
                CLog.d("★★★★★★★★備考3使用");
            } else {
                String protocal;
                // Without an override, isDebugMode chooses between the staging and production
                // bases.
                if(comm.isDebugMode) {
                    protocal = "https://stg.service.example/api/";
                } else {
                    protocal = "https://service.example/api/";
                }
                apiUrl = protocal.concat("Hadacamera/COMM_HomeInformation");
                CLog.d("★★★★★★★★デフォルトURLを使用");
            }
            CLog.d("★★★★★★★★使用するURL：" + apiUrl);

            // Cleared before execute so the first outcome of this request gets past the guards in
            // onSuccess and onFailure.
            comm.isApiCancel = false;
            homeInformationTask = new CommonAsyncTask(new CommonAsyncTask.AsyncCallback() {
                @Override
                public void preExecute() {
                    // The body carries uiid, the app version name, the OS release prefixed with
                    // android_ (for example android_13), and the device model.
                    homeInformationTask.setProtocol("POST");
                    homeInformationTask.addText("uiid", comm.getUiid());
                    // アプリバージョン
                    homeInformationTask.addText("app_ver", comm.doGetAppVersionName(mContext));
                    // OSバージョン
                    homeInformationTask.addText("os_ver", "android_" + Build.VERSION.RELEASE);
                    // デバイス名
                    homeInformationTask.addText("model_type", Build.MODEL);
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // A null body, or an outcome arriving after one was already handled, delivers
                    // null; a null bundle reaches the receiver without an api_type tag.
                    if (jsonObject == null || comm.isApiCancel) {
                        doCallback(null);
                        return;
                    }
                    // Marks the request as handled, so any later callback from the task takes the
                    // null path.
                    comm.isApiCancel = true;
                    CLog.d(jsonObject.toString());
                    Bundle bundle = new Bundle();
                    try {
                        String code = jsonObject.getString("status");
                        bundle.putString("code", code);
                        // Only status "0" counts as success. The bundle then holds code plus the
                        // four data strings, and getString throws JSONException if any of them is
                        // absent.
                        if(code.equals("0")) {
                            CLog.d("ホーム情報取得成功");
                            JSONObject data = jsonObject.getJSONObject("data");
                            bundle.putString("information_message", data.getString("information_message"));
                            bundle.putString("transition_type", data.getString("transition_type"));
                            bundle.putString("transition_destination", data.getString("transition_destination"));
                            bundle.putString("text_color", data.getString("text_color"));
                            // The update fields are optional and are copied only when both are
                            // present, so the receiver sees both of them or neither.
                            if(data.has("app_version") && data.has("app_destination")) {
                                bundle.putString("app_version", data.getString("app_version"));
                                bundle.putString("app_destination", data.getString("app_destination"));
                            }
                            doCallback(bundle);
                        } else {
                            // コードが0以外の場合、エラーメッセージを表示する
                            comm.isApiCancel = false;
                            String errorTitle = jsonObject.getString("error_title");
                            String errorMsg = jsonObject.getString("error_msg");
                            // isApiCancel was reset just above so onFailure's guard lets this
                            // through; the server's error_msg then becomes part of the notice
                            // text.
                            onFailure(new Exception("temporary exception throw"), code, errorTitle, errorMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Any missing key lands here with local error text and an empty code. The
                        // flag is cleared again so onFailure builds the fallback notice instead of
                        // returning null.
                        comm.isApiCancel = false;
                        Resources res = activity.getResources();
                        onFailure(e, "", res.getString(R.string.dialog_title_server_comm_error), res.getString(R.string.dialog_detail_json_parse_error));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Other runtime errors are handled the same way but get the
                        // processing-error text.
                        comm.isApiCancel = false;
                        Resources res = activity.getResources();
                        onFailure(e, "", res.getString(R.string.dialog_title_server_comm_error), res.getString(R.string.dialog_detail_process_error));
                    }
                }

                @Override
                public void onFailure(Exception e, String code, String title, String msg) {
                    CLog.d("ホーム情報取得失敗");
                    String bodyText;
                    // Guard against a second outcome for the same request; it reaches the receiver
                    // as null.
                    if(comm.isApiCancel) {
                        CLog.e("失敗のガード処理にはいりました");
                        doCallback(null);
                        return;
                    }

                    comm.isApiCancel = true;
                    if(!msg.isEmpty()) {
                        bodyText = "お知らせを取得できませんでした。\n".concat(msg);
                    } else {
                        bodyText = "お知らせを取得できませんでした。";
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("information_message", bodyText);
                    doCallback(bundle);
                }

                @Override
                public void onParseError(Exception e) {
                    Resources res = activity.getResources();
                    onFailure(new Exception("temporary exception throw"), "",
                            res.getString(R.string.dialog_title_communication_error),
                            res.getString(R.string.dialog_detail_parse_error));
                }

                @Override
                public void getAuthorization(String authorization) {}
            }, "");
            // Timeout and activity are set on the task after construction but before execute
            // starts the request.
            homeInformationTask.setTimeOut(Constants.API_TIMEOUT);
            homeInformationTask.setActivity(activity);
            homeInformationTask.execute(apiUrl);
        } catch (Exception e) {
            e.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("information_message", "お知らせを取得できませんでした。");
            doCallback(bundle);
        }
    }

    /**
     * Starts a fresh thread that spins until comm.getUiOperation() is no longer Deny. It then tags
     * a non-null bundle with the Home api_type and calls the callback on that background thread,
     * so a receiver that touches views has to post its work to the UI thread.
     */
    private void doCallback(final Bundle bundle) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (comm.getUiOperation() == CommonUtility.UiOperationType.Deny) {}
                if(bundle != null) {
                    bundle.putString("api_type", CommonUtility.APIType.Home.getType());
                }
                callback.onApiFinish(bundle);
            }
        }).start();
    }
    public void setCallback(HomeCallback homeCallback) {
        this.callback = homeCallback;
    }

    /**
     * mContext is used only to read the app version name in preExecute.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * The activity supplies resource strings for the error text and is handed to the task.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setCommonUtility(CommonUtility comm) {
        this.comm = comm;
    }

    /** HomeAPIのコールバックを行うインターフェース **/
    public interface HomeCallback {
        /**
         * @param bundle key = code : ステータスコード
         *               key = app_version : 最新のバージョン
         *               key = app_destination : アプリの遷移先
         *               key = information_message : ホーム情報
         *               key = transition_type : 遷移種別
         *               key = transition_destination : 遷移先
         *               key = text_color : 文字色
         */
        void onApiFinish(Bundle bundle);
    }
}
