/*
 * Each timer run posts one stop-snap call to the main thread.
 */
package jp.co.evvilor.hadacamera.timer;

import java.util.TimerTask;

import jp.co.evvilor.hadacamera.NavigationActivity;

/**
 * 撮影タイムアウトタイマー.
 * 時間内に撮影が終わらなかった場合、UIスレッドでNavigationActivity.doStopSnap()を呼び出す
 */
public class MyTimerTask extends TimerTask {

    private final NavigationActivity activity;

    public MyTimerTask(NavigationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // run() is called on the Timer's own thread, so the activity call is posted to the UI
        // thread rather than made here.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.doStopSnap();
            }
        });
    }
}
