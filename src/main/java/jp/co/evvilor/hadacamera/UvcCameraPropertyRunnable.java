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

    /**
     * Does nothing when the fragment has no camera thread. Otherwise it sets properties 75 and 74
     * from one parameter map.
     */
    @Override
    public void run() {
        // カメラプロパティ設定（pos 0:テクスチャ用 / それ以外:シミ用）
        if (fragment.cameraThread != null) {
            // A pos of 0 reads textureParam; any other value reads spotsParam.
            if (0 == pos) {
                fragment.cameraThread.setProperty(75, ((CameraThread.PropertyInfo) fragment.textureParam.get(75)).currentValue);
                fragment.cameraThread.setProperty(74, ((CameraThread.PropertyInfo) fragment.textureParam.get(74)).currentValue);
            } else {
                fragment.cameraThread.setProperty(75, ((CameraThread.PropertyInfo) fragment.spotsParam.get(75)).currentValue);
                fragment.cameraThread.setProperty(74, ((CameraThread.PropertyInfo) fragment.spotsParam.get(74)).currentValue);
            }
            // Property values are logged only when logout is positive.
            if (logout > 0) {
                // カメラプロパティのログ出力
                fragment.getPropertyLogout();
            }
        }
    }
}
