/*
 * Holds one judgement result as strings: shot date parts, photo strings, per-item scores, ranks
 * and decoration flags, user attributes, memo and care message, plus an array of CarePoint
 * entries. Every string field starts as an empty string and the care point array starts empty, so
 * getters return "" or a zero-length array until a value is set. To fill the care points, call
 * initCarePoint with the count first, then setCarePoint once for each index.
 * concatenateValuesForEvacuation flattens most of the fields, then a count, then one string per
 * care point, into a list in a fixed order for saving.
 */
package jp.co.evvilor.hadacamera.api;

import java.util.ArrayList;

import jp.co.evvilor.hadacamera.CLog;

public class HanteiPicSendResult {
    /**
     * Every field starts as "" rather than null, so any value never set comes back from its getter
     * and from concatenateValuesForEvacuation as an empty string.
     */
    private String status = "";
    private String hanteiId = "";
    private String shotYear = "";
    private String shotMonth  = "";
    private String shotDay ="";
    private String shotTime = "";
    private String shotCount = "";
    /**
     * Picture fields are plain strings stored as given; nothing in this class decodes them.
     */
    private String kimePic = "";
    private String shimiPic = "";
    private String totalScore = "";
    private String kimeScore = "";
    private String shiwaScore = "";
    private String keanaScore = "";
    private String colorScore  = "";
    private String shimiScore  = "";
    private String moistureScore  = "";
    private String kimeRank = "";
    private String shiwaRank = "";
    private String keanaRank = "";
    private String colorRank = "";
    private String shimiRank = "";
    private String moistureRank = "";
    private String generationRanking = "";
    private String age = "";
    private String gender = "";
    private String skinPlace = "";
    /**
     * The six decoration flags, the two enhanced pictures and the care message below are reachable
     * only through their getters; concatenateValuesForEvacuation does not include them, and it
     * leaves out status as well.
     */
    private String kimeDecorationFlag = "";
    private String shiwaDecorationFlag = "";
    private String keanaDecorationFlag = "";
    private String colorDecorationFlag = "";
    private String shimiDecorationFlag = "";
    private String moistureDecorationFlag = "";
    /** メモ */
    private String memo = "";
    private String kimePicEnhance = "";

    private String shimiPicEnhance = "";

    private String careMessage = "";
    /**
     * Starts as a zero-length array, so getCarePoint and the loop in
     * concatenateValuesForEvacuation see no entries until initCarePoint is called.
     */
    private CarePoint[] carePoint = new CarePoint[]{};

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getHanteiId() {
        return hanteiId;
    }

    public void setHanteiId(String hanteiId) {
        this.hanteiId = hanteiId;
    }

    public String getShotYear() {
        return shotYear;
    }

    public void setShotYear(String shotYear) {
        this.shotYear = shotYear;
    }

    public String getShotMonth() {
        return shotMonth;
    }

    public void setShotMonth(String shotMonth) {
        this.shotMonth = shotMonth;
    }

    public String getShotDay() {
        return shotDay;
    }

    public void setShotDay(String shotDay) {
        this.shotDay = shotDay;
    }

    public String getShotTime() {
        return shotTime;
    }

    public void setShotTime(String shotTime) {
        this.shotTime = shotTime;
    }

    public String getShotCount() {
        return shotCount;
    }

    public void setShotCount(String shotCount) {
        this.shotCount = shotCount;
    }

    public String getKimePic() {
        return kimePic;
    }

    public void setKimePic(String kimePic) {
        this.kimePic = kimePic;
    }

    public String getShimiPic() {
        return shimiPic;
    }

    public void setShimiPic(String shimiPic) {
        this.shimiPic = shimiPic;
    }

    public String getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(String totalScore) {
        this.totalScore = totalScore;
    }

    public String getKimeScore() {
        return kimeScore;
    }

    public void setKimeScore(String kimeScore) {
        this.kimeScore = kimeScore;
    }

    public String getShiwaScore() {
        return shiwaScore;
    }

    public void setShiwaScore(String shiwaScore) {
        this.shiwaScore = shiwaScore;
    }

    public String getKeanaScore() {
        return keanaScore;
    }

    public void setKeanaScore(String keanaScore) {
        this.keanaScore = keanaScore;
    }

    public String getColorScore() {
        return colorScore;
    }

    public void setColorScore(String colorScore) {
        this.colorScore = colorScore;
    }

    public String getShimiScore() {
        return shimiScore;
    }

    public void setShimiScore(String shimiScore) {
        this.shimiScore = shimiScore;
    }

    public String getMoistureScore() {
        return moistureScore;
    }

    public void setMoistureScore(String moistureScore) {
        this.moistureScore = moistureScore;
    }

    public String getKimeRank() {
        return kimeRank;
    }

    public void setKimeRank(String kimeRank) {
        this.kimeRank = kimeRank;
    }

    public String getShiwaRank() {
        return shiwaRank;
    }

    public void setShiwaRank(String shiwaRank) {
        this.shiwaRank = shiwaRank;
    }

    public String getKeanaRank() {
        return keanaRank;
    }

    public void setKeanaRank(String keanaRank) {
        this.keanaRank = keanaRank;
    }

    public String getColorRank() {
        return colorRank;
    }

    public void setColorRank(String colorRank) {
        this.colorRank = colorRank;
    }

    public String getShimiRank() {
        return shimiRank;
    }

    public void setShimiRank(String shimiRank) {
        this.shimiRank = shimiRank;
    }

    public String getMoistureRank() {
        return moistureRank;
    }

    public void setMoistureRank(String moistureRank) {
        this.moistureRank = moistureRank;
    }

    public String getGenerationRanking() {
        return generationRanking;
    }

    public void setGenerationRanking(String generationRanking) {
        this.generationRanking = generationRanking;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getSkinPlace() {
        return skinPlace;
    }

    public void setSkinPlace(String skinPlace) {
        this.skinPlace = skinPlace;
    }

    public String getKimeDecorationFlag() {
        return kimeDecorationFlag;
    }

    public void setKimeDecorationFlag(String kimeDecorationFlag) {
        this.kimeDecorationFlag = kimeDecorationFlag;
    }

    public String getShiwaDecorationFlag() {
        return shiwaDecorationFlag;
    }

    public void setShiwaDecorationFlag(String shiwaDecorationFlag) {
        this.shiwaDecorationFlag = shiwaDecorationFlag;
    }

    public String getKeanaDecorationFlag() {
        return keanaDecorationFlag;
    }

    public void setKeanaDecorationFlag(String keanaDecorationFlag) {
        this.keanaDecorationFlag = keanaDecorationFlag;
    }

    public String getColorDecorationFlag() {
        return colorDecorationFlag;
    }

    public void setColorDecorationFlag(String colorDecorationFlag) {
        this.colorDecorationFlag = colorDecorationFlag;
    }

    public String getShimiDecorationFlag() {
        return shimiDecorationFlag;
    }

    public void setShimiDecorationFlag(String shimiDecorationFlag) {
        this.shimiDecorationFlag = shimiDecorationFlag;
    }

    public String getMoistureDecorationFlag() {
        return moistureDecorationFlag;
    }

    public void setMoistureDecorationFlag(String moistureDecorationFlag) {
        this.moistureDecorationFlag = moistureDecorationFlag;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getKimePicEnhance() {
        return kimePicEnhance;
    }

    public void setKimePicEnhance(String kimePicEnhance) {
        this.kimePicEnhance = kimePicEnhance;
    }

    public String getShimiPicEnhance() {
        return shimiPicEnhance;
    }

    public void setShimiPicEnhance(String shimiPicEnhance) {
        this.shimiPicEnhance = shimiPicEnhance;
    }

    public String getCareMessage() {
        return careMessage;
    }

    public void setCareMessage(String careMessage) {
        this.careMessage = careMessage;
    }

    /**
     * Replaces the array with arrayLength null slots and drops any earlier entries, so it must run
     * before the setCarePoint calls that fill the slots. A negative length throws
     * NegativeArraySizeException.
     */
    public void initCarePoint(int arrayLength) {
        carePoint = new CarePoint[arrayLength];
    }

    /**
     * Returns the held array itself, not a copy, so writing into it changes this object's care
     * points.
     */
    public CarePoint[] getCarePoint() {
        return carePoint;
    }

    /**
     * Writes slot i of the array made by initCarePoint; an i outside 0 to length-1 throws
     * ArrayIndexOutOfBoundsException, and with the initial empty array every i does.
     */
    public void setCarePoint(CarePoint carePoint, int i) {
        this.carePoint[i] = carePoint;
    }

    /**
     * @return API判定結果クラス内の変数を配列で返却する。
     */
    public ArrayList<String> concatenateValuesForEvacuation() {
        CLog.d("");

        // The first 26 entries always come in this order: id, year, month, day, time, count, the
        // two pictures, total score, six item scores, six ranks, generation ranking, age, gender,
        // skin place and memo. Whatever reads the list back must use the same positions.
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(getHanteiId());
        arrayList.add(getShotYear());
        arrayList.add(getShotMonth());
        arrayList.add(getShotDay());
        arrayList.add(getShotTime());
        arrayList.add(getShotCount());
        arrayList.add(getKimePic());
        arrayList.add(getShimiPic());
        arrayList.add(getTotalScore());
        arrayList.add(getKimeScore());
        arrayList.add(getShiwaScore());
        arrayList.add(getKeanaScore());
        arrayList.add(getColorScore());
        arrayList.add(getShimiScore());
        arrayList.add(getMoistureScore());
        arrayList.add(getKimeRank());
        arrayList.add(getShiwaRank());
        arrayList.add(getKeanaRank());
        arrayList.add(getColorRank());
        arrayList.add(getShimiRank());
        arrayList.add(getMoistureRank());
        arrayList.add(getGenerationRanking());
        arrayList.add(getAge());
        arrayList.add(getGender());
        arrayList.add(getSkinPlace());
        arrayList.add(getMemo());

        //ケアポイント
        arrayList.add(String.valueOf(getCarePoint().length));
        // The care point count is added just before the entries so a reader knows how many follow;
        // for example, two care points put "2" at entry 27, followed by two more entries.
        for (CarePoint cp : getCarePoint()) {
            // Each care point becomes name_score_url joined by underscores, and string
            // concatenation turns a null field into "null": name "A", score "80" and no URL give
            // "A_80_null". A slot left null after initCarePoint makes the getCarePointName call
            // throw NullPointerException.
            String str = "";
            str += cp.getCarePointName();
            str += "_";
            str += cp.getCarePointScore();
            str += "_";
            str += cp.getProductUrl();
            arrayList.add(str);
        }
        return arrayList;
    }
}
