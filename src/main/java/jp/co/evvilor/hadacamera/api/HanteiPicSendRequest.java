/*
 * Carries the data for sending judgement photos: user and shot details as strings, plus up to two
 * photos held as bytes, one per capture mode. Callers fill it through setters. setPic takes a
 * photo either as a Base64 string, which it decodes with the platform Base64 at default flags, or
 * as raw bytes, and stores it in one of two byte fields chosen by the capture mode constant.
 * getPic reads the photo back by the same mode. The nested classes only hold constants: the send
 * and authentication result strings and the int capture mode codes, with private constructors so
 * they cannot be instantiated.
 */
package jp.co.evvilor.hadacamera.api;

import android.util.Base64;

/**
 * API判定写真送信リクエストクラス
 */

public class HanteiPicSendRequest {

    /**
     * API判定結果
     */
    public static class SendResult {
        public static final String SUCCESS = "success";
        public static final String FAIL = "fail";

        private SendResult() {}
    }

    /**
     * 認証結果
     */
    public static class AuthenticationResult {
        public static final String SUCCESS = "success";
        public static final String SERIAL_INVALID = "serial_invalid";// 受信したシリアルがサーバーで管理しているシリアルと異なる場合
        public static final String UIID_INVALID = "uiid_invalid";// すでに解約している場合
        public static final String OVERLAP = "overlap";// すでにアカウント作成済みの場合

        private AuthenticationResult() {}
    }

    /**
     * 撮影モード
     */
    public static class CaptureMode {
        /**
         * These codes are what setPic and getPic compare against: FINE selects picKime and FLECK
         * selects picSimi, while any other int matches neither.
         */
        public static final int FINE = 1;
        public static final int FLECK = 2;

        private CaptureMode() {}
    }

    // 変数
    private String uiid; // ユーザー識別子
    private String age; // 年代
    private String gender; // 性別
    private String skinPlace; // 使用箇所
    private String shotDate; // 撮影日(登録日)
    private String cameraId; // カメラシリアルナンバー
    private String serviceFlag; // サービスフラグ
    private String memo; // メモ(クラウドのスロットごとにどんな旨機会に撮影したかを保存できるもの)
    private String remarks1;
    private String remarks2;
    private String remarks3;
    private String remarks4;
    private String remarks5;
    /**
     * Written and read only through setPic and getPic with CaptureMode.FINE; null until a FINE
     * photo is set.
     */
    private byte[] picKime; // 肌荒れ部分の写真(byte配列)
    /**
     * Written and read only through setPic and getPic with CaptureMode.FLECK; null until a FLECK
     * photo is set.
     */
    private byte[] picSimi; // 色ムラ部分の写真(byte配列)

    public void setUiid(String uiid) {
        this.uiid = uiid;
    }

    public String getUiid() {
        return uiid;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getAge() {
        return age;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getGender() {
        return gender;
    }

    public void setSkinPlace(String skinPlace) {
        this.skinPlace = skinPlace;
    }

    public String getSkinPlace() {
        return skinPlace;
    }

    public void setShotDate(String shotDate) {
        this.shotDate = shotDate;
    }

    public String getShotDate() {
        return shotDate;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public String getServiceFlag() {
        return serviceFlag;
    }

    public void setServiceFlag(String serviceFlag) {
        this.serviceFlag = serviceFlag;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getRemarks1() {
        return remarks1;
    }

    public void setRemarks1(String remarks1) {
        this.remarks1 = remarks1;
    }

    public String getRemarks2() {
        return remarks2;
    }

    public void setRemarks2(String remarks2) {
        this.remarks2 = remarks2;
    }

    public String getRemarks3() {
        return remarks3;
    }

    public void setRemarks3(String remarks3) {
        this.remarks3 = remarks3;
    }

    public String getRemarks4() {
        return remarks4;
    }

    public void setRemarks4(String remarks4) {
        this.remarks4 = remarks4;
    }

    public String getRemarks5() {
        return remarks5;
    }

    public void setRemarks5(String remarks5) {
        this.remarks5 = remarks5;
    }

    /**
     * 判定写真をセット(base64文字列形式)
     *
     * @param pic
     * @param captureMode
     */
    public void setPic(String pic, int captureMode) {
        // Only FINE and FLECK store anything; for any other mode the string is not decoded and
        // both photo fields keep their earlier values.
        if (captureMode == CaptureMode.FINE) {
            // Base64.decode with DEFAULT flags throws IllegalArgumentException on malformed input,
            // and in that case the field keeps its previous value because the assignment never
            // happens.
            picKime = Base64.decode(pic, Base64.DEFAULT);
        } else if (captureMode == CaptureMode.FLECK) {
            picSimi = Base64.decode(pic, Base64.DEFAULT);
        }
    }

    /**
     * 判定写真をセット(byte配列形式)
     *
     * @param pic
     * @param captureMode
     */
    public void setPic(byte[] pic, int captureMode) {
        if (captureMode == CaptureMode.FINE) {
            // The array reference is stored as given, so later changes the caller makes to that
            // same array also show up in what getPic returns.
            picKime = pic;
        } else if (captureMode == CaptureMode.FLECK) {
            picSimi = pic;
        }
    }

    /**
     * 判定写真を取得(byte配列形式)
     *
     * @param captureMode
     */
    public byte[] getPic(int captureMode) {
        // Returns the stored array itself; the result is null for a mode other than FINE or FLECK,
        // or for a mode whose photo has not been set yet.
        if (captureMode == CaptureMode.FINE) {
            return picKime;
        } else if (captureMode == CaptureMode.FLECK) {
            return picSimi;
        }
        return null;
    }
}
