package jp.co.evvilor.hadacamera;

/**
 * フラグメント間のデータを受け取るインターフェイス
 */
interface FragmentInteractionListener {
    /**
     * フラグメント切り替え
     */
    void doSwitchFragment(String nextFragmentType);
}
