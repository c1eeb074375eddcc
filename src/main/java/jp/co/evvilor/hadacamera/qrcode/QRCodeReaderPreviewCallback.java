/*
 * Decodes barcodes from camera preview frames. Each frame is cropped to the detection area of the
 * shared parameters, and its luminance is binarized with ZXing's HybridBinarizer. The result is
 * then decoded by a single reused MultiFormatReader. Only a successful decode reaches the listener
 * as text. Every exception, including the one thrown when no code is found, is ignored so that the
 * next frame is tried. After each frame, the head of the shared buffer queue is handed back to the
 * camera.
 */
package jp.co.evvilor.hadacamera.qrcode;

import android.graphics.Rect;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * プレビューから画像取得するためのクラス
 *
 */
class QRCodeReaderPreviewCallback implements Camera.PreviewCallback {
    private final Reader                         mQRCodeReader = new MultiFormatReader();
    private OnReadQRCodeListener                 mOnReadQRCodeListener = null;
    private final QRCodeReaderCameraParameters   mParams;
    private final ConcurrentLinkedQueue<byte[]>  mImageBufferQueue;

    QRCodeReaderPreviewCallback(ConcurrentLinkedQueue<byte[]> imageBufferQueue,
        QRCodeReaderCameraParameters params) {
        mImageBufferQueue = imageBufferQueue;
        mParams = params;
    }

    /**
     * QRコード解読結果を出力するリスナーを設定します
     * @param listener QRコード解読コールバックリスナーのインスタンス
     */
    public void setOnReadQRCodeListener(OnReadQRCodeListener listener) {
        mOnReadQRCodeListener = listener;
    }

    /**
     * カメラのプレビューから画像を取得する
     * @param data
     * @param camera
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        decodeQRCode(data, camera);
        // peek returns the head of the queue without removing it, so the same buffer is reused
        // each time, and null is passed if the queue is empty.
        camera.addCallbackBuffer(mImageBufferQueue.peek());
    }

    /**
     * プレビューから画像を解読
     * @param data
     * @param camera
     */
    private void decodeQRCode(byte[] data, Camera camera) {
        try {
            BinaryBitmap bitmap = samplePicture(data);
            // decode throws when no code is found in the crop, so the listener is reached only
            // when decoding succeeds.
            Result decodeResult = mQRCodeReader.decode(bitmap);
            if (mOnReadQRCodeListener != null) {
                mOnReadQRCodeListener.onCaptureComplete(decodeResult.getText());
            }
        } catch (Exception e) {
            // 例外発生(解読エラー)
            // 次のフレームで解読し直すので何もしない
        }
    }

    /**
     * プレビュー画像からバーコード検出領域を切り取ります。
     * @param data カメラから取得したプレビュー画像データ
     * @return バーコード検出枠内に切り取ったカメラプレビューの画像データ
     */
    private synchronized BinaryBitmap samplePicture(byte[] data) {

        // This throws if the parameters were not applied, and the caller catches that. Example: a
        // 640x480 preview with a 200x200 detection area gives the crop (220,140)-(420,340) over
        // the Y plane, the first width*height bytes of NV21, without mirroring.
        final Rect detectArea = mParams.getDetectArea();
        // プレビューの切り取り範囲を設定したインスタンスを生成
        PlanarYUVLuminanceSource image = new PlanarYUVLuminanceSource(
            data,
            mParams.getActualPreviewWidth(), mParams.getActualPreviewHeight(),
            detectArea.left, detectArea.top, detectArea.width(), detectArea.height(),
            false);
        return new BinaryBitmap(new HybridBinarizer(image));
    }
}
