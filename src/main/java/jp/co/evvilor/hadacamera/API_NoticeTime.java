/*
 * Asks the server for the current time with a GET request and returns its time_tokyo value through
 * NoticeTimeCallback. dispatchNoticeTime builds the endpoint from remarks3 or from the fixed
 * staging or production base. The anonymous AsyncCallback then either parses the reply or builds
 * an error bundle, and doCallback delivers the result on a background thread once comm allows UI
 * operations. Delivery is guarded by the isApiCancel flag on the shared CommonUtility, the same
 * flag API_JudgeAndSend uses, and setCommonUtility, setActivity and setCallback need to run before
 * dispatchNoticeTime.
 */
package jp.co.evvilor.hadacamera;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class API_NoticeTime {

    private NoticeTimeCallback callback;
    private CommonAsyncTask noticeTimeTask;
    private Activity activity;
    private CommonUtility comm;
    /**
     * Copied as is_show_dialog into every non-null bundle so the receiver knows whether to show a
     * dialog for this result; defaults to true.
     */
    private boolean isShowDialog = true;

    public interface NoticeTimeCallback {
        void onApiFinish(Bundle bundle);
    }

    public API_NoticeTime() {
    }

    public void dispatchNoticeTime() {
        CLog.d("\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0now NoticeTimeAPI\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0");
        try {
            String urlString;

            // Only remarks3 can override the base here, and remarks5 is not consulted; with the
            // same trailing-slash check, "abc" and "abc/" both give
            // "abc/Hadacamera/COMM_NoticeTime".
            if(!this.comm.remarks3.isEmpty()){
                /** 備考欄3 使用 */
                if(this.comm.remarks3.startsWith("/",this.comm.remarks3.length() -1)){
                    urlString = this.comm.remarks3 + "Hadacamera/COMM_NoticeTime";
                }else{
                    urlString = this.comm.remarks3 + "/Hadacamera/COMM_NoticeTime";
                }
                CLog.d("★★★★★★★★備考3使用");
            }else{
                /** デフォルトドメイン使用 */
                String baseUrl = "";
                baseUrl += (this.comm.isDebugMode ? "https://stg.photo-judge.example/api/" : "https://photo-judge.example/api/");
                urlString = baseUrl + "Hadacamera/COMM_NoticeTime";
                CLog.d("★★★★★★★★デフォルトURL使用");
            }
            CLog.d("★★★★★★★★使用するURL：" + urlString);

            // Cleared so that the first reply of this dispatch is delivered.
            this.comm.isApiCancel = false;
            this.noticeTimeTask = new CommonAsyncTask(new CommonAsyncTask.AsyncCallback() {
                @Override
                public void preExecute() {
                    // Plain GET with no body; no fields are added.
                    noticeTimeTask.setProtocol("GET");
                }

                @Override
                public void onSuccess(JSONObject response) {
                    // A null reply or a set cancel flag gives a null bundle, which carries no
                    // is_show_dialog.
                    if (response == null || comm.isApiCancel) {
                        doCallback(null);
                        return;
                    }
                    // Marked before parsing so that any later delivery for this request becomes
                    // null.
                    comm.isApiCancel = true;
                    try {
                        Bundle bundle = new Bundle();
                        String result = response.getString("status");
                        bundle.putString("code", result);
                        if (result.equals("0")) {
                            CLog.d("現在日時取得成功");
                            JSONObject dataObject = response.getJSONObject("data");
                            // Only time_tokyo is read from data; a missing data object or
                            // time_tokyo key throws JSONException, which turns into a parse-error
                            // bundle.
                            bundle.putString("time_tokyo", dataObject.getString("time_tokyo"));
                            bundle.putBoolean("is_show_dialog", isShowDialog);
                            doCallback(bundle);

                        } else {
                            // Reset so that onFailure skips its early null return and instead
                            // reports the server's status with its title and message.
                            comm.isApiCancel = false;
                            String errorTitle = response.getString("error_title");
                            String errorMsg   = response.getString("error_msg");
                            onFailure(new Exception("temporary exception throw"), result, errorTitle, errorMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Reset for the same reason; the empty code passed here is kept as it is
                        // by onFailure.
                        comm.isApiCancel = false;
                        onFailure(
                                e,
                                "",
                                activity.getResources().getString(R.string.dialog_title_server_comm_error),
                                activity.getResources().getString(R.string.dialog_detail_json_parse_error));
                    } catch (Exception e) {
                        e.printStackTrace();
                        comm.isApiCancel = false;
                        onFailure(
                                e,
                                "",
                                activity.getResources().getString(R.string.dialog_title_server_comm_error),
                                activity.getResources().getString(R.string.dialog_detail_process_error));
                    }
                }

                @Override
                public void onFailure(Exception e, String errorCode, String errorTitle, String errorMsg) {
                    CLog.d("現在日時取得失敗");
                    if (comm.isApiCancel) {
                        doCallback(null);
                        return;
                    }
                    comm.isApiCancel = true;
                    // Only null is replaced by "data_error"; empty codes from the parse paths pass
                    // through.
                    if (errorCode == null) {
                        errorCode = "data_error";
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("code", errorCode);
                    bundle.putString("errorTitle", errorTitle);
                    bundle.putString("errorMsg", errorMsg);
                    bundle.putBoolean("is_show_dialog", isShowDialog);
                    doCallback(bundle);
                }

                @Override
                public void onParseError(Exception e) {
                    onFailure(
                            e,
                            "",
                            activity.getResources().getString(R.string.dialog_title_communication_error),
                            activity.getResources().getString(R.string.dialog_detail_parse_error));
                }

                @Override
                public void getAuthorization(final String key) {
                }
            }, "");
            this.noticeTimeTask.setTimeOut(Constants.API_TIMEOUT);
            this.noticeTimeTask.setActivity(this.activity);
            this.noticeTimeTask.execute(urlString);
        } catch (Exception e) {
            e.printStackTrace();
            Bundle bundle = new Bundle();
            String errorTitle = this.activity.getResources().getString(R.string.dialog_title_communication_error);
            String errorMsg = this.activity.getResources().getString(R.string.dialog_detail_process_error);
            bundle.putString("code", "data_error");
            bundle.putString("errorTitle", errorTitle);
            bundle.putString("errorMsg", errorMsg);
            // A setup failure still reaches the callback, with a "data_error" code and the current
            // dialog flag.
            bundle.putBoolean("is_show_dialog", this.isShowDialog);
            doCallback(bundle);
        }
    }

    private void doCallback(final Bundle bundle) {
        // The callback runs on a new background thread after spinning until UI operations are no
        // longer denied, so the receiver runs off the main thread.
        Thread callbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // UI操作が許可されるまで待機
                while (comm.getUiOperation() == CommonUtility.UiOperationType.Deny) {
                }
                if (bundle != null) {
                    // Tagged with the Time API type so a shared receiver can tell it from judge
                    // results; null bundles are not tagged.
                    bundle.putString("api_type", CommonUtility.APIType.Time.getType());
                }
                callback.onApiFinish(bundle);
            }
        });
        callbackThread.start();
    }

    public void setCallback(NoticeTimeCallback callback) {
        this.callback = callback;
    }

    public void setCommonUtility(CommonUtility comm) {
        this.comm = comm;
    }

    /** コールバック結果に含めるダイアログ表示フラグの設定 */
    public void setShowDialog(boolean showDialog) {
        // The flag is read when a result bundle is built, not at dispatch, so the value applies to
        // whatever outcome is delivered after this call.
        this.isShowDialog = showDialog;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
