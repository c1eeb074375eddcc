package jp.co.evvilor.hadacamera;

import android.util.Log;

/**
 * アプリ内に出力するログの統一クラス。<br>
 * {@link #d} デバッグ向けのログ出力の定義です。<br>
 * {@link #e} エラー時向けのログ出力の定義です。<br>
 */
public class CLog {
    /**
     * ログの出力をDebugログ指定で行います。
     * <p>
     * Logcatへの表示
     * Log.v(TAG, msg)	    VERBOSE
     * Log.d(TAG, msg)	    DEBUG
     * Log.i(TAG, msg)	    INFORMATION
     * Log.w(TAG, msg)	    WARNING
     * Log.e(TAG, msg)	    ERROR
     *
     * @param message 出力したいログメッセージです。
     */
    public static void d( String message ) {
        String baseMsg = doCreateLogBaseMsg();
        // d and e both write under the single tag Merida2, so one Logcat filter on that tag shows
        // debug and error lines together.
        Log.d( "Merida2", (baseMsg == null) ? message : baseMsg + message );
    }

    /**
     * ログの出力をErrorログ指定で行います。
     * <p>
     * Logcatへの表示
     * Log.v(TAG, msg)	    VERBOSE
     * Log.d(TAG, msg)	    DEBUG
     * Log.i(TAG, msg)	    INFORMATION
     * Log.w(TAG, msg)	    WARNING
     * Log.e(TAG, msg)	    ERROR
     *
     * @param message 出力したいログメッセージです。
     */
    public static void e( String message ) {
        String baseMsg = doCreateLogBaseMsg();
        Log.e( "Merida2",  (baseMsg == null) ? message : baseMsg + message );
    }

    /**
     * ログの先頭に付与する基本情報を生成します。<br>
     * 現状は常にnullを返します。
     *
     * @return ログの基本情報。
     */
    private static String doCreateLogBaseMsg() {
        // d and e check this result for null and then write the message alone, without it in front.
        return( null );
    }

}
