package jp.co.evvilor.hadacamera.qrcode;

import android.hardware.Camera;
import android.view.SurfaceHolder;

/**
 * Package-private. QRCodeReader uses it to set the display orientation and start capture once the
 * preview surface has its size.
 */
interface OnSurfaceChangedListener {

	/**
	 * This method will be called when the Surface object changed
	 * {@link SurfaceHolder.Callback#surfaceChanged(SurfaceHolder, int, int, int)}.
	 * 
	 * @param camera
	 *           Camera
	 * @param holder
	 *           SurfaceHolder
	 * @param format
	 *           The new PixelFormat of the surface.
	 * @param width
	 *           The new width of the surface.
	 * @param height
	 *           The new height of the surface.
	 */
	void onSurfaceChanged(Camera camera, SurfaceHolder holder, int format, int width, int height);
}
