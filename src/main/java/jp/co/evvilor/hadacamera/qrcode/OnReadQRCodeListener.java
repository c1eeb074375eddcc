/*
 * Callback that receives the recognized text once a QR code is read.
 */
package jp.co.evvilor.hadacamera.qrcode;

public interface OnReadQRCodeListener {
	void onCaptureComplete(String recognize_result);
}
