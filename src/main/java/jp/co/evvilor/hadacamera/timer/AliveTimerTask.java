/*
 * Each timer run posts one alive check to the main thread.
 */
package jp.co.evvilor.hadacamera.timer;

import java.util.TimerTask;

import jp.co.evvilor.hadacamera.NavigationActivity;

/**
 * カメラ生存確認タイマー.
 * 定期実行ごとにUIスレッドでNavigationActivity.doAliveCheck()を呼び出す
 */
public class AliveTimerTask extends TimerTask {

    private final NavigationActivity activity;

    public AliveTimerTask(NavigationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // run() is called on the Timer's own thread, so the activity call is posted to the UI
        // thread rather than made here.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.doAliveCheck();
            }
        });
    }
}
