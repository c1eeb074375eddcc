/*
 * Fetches the terms-of-service text from a server over POST and passes the outcome to a
 * TOSCallback as a Bundle. Callers first supply a CommonUtility, an Activity and a callback
 * through the setters, then call dispatchAgreement. That method builds the URL, clears the shared
 * comm.isApiCancel flag and starts a CommonAsyncTask. The task's success, failure and parse-error
 * handlers turn the reply into a Bundle: onSuccess sends a non-zero status or a JSON error back
 * through onFailure, and onFailure may fall back to the saved agreement. Every result reaches the
 * callback through doCallback, on a new thread, once the UI no longer denies operations.
 */
package jp.co.evvilor.hadacamera;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 利用規約を扱うクラスです。<br>
 * コールバックをセットして{@link API_TermOfService#dispatchAgreement()}で処理する事により、コールバックメソッド内で処理結果が取得できます。<br>
 * 処理結果をBundleオブジェクトでコールバックで取得します。<br>
 */
public class API_TermOfService {
    /**
     * 利用規約情報取得用のライブラリ
     */
    private CommonAsyncTask getAgreementTask;
    /**
     * 共通で利用する情報とメソッド集
     */
    private CommonUtility    comm;
    /**
     * Read for resource strings on the error paths and passed to the task, so it must be set
     * before dispatchAgreement.
     */
    private Activity activity;
    /**
     * API_TermOfService用のコールバック
     */
    private TOSCallback      callback;

    /**
     * 利用規約情報取得処理の際に呼び出されるメソッドです。<br>
     * サーバーへ利用規約情報の取得を目的としたHTTPリクエストを送信し、そのレスポンスで得られた情報をコールバックで渡します。<br>
     * コールバックは、{@link TOSCallback#onApiFinish} で取得できます。<br>
     */
    public void dispatchAgreement() {
        CLog.d("■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■now TOSAPI■■■■■■■■■■■■■■■■■■■■■");
        try{
            // URLの生成
            String url;
            // A non-empty remarks3 replaces the built-in base. startsWith("/", length-1) tests
            // only its last character, so "a/" and "a" both give
            // "a/Hadacamera/COMM_NoticeAgreement".
            if(!comm.remarks3.isEmpty()) {
                // 備考3(remarks3)に値がある場合
                if(comm.remarks3.startsWith("/", (comm.remarks3.length()-1))){
                    // 末尾が「/」ならそのままパスを連結する
                    url = comm.remarks3 + "Hadacamera/COMM_NoticeAgreement";
                }else{
                    // 末尾が「/」でないなら「/」を挟んで連結する
                    url = comm.remarks3 + "/Hadacamera/COMM_NoticeAgreement";
                }
                CLog.d("★★★★★★★★備考3使用");
            } else {
                // 備考3が空の場合はデフォルトのURLを使う
                if(comm.isDebugMode) {
                    // テスト環境に接続
                    url = "https://stg.service.example/LoungeApi/" + "Hadacamera/COMM_NoticeAgreement";
                } else {
                    url = "https://service.example/LoungeApi/" + "Hadacamera/COMM_NoticeAgreement";
                }
                CLog.d("★★★★★★★★デフォルトURL使用");
            }
            CLog.d("★★★★★★★★使用するURL：" + url);

            // comm.isApiCancel marks that a result was already delivered. Clearing it here lets
            // the first handler call produce a full result, while later calls with it set yield a
            // null Bundle.
            comm.isApiCancel = false;
            // 利用規約情報取得処理の定義
            getAgreementTask = new CommonAsyncTask(new CommonAsyncTask.AsyncCallback() {
                @Override
                public void preExecute() {
                    getAgreementTask.setProtocol("POST");
                }

                @Override
                public void onFailure(Exception error, String code, String errorTitle, String errorMsg) {
                    CLog.d("利用規約取得失敗");
                    // onSuccess clears the flag before it forwards a server error here, which is
                    // what keeps such errors from ending in a null Bundle.
                    if (comm.isApiCancel) {
                        // 既に処理済みの場合は結果なしで通知する
                        doCallback(null);
                    } else {
                        // 処理済みのフラグを立てる
                        comm.isApiCancel = true;
                        // APIから利用規約を受け取れなかったので保存されている利用規約を取得する
                        if(comm.getAgreement() == null || !comm.getAgreement().equals("1")){    // 保存されている利用規約情報の同意が完了しているか判断
                            // 同意が完了していない場合

                            // URLの初期化
                            comm.doInitCustomURLValue(false);

                            // 画面側のonApiFinish内でcode、errorTitle、errorMsgを利用する為、Nullならばエラーコードを投げる
                            if (code == null) {
                                code = "data_error";     // 「code」がNullの場合は「data_error」扱いにする
                            }
                            // Only a null code becomes "data_error"; the empty code sent by the
                            // parse paths is kept as "".
                            Bundle data = new Bundle();
                            data.putString("code", code);
                            data.putString("errorTitle", errorTitle);
                            data.putString("errorMsg", errorMsg);
                            doCallback(data);
                        }else{
                            // 保存されている利用規約の取得
                            Bundle data = new Bundle();
                            // When the saved agreement flag equals "1", the saved version and
                            // content replace the error. This Bundle has no "code" key, unlike a
                            // server success, which carries code "0".
                            data.putString("agreement_ver", comm.getAgreementVer());
                            data.putString("agreement_content", comm.getAgreementContent());
                            // コールバックメソッドに保存されていた利用規約を渡す
                            doCallback(data);
                        }
                    }
                }

                @Override
                public void onSuccess(JSONObject json) {
                    // The flag is set before parsing, so any later handler call is ignored.
                    if (json != null && !comm.isApiCancel) {
                        comm.isApiCancel = true;
                        try {
                            Bundle data = new Bundle();
                            String status = json.getString("status");
                            data.putString("code", status);
                            // Status "0" gives code "0" plus agreement_ver and agreement_content
                            // from the nested "data" object. A missing key throws JSONException
                            // into the catch below.
                            if (status.equals("0")) {
                                // 利用規約で必要なバージョンと本文を取得
                                CLog.d("利用規約取得成功");
                                JSONObject rootData = json.getJSONObject("data");
                                data.putString("agreement_ver", rootData.getString("agreement_ver"));
                                data.putString("agreement_content", rootData.getString("agreement_content"));
                                doCallback(data);
                            } else {
                                // Other statuses go to onFailure as the code, together with the
                                // server's error_title and error_msg.
                                comm.isApiCancel = false;
                                String errorTitle = json.getString("error_title") ;
                                String errorMsg = json.getString("error_msg");
                                onFailure(new Exception("temporary exception throw"), status, errorTitle, errorMsg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            comm.isApiCancel = false;
                            onFailure(e, "", activity.getResources().getString(R.string.dialog_title_server_comm_error), activity.getResources().getString(R.string.dialog_detail_json_parse_error));
                        } catch (Exception e) {
                            e.printStackTrace();
                            comm.isApiCancel = false;
                            onFailure(e, "", activity.getResources().getString(R.string.dialog_title_server_comm_error), activity.getResources().getString(R.string.dialog_detail_process_error));
                        }
                    } else {
                        doCallback(null);
                    }
                }

                @Override
                public void onParseError(Exception e) {
                    // Goes to onFailure with whatever flag is current, so it yields a Bundle only
                    // if no result was sent yet.
                    onFailure(e,"", activity.getResources().getString(R.string.dialog_title_communication_error), activity.getResources().getString(R.string.dialog_detail_parse_error));
                }

                @Override
                public void getAuthorization(String authorization) {
                }
            },"");
            getAgreementTask.setTimeOut(Constants.API_TIMEOUT);
            getAgreementTask.setActivity(activity);
            getAgreementTask.execute(url);
        }catch(Exception e){
            e.printStackTrace();

            // An exception while building the URL or starting the task, such as a null comm, gives
            // code "data_error" without touching the flag here.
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
     * 画面操作の結果を含むAPIの処理結果をコールバックで通知するメソッドです。<br>
     * コールバックに渡されるBundle型オブジェクトにはキーが設定されており、そのキーを元に各種データが取得できます。<br>
     * 各種キーは「code」「agreement_ver」「agreement_content」等
     * である為、それぞれのキーからgetString等で取得して下さい。<br>
     * @param bundle API処理結果を含むBuldleオブジェクト。
     */
    private void doCallback(final Bundle bundle) {
        // 通信APIからのコールバックの処理
        new Thread(new Runnable() {
            public void run() {
                // Spins on this new thread while comm reports Deny, holding the result back.
                // onApiFinish then runs on this thread rather than on the main thread.
                while (comm.getUiOperation() == CommonUtility.UiOperationType.Deny) {}
                // Non-null results are tagged with APIType.TOS under "api_type"; a null result
                // arrives untagged.
                if(bundle != null) bundle.putString("api_type", CommonUtility.APIType.TOS.getType());
                callback.onApiFinish(bundle);
            }
        }).start();
    }

    /**
     * {@link API_TermOfService}のコールバックメソッドです。<br>
     */
    public interface TOSCallback{
        /**
         * このメソッド内で{@link API_TermOfService#dispatchAgreement()}の処理結果を取得できます。<br>
         * @param bundle 処理結果。
         */
        void onApiFinish(Bundle bundle);
    }

    /**
     * 利用規約情報取得APIのコールバックメソッドを設定します。
     * @param callback 利用規約情報取得APIのコールバックメソッド。
     */
    public void setCallback(TOSCallback callback) {
        // Every dispatch path ends in callback.onApiFinish, so this must be set first.
        this.callback = callback;
    }

    /**
     * 共通処理クラスを設定します。
     * @param comm 共通処理クラス。
     */
    public void setCommonUtility(CommonUtility comm) {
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
