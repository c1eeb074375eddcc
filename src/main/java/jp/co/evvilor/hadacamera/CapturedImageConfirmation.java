/*
 * Subclass of CapturedImageConfirmationFragment that only adds a stored reference to a calling
 * fragment, set through setCallerFragment with a debug log.
 */
package jp.co.evvilor.hadacamera;

public class CapturedImageConfirmation extends CapturedImageConfirmationFragment {

    /**
     * 呼び出し元のFragment
     */
    private CapturedImageConfirmationFragment     caller;

   /**
    * 呼び出し元のFragmentを設定します。
    *
    * @param callerFragment 呼び出し元のFragment
    */
    public void setCallerFragment(CapturedImageConfirmationFragment callerFragment) {
        CLog.d("[SUB]");
        this.caller = callerFragment;
    }
}
