/*
 * Lays out the camera preview inside this container and attaches it once the container has a
 * measured size. The reader passed to attachCamera is kept, and the preview view is added
 * immediately if the container is already measured, otherwise on the first onMeasure with a
 * positive size. The preview keeps the aspect ratio of the camera's chosen preview size and is
 * centred. In portrait its width matches the container; in landscape its height does. The preview
 * can therefore be larger than the container on the other axis. Each later measure pass only
 * reports the size to the listener.
 */
package jp.co.evvilor.hadacamera.qrcode;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * QRコードリーダのカメラのプレビュー画像表示領域を作成するクラスです<br>
 * このクラスでは表示領域のサイズ決定のみを行います。<br>
 * カメラのプレビューサイズ等の調整は{@link QRCodeReaderPreview}と{@link QRCodeReaderCameraParameters}で行います。<br>
 * カメラプレビュー画像は縦画面では幅、横画面では高さをこのウィジェットに合わせ、
 * プレビュー画像の縦横比を保ってサイズを調整して中央に表示します。<br>
 * ●初期化シーケンス<br>
 *  {@link QRCodeReaderFrame}はサイズ決定後に
 *  {@link #attachCamera(QRCodeReader)}の呼び出しでプレビュー画像を表示し、初期化が完了します。<br>
 *  サイズは{@link #onMeasure}で決定します。<br>
 */
public class QRCodeReaderFrame extends FrameLayout {
    /**
     * コンテナサイズ決定後の各種初期化処理が行い終わった後に、必要に応じて親クラス等に通知を行うためのリスナーです<br>
     */
    public interface OnMeasuredListener {
        /**
         * カメラの表示領域を含めてコンテナサイズが決定したタイミングで通知が届きます<br>
         * @param width コンテナ幅
         * @param height コンテナ高さ
         */
        void onMeasured(final int width, final int height);
    }

    /**
     * Supplies both the applied camera parameters and the preview view; it is cleared only by
     * deattachCamera.
     */
    private QRCodeReader mQRCodeReader;          // QRコードリーダ
    /**
     * Stays true after the first add so that repeated measure passes do not add the preview view a
     * second time.
     */
    private boolean      mIsCameraAttached = false;
    /**
     * Zero until onMeasure runs; both sizes must be positive before the preview can be attached.
     */
    private int          mFrameWidth = 0;
    private int          mFrameHeight = 0;
    private OnMeasuredListener mOnMeasuredListener = null;

    public QRCodeReaderFrame(Context context) {
        super(context);
    }

    public QRCodeReaderFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QRCodeReaderFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnMeasuredListener(final OnMeasuredListener listener) {
        mOnMeasuredListener = listener;
    }

    /**
     * QRコードリーダのカメラプレビュー表示を追加します。<br>
     * サイズ計測前の場合は、計測後にプレビュー表示が追加されます。
     * @param cameraLayer QRコードリーダのカメラプレビュー格納レイヤ
     */
    public void attachCamera(final QRCodeReader cameraLayer) {
        mQRCodeReader = cameraLayer;
        // If the size is not known yet, only the reader is stored, and onMeasure performs the
        // attach later.
        if ((!mIsCameraAttached) && (mFrameWidth > 0) && (mFrameHeight >0)) {
            attacheCameraPreview(); // カメラプレビューのレイヤを追加
        }
    }

    /**
     * QRコードリーダのカメラプレビュー表示を削除します。<br>
     */
    public void deattachCamera() {
        // Does nothing while an attach is still waiting for measurement, so a stored reader
        // reference is kept in that case.
        if (mIsCameraAttached) {
            removeView(mQRCodeReader.getPreview());
            mQRCodeReader = null;
            mIsCameraAttached = false;
        }
    }

    /**
     * {@link QRCodeReaderFrame}にQRコードリーダのカメラプレビュー表示が追加済みか判定します
     * @return カメラプレビューが追加済み(true)か未追加(false)か
     */
    public boolean isAttachedCamera() {
        return mIsCameraAttached;
    }

    /**
     * {@link QRCodeReaderFrame}のサイズ計測がされているか判定します<br>
     * このコンテナサイズの計測は{@link #onMeasure(int, int)}で行います。
     * @return コンテナサイズ計測がされているか(計測済:true, 未計測:false)
     */
    public boolean isMeasured() {
        return (mFrameWidth > 0) && (mFrameHeight > 0);
    }

    /**
     * {@link QRCodeReaderFrame} サイズ決定 → カメラプレビューサイズを調整 → レイヤ追加、
     * というプレビューレイヤの初期化ルーチンです<br>
     * QRコードリーダが設定されていない場合は何もしません。<br>
     */
    private void attacheCameraPreview() {
        if (mQRCodeReader != null) { // インスタンスが存在している場合のみ
            // The getActualPreview* calls below throw RuntimeException unless these parameters
            // were applied to a camera first.
            QRCodeReaderCameraParameters params = mQRCodeReader.getParameters();
            int previewWidth;
            int previewHeight;

            // プレビュー画像サイズ登録
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 縦画面モード (幅をコンテナに合わせて高さを設定する)
                previewWidth  = mFrameWidth;
                // The sensor size is landscape, so its width/height ratio scales the portrait
                // height. Example: a container 1080 wide with a 640x480 preview gives 1080*640/480
                // = 1440.
                previewHeight = (int) ((float) mFrameWidth * params.getActualPreviewWidth() / params.getActualPreviewHeight());
            } else {
                // 横画面モード (高さをコンテナに合わせて幅を設定する)
                previewHeight = mFrameHeight;
                previewWidth  = (int) ((float) mFrameHeight * params.getActualPreviewWidth() / params.getActualPreviewHeight());
            }
            QRCodeReaderPreview preview = mQRCodeReader.getPreview();
            // Centred gravity splits any overflow evenly on both sides, which is the strip the
            // preview's onDraw clears.
            LayoutParams frameParams = new LayoutParams(previewWidth, previewHeight);
            frameParams.gravity = Gravity.CENTER;
            addView(preview, frameParams); // QRコードリーダレイアウトを挿入

            mIsCameraAttached = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mFrameWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        mFrameHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        if ((!mIsCameraAttached) && (mFrameWidth > 0) && (mFrameHeight > 0)) { // 一度でもカメラプレビュー追加済の場合、サイズ再設定によるルーチン再実行を防ぐ
            attacheCameraPreview(); // カメラプレビューのレイヤを追加
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Fires on every measure pass with a positive size, after super.onMeasure, and not only on
        // the pass that attached the preview.
        if (mOnMeasuredListener != null) {
            if ((mFrameWidth > 0) && (mFrameHeight > 0)) {
                mOnMeasuredListener.onMeasured(mFrameWidth, mFrameHeight);
            }
        }
    }
}
