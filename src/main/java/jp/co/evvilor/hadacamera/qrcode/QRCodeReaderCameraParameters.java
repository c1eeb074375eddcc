package jp.co.evvilor.hadacamera.qrcode;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;

import java.util.List;

/**
 * カメラのコントロールパラメータをまとめたクラスです<br>
 * カメラの制御に使用するカメラパラメータを取得し、指定されたパラメータの条件に合うように絞り込みを行い、
 * 絞り込み後の最適なカメラパラメータをカメラに適用します。<br>
 * また、取得したカメラパラメータに応じて検出領域の適応も行います。<br>
 *
 */
public class QRCodeReaderCameraParameters {
    /**
     * Shared by every getter that refuses to answer before apply(Camera) has run.
     */
    private static final String PARAMS_APPLY_EXCEPTION_MSG = "This method must be called after apply parameters to camera by hadacameraParameters.apply().";

    private Camera.Parameters mCameraParams = null;
    /**
     * The -1 values mean "not applied yet", and the int getters throw while a value is negative.
     * After apply() with an empty supported list they become 0 and stop throwing.
     */
    private int               mActualPreviewWidth = -1;
    private int               mActualPreviewHeight = -1;
    private int               mActualMinFrameRate = -1;
    private int               mActualMaxFrameRate = -1;
    private Rect              mDetectArea = null;

    /**
     * These are the requested values as given. apply() never changes them.
     */
    private final int mMinPreviewWidth;
    private final int mMinPreviewHeight;
    private final int mDetectWidth;
    private final int mDetectHeight;
    private final int mTargetFrameRate;

    /**
     * コンストラクタです。
     * 指定されたパラメータと最も近い条件になるように絞り込みを行います。
     *
     * @param minWidth カメラに設定するプレビュー画像幅の最小値
     * @param minHeight カメラに設定するプレビュー画像高さの最小値
     * @param detectWidth バーコードの検出領域幅
     * @param detectHeight バーコードの検出領域高さ
     * @param targetFrameRate カメラに設定するフレームレートの目標値
     */
    public QRCodeReaderCameraParameters(int minWidth, int minHeight, int detectWidth, int detectHeight, int targetFrameRate) {
        mMinPreviewWidth = minWidth;
        mMinPreviewHeight = minHeight;
        mDetectWidth = detectWidth;
        mDetectHeight = detectHeight;
        mTargetFrameRate = targetFrameRate;
    }

    /**
     * コンストラクタです。
     * デフォルトのパラメータ(プレビュー画像幅480、高さ640、検出領域幅480、高さ640、フレームレート20)を使用します。<br>
     * 絞り込み後のカメラパラメータは{@link #apply(Camera)}で<u>実際にカメラ側にパラメータを適用しなければ</u>
     * 取得系のメソッドは例外をスローします。<br>
     */
    public QRCodeReaderCameraParameters() {
        // The defaults are a portrait width of 480 and height of 640. applyCameraSize compares
        // them crosswise, so the size it aims for is 640x480 in the camera's own orientation.
        this(480, 640, 480, 640, 20);
    }

    /**
     * 取得したカメラパラメータをカメラに適用します
     * @param camera
     */
    public final void apply(Camera camera) {
        // Every later step edits this one Parameters object, and nothing reaches the camera until
        // setParameters at the end. NV21 stores the full-size Y plane first, which is the part
        // PlanarYUVLuminanceSource reads in the preview callback.
        mCameraParams = camera.getParameters();

        // イメージフォーマットはYUV420SPを設定
        mCameraParams.setPreviewFormat(ImageFormat.NV21);

        // フォーカスモードを設定
        applyFocusMode(mCameraParams);
        // プレビュー画像/フレームレートは実機による条件の絞り込み処理を追加
        applyCameraSize(mCameraParams);
        // applyCameraSize has already filled mActualPreview* and mDetectArea here, so the getters
        // report the chosen values even if setParameters then rejects them.
        applyFrameRate(mCameraParams);

        // カメラに設定したパラメータを適用する
        camera.setParameters(mCameraParams);
    }

    /**
     * フレームワークによる絞り込み処理が加えられたカメラパラメータを取得します<br>
     * @return カメラパラメータ
     * @throws RuntimeException カメラパラメータを適用する前に呼び出すと発生します
     */
    public final Camera.Parameters getCameraParameters() {
        // Only apply() sets this, so null means apply() has not run.
        if (mCameraParams == null) {
            throw new RuntimeException(PARAMS_APPLY_EXCEPTION_MSG);
        }
        return mCameraParams;
    }

    /**
     * カメラに設定されるプレビュー画像幅を取得します。<br>
     * この値は「実機による絞込み処理」後の最適な画像サイズなので、指定されたパラメータとは一致しない可能性があります。<br>
     * @return カメラに設定されたプレビュー画像幅
     * @throws RuntimeException カメラパラメータを適用する前に呼び出すと発生します
     */
    public final int getActualPreviewWidth() {
        if (mActualPreviewWidth < 0) {
            throw new RuntimeException(PARAMS_APPLY_EXCEPTION_MSG);
        }
        return mActualPreviewWidth;
    }

    /**
     * カメラに設定されるプレビュー画像高さを取得します。<br>
     * この値は「実機による絞込み処理」後の最適な画像サイズなので、指定されたパラメータとは一致しない可能性があります。<br>
     * @return カメラに設定されたプレビュー画像高さ
     * @throws RuntimeException カメラパラメータを適用する前に呼び出すと発生します
     */
    public final int getActualPreviewHeight() {
        if (mActualPreviewHeight < 0) {
            throw new RuntimeException(PARAMS_APPLY_EXCEPTION_MSG);
        }
        return mActualPreviewHeight;
    }

    /**
     * カメラに設定されるフレームレート(最低値)を取得します。<br>
     * この値は「実機による絞込み処理」後の最適値なので、指定されたパラメータとは一致しない可能性があります。<br>
     * @return カメラに設定されたフレームレート(最低値)
     * @throws RuntimeException カメラパラメータを適用する前に呼び出すと発生します
     */
    public final int getActualMinFramerate() {
        if (mActualMinFrameRate < 0) {
            throw new RuntimeException(PARAMS_APPLY_EXCEPTION_MSG);
        }
        return mActualMinFrameRate;
    }

    /**
     * カメラに設定されるフレームレート(最大値)を取得します。<br>
     * この値は「実機による絞込み処理」後の最適値なので、指定されたパラメータとは一致しない可能性があります。<br>
     * @return カメラに設定されたフレームレート(最大値)
     * @throws RuntimeException カメラパラメータを適用する前に呼び出すと発生します
     */
    public final int getActualMaxFramerate() {
        if (mActualMaxFrameRate < 0) {
            throw new RuntimeException(PARAMS_APPLY_EXCEPTION_MSG);
        }
        return mActualMaxFrameRate;
    }

    /**
     * コンストラクタで指定されたプレビュー画像幅を取得します。<br>
     * 「正常に実行可能な値」であるかどうかは<u>この時点では未知</u>です。<br>
     * @return 指定されたプレビュー画像幅
     */
    public final int getMinPreviewWidth() {
        return mMinPreviewWidth;
    }

    /**
     * コンストラクタで指定されたプレビュー画像高さを取得します。<br>
     * 「正常に実行可能な値」であるかどうかは<u>この時点では未知</u>です。<br>
     * @return 指定されたプレビュー画像高さ
     */
    public final int getMinPreviewHeight() {
        return mMinPreviewHeight;
    }

    /**
     * コンストラクタで指定された検出枠幅を取得します。<br>
     * 「正常に実行可能な値」であるかどうかは<u>この時点では未知</u>です。<br>
     * @return 指定された検出枠幅
     */
    public final int getDetectWidth() {
        return mDetectWidth;
    }

    /**
     * コンストラクタで指定された検出枠高さを取得します。<br>
     * 「正常に実行可能な値」であるかどうかは<u>この時点では未知</u>です。<br>
     * @return 指定された検出枠高さ
     */
    public final int getDetectHeight() {
        return mDetectHeight;
    }

    /**
     * コンストラクタで指定されたフレームレートを取得します。<br>
     * 「正常に実行可能な値」であるかどうかは<u>この時点では未知</u>です。<br>
     * @return 指定されたフレームレート
     */
    public final int getTargetFrameRate() {
        return mTargetFrameRate;
    }

    /**
     * バーコード検出枠を取得します。<br>
     * @return 画像センター基準でのバーコード検出枠データ
     * @throws RuntimeException カメラパラメータを適用する前に呼び出すと発生します
     */
    public final Rect getDetectArea() {
        if (mDetectArea == null) {
            throw new RuntimeException(PARAMS_APPLY_EXCEPTION_MSG);
        }
        return mDetectArea;
    }

    /**
     * 「指定されたプレビュー画像幅」に対応した「実行可能な」大きさのプレビューサイズを選択し、
     * カメラに設定するサイズを確定します。<br>
     * QRコード検出可能なサイズには制限があり、下限値のみが存在しています。<br>
     * 上限値は無いので、その点も踏まえて実際に設定するサイズを決定します。<br>
     * @param params カメラパラメータ
     */
    private void applyCameraSize(Camera.Parameters params) {
        // The starting pick is 0x0, which meets no minimum, so the first listed size that meets
        // both minimums replaces it, as does any size that scores lower.
        int selectWidth = 0;
        int selectHeight = 0;

        // Sizes are compared crosswise: size.width against mMinPreviewHeight and size.height
        // against mMinPreviewWidth. A candidate is skipped only if the current pick already
        // reaches the minimum on an axis and the candidate falls below it there. Otherwise the
        // smaller sum of axis differences wins, and on a tie the earlier entry stays, unless the
        // candidate meets both minimums and the current pick does not. Example with
        // target 640x480: 1280x720 scores 640+240=880 and 800x600 scores 160+120=280, so 800x600
        // is kept, and 640x480 would score 0.
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            // 選択済みサイズが指定サイズを満たしていて、今回のサイズが指定サイズより小さい場合
            if (((selectWidth >= mMinPreviewHeight) && (size.width < mMinPreviewHeight)) ||
                ((selectHeight >= mMinPreviewWidth) && (size.height < mMinPreviewWidth))) {
                // QRコードの必要サイズを満たしていないので選択しない
                continue;
            }
            // 現在選択済みのサイズと、指定されたサイズとの差を求める
            int selectedDiff = (Math.abs(selectWidth - mMinPreviewHeight) + Math.abs(selectHeight - mMinPreviewWidth));
            // 今回選択予定のサイズと、指定されたサイズとの差を求める
            int newDiff = (Math.abs(size.width - mMinPreviewHeight) + Math.abs(size.height - mMinPreviewWidth));

            // 今回のサイズのほうが指定サイズに近い場合、または今回のサイズだけが指定サイズを満たす場合
            if ((newDiff < selectedDiff) ||
                (((selectWidth < mMinPreviewHeight) || (selectHeight < mMinPreviewWidth)) &&
                 (size.width >= mMinPreviewHeight) && (size.height >= mMinPreviewWidth))) {
                // 暫定的に最適なプレビュー画像サイズに設定する
                selectWidth = size.width;
                selectHeight = size.height;
            }
        }
        // With an empty supported list the size stays 0x0, and the getters then return 0 instead
        // of throwing.
        mActualPreviewWidth = selectWidth;
        // The detect area below is centred on this size. Unlike the size match, detect width runs
        // along the preview width. Each half is divided by 2 first, so an odd detect size loses
        // one pixel. Example: a 1280x720 preview with a 480x640 detect size gives (400, 40)-(880,
        // 680).
        mActualPreviewHeight = selectHeight;
        // 検出枠領域を画像センターを基準点として設定しなおす
        mDetectArea = new Rect((mActualPreviewWidth / 2) - (mDetectWidth / 2), (mActualPreviewHeight / 2) - (mDetectHeight / 2),
                               (mActualPreviewWidth / 2) + (mDetectWidth / 2), (mActualPreviewHeight / 2) + (mDetectHeight / 2));

        params.setPreviewSize(mActualPreviewWidth, mActualPreviewHeight);
    }

    /**
     * カメラで対応するフレームレートを取得し、「指定されたフレームレート」に対応したフレームレートを選択し、
     * カメラに設定するフレームレートを確定します。<br>
     * 最低値が選択済みの最低値以上で、指定されたフレームレートに最も近いものを選択します。<br>
     * 差が同じ場合は最大値が大きいものを選択します。<br>
     * @param params カメラパラメータ
     */
    private void applyFrameRate(Camera.Parameters params) {
        List<int[]> supportedFramerates = params.getSupportedPreviewFpsRange();
        // {0, 0} means nothing is chosen yet. Because selectFps[0] == 0 is the test for that, an
        // entry whose minimum is 0 lets the next entry be taken unconditionally.
        int[] selectFps = {0, 0}; // 最低値, 最大値

        // The first entry is always taken. A later entry is considered only if its minimum is not
        // below the current pick's minimum, so the chosen minimum never decreases. Among those,
        // the minimum closest to the target wins, and on equal distance the larger maximum wins.
        // Ranges are in frames per second times 1000, so the target is scaled to match. Example with
        // target 20: {15000,20000} is taken first, {20000,30000} replaces it (distance 0 against
        // 5000), and {10000,30000} is ignored because 10000 < 20000.
        for (int[] fps: supportedFramerates) {
            boolean isSelect = false;

            // 現在まだ選択されていない場合
            if (selectFps[0] == 0) {
                isSelect = true;
            }
            // 最低値が選択済み以上の場合のみ比較する
            else if (fps[0] >= selectFps[0]) {
                // 現在選択している最低値と、指定されたフレームレートとの差を求める
                int selectedDiff = Math.abs(selectFps[0] - mTargetFrameRate * 1000);
                // 今回選択予定の最低値と、指定されたフレームレートとの差を求める
                int newDiff = Math.abs(fps[0] - mTargetFrameRate * 1000);

                if (newDiff < selectedDiff) {
                    isSelect = true;
                }
                // 差が同じで最大値が選択済みより大きい場合
                else if ((newDiff == selectedDiff) && (fps[1] > selectFps[1])) {
                    isSelect = true;
                }
            }

            if (isSelect) {
                // 指定条件を満たした場合にフレームレートを更新
                selectFps[0] = fps[0];
                selectFps[1] = fps[1];
            }
        }
        // An empty list leaves {0, 0}, which is passed to setPreviewFpsRange and makes the getters
        // return 0.
        mActualMinFrameRate = selectFps[0];
        mActualMaxFrameRate = selectFps[1];
        params.setPreviewFpsRange(mActualMinFrameRate, mActualMaxFrameRate);
    }

    /**
     * 対応しているフォーカスモードの中から近距離バーコード読み取り向きの焦点モードを選択し、
     * カメラに設定する焦点モードを確定します。
     * 以下の優先順位で、対応している最初のモードを選択します。<br>
     * • Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE<br>
     * • Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO<br>
     * • Camera.Parameters.FOCUS_MODE_MACRO<br>
     * • Camera.Parameters.FOCUS_MODE_AUTO<br>
     * • Camera.Parameters.FOCUS_MODE_EDOF<br>
     * • Camera.Parameters.FOCUS_MODE_INFINITY<br>
     * • Camera.Parameters.FOCUS_MODE_FIXED<br>
     * @param params カメラパラメータ
     */
    private void applyFocusMode(Camera.Parameters params) {
        // The first supported mode in the order below is used. If none is supported, the mode the
        // camera reported stays unchanged.
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        }
    }
}
