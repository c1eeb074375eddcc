package jp.co.evvilor.hadacamera;

/**
 * 肌判定結果画面テンプレート：呼び出し元
 *
 */
public class SkinJudgmentResult {
    private SkinJudgmentResultFragment caller;
    public void setCallerFragment(SkinJudgmentResultFragment caller) {
        CLog.d("[SUB]");
        this.caller = caller;
    }

    /**
     * 年月日を取得
     * @param year 年
     * @param month 月
     * @param day 日
     * @return 年月日文字列
     */
    protected String doFormatDateValue(String year, String month, String day) {
        CLog.d("[SUB]");
        if(year.isEmpty() || month.isEmpty() || day.isEmpty()){
            return "不明";
        }
        return year + "年" + month + "月" + day + "日";
    }

    /**
     * 時間文字列の取得
     * @param time 時間
     * @return 時間文字列
     */
    protected String doFormatTimetValue(String time) {
        // An empty time becomes "不明"; any other value is returned unchanged.
        CLog.d("[SUB]");
        if(time.isEmpty()){
            return "不明";
        }
        return time;
    }
}
