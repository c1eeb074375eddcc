/*
 * Runnable that copies the white-balance auto flag and temperature from one of the fragment's two
 * parameter maps to its camera thread. pos 0 picks textureParam and any other value picks
 * spotsParam; the auto flag is always set before the temperature. Nothing happens if the camera
 * thread is null, and a positive logout value logs the camera properties afterwards.
 */
package jp.co.evvilor.hadacamera;

import com.galnevel.usb.client.CameraThread;

// カメラプロパティ設定
class UvcCameraPropertyRunnable implements Runnable {
    final int pos;
    final int logout;
    final UvcCameraFragment fragment;

    UvcCameraPropertyRunnable(UvcCameraFragment fragment, int pos, int logout) {
        this.fragment = fragment;
        this.pos = pos;
        this.logout = logout;
    }

    @Override
    public void run() {
        // カメラプロパティ設定（pos 0:テクスチャ用 / それ以外:シミ用）
        if (fragment.cameraThread != null) {
            // Both maps must contain entries for both property keys, or get returns null and
            // reading currentValue throws.
            if (0 == pos) {
                fragment.cameraThread.setProperty(CameraThread.UVC_PU_WHITE_BALANCE_TEMPERATURE_AUTO, fragment.textureParam.get(CameraThread.UVC_PU_WHITE_BALANCE_TEMPERATURE_AUTO).currentValue);
                fragment.cameraThread.setProperty(CameraThread.UVC_PU_WHITE_BALANCE_TEMPERATURE, fragment.textureParam.get(CameraThread.UVC_PU_WHITE_BALANCE_TEMPERATURE).currentValue);
            } else {
                fragment.cameraThread.setProperty(CameraThread.UVC_PU_WHITE_BALANCE_TEMPERATURE_AUTO, fragment.spotsParam.get(CameraThread.UVC_PU_WHITE_BALANCE_TEMPERATURE_AUTO).currentValue);
                fragment.cameraThread.setProperty(CameraThread.UVC_PU_WHITE_BALANCE_TEMPERATURE, fragment.spotsParam.get(CameraThread.UVC_PU_WHITE_BALANCE_TEMPERATURE).currentValue);
            }
            if (logout > 0) {
                // カメラプロパティのログ出力
                fragment.getPropertyLogout();
            }
        }
    }
}
