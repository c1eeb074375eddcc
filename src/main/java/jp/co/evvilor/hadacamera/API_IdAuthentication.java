/*
 * Registers a camera serial against the current uiid on the server and reports the outcome to an
 * IdAuthenticationCallback as a Bundle. Once the setters supply a CommonUtility, Activity and
 * callback, authenticationId builds the URL. It then posts the serial, the uiid and a registration
 * flag through a CommonAsyncTask, and on success stores the serial through comm.setCameraId when
 * isUpdate is true. Success, failure and parse errors all end in doCallback, and the shared
 * comm.isApiCancel flag lets only the first outcome carry data. Error bundles carry a code,
 * defaulting to 99999999, plus a title and message.
 */
package jp.co.evvilor.hadacamera;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class API_IdAuthentication {

    private CommonUtility comm;
    /**
     * Kept as a field because the callback's preExecute refers to the task through it; it is
     * assigned before execute runs.
     */
    private CommonAsyncTask lensAuthenticationTask;
    private IdAuthenticationCallback callback;
    private Activity activity;

    /**
     * cameraId is sent as camera_serial. isUpdate does not change the request; it only decides
     * whether a successful registration is saved locally.
     */
    public void authenticationId(final String cameraId, final boolean isUpdate) {
        CLog.d("\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0now authenticationIDAPI\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0");
        try {
            String apiUrl;
            // Same base selection as the other API classes here: a non-empty remarks3 overrides
            // the base, with a slash added only when its last character is not already one.
            if(!comm.remarks3.isEmpty()) {
                if(comm.remarks3.startsWith("/",comm.remarks3.length() - 1)) {
                    apiUrl = comm.remarks3 + "Hadacamera/COMM_LensAuthentication";
                } else {
                    apiUrl = comm.remarks3 + "/Hadacamera/COMM_LensAuthentication";
                }
                CLog.d("★★★★★★★★備考3使用");
            } else {
                String protocal;
                if(comm.isDebugMode) {
                    protocal = "https://stg.service.example/api/";
                } else {
                    protocal = "https://service.example/api/";
                }
                apiUrl = protocal.concat("Hadacamera/COMM_LensAuthentication");
                CLog.d("★★★★★★★★デフォルトURLを使用");
            }
            CLog.d("★★★★★★★★使用するURL：" + apiUrl);

            // Cleared before execute so the first outcome of this request is not treated as a late
            // duplicate.
            comm.isApiCancel = false;
            lensAuthenticationTask = new CommonAsyncTask(new CommonAsyncTask.AsyncCallback() {
                @Override
                public void preExecute() {
                    lensAuthenticationTask.setProtocol("POST");
                    lensAuthenticationTask.addText("camera_serial", cameraId); // カメラシリアル
                    lensAuthenticationTask.addText("uiid", comm.getUiid()); // uiid
                    // regist_flag is always sent as 1.
                    lensAuthenticationTask.addText("regist_flag", "1"); // 登録フラグ
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // A null body or a late second outcome delivers null, which carries no code
                    // and no api_type.
                    if (jsonObject == null || comm.isApiCancel) {
                        doCallback(null);
                        return;
                    }
                    comm.isApiCancel = true;
                    Bundle bundle = new Bundle();
                    try {
                        String code = jsonObject.getString("status");
                        CLog.d(jsonObject.toString());
                        // code goes into the bundle before branching, so the success bundle holds
                        // code "0" and, after doCallback, api_type.
                        bundle.putString("code", code);
                        if(code.equals("0")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            String lensUsedFlag = data.getString("lens_used_flag");
                            // Only lens_used_flag values 0, 1 and 2 count as success. Any other
                            // value is thrown as a JSONException so it takes the same catch as a
                            // malformed response.
                            if(lensUsedFlag.equals("0") ||
                                    lensUsedFlag.equals("1") ||
                                    lensUsedFlag.equals("2")) {
                                CLog.d("ID認証(登録)成功");
                                CLog.d("更新フラグが" + (isUpdate? "trueなので永続保存を行います。":"falseなので永続保存を行いません。"));
                                // 更新フラグがtrueの場合のみカメラIDを保存する
                                if(isUpdate) {
                                    comm.setCameraId(cameraId);
                                }
                                doCallback(bundle);
                            } else {
                                CLog.e("lens_used_flagの値が異常です： " + lensUsedFlag);
                                throw new JSONException("lens_used_flag: " + lensUsedFlag);
                            }
                        } else {
                            // コードが0以外の場合、エラーメッセージを表示する
                            comm.isApiCancel = false;
                            String errorTitle = jsonObject.getString("error_title");
                            String errorMsg = jsonObject.getString("error_msg");
                            // The flag was reset just above so onFailure does not treat this as a
                            // duplicate; the server's own status code is passed through unchanged.
                            onFailure(new Exception("temporary exception throw"), code, errorTitle, errorMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A response missing status, data, lens_used_flag, error_title or
                        // error_msg, or with a lens_used_flag other than 0, 1 or 2, ends here
                        // with a local error text and an empty code.
                        comm.isApiCancel = false;
                        Resources res = activity.getResources();
                        onFailure(e, "", res.getString(R.string.dialog_title_server_comm_error), res.getString(R.string.dialog_detail_json_parse_error));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Errors other than JSONException get the processing-error text, again
                        // with an empty code.
                        comm.isApiCancel = false;
                        Resources res = activity.getResources();
                        onFailure(e, "", res.getString(R.string.dialog_title_server_comm_error), res.getString(R.string.dialog_detail_process_error));
                    }
                }

                @Override
                public void onFailure(Exception e, String code, String title, String msg) {
                    CLog.d("ID認証(登録)失敗 code:" + code);
                    if(comm.isApiCancel) {
                        doCallback(null);
                        return;
                    }
                    comm.isApiCancel = true;
                    if(code == null || code.isEmpty()) {
                        code = "99999999";
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("code", code);
                    bundle.putString("errorTitle", title);
                    bundle.putString("errorMsg", msg);
                    doCallback(bundle);
                }

                @Override
                public void onParseError(Exception e) {
                    Resources res = activity.getResources();
                    onFailure(e, "", res.getString(R.string.dialog_title_communication_error), res.getString(R.string.dialog_detail_parse_error));
                }

                @Override
                public void getAuthorization(String authorization) {}
            }, "");
            lensAuthenticationTask.setTimeOut(Constants.API_TIMEOUT);
            lensAuthenticationTask.setActivity(activity);
            lensAuthenticationTask.execute(apiUrl);
        } catch (Exception e) {
            // Builds the same bundle shape as onFailure, but directly and without the isApiCancel
            // guard, so the caller still gets code, title and message when the request could not
            // even start.
            e.printStackTrace();
            Bundle bundle = new Bundle();
            Resources res = activity.getResources();
            String title = res.getString(R.string.dialog_title_communication_error);
            String body = res.getString(R.string.dialog_detail_process_error);
            bundle.putString("code", "99999999");
            bundle.putString("errorTitle", title);
            bundle.putString("errorMsg", body);
            doCallback(bundle);
        }
    }

    /**
     * Spins on a new thread until comm.getUiOperation() stops returning Deny, then tags a non-null
     * bundle with the IdAuth api_type. The callback runs on that background thread, not the UI
     * thread.
     */
    private void doCallback(final Bundle bundle) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (comm.getUiOperation() == CommonUtility.UiOperationType.Deny) {}
                if(bundle != null) {
                    bundle.putString("api_type", CommonUtility.APIType.IdAuth.getType());
                }
                callback.onApiFinish(bundle);
            }
        }).start();
    }

    public void setCallback(IdAuthenticationCallback callback) {
        this.callback = callback;
    }

    public void setCommonUtility(CommonUtility comm) {
        this.comm = comm;
    }

    /**
     * The activity is needed for resource strings, including in the outer catch, so it must be set
     * before authenticationId.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** ID認証APIのコールバックを行うインターフェース **/
    public interface IdAuthenticationCallback {
        /**
         * @param bundle key = code : ステータスコード
         *               key = errorTitle : エラータイトル
         *               key = errorMsg : エラーメッセージ
         */
        void onApiFinish(Bundle bundle);
    }
}
