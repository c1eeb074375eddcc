package jp.co.evvilor.hadacamera.qrcode;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.concurrent.ConcurrentLinkedQueue;

import jp.co.evvilor.hadacamera.CLog;

/**
 * Drives the back camera for QR scanning: resume opens and configures it, and pause releases it.
 * setParameters must be called before resume, because prepareCapture uses mParams directly.
 */
public class QRCodeReader {

	/** QRCode Reader's preview. */
	private QRCodeReaderPreview mCameraPreview = null;
	/** Camera parameters. */
	private QRCodeReaderCameraParameters mParams;
	/** Callback of each frame which comes from a back face camera. */
	private QRCodeReaderPreviewCallback mPreviewCallback = null;
	/** Receiver of recognized messages of QRCode. */
	private OnReadQRCodeListener mOnReadQRCodeListener = null;
	/** Buffer for preview image data. */
	private final ConcurrentLinkedQueue<byte[]> mImageBufferQueue = new ConcurrentLinkedQueue<byte[]>();
	/** Camera instance. */
	private Camera mCamera;
	/** Whether the camera is opened. */
	private boolean mIsCameraOpened = false;
	/** Context */
	private final Context mContext;

	/**
	 * Construct a Reader.
	 * @param context Context
	 */
	public QRCodeReader(Context context) {
		mContext = context;
	}

	/**
	 * Execute {@link #prepareCapture()}.
	 */
	public void resume() {
		prepareCapture();
	}

	/**
	 * Execute {@link #releaseCamera()}.
	 */
	public void pause() {
		releaseCamera();
	}

	/**
	 * Get reader's preview.
	 *
	 * @return QRCodeReader's preview
	 */
	public QRCodeReaderPreview getPreview() {
		return mCameraPreview;
	}

	/**
	 * Set QRCodeReader's current configs. They are applied by {@link #prepareCapture()}.
	 *
	 * @param params
	 *           parameters
	 */
	public void setParameters(QRCodeReaderCameraParameters params) {
		mParams = params;
	}

	/**
	 * Get reader's current parameters.
	 * @return parameters
	 * @see #setParameters(QRCodeReaderCameraParameters)
	 */
	public QRCodeReaderCameraParameters getParameters() {
		return mParams;
	}

	/**
	 * Set a listener.
	 *
	 * @param listener
	 *           listener of QRCodeReader
	 */
	public void setOnReadQRCodeListener(OnReadQRCodeListener listener) {
		mOnReadQRCodeListener = listener;
	}

	/**
	 * Open the camera if needed, apply the parameters and prepare the preview buffer and callback.
	 */
	public void prepareCapture() {
		// Detaches the previous frame callback before the parameters and buffer are replaced.
		resetCamera();

		if(null==mCamera){
			openCamera();
		}

		// mCameraPreview exists by now because openCamera creates it on the first open.
		mParams.apply(mCamera);
		mCameraPreview.setDetectArea(mParams.getDetectArea());

		if (!mImageBufferQueue.isEmpty()) {
			mImageBufferQueue.clear();
		}

		Camera.Parameters params = mParams.getCameraParameters();
		int bitPerPixel = ImageFormat.getBitsPerPixel(params.getPreviewFormat());
		Camera.Size size = params.getPreviewSize();

		// The size comes from the preview format's bits per pixel. For example, 640x480 at 12 bits
		// is 460800 bytes.
		byte[] buffer = new byte[(size.width * size.height * bitPerPixel / 8)];
		// The queue holds just this one buffer, which startCapture hands to the camera.
		mImageBufferQueue.offer(buffer);

		mPreviewCallback = new QRCodeReaderPreviewCallback(mImageBufferQueue, mParams);
		// Forwards through a wrapper so the outer listener can be set or changed later, and so a
		// null listener is skipped.
		mPreviewCallback.setOnReadQRCodeListener(new OnReadQRCodeListener() {

			@Override
			public void onCaptureComplete(String recognize_result) {
				if (mOnReadQRCodeListener != null) {
					mOnReadQRCodeListener.onCaptureComplete(recognize_result);
				}
			}
		});
	}

	/**
	 * Start to capture QRCode.
	 */
	public void startCapture() {
		// Called from onSurfaceChanged. It needs prepareCapture to have built mPreviewCallback and
		// the buffer first.
		mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
		mCamera.addCallbackBuffer(mImageBufferQueue.peek());
	}

	/**
	 * Auto focus.
	 */
	public void autoFocus() {
		try {
			mCamera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					// Cancels after each pass so every call starts a fresh single autofocus.
					mCamera.cancelAutoFocus();
				}
			});
		} catch (RuntimeException e) {
			// Camera.autoFocus throws a RuntimeException outside a running preview; it is logged
			// and not rethrown.
			Log.d("QRCodeReader", "AF must be called from startPrevie() to stopPreview().");
		}
	}

	/**
	 * Check and get the first instance of back face's camera.
	 *
	 * @return Camera, or null if there is no back face camera
	 */
	private Camera getCamera() {
		// Opens only the first back-facing camera. Camera.open may throw if that camera is in use.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return Camera.open(i);
			}
		}
		return null;
	}

	/**
	 * Open the back face camera and set up the preview, unless it is already opened.
	 */
	private void openCamera() {
		if (!mIsCameraOpened) {
			mCamera = getCamera();
			if (null == mCamera) {
				// Unchecked, so resume fails outright on a device without a back camera.
				throw (new RuntimeException("Error: A back face camera is not supported at this device."));
			}

			// The preview and its listener are made once and kept across pause and resume; only
			// the camera inside the preview is replaced.
			if (null == mCameraPreview) {
				mCameraPreview = new QRCodeReaderPreview(mContext);
				mCameraPreview.setOnSurfaceChangeListener(new OnSurfaceChangedListener() {
					@Override
					public void onSurfaceChanged(Camera camera, SurfaceHolder holder, int format, int width, int height) {
						// Maps display rotation to preview orientation: 0→90, 90→0, 180→270,
						// 270→180. An unknown rotation gets 90, and an exception leaves 0.
						int orientation = 0;
						try {
							WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
							Display display =windowManager.getDefaultDisplay();
							int rotation = display.getRotation();
							if(rotation == Surface.ROTATION_0){
								CLog.d("ROTATION_0: アプリの上がデバイスの基準の上と同じです");
								orientation = 90;
							}else if(rotation == Surface.ROTATION_90){
								CLog.d("ROTATION_90: アプリの上がデバイスの基準から90度回転しています");
							}else if(rotation == Surface.ROTATION_180){
								orientation = 270;
								CLog.d("ROTATION_180: アプリの上がデバイスの基準から180度回転しています");
							}else if(rotation==Surface.ROTATION_270){
								orientation = 180;
								CLog.d("ROTATION_270: アプリの上がデバイスの基準から270度回転しています");
							}else{
								orientation = 90;
								CLog.e("アプリの向きが取得できません");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						camera.setDisplayOrientation(orientation);

						// Capture starts only once the surface has a size, so every surface change
						// registers the callback and buffer again.
						startCapture();
					}
				});
			}
			mCameraPreview.setCamera(mCamera);

			mIsCameraOpened = true;
		}
	}

	/**
	 * Reset a camera instance for scanning.
	 */
	private void resetCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallbackWithBuffer(null);
		}
	}

	/**
	 * Release a camera instance and its associative variables.
	 */
	private void releaseCamera() {
		resetCamera();

		if(null!=mPreviewCallback){
			mPreviewCallback=null;
		}

		if (mCamera != null) {
			mCamera.release();
			// Nulling it makes the next prepareCapture open a new camera.
			mCamera = null;
		}
		// Cleared even when no camera was open, so the next resume always opens the camera again.
		mIsCameraOpened = false;
	}
}
