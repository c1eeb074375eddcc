/*
 * Fetches the memo stored on the server for a camera serial and hands it to an
 * IdInformationCallback in a Bundle under memo. dispatchIdInformation builds the URL the same way
 * as the other API classes and posts only camera_serial through a CommonAsyncTask. Success,
 * failure and parse errors are all routed to doCallback. Apart from api_type, every non-null
 * result holds only the memo key; on failure the memo holds error text instead. comm.isApiCancel
 * stops a second outcome from carrying data.
 */
package jp.co.evvilor.hadacamera;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class API_IdInformation {

    private CommonUtility comm;
    /**
     * Kept as a field so preExecute can reach its own task; it is assigned before execute.
     */
    private CommonAsyncTask IdInformationTask;
    private IdInformationCallback callback;
    private Activity activity;

    public void dispatchIdInformation(final String cameraId) {
        CLog.d("\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0now IdInfoAPI\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0");
        try {
            String apiUrl;
            // A non-empty remarks3 overrides the base, with a slash inserted only when the base
            // does not already end in one.
            if(!comm.remarks3.isEmpty()) {
                if(comm.remarks3.startsWith("/",comm.remarks3.length() - 1)) {
                    apiUrl = comm.remarks3 + "Hadacamera/COMM_LensInformation";
                } else {
                    apiUrl = comm.remarks3 + "/Hadacamera/COMM_LensInformation";
                }
                CLog.d("★★★★★★★★備考3使用");
            } else {
                String protocal;
                if(comm.isDebugMode) {
                    protocal = "https://stg.service.example/api/";
                } else {
                    protocal = "https://service.example/api/";
                }
                apiUrl = protocal.concat("Hadacamera/COMM_LensInformation");
                CLog.d("★★★★★★★★デフォルトURL使用");
            }
            CLog.d("★★★★★★★★使用するURL：" + apiUrl);

            // Cleared before execute so the first outcome passes the duplicate guards.
            comm.isApiCancel = false;
            IdInformationTask = new CommonAsyncTask(new CommonAsyncTask.AsyncCallback() {
                @Override
                public void preExecute() {
                    IdInformationTask.setProtocol("POST");
                    // Unlike the other requests, no uiid is sent; the serial alone selects the
                    // memo.
                    IdInformationTask.addText("camera_serial", cameraId); // カメラシリアル
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // A null body or a late second outcome delivers null, without a memo or
                    // api_type.
                    if (jsonObject == null || comm.isApiCancel) {
                        doCallback(null);
                        return;
                    }
                    comm.isApiCancel = true;
                    CLog.d(jsonObject.toString());
                    Bundle bundle = new Bundle();
                    try {
                        String code = jsonObject.getString("status");
                        // On status "0", data.memo is copied into the bundle. If data or memo is
                        // missing, getString throws and the JSONException catch takes over.
                        if (code.equals("0")) {
                            CLog.d("ID情報(メモ)取得成功");
                            JSONObject data = jsonObject.getJSONObject("data");
                            String memo = data.getString("memo");
                            bundle.putString("memo", memo);
                            doCallback(bundle);
                        } else {
                            String errorTitle = jsonObject.getString("error_title");
                            String errorMsg = jsonObject.getString("error_msg");
                            // The flag is reset after error_title and error_msg are read. If
                            // either is missing, the JSONException catch resets it anyway, so
                            // onFailure is reached with the flag clear on both paths.
                            comm.isApiCancel = false;
                            onFailure(new Exception("temporary exception throw"), code, errorTitle, errorMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        comm.isApiCancel = false;
                        Resources res = activity.getResources();
                        onFailure(e, "", res.getString(R.string.dialog_title_server_comm_error), res.getString(R.string.dialog_detail_json_parse_error));
                    } catch (Exception e) {
                        e.printStackTrace();
                        comm.isApiCancel = false;
                        Resources res = activity.getResources();
                        onFailure(e, "", res.getString(R.string.dialog_title_server_comm_error), res.getString(R.string.dialog_detail_process_error));
                    }
                }

                @Override
                public void onFailure(Exception e, String code, String title, String msg) {
                    CLog.d("ID情報(メモ)取得失敗");
                    if(comm.isApiCancel) {
                        doCallback(null);
                        return;
                    }
                    comm.isApiCancel = true;
                    String memo;
                    if(!msg.isEmpty()) {
                        memo = msg + " code:" + code;
                    } else {
                        memo = "メモを取得出来ませんでした。";
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("memo", memo);
                    doCallback(bundle);
                }

                @Override
                public void onParseError(Exception e) {
                    Resources res = activity.getResources();
                    onFailure(new Exception("temporary exception throw"),
                            "", res.getString(R.string.dialog_title_communication_error),
                            res.getString(R.string.dialog_detail_parse_error));
                }

                @Override
                public void getAuthorization(String authorization) {}
            }, "");
            IdInformationTask.setTimeOut(Constants.API_TIMEOUT);
            IdInformationTask.setActivity(activity);
            IdInformationTask.execute(apiUrl);
        } catch (Exception e) {
            // A failure while building or starting the request still reports back, using the fixed
            // cannot-fetch memo.
            e.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("memo", "メモを取得出来ませんでした。");
            doCallback(bundle);
        }
    }

    /**
     * Waits on a new thread until comm.getUiOperation() stops returning Deny, then tags a non-null
     * bundle with the IdInfo api_type. The callback runs on that background thread.
     */
    private void doCallback(final Bundle bundle) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (comm.getUiOperation() == CommonUtility.UiOperationType.Deny) {}
                if(bundle != null) {
                    bundle.putString("api_type", CommonUtility.APIType.IdInfo.getType());
                }
                callback.onApiFinish(bundle);
            }
        }).start();
    }


    public void setCallback(IdInformationCallback callback) {
        this.callback = callback;
    }

    public void setCommonUtility(CommonUtility comm) {
        this.comm = comm;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** ID情報APIのコールバックを行うインターフェース **/
    public interface IdInformationCallback {
        /**
         * @param bundle key = memo : カメラのメモ
         */
        void onApiFinish(Bundle bundle);
    }
}
