package jp.co.evvilor.hadacamera.animation;

/**
 * Easing関数
 */
public class EasingHelper {
    /**
     * Exponential easing, accel.
     * @param time
     * 経過時間
     * @param start
     * イージング前の値
     * @param change
     * イージング後の値とイージング前の値の差分
     * @param duration
     * 総時間
     * @return イージング後の値
     */
    public static float easeInExponential(float time, float start, float change, float duration) {
        // Time 0 gives start + change/1024, not exactly start; time == duration gives start +
        // change. A duration of 0 gives Infinity or NaN.
        return (float) (change * Math.pow(2, 10 * (time / duration - 1)) + start);
    }

    /**
     * Exponential easing, decel.
     * @param time
     * 経過時間
     * @param start
     * イージング前の値
     * @param change
     * イージング後の値とイージング前の値の差分
     * @param duration
     * 総時間
     * @return イージング後の値
     */
    public static float easeOutExponential(float time, float start, float change, float duration) {
        // Time 0 gives start; time == duration gives start + change*1023/1024, just short of the
        // end value.
        return (float) (change * (-Math.pow(2, (-10 * time / duration)) + 1) + start);
    }

    /**
     * Quartic easing, accel.
     * @param time
     * 経過時間
     * @param start
     * イージング前の値
     * @param change
     * イージング後の値とイージング前の値の差分
     * @param duration
     * 総時間
     * @return イージング後の値
     */
    public static float easeInQuartic(float time, float start, float change, float duration) {
        return (float) (change * Math.pow((time / duration), 4) + start);
    }

    /**
     * Quartic easing, decel.
     * @param time
     * 経過時間
     * @param start
     * イージング前の値
     * @param change
     * イージング後の値とイージング前の値の差分
     * @param duration
     * 総時間
     * @return イージング後の値
     */
    public static float easeOutQuartic(float time, float start, float change, float duration) {
        // Time 0 gives 1 - (-1)^4 = 0, so start; time == duration gives start + change.
        return (float) (change * (1 - Math.pow((time / duration - 1), 4)) + start);
    }

    /**
     * Cubic easing, decel.
     * @param time
     * 経過時間
     * @param start
     * イージング前の値
     * @param change
     * イージング後の値とイージング前の値の差分
     * @param duration
     * 総時間
     * @return イージング後の値
     */
    public static float easeOutCubic(float time, float start, float change, float duration) {
        // time is reused as t - 1 for the fraction t; t = 0.5 gives change*((-0.5)^3 + 1), so
        // start + 0.875*change.
        return change * ((time = time / duration - 1) * time * time + 1) + start;
    }
}
