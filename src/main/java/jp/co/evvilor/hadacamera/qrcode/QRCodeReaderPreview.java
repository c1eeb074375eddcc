/*
 * Shows the camera preview on a translucent SurfaceView and draws two overlays on top of it. The
 * first overlay clears the parts of the view that extend past the parent. The second is a green
 * outline of the detection area. The camera and the detection area are set from outside. Once the
 * surface exists, surfaceCreated binds the camera to it, starts the preview and notifies its
 * listener. On every surface change, the preview is stopped and the change listener is called with
 * the camera. The preview is then restarted, so the listener reconfigures a stopped camera.
 */
package jp.co.evvilor.hadacamera.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;

import java.io.IOException;

/**
 * QRコードカメラインスタンスのプレビュー画像を表示するためのクラスです<br>
 * 各種コールバックの設定および管理を行い、{@link SurfaceView}上に画像を表示します。<br>
 * また、カメラのプレビュー画像とは別に枠線の表示も担当します。<br>
 *
 */
public class QRCodeReaderPreview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder               mHolder;

    private Camera                      mCamera;
    private Rect                        mDetectArea = null;

    private OnSurfaceCreatedListener    mOnSurfaceCreatedListener = null;
    private OnSurfaceChangedListener    mOnSurfaceChangeListener = null;

    private final RectF                 headBalance = new RectF();
    private final RectF                 tailBalance = new RectF();
    private final Paint                 mTransparentPaint   = new Paint();
    private final Paint                 mDetectAreaPaint    = new Paint();

    /**
     * コンストラクタです。
     * サーフェイスホルダーを取得し、
     * サーフェイスコールバック等の必要な設定を行います。
     * @param context アクティビティ、フラグメント等のコンテキスト
     */
    QRCodeReaderPreview(Context context) {
        super(context);
        // サーフェイスをホルダー経由で取得
        mHolder = getHolder();
        // サーフェイスコールバック設定
        mHolder.addCallback(this);
        // A translucent surface placed as a media overlay, together with setWillNotDraw(false),
        // makes onDraw run, and its cleared pixels show whatever lies beneath.
        mHolder.setFormat(PixelFormat.TRANSLUCENT);
            setWillNotDraw(false);
            setZOrderMediaOverlay(true);
            mTransparentPaint.setColor(Color.TRANSPARENT);
            mTransparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            mDetectAreaPaint.setStyle(Paint.Style.STROKE);
            mDetectAreaPaint.setColor(Color.GREEN);
            mDetectAreaPaint.setStrokeCap(Paint.Cap.SQUARE);
            mDetectAreaPaint.setStrokeJoin(Paint.Join.MITER);
            // The stroke is three density-independent pixels, rounded; for example, a density of
            // 2.0 gives a 6 px line.
            mDetectAreaPaint.setStrokeWidth(Math.round(context.getResources().getDisplayMetrics().density * 3.0F));
    }

    /**
     * バーコード検出領域のサイズデータを設定します。
     * @param detectArea
     */
    void setDetectArea(Rect detectArea) {
        mDetectArea = detectArea;
    }

    /**
     * {@link SurfaceView}に表示するカメラインスタンスを受け取ります。
     * @param camera カメラインスタンス
     */
    void setCamera(Camera camera) {
        mCamera = camera;
    }

    /**
     * {@link SurfaceView}表示完了を通知するリスナーのインスタンスのセッターです
     * @param listener
     */
    void setOnSurfaceCreatedListener(OnSurfaceCreatedListener listener) {
        mOnSurfaceCreatedListener = listener;
    }

    /**
     * {@link SurfaceView}表示サイズ変更を通知するリスナーのインスタンスのセッターです
     * @param listener
     */
    void setOnSurfaceChangeListener(OnSurfaceChangedListener listener) {
        mOnSurfaceChangeListener = listener;
    }

    /**
     * {@link SurfaceView}の描画処理をオーバーライドしてインスタンスに設定されたサイズ通りに枠を描画します。
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // このウィジェットが親に保持されている場合、親のサイズとの差から余白サイズを取得
        ViewParent parent = getParent();
        if (parent instanceof View) {
            View parentView = (View) parent;

            int parentWidth = parentView.getWidth();
            int parentHeight = parentView.getHeight();

            // The margins are positive only when this view is larger than its parent, as happens
            // when the frame scales it to keep the aspect ratio. Example: a 1080x1440 view in a
            // 1080x1200 parent gives a heightMargin of 240 and a widthMargin of 0.
            int widthMargin = (getWidth() - parentWidth);
            int heightMargin = (getHeight() - parentHeight);

            if ((widthMargin > 0) || (heightMargin > 0)) { // センターcropモードによるサイズの変動があった場合
                // Only one axis is masked. When the margins are equal, the height branch is taken;
                // in the example above, it clears rows 0 to 120 and rows 1320 to 1440.
                if (widthMargin > heightMargin) {
                    // 幅方向の余白を2分の1ずつ設定
                    headBalance.left = 0;
                    headBalance.top = 0;
                    headBalance.right = widthMargin / 2f;
                    headBalance.bottom = getHeight();

                    tailBalance.left = getWidth() - headBalance.right;
                    tailBalance.top = 0;
                    tailBalance.right = getWidth();
                    tailBalance.bottom = getHeight();
                } else {
                    // 高さ方向の余白を2分の1ずつ設定
                    headBalance.left = 0;
                    headBalance.top = 0;
                    headBalance.right = getWidth();
                    headBalance.bottom = heightMargin / 2f;

                    tailBalance.left = 0;
                    tailBalance.top = getHeight() - headBalance.bottom;
                    tailBalance.right = getWidth();
                    tailBalance.bottom = getHeight();

                }
                // 表示上でカメラのプレビュー画像がはみ出す分は透明でマスクする
                canvas.drawRect(headBalance, mTransparentPaint);
                canvas.drawRect(tailBalance, mTransparentPaint);
            }
        }

        // バーコード検出枠を描画する
        drawDetectArea(canvas);
    }

    /**
     * 設定された検出領域の枠を描画します。
     */
    private void drawDetectArea(Canvas canvas) {
        // Nothing is drawn until setDetectArea has been called.
        if (mDetectArea != null) {
            canvas.drawRect(mDetectArea.top, mDetectArea.left, mDetectArea.bottom, mDetectArea.right, mDetectAreaPaint);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // プレビュー画像取得のためにサーフェイスホルダーを設定する(=プレビュー開始)
        try {
            // setCamera must already have been called, because mCamera is used here without a null
            // check.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            if (mOnSurfaceCreatedListener != null) {
                mOnSurfaceCreatedListener.onSurfaceCreated(holder);
            }
        } catch (IOException e) {
            // The IOException is rethrown unchecked, and the listener is not notified.
            throw new RuntimeException("Error: Failed to start camera preview.");
        }
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mHolder.getSurface() == null) {
            // プレビューサーフェースが無い場合
            throw new RuntimeException("Error: Preview surface dose not exist.");
        }
        // Stop preview before making changes
        mCamera.stopPreview();
        // The preview is stopped at this point, so the listener can change parameters or the
        // preview size before the restart below.
        if (mOnSurfaceChangeListener != null) {
            mOnSurfaceChangeListener.onSurfaceChanged(mCamera, holder, format, width, height);
        }
        // Start preview with new settings
        mCamera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // プレビューサーフェースが破棄された場合
    }
}
