/*
 * Plays start, stop and error shooting sounds from a SoundPool and pairs each with a one-shot
 * vibration. doCreateSoundPool must run before the play methods, which silently do nothing while
 * the pool is null. doReleaseSoundPool unloads the samples and drops the pool so it can be created
 * again. isOnLoadCompleted reports whether any sample has finished loading.
 */
package jp.co.evvilor.hadacamera.camera;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Vibrator;

import jp.co.evvilor.hadacamera.R;

public class CameraShootingUtil {
    /**
     * Vibration patterns alternate delay and on-times in milliseconds: start waits 0 ms then
     * buzzes 300 ms; stop buzzes 300 ms, pauses 150 ms, then buzzes 250 ms.
     */
    private static final long SHOOT_START_VIBRATOR_PATTERN[] = new long[]{0, 300,};
    private static final long SHOOT_STOP_VIBRATOR_PATTERN[] = new long[]{0, 300, 150, 250,};

    private Context mRootContext;

    private SoundPool mSoundPool;
    /**
     * Set true by the first sample that loads with status 0, so it does not mean all four samples
     * are ready.
     */
    private boolean onLoadCompleted = false;

    private int shootingStart;
    private int shootingEnd;
    private int shootingError;

    private int shootingNowStart;
    private int shootingNowEnd;

    private Vibrator mVibrator = null;

    public CameraShootingUtil(Context context) {
        mRootContext = context;
        mVibrator = (Vibrator) mRootContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void playShootStartSound() {
        if (mSoundPool == null) {
            return;
        }
        // Plays at full left and right volume, with priority 0, no looping and normal rate.
        mSoundPool.play(shootingStart, 1.0f, 1.0f, 0, 0, 1.0f);

        vibrate(SHOOT_START_VIBRATOR_PATTERN);
    }

    public void playShootStopSound() {
        if (mSoundPool == null) {
            return;
        }
        mSoundPool.stop(shootingNowEnd);
        mSoundPool.play(shootingEnd, 1.0f, 1.0f, 0, 0, 1.0f);

        vibrate(SHOOT_STOP_VIBRATOR_PATTERN);
    }

    public void playShootFailedSound() {
        if (mSoundPool == null) {
            return;
        }

        mSoundPool.stop(shootingNowEnd);
        mSoundPool.play(shootingError, 1.0f, 1.0f, 0, 0, 1.0f);

        vibrate(SHOOT_STOP_VIBRATOR_PATTERN);
    }

    /**
     * Repeat index -1 plays the pattern once; devices without a vibrator skip it.
     */
    private void vibrate(long[] pattern) {
        if(mVibrator.hasVibrator()) {
            mVibrator.vibrate(pattern, -1);
        }
    }

    public void doCreateSoundPool() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        mSoundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(4)
                .build();
        // load returns the sample IDs that play and unload use; loading is asynchronous, so a play
        // issued too early may produce no sound.
        shootingStart = mSoundPool.load(mRootContext,R.raw.shooting_start, 1);
        shootingEnd = mSoundPool.load(mRootContext,R.raw.shooting_end, 1);
        shootingError = mSoundPool.load(mRootContext,R.raw.shooting_error,1);
        shootingNowStart = mSoundPool.load(mRootContext, R.raw.shooting_now,1);

        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (status == 0) {
                    onLoadCompleted = true;
                }
            }
        });
    }

    public void doReleaseSoundPool() {
        if (mSoundPool != null) {
            mSoundPool.unload(shootingStart);
            mSoundPool.unload(shootingEnd);
            mSoundPool.unload(shootingError);

            mSoundPool.unload(shootingNowStart);
            // Nulling the pool after release makes later play calls return early until
            // doCreateSoundPool runs again.
            mSoundPool.release();
            mSoundPool = null;
            onLoadCompleted = false;
        }
    }

    public void doStopShootingNow(){
        if (mSoundPool != null) {
            mSoundPool.stop(shootingNowEnd);
        }
    }

    public boolean isOnLoadCompleted() {
        return onLoadCompleted;
    }
}
