package jp.co.evvilor.hadacamera;

/**
 * 肌判定結果グラフ表示用フラグメント
 */
public class SkinJudgmentResultGraph extends SkinJudgmentResultGraphFragment {
}
