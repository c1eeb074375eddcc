/*
 * Sends two captured skin photos, the user's profile and the remark fields as a multipart POST to
 * a judgement endpoint, and hands the parsed scores back through JudgeAndSendCallback.
 * dispatchJudgeAndSend picks the endpoint. The anonymous CommonAsyncTask.AsyncCallback then fills
 * the request in preExecute and turns the reply into a Bundle in onSuccess, onFailure or
 * onParseError, each of which ends in doCallback. The isApiCancel flag on the shared CommonUtility
 * decides whether a result is still wanted, so only the first outcome delivered carries a bundle.
 * comm is read at once and callback and activity are read on the result paths, so the three
 * setters need to run before dispatchJudgeAndSend.
 */
package jp.co.evvilor.hadacamera;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

import jp.co.evvilor.hadacamera.api.HanteiPicSendRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API_JudgeAndSend {

    /**
     * Receives every outcome; onApiFinish is invoked from the background thread started in
     * doCallback, not from the caller's thread.
     */
    private JudgeAndSendCallback callback;
    /**
     * Task for the current dispatch, replaced on each call; the anonymous callback reaches it
     * through this field to configure the upload.
     */
    private CommonAsyncTask picSendTask;
    private NavigationActivity activity;
    private CommonUtility comm;
    /**
     * Request passed to the latest dispatchJudgeAndSend; preExecute fills its pictures and fields
     * and then reads them back into the multipart body.
     */
    private HanteiPicSendRequest hpsr;

    public interface JudgeAndSendCallback {
        /**
         * bundle is null when the reply was null or the cancel flag was already set; otherwise it
         * holds "code" and "api_type" plus either the result fields or errorTitle and errorMsg.
         */
        void onApiFinish(Bundle bundle);
    }

    public API_JudgeAndSend() {
    }

    public void dispatchJudgeAndSend(HanteiPicSendRequest picSendRequest) {
        CLog.d("\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0now JaSAPI\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0");
        try{
            String urlString;

            // The base is chosen in order: remarks3 if non-empty, then remarks5, then a fixed
            // staging or production base picked by isDebugMode.
            if(!this.comm.remarks3.isEmpty()){
                /** 備考欄3 使用 */
                CLog.d("備考3使用");
                // startsWith with offset length-1 tests whether the last character is a slash, so
                // exactly one slash joins base and path; e.g. "abc" and "abc/" both give
                // "abc/Hadacamera/COMM_PicHantei".
                if(this.comm.remarks3.startsWith("/",this.comm.remarks3.length() -1)){
                    urlString = this.comm.remarks3 + "Hadacamera/COMM_PicHantei";
                }else{
                    urlString = this.comm.remarks3 + "/Hadacamera/COMM_PicHantei";
                }
            }else if(!this.comm.remarks5.isEmpty()){
                /** 備考欄5 使用 */
                CLog.d("備考5使用");
                // Same trailing-slash rule as for remarks3.
                if(this.comm.remarks5.startsWith("/",this.comm.remarks5.length() -1)){
                    urlString = this.comm.remarks5 + "Hadacamera/COMM_PicHantei";
                }else{
                    urlString = this.comm.remarks5 + "/Hadacamera/COMM_PicHantei";
                }
            }else{
                /** デフォルトドメイン使用 */
                CLog.d("デフォルトドメイン使用");
                String baseUrl = "";
                baseUrl += (this.comm.isDebugMode ? "https://stg.photo-judge.example/api/" : "https://photo-judge.example/api/");
                urlString = baseUrl + "Hadacamera/COMM_PicHantei";
            }
            CLog.d("★★★★★★★★使用するURL：" + urlString);

            // Kept in a field because preExecute runs later inside the anonymous callback and
            // needs this request.
            this.hpsr = picSendRequest;
            // Cleared before the task starts so the first reply of this dispatch is accepted; the
            // flag lives on comm and API_NoticeTime uses the same flag.
            this.comm.isApiCancel = false;
            this.picSendTask = new CommonAsyncTask(new CommonAsyncTask.AsyncCallback() {
                @Override
                public void preExecute() {
                    // Multipart is needed because the two JPEG images travel as file parts
                    // alongside the text fields.
                    picSendTask.setMultipart(true);
                    picSendTask.setProtocol("POST");
                    /** 送信直前に備考4にGamma値を追加（オリジナルは変更しない） */
                    String sendRemarks4;
                    // The gamma tag is appended after any existing remark with a "|" separator;
                    // e.g. remark 4 "abc" with gamma 2.2 sends "abc|cg:2.2", and an empty remark 4
                    // sends just "cg:2.2".
                    sendRemarks4 = "cg:" + comm.getNativeUVCGammaValue();
                    if (!comm.getRemarks4().isEmpty()) {
                        sendRemarks4 = comm.remarks4 + "|" + sendRemarks4;
                    }
                    CLog.d("送信前に備考4の値にGamma値を追加します（オリジナルの変更はなし）");
                    CLog.d("追加前： " + comm.getRemarks4());
                    CLog.d("追加後： " + sendRemarks4);

                    // Each stored byte array is decoded to a Bitmap and re-encoded as JPEG at
                    // Constants.JPEG_COMPRESS_QUALITY; the kime bytes become the FINE picture and
                    // the shimi bytes become the FLECK picture.
                    Bitmap pic01Bitmap = CommonUtility.doConvertBitmap(activity.getKimeByteArray());
                    Bitmap pic02Bitmap = CommonUtility.doConvertBitmap(activity.getShimiByteArray());
                    hpsr.setPic(
                            comm.doConvertByte(pic01Bitmap, Constants.JPEG_COMPRESS_QUALITY),
                            HanteiPicSendRequest.CaptureMode.FINE);
                    hpsr.setPic(
                            comm.doConvertByte(pic02Bitmap, Constants.JPEG_COMPRESS_QUALITY),
                            HanteiPicSendRequest.CaptureMode.FLECK);
                    // Profile and remark fields are copied into hpsr so the body below is built
                    // from one object; shot_date is not set here and comes from whatever the
                    // caller put in picSendRequest.
                    hpsr.setAge(comm.getAge());
                    hpsr.setGender(comm.getGender());
                    hpsr.setSkinPlace(comm.getSkinPlace());
                    hpsr.setUiid(comm.getUiid());
                    hpsr.setCameraId(comm.getCameraId(false));
                    hpsr.setServiceFlag(comm.getServiceFlag());
                    hpsr.setMemo(comm.getMemo());
                    hpsr.setRemarks1(comm.getRemarks1());
                    hpsr.setRemarks2(comm.getRemarks2());
                    hpsr.setRemarks3(comm.getRemarks3());
                    hpsr.setRemarks4(sendRemarks4);
                    hpsr.setRemarks5(comm.getRemarks5());
                    // Part names are the server's field names: FINE is sent as pic_kime and FLECK
                    // as pic_simi.
                    picSendTask.addImage("pic_kime", hpsr.getPic(HanteiPicSendRequest.CaptureMode.FINE));
                    picSendTask.addImage("pic_simi", hpsr.getPic(HanteiPicSendRequest.CaptureMode.FLECK));
                    picSendTask.addText("shot_date", hpsr.getShotDate());
                    picSendTask.addText("age", hpsr.getAge());
                    picSendTask.addText("gender", hpsr.getGender());
                    picSendTask.addText("skin_place", hpsr.getSkinPlace());
                    picSendTask.addText("uiid", hpsr.getUiid());
                    picSendTask.addText("lens_id", hpsr.getCameraId());
                    // App version, OS release with an "android_" prefix, and device model come
                    // from the runtime, not from hpsr.
                    picSendTask.addText("app_ver", comm.doGetAppVersionName(activity.getApplicationContext()));
                    picSendTask.addText("os_ver", "android_" + Build.VERSION.RELEASE);
                    picSendTask.addText("model_type", Build.MODEL);
                    picSendTask.addText("service_flag", hpsr.getServiceFlag());
                    picSendTask.addText("memo", hpsr.getMemo());
                    picSendTask.addText("remarks1", hpsr.getRemarks1());
                    picSendTask.addText("remarks2", hpsr.getRemarks2());
                    picSendTask.addText("remarks3", hpsr.getRemarks3());
                    picSendTask.addText("remarks4", hpsr.getRemarks4());
                    picSendTask.addText("remarks5", hpsr.getRemarks5());

                    /** 送信項目を全てログ出力 */
                    CLog.d("ShotDate   : " + hpsr.getShotDate());
                    CLog.d("Age        : " + hpsr.getAge());
                    CLog.d("Gender     : " + hpsr.getGender());
                    CLog.d("SkinPlace  : " + hpsr.getSkinPlace());
                    CLog.d("Uiid       : " + hpsr.getUiid());
                    CLog.d("CameraId   : " + hpsr.getCameraId());
                    CLog.d("AppVersion : " + comm.doGetAppVersionName(activity.getApplicationContext()));
                    CLog.d("OSVersion  : android_" + Build.VERSION.RELEASE);
                    CLog.d("Model      : " + Build.MODEL);
                    CLog.d("ServiceFlag: " + hpsr.getServiceFlag());
                    CLog.d("Memo       : " + hpsr.getMemo());
                    CLog.d("Remarks1   : " + hpsr.getRemarks1());
                    CLog.d("Remarks2   : " + hpsr.getRemarks2());
                    CLog.d("Remarks3   : " + hpsr.getRemarks3());
                    CLog.d("Remarks4   : " + hpsr.getRemarks4());
                    CLog.d("Remarks5   : " + hpsr.getRemarks5());
                }

                @Override
                public void onSuccess(JSONObject response) {
                    // A null reply or a set cancel flag yields a null bundle, telling the callback
                    // there is nothing to show.
                    if (response == null || comm.isApiCancel) {
                        doCallback(null);
                        return;
                    }
                    // Set before parsing so that any later delivery for this request is turned
                    // into a null callback.
                    comm.isApiCancel = true;
                    try {
                        Bundle bundle = new Bundle();
                        // A status of "0" means success; any other value is passed on as the error
                        // code.
                        String result = response.getString("status");
                        bundle.putString("code", result);
                        if (result.equals("0")) {
                            CLog.d("判定して送信成功");
                            // Every key below is required; a missing one throws JSONException, and
                            // the partly filled bundle is dropped in favour of a parse-error
                            // bundle.
                            JSONObject dataObject = response.getJSONObject("data");
                            bundle.putString("hantei_id", dataObject.getString("hantei_id"));
                            bundle.putString("shot_year", dataObject.getString("shot_year"));
                            bundle.putString("shot_month", dataObject.getString("shot_month"));
                            bundle.putString("shot_day", dataObject.getString("shot_day"));
                            bundle.putString("shot_time", dataObject.getString("shot_time"));
                            bundle.putString("shot_count", dataObject.getString("shot_count"));
                            bundle.putString("kime_pic", dataObject.getString("kime_pic"));
                            bundle.putString("shimi_pic", dataObject.getString("shimi_pic"));
                            bundle.putString("total_score", dataObject.getString("total_score"));
                            bundle.putString("kime_score", dataObject.getString("kime_score"));
                            bundle.putString("shiwa_score", dataObject.getString("shiwa_score"));
                            bundle.putString("keana_score", dataObject.getString("keana_score"));
                            bundle.putString("color_score", dataObject.getString("color_score"));
                            bundle.putString("shimi_score", dataObject.getString("shimi_score"));
                            bundle.putString("moisture_score", dataObject.getString("moisture_score"));
                            bundle.putString("memo", dataObject.getString("memo"));
                            bundle.putString("kime_pic_enhance", dataObject.getString("kime_pic_enhance"));
                            bundle.putString("shimi_pic_enhance", dataObject.getString("shimi_pic_enhance"));
                            bundle.putString("care_message", dataObject.getString("care_message"));
                            // Each care_point entry becomes a three-element list in fixed order:
                            // index 0 the name, 1 the score, 2 the product URL. Two entries give a
                            // list of two such triples, and an empty array gives an empty list.
                            JSONArray care_points_array = dataObject.getJSONArray("care_point");
                            ArrayList<ArrayList<String>> care_points = new ArrayList<>();
                            for (int i = 0; i < care_points_array.length(); i++) {
                                JSONObject data = care_points_array.getJSONObject(i);
                                ArrayList<String> chank = new ArrayList<>();
                                chank.add(0, data.getString("care_point_name"));
                                chank.add(1, data.getString("care_point_score"));
                                chank.add(2, data.getString("product_url"));
                                care_points.add(i, chank);
                            }
                            bundle.putSerializable("care_points", care_points);
                            doCallback(bundle);

                        } else {
                            // Reset so that onFailure, which returns early when the flag is set,
                            // still builds the error bundle instead of sending null.
                            comm.isApiCancel = false;
                            String errorTitle = response.getString("error_title");
                            String errorMsg   = response.getString("error_msg");
                            // The server's status becomes the error code, so the caller sees the
                            // real code together with the server's title and message.
                            onFailure(new Exception("temporary exception throw"), result, errorTitle, errorMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Same reset as above; the error code here is empty, so onFailure keeps ""
                        // rather than substituting "data_error".
                        comm.isApiCancel = false;
                        onFailure(
                                e,
                                "",
                                activity.getResources().getString(R.string.dialog_title_server_comm_error),
                                activity.getResources().getString(R.string.dialog_detail_json_parse_error));
                    } catch (Exception e) {
                        // Any other exception gets the same server-communication title, with the
                        // process-error text.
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
                    CLog.d("判定して送信失敗");
                    // Together with the flag set in onSuccess, this guard lets only one result
                    // bundle through per dispatch; a repeated call reports null.
                    if (comm.isApiCancel) {
                        doCallback(null);
                        return;
                    }
                    comm.isApiCancel = true;
                    // Only null becomes "data_error"; the empty string passed from the parse paths
                    // is kept as it is.
                    if (errorCode == null) {
                        errorCode = "data_error";
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("code", errorCode);
                    bundle.putString("errorTitle", errorTitle);
                    bundle.putString("errorMsg", errorMsg);
                    doCallback(bundle);
                }

                @Override
                public void onParseError(Exception e) {
                    // Parse errors reuse onFailure with the communication-error title and an empty
                    // code.
                    onFailure(
                            e,
                            "",
                            activity.getResources().getString(R.string.dialog_title_communication_error),
                            activity.getResources().getString(R.string.dialog_detail_parse_error));
                }

                // Left empty; this request sets no authorization.
                @Override
                public void getAuthorization(final String key) {
                }
            }, "");
            // Timeout and activity are set before execute, which starts the request for urlString.
            this.picSendTask.setTimeOut(Constants.API_TIMEOUT);
            this.picSendTask.setActivity(this.activity);
            this.picSendTask.execute(urlString);

        } catch (Exception e) {
            // An exception while choosing the URL or creating the task still reaches the callback,
            // as a "data_error" bundle with the communication-error title.
            e.printStackTrace();
            Bundle bundle = new Bundle();
            String errorTitle = this.activity.getResources().getString(R.string.dialog_title_communication_error);
            String errorMsg   = this.activity.getResources().getString(R.string.dialog_detail_process_error);
            bundle.putString("code", "data_error");
            bundle.putString("errorTitle", errorTitle);
            bundle.putString("errorMsg", errorMsg);
            doCallback(bundle);
        }
    }

    private void doCallback(final Bundle bundle) {
        // Delivery runs on a new thread that spins until comm no longer denies UI operations, so
        // the callback runs off the main thread.
        Thread callbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // UI操作が許可されるまで待機
                while (comm.getUiOperation() == CommonUtility.UiOperationType.Deny) {
                }
                if (bundle != null) {
                    // api_type lets a shared receiver tell this judge result from other API
                    // results; null bundles stay untagged.
                    bundle.putString("api_type", CommonUtility.APIType.Judge.getType());
                }
                callback.onApiFinish(bundle);
            }
        });
        callbackThread.start();
    }

    public void setCallback(JudgeAndSendCallback callback) {
        this.callback = callback;
    }

    public void setActivity(NavigationActivity activity) {
        this.activity = activity;
    }

    public void setCommonUtility(CommonUtility comm) {
        this.comm = comm;
    }

}
