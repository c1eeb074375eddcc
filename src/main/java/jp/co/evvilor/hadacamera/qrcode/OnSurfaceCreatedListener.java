package jp.co.evvilor.hadacamera.qrcode;

import android.view.SurfaceHolder;

/**
 * Package-private hook that is called when the preview surface is created.
 */
interface OnSurfaceCreatedListener {

	/**
	 * This method will be called when the Surface object is created {@link SurfaceHolder.Callback#surfaceCreated(SurfaceHolder)}.
	 * 
	 * @param holder
	 *           SurfaceHolder
	 */
	void onSurfaceCreated(SurfaceHolder holder);
}
