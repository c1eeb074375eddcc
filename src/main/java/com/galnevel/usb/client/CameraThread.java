/*
 * Drives a UVC camera through a raw USB file descriptor. It opens the device matching a vendor and
 * product id, parses its descriptors for unit ids, formats and endpoints, and checks the factory
 * parameter block kept in the camera's flash; after that it serves control reads and writes,
 * preview streaming, still capture and flash updates. Construction runs openDevice, then the
 * hardware check, then control discovery and stored defaults, and sets running only when the check
 * passes. startPreview spawns a thread running run(), which negotiates the stream, reaps transfers
 * through native calls and hands frames and button events to the activity through CameraParent.
 * Volatile flags such as previewStart, previewResume and stillImage are written by that thread and
 * read by callers, while the 4096-byte parameter array mirrors flash from 0xF000 and is edited and
 * rewritten in place.
 */
package com.galnevel.usb.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/**
 * run() is the body of the stream thread that startPreview creates; it relies on getFrameIndex
 * having set formatIndex, frameIndex and frameInterval, and on frameBuffer having been allocated
 * during construction.
 */
public final class CameraThread implements Runnable
{
	public static final String CAMERA_API_VERSION = "2.4";
	//
	public static final int MAX_IMAGE_WIDTH = 1920;
	public static final int MAX_IMAGE_HEIGHT = 1080;
	// Camera modes
	public static final int MODE_TEXTURE = 1;
	public static final int MODE_SPOTS = 2;
	/**
	 * NUM_MODES counts the mode blocks kept in the flash parameter area. setMode accepts only
	 * MODE_TEXTURE and MODE_SPOTS and cameraMode starts at MODE_TEXTURE, so no path in this class
	 * selects block 0, though saveParams and the block CRC still cover all three blocks.
	 */
	public static final int NUM_MODES = 3;
	// UVC information
	public static final int UVC_SUBCLASS_CONTROL = 1;
	public static final int UVC_SUBCLASS_STREAMING = 2;
	public static final int UVC_SUBCLASS_COLLECTION = 3;
	public static final int UVC_VC_HEADER = 0x01;
	public static final int UVC_VC_INPUT_TERMINAL = 0x02;
	public static final int UVC_VC_OUTPUT_TERMINAL = 0x03;
	public static final int UVC_VC_SELECTOR_UNIT = 0x04;
	public static final int UVC_VC_PROCESSING_UNIT = 0x05;
	public static final int UVC_VC_EXTENSION_UNIT = 0x06;
	public static final int UVC_VC_ENCODING_UNIT = 0x07;
	public static final int UVC_VS_INPUT_HEADER = 0x01;
	public static final int UVC_VS_OUTPUT_HEADER = 0x02;
	public static final int UVC_VS_FORMAT_UNCOMPRESSED = 0x04;
	public static final int UVC_VS_FRAME_UNCOMPRESSED = 0x05;
	public static final int UVC_VS_FORMAT_MJPEG = 0x06;
	public static final int UVC_VS_FRAME_MJPEG = 0x07;
	public static final int UVC_VS_STILL_IMAGE_FRAME = 0x03;
	// Video class-specific endpoint descriptor subtypes
	public static final int UVC_EP_GENERAL = 0x01;
	public static final int UVC_EP_ENDPOINT = 0x02;
	public static final int UVC_EP_INTERRUPT = 0x03;
	// Video class-specific request codes
	public static final int UVC_REQUEST_SET_CUR = 0x01;
	public static final int UVC_REQUEST_GET_CUR = 0x81;
	public static final int UVC_REQUEST_GET_MIN = 0x82;
	public static final int UVC_REQUEST_GET_MAX = 0x83;
	public static final int UVC_REQUEST_GET_RES = 0x84;
	public static final int UVC_REQUEST_GET_LEN = 0x85;
	public static final int UVC_REQUEST_GET_INFO = 0x86;
	public static final int UVC_REQUEST_GET_DEF = 0x87;
	// Video class-specific descriptor types
	public static final int UVC_TYPE_DEVICE = 0x21;
	public static final int UVC_TYPE_CONFIGURATION = 0x22;
	public static final int UVC_TYPE_STRING = 0x23;
	public static final int UVC_TYPE_INTERFACE = 0x24;
	public static final int UVC_TYPE_ENDPOINT = 0x25;
	// Video class-specific control commands
	public static final int UVC_VS_PROBE = 0x01;
	public static final int UVC_VS_COMMIT = 0x02;
	public static final int UVC_VS_STILL_PROBE = 0x03;
	public static final int UVC_VS_STILL_COMMIT = 0x04;
	public static final int UVC_VS_STILL_TRIGGER = 0x05;
	public static final int UVC_VS_ERROR_CODE = 0x06;
	public static final int UVC_CT_SCANNING_MODE = 0x01;
	public static final int LEN_CT_SCANNING_MODE = 1;
	public static final int UVC_CT_AE_MODE = 0x02;
	public static final int LEN_CT_AE_MODE = 1;
	public static final int UVC_CT_AE_PRIORITY = 0x03;
	public static final int LEN_CT_AE_PRIORITY = 1;
	public static final int UVC_CT_EXPOSURE_TIME_ABSOLUTE = 0x04;
	public static final int LEN_CT_EXPOSURE_TIME_ABSOLUTE = 4;
	public static final int UVC_CT_EXPOSURE_TIME_RELATIVE = 0x05;
	public static final int LEN_CT_EXPOSURE_TIME_RELATIVE = 1;
	public static final int UVC_CT_FOCUS_ABSOLUTE = 0x06;
	public static final int LEN_CT_FOCUS_ABSOLUTE = 2;
	public static final int UVC_CT_FOCUS_RELATIVE = 0x07;
	public static final int LEN_CT_FOCUS_RELATIVE = 2;
	public static final int UVC_CT_FOCUS_AUTO = 0x08;
	public static final int LEN_CT_FOCUS_AUTO = 1;
	public static final int UVC_CT_IRIS_ABSOLUTE = 0x09;
	public static final int LEN_CT_IRIS_ABSOLUTE = 2;
	public static final int UVC_CT_IRIS_RELATIVE = 0x0a;
	public static final int LEN_CT_IRIS_RELATIVE = 1;
	public static final int UVC_CT_ZOOM_ABSOLUTE = 0x0b;
	public static final int LEN_CT_ZOOM_ABSOLUTE = 2;
	public static final int UVC_CT_ZOOM_RELATIVE = 0x0c;
	public static final int LEN_CT_ZOOM_RELATIVE = 3;
	public static final int UVC_CT_PANTILT_ABSOLUTE = 0x0d;
	public static final int LEN_CT_PANTILT_ABSOLUTE = 8;
	public static final int UVC_CT_PANTILT_RELATIVE = 0x0e;
	public static final int LEN_CT_PANTILT_RELATIVE = 4;
	public static final int UVC_CT_ROLL_ABSOLUTE = 0x0f;
	public static final int LEN_CT_ROLL_ABSOLUTE = 2;
	public static final int UVC_CT_ROLL_RELATIVE = 0x10;
	public static final int LEN_CT_ROLL_RELATIVE = 2;
	public static final int UVC_CT_PRIVACY = 0x11;
	public static final int LEN_CT_PRIVACY = 1;
	public static final int UVC_CT_FOCUS_SIMPLE = 0x12;
	public static final int LEN_CT_FOCUS_SIMPLE = 1;
	public static final int UVC_CT_WINDOW = 0x13;
	public static final int LEN_CT_WINDOW = 12;
	public static final int UVC_CT_REGION_OF_INTEREST = 0x14;
	public static final int LEN_CT_REGION_OF_INTEREST = 10;
	public static final int UVC_PU_BACKLIGHT_COMPENSATION = 0x41;
	public static final int LEN_PU_BACKLIGHT_COMPENSATION = 2;
	public static final int UVC_PU_BRIGHTNESS = 0x42;
	public static final int LEN_PU_BRIGHTNESS = 2;
	public static final int UVC_PU_CONTRAST = 0x43;
	public static final int LEN_PU_CONTRAST = 2;
	public static final int UVC_PU_CONTRAST_AUTO = 0x53;
	public static final int LEN_PU_CONTRAST_AUTO = 1;
	public static final int UVC_PU_HUE = 0x46;
	public static final int LEN_PU_HUE = 2;
	public static final int UVC_PU_HUE_AUTO = 0x50;
	public static final int LEN_PU_HUE_AUTO = 1;
	public static final int UVC_PU_SATURATION = 0x47;
	public static final int LEN_PU_SATURATION = 2;
	public static final int UVC_PU_SHARPNESS = 0x48;
	public static final int LEN_PU_SHARPNESS = 2;
	public static final int UVC_PU_GAMMA = 0x49;
	public static final int LEN_PU_GAMMA = 2;
	public static final int UVC_PU_WHITE_BALANCE_TEMPERATURE = 0x4a;
	public static final int LEN_PU_WHITE_BALANCE_TEMPERATURE = 4;
	public static final int UVC_PU_WHITE_BALANCE_TEMPERATURE_AUTO = 0x4b;
	public static final int LEN_PU_WHITE_BALANCE_TEMPERATURE_AUTO = 1;
	public static final int UVC_PU_WHITE_BALANCE_COMPONENT = 0x4c;
	public static final int LEN_PU_WHITE_BALANCE_COMPONENT = 4;
	public static final int UVC_PU_WHITE_BALANCE_COMPONENT_AUTO = 0x4d;
	public static final int LEN_PU_WHITE_BALANCE_COMPONENT_AUTO = 1;
	public static final int UVC_PU_DIGITAL_MULTIPLIER = 0x4e;
	public static final int LEN_PU_DIGITAL_MULTIPLIER = 2;
	public static final int UVC_PU_DIGITAL_MULTIPLIER_LIMIT = 0x4f;
	public static final int LEN_PU_DIGITAL_MULTIPLIER_LIMIT = 2;
	public static final int UVC_PU_ANALOG_VIDEO_STANDARD = 0x51;
	public static final int LEN_PU_ANALOG_VIDEO_STANDARD = 1;
	public static final int UVC_PU_ANALOG_LOCK_STATUS = 0x52;
	public static final int LEN_PU_ANALOG_LOCK_STATUS = 1;
	public static final int UVC_PU_GAIN = 0x44;
	public static final int LEN_PU_GAIN = 2;
	public static final int UVC_PU_POWER_LINE_FREQUENCY = 0x45;
	public static final int LEN_PU_POWER_LINE_FREQUENCY = 1;
	// Masks to identify the unit of a control id
	public static final int UVC_MASK_INDEX = 0xc0;
	public static final int UVC_MASK_ID = 0x3f;
	public static final int UVC_PU_INDEX = 0x40;
	public static final int UVC_CT_INDEX = 0x00;
	// Status codes
	public static final int STATUS_CAMERA_DETACH = 1;
	public static final int STATUS_CAMERA_ERROR = 2;
	public static final int STATUS_STREAM_ERROR = 3;
	public static final int STATUS_BUTTON_PRESSED = 4;
	public static final int STATUS_BUTTON_RELEASED = 5;
	// Frame format codes
	public static final int FRAME_YUV = 1;
	public static final int FRAME_JPEG = 2;
	//
	private static final int MAX_FRAME_BUFFER_LENGTH = 4147200;
	/**
	 * startStreaming divides this by the negotiated packet size to get packets per request: with
	 * 3072-byte packets each of the REQUEST_COUNT requests carries 32768 / 3072 = 10 packets.
	 */
	private static final int MAX_ISO_BUFFER_LENGTH = 32768;
	private static final int REQUEST_COUNT = 30;
	// Private command
	private static final int UVC_SET_CTRL = 0x21;
	private static final int UVC_GET_CTRL = 0xA1;
	// Descriptor types
	public static final int USB_DESCRIPTOR_DEVICE = 0x01;
	public static final int USB_DESCRIPTOR_CONFIGURATION = 0x02;
	public static final int USB_DESCRIPTOR_STRING = 0x03;
	public static final int USB_DESCRIPTOR_INTERFACE = 0x04;
	public static final int USB_DESCRIPTOR_ENDPOINT = 0x05;
	public static final int USB_DESCRIPTOR_IAD = 0x0b;
	public static final int USB_RECIPIENT_INTERFACE = 0x01;
	// Private firmware information
	private static final int PARAMETER_SIZE = 0x1000;
	private static final int FLASH_SIZE = 0x10000;
	private static final int FIRMWARE_SIZE = 0xF000;
	/**
	 * An encrypted firmware file starts with this many header bytes before the 64 KiB image;
	 * isValidFirmware checks a magic string and two CRCs stored in it.
	 */
	private static final int HEADER_SIZE = 48;
	private static final int SIZE_PARAMS = 272;
	/**
	 * One slot per bit of the four-byte enable mask, matching the 32 flag words and 32 value words
	 * of a mode block.
	 */
	private static final int NUM_PARAMS = 32;
	// Property indexes
	private static final int PARAM_PAN = 0;
	private static final int PARAM_TILT = 1;
	private static final int PARAM_ROLL = 2;
	private static final int PARAM_ZOOM = 3;
	private static final int PARAM_EXPOSURE = 4;
	private static final int PARAM_IRIS = 5;
	private static final int PARAM_FOCUS = 6;
	private static final int PARAM_BRIGHTNESS = 7;
	private static final int PARAM_CONTRAST = 8;
	private static final int PARAM_HUE = 9;
	private static final int PARAM_SATURATION = 10;
	private static final int PARAM_SHARPNESS = 11;
	private static final int PARAM_GAMMA = 12;
	private static final int PARAM_COLOR_ENABLE = 13;
	private static final int PARAM_WHITE_BALANCE = 14;
	private static final int PARAM_BACKLIGHT = 15;
	private static final int PARAM_LED_LIGHT = 16;
	private static final int PARAM_PICTURE_FORMAT = 25;
	private static final int PARAM_PICTURE_WIDTH = 26;
	private static final int PARAM_PICTURE_HEIGHT = 27;
	private static final int PARAM_STABLE_TIME = 28;
	private static final int PARAM_VIDEO_FORMAT = 29;
	private static final int PARAM_VIDEO_WIDTH = 30;
	private static final int PARAM_VIDEO_HEIGHT = 31;
	//
	private static final int INIT_TIME = 400;
	private static final int SNAPSHOT_TIME = 3000;
	private static final boolean CONSTANT_COUNT = true;
	/**
	 * Lookup table for crc16, indexed by the low byte of the running value XORed with each data
	 * byte.
	 */
	private static final int[] CRC_CCITT = {0, 4489, 8978,
			12955, 17956, 22445, 25910, 29887, 35912, 40385, 44890,
			48851, 51820, 56293, 59774, 63735, 4225, 264, 13203,
			8730, 22181, 18220, 30135, 25662, 40137, 36160, 49115,
			44626, 56045, 52068, 63999, 59510, 8450, 12427, 528,
			5017, 26406, 30383, 17460, 21949, 44362, 48323, 36440,
			40913, 60270, 64231, 51324, 55797, 12675, 8202, 4753,
			792, 30631, 26158, 21685, 17724, 48587, 44098, 40665,
			36688, 64495, 60006, 55549, 51572, 16900, 21389, 24854,
			28831, 1056, 5545, 10034, 14011, 52812, 57285, 60766,
			64727, 34920, 39393, 43898, 47859, 21125, 17164, 29079,
			24606, 5281, 1320, 14259, 9786, 57037, 53060, 64991,
			60502, 39145, 35168, 48123, 43634, 25350, 29327, 16404,
			20893, 9506, 13483, 1584, 6073, 61262, 65223, 52316,
			56789, 43370, 47331, 35448, 39921, 29575, 25102, 20629,
			16668, 13731, 9258, 5809, 1848, 65487, 60998, 56541,
			52564, 47595, 43106, 39673, 35696, 33800, 38273, 42778,
			46739, 49708, 54181, 57662, 61623, 2112, 6601, 11090,
			15067, 20068, 24557, 28022, 31999, 38025, 34048, 47003,
			42514, 53933, 49956, 61887, 57398, 6337, 2376, 15315,
			10842, 24293, 20332, 32247, 27774, 42250, 46211, 34328,
			38801, 58158, 62119, 49212, 53685, 10562, 14539, 2640,
			7129, 28518, 32495, 19572, 24061, 46475, 41986, 38553,
			34576, 62383, 57894, 53437, 49460, 14787, 10314, 6865,
			2904, 32743, 28270, 23797, 19836, 50700, 55173, 58654,
			62615, 32808, 37281, 41786, 45747, 19012, 23501, 26966,
			30943, 3168, 7657, 12146, 16123, 54925, 50948, 62879,
			58390, 37033, 33056, 46011, 41522, 23237, 19276, 31191,
			26718, 7393, 3432, 16371, 11898, 59150, 63111, 50204,
			54677, 41258, 45219, 33336, 37809, 27462, 31439, 18516,
			23005, 11618, 15595, 3696, 8185, 63375, 58886, 54429,
			50452, 45483, 40994, 37561, 33584, 31687, 27214, 22741,
			18780, 15843, 11370, 7921, 3960};
	// Descriptor information
	private final ArrayList<String> videoYuvResolutions = new ArrayList<String>();
	private final ArrayList<String> videoJpegResolutions = new ArrayList<String>();
	private final ArrayList<String> imageYuvResolutions = new ArrayList<String>();
	private final ArrayList<String> imageJpegResolutions = new ArrayList<String>();
	/**
	 * Keyed by control id; PropertyInfo.length is that control's payload size, and 0 marks a
	 * control whose attribute query failed, which later gets and sets reject.
	 */
	private final SparseArray<PropertyInfo> videoParams = new SparseArray<PropertyInfo>();
	/**
	 * Default frame interval of each frame descriptor, keyed by the 1-based frame index that
	 * getFrameIndex chooses.
	 */
	private final SparseIntArray yuvFrameIntervals = new SparseIntArray();
	private final SparseIntArray jpegFrameIntervals = new SparseIntArray();
	/**
	 * Endpoint address and max packet size of each streaming alternate setting, keyed by alternate
	 * number from 1 upward with no gaps.
	 */
	private final SparseIntArray endpoints = new SparseIntArray();
	private final SparseIntArray packetSizes = new SparseIntArray();
	/**
	 * Scratch space shared by probe negotiation, still capture and flash sector writes; its
	 * 1024-byte length is also the sector step used when writing flash.
	 */
	private final byte[] buffer = new byte[1024];
	/**
	 * Filled by the native getRandomNumber during the hardware check and cleared before it, so
	 * they stay zero when the check fails early.
	 */
	private final byte[] version = new byte[4];
	private final byte[] serial = new byte[16];
	/**
	 * Header and 64 KiB image loaded by getFirmware; writeFirmware writes flash up to
	 * FIRMWARE_SIZE, and writeParameter passes both to the native parameter fill.
	 */
	private final byte[] header = new byte[HEADER_SIZE];
	private final byte[] flash = new byte[FLASH_SIZE];
	/**
	 * Mirror of flash 0xF000-0xFFFF, read by the hardware checks and written back whole by
	 * saveParams and writeParameter.
	 */
	private final byte[] parameter = new byte[PARAMETER_SIZE];
	// Environment information
	private Context context = null;
	private Activity activity = null;
	private UsbManager usbManager = null;
	private BroadcastReceiver usbReceiver = null;
	/**
	 * Set by startPreview and cleared by stopPreview after the thread has been joined.
	 */
	private Thread streamThread = null;
	// Connection information
	private UsbDevice usbDevice = null;
	private UsbDeviceConnection usbConn = null;
	/**
	 * interruptBuffer is sized from interruptSize each time a stream starts and dropped when it
	 * ends; frameBuffer is allocated once, in the success path of construction.
	 */
	private ByteBuffer interruptBuffer = null;
	private ByteBuffer frameBuffer = null;
	private int usbVid = 0;
	private int usbPid = 0;
	/**
	 * -1 means there is no open connection; closeDevice checks it before releasing the interface.
	 */
	private int usbFd = -1;
	// Descriptor parser
	private int controlId = 0;
	private int terminalId = 0;
	private int processingId = 0;
	private int extensionId = 0;
	private int streamingId = 0;
	/**
	 * Used as the loop variable while startStreaming searches for a usable alternate setting, so
	 * after a successful start it holds the alternate in use.
	 */
	private int alternateId = 0;
	/**
	 * 0 means no interrupt endpoint was found; run() also sets it to 0 when preparing the
	 * interrupt transfer throws.
	 */
	private int interruptEndpoint = 0;
	private int interruptSize = 0;
	// Camera information
	private int cameraMode = MODE_TEXTURE;
	private int frameType = FRAME_YUV;
	private int imageWidth = 640;
	private int imageHeight = 480;
	private int snapshotType = FRAME_YUV;
	private int snapshotWidth = 640;
	private int snapshotHeight = 480;
	/**
	 * Updated only when setLight's transfer succeeds; saveParamCamera stores it as
	 * PARAM_LED_LIGHT.
	 */
	private int lightMode = 0;
	// Streaming information
	private int formatIndex = 0;
	private int frameIndex = 0;
	private int frameInterval = 0;
	private int yuvFormatIndex = 0;
	private int jpegFormatIndex = 0;
	private int yuvDefaultFrame = 0;
	private int jpegDefaultFrame = 0;
	// Firmware information
	private int flashWriteEnable = 0;
	private int flashWriteCommand = 0;
	/**
	 * Mode count read from byte 244 of the parameter block; saveParams forces it to NUM_MODES.
	 */
	private int numModes = 0;
	/**
	 * Produced by the native hardware checks or generateHeader and passed to the native
	 * generateParameter in writeParameter.
	 */
	private int randomNumber = 0;
	// State flags
	private volatile boolean encryptMode = false;
	/**
	 * previewStart means the stream has settled, previewResume that a preview frame arrived after
	 * the last still, stillImage that a still capture is pending, and stillNotify that the pending
	 * still should be passed to the activity.
	 */
	private volatile boolean previewStart = false;
	private volatile boolean previewResume = false;
	private volatile boolean stillImage = false;
	private volatile boolean stillNotify = false;
	/**
	 * True only once construction has passed the hardware check; kill clears it.
	 */
	private volatile boolean running = false;
	private volatile boolean streaming = false;
	/**
	 * Time a still capture was triggered; run() compares it with SNAPSHOT_TIME to drop a still
	 * that never arrived.
	 */
	private volatile long snapshotTime = 0;

	static {
		// A missing library is only printed here; the native methods then fail when they are first
		// called.
		try {
			System.loadLibrary("usbcamera-jni");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	// public interfaces

	public CameraThread(Context context, Activity activity, int usbVid, int usbPid) throws IOException
	{
		// Applies no debug override, so a failed hardware check leaves the instance inactive;
		// throws IOException when no matching device can be opened and claimed.
		initThread(context, activity, usbVid, usbPid, false);
	}
	
	public CameraThread(Context context, Activity activity, int usbVid, int usbPid, byte[] debugApk) throws IOException
	{
		// The hardware check may be bypassed only when debugApk is given and the native
		// isDebugMode returns 0 for it.
		initThread(context, activity, usbVid, usbPid, (debugApk != null && isDebugMode(debugApk) == 0));		
	}
	
	/**
	 * The order of steps matters: descriptors and the opened descriptor are needed by the hardware
	 * check, and the stored defaults are checked against the resolution lists that parsing fills.
	 */
	private void initThread(Context context, Activity activity, int usbVid, int usbPid, boolean debuggable) throws IOException
	{
		this.context = context;
		this.activity = activity;
		this.usbVid = usbVid;
		this.usbPid = usbPid;
		//
		this.usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		// Watches for detach of a device with the same vendor and product id and shuts this
		// instance down.
		this.usbReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action != null && action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// Matching is by vendor and product id only, so the detach of any device
					// sharing both ids also ends this instance.
					if (device != null && device.getVendorId() == CameraThread.this.usbVid && device.getProductId() == CameraThread.this.usbPid) {
						try {
							((CameraParent)CameraThread.this.activity).notifyStatus(STATUS_CAMERA_DETACH);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
						(new Thread(new Runnable() {
							@Override
							public void run() {
								kill();
							}
						})).start();
					}
				}
			}
		};
		// Throws IOException before the receiver is registered when no device can be opened.
		openDevice();
		registerReceiver();
		// When the check fails, the device stays open and the receiver registered, but running
		// stays false and no frame buffer is allocated.
		if (!genuineHardware() && !debuggable) {
			try {
				((CameraParent)this.activity).notifyStatus(STATUS_CAMERA_ERROR);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		} else {
			getSupportedControls();
			getStoredParams();
			// Only this path allocates frameBuffer, which startStreaming and run() both use.
			frameBuffer = ByteBuffer.allocateDirect(MAX_FRAME_BUFFER_LENGTH);
			running = true;
		}
	}

	/**
	 * Reads the parameter block and checks the factory CRC over bytes 0-207 against bytes 208-209,
	 * then joins 4 bytes read at 0x8006 and 35 bytes read at 0x3E00 into one 39-byte array for the
	 * native getRandomNumber; any failed read, CRC mismatch or negative result returns false.
	 */
	private boolean genuineHardware()
	{
		// Clear the output information
		Arrays.fill(version, (byte)0);
		Arrays.fill(serial, (byte)0);
		// Read the factory parameter
		if (!flashRead(FIRMWARE_SIZE, parameter) || crc16(parameter, 0, 208) != getInt(parameter, 208, 2)) {
			return false;
		}
		// Generate the randomNumber
		byte[] mac = new byte[4];
		// esdn holds mac in bytes 0-3 and esn in bytes 4-38.
		byte[] esn = new byte[35];
		if (!flashRead(0x8006, mac) || !flashRead(0x3E00, esn)) {
			return false;
		}
		byte[] esdn = new byte[39];
		System.arraycopy(mac, 0, esdn, 0, 4);
		System.arraycopy(esn, 0, esdn, 4, 35);
		// Besides the returned number, this native call fills version and serial.
		randomNumber = getRandomNumber(parameter, esdn, version, serial);
		if (randomNumber < 0) {
			return false;
		}
		return true;
	}
	
	private void getSupportedControls()
	{
		// infoIds[i] pairs with infoLengths[i], the payload size in bytes of that control; the two
		// arrays must stay the same length and order.
		final int[] infoIds = {
				UVC_CT_SCANNING_MODE,	UVC_CT_AE_MODE,		UVC_CT_AE_PRIORITY,			UVC_CT_EXPOSURE_TIME_ABSOLUTE,	UVC_CT_EXPOSURE_TIME_RELATIVE,		UVC_CT_FOCUS_AUTO,		UVC_CT_FOCUS_ABSOLUTE,		UVC_CT_FOCUS_RELATIVE,		UVC_CT_IRIS_ABSOLUTE,		//
				UVC_CT_IRIS_RELATIVE,	UVC_CT_ZOOM_ABSOLUTE,	UVC_CT_ZOOM_RELATIVE,		UVC_CT_PANTILT_ABSOLUTE,		UVC_CT_PANTILT_RELATIVE,			UVC_CT_ROLL_ABSOLUTE,		UVC_CT_ROLL_RELATIVE,			UVC_CT_PRIVACY,				UVC_CT_FOCUS_SIMPLE,		//
				UVC_PU_BACKLIGHT_COMPENSATION,	UVC_PU_BRIGHTNESS,	UVC_PU_CONTRAST_AUTO,	UVC_PU_CONTRAST,	UVC_PU_POWER_LINE_FREQUENCY,	UVC_PU_HUE_AUTO,	UVC_PU_HUE,	UVC_PU_SATURATION,	UVC_PU_SHARPNESS,	//
				UVC_PU_GAMMA,	UVC_PU_WHITE_BALANCE_TEMPERATURE_AUTO,	UVC_PU_WHITE_BALANCE_TEMPERATURE,	UVC_PU_WHITE_BALANCE_COMPONENT_AUTO,	UVC_PU_WHITE_BALANCE_COMPONENT,	UVC_PU_DIGITAL_MULTIPLIER,	UVC_PU_DIGITAL_MULTIPLIER_LIMIT,	UVC_PU_ANALOG_VIDEO_STANDARD,	UVC_PU_ANALOG_LOCK_STATUS};
		final int[] infoLengths = {
				LEN_CT_SCANNING_MODE,	LEN_CT_AE_MODE,		LEN_CT_AE_PRIORITY,			LEN_CT_EXPOSURE_TIME_ABSOLUTE,	LEN_CT_EXPOSURE_TIME_RELATIVE,		LEN_CT_FOCUS_AUTO,		LEN_CT_FOCUS_ABSOLUTE,		LEN_CT_FOCUS_RELATIVE,		LEN_CT_IRIS_ABSOLUTE,		//
				LEN_CT_IRIS_RELATIVE,	LEN_CT_ZOOM_ABSOLUTE,	LEN_CT_ZOOM_RELATIVE,		LEN_CT_PANTILT_ABSOLUTE,		LEN_CT_PANTILT_RELATIVE,			LEN_CT_ROLL_ABSOLUTE,		LEN_CT_ROLL_RELATIVE,			LEN_CT_PRIVACY,				LEN_CT_FOCUS_SIMPLE,		//
				LEN_PU_BACKLIGHT_COMPENSATION,	LEN_PU_BRIGHTNESS,	LEN_PU_CONTRAST_AUTO,	LEN_PU_CONTRAST,	LEN_PU_POWER_LINE_FREQUENCY,	LEN_PU_HUE_AUTO,	LEN_PU_HUE,	LEN_PU_SATURATION,	LEN_PU_SHARPNESS,	//
				LEN_PU_GAMMA,	LEN_PU_WHITE_BALANCE_TEMPERATURE_AUTO,	LEN_PU_WHITE_BALANCE_TEMPERATURE,	LEN_PU_WHITE_BALANCE_COMPONENT_AUTO,	LEN_PU_WHITE_BALANCE_COMPONENT,	LEN_PU_DIGITAL_MULTIPLIER,	LEN_PU_DIGITAL_MULTIPLIER_LIMIT,	LEN_PU_ANALOG_VIDEO_STANDARD,	LEN_PU_ANALOG_LOCK_STATUS};
		// Add supported parameters
		for (int i = 0; i < infoIds.length; i++)
		{
			PropertyInfo info = new PropertyInfo();
			info.length = infoLengths[i];
			// SparseArray keeps its keys sorted, so the loop below visits controls by ascending
			// id, not in the order of infoIds.
			videoParams.append(infoIds[i], info);
		}
		// Get controls' attributes
		try {
			for (int i = 0; i < videoParams.size(); i++) {
				int infoId = videoParams.keyAt(i);
				try {
					// Exposure time and white balance temperature are read from sensor registers
					// instead of UVC requests.
					if (infoId == UVC_CT_EXPOSURE_TIME_ABSOLUTE || infoId == UVC_PU_WHITE_BALANCE_TEMPERATURE)
						getSpecialParams(infoId);
					else
						getControlParams(infoId);
				} catch (IOException e) {
					// Setting length to 0 marks the control unsupported, so setProperty,
					// setDefaultProperties and the save methods skip it.
					PropertyInfo info = videoParams.valueAt(i);
					info.length = 0;
					videoParams.put(infoId, info);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	private void getStoredParams()
	{
		// Get video parameters from flash
		numModes = getInt(parameter, 244, 4);
		// Stored defaults are used only when the mode count is 1 to NUM_MODES and the CRC over all
		// mode blocks matches bytes 252-253; a freshly generated block fails nothing here but
		// holds flag words of 0xffffffff (-1), which no reader accepts.
		if (numModes > 0 && numModes <= NUM_MODES && crc16(parameter, 256, SIZE_PARAMS*numModes) == getInt(parameter, 252, 2)) {
			// Read the default camera parameters
			if (cameraMode >= 0 && cameraMode < numModes) {
				// For cameraMode 1 the flag words start at 256 + 16 + 272 = 544 and the value
				// words at 672.
				int CAMERA_MODE_OFFSET = 256 + 16 + SIZE_PARAMS*cameraMode;
				int DEFAULT_VALUE_OFFSET = CAMERA_MODE_OFFSET + 128;
				getParamCamera(CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			}
		}
	}

	/**
	 * Loads the stored snapshot and preview format and size for the current mode. A value is taken
	 * only when its enable bit is set and its flag word is 1 or 2, and a size only when it appears
	 * in the list for the format chosen just before.
	 */
	private void getParamCamera(int CAMERA_MODE_OFFSET, int DEFAULT_VALUE_OFFSET)
	{
		// Get snapshot resolution
		String value = new String(parameter, DEFAULT_VALUE_OFFSET + PARAM_PICTURE_FORMAT*4, 4);
		// For PARAM_PICTURE_FORMAT (25) this tests bit 25 % 8 = 1 of byte 248 + 25 / 8 = 251.
		if ((((parameter[248 + PARAM_PICTURE_FORMAT/8] & 0xff) >> (PARAM_PICTURE_FORMAT%8)) & 1) != 0) {
			int flag = getInt(parameter, CAMERA_MODE_OFFSET + PARAM_PICTURE_FORMAT*4, 4);
			// The value word holds four ASCII characters; a string other than "YUY2" or "MJPG"
			// leaves snapshotType unchanged.
			if (flag == 1 || flag == 2) {
				if (value.equals("YUY2"))
					snapshotType = FRAME_YUV;
				else if (value.equals("MJPG"))
					snapshotType = FRAME_JPEG;
			}
		}
		value = String.format(java.util.Locale.ENGLISH, "%dx%d", getInt(parameter, DEFAULT_VALUE_OFFSET + PARAM_PICTURE_WIDTH*4, 4), getInt(parameter, DEFAULT_VALUE_OFFSET + PARAM_PICTURE_HEIGHT*4, 4));
		if ((((parameter[248 + PARAM_PICTURE_WIDTH/8] & 0xff) >> (PARAM_PICTURE_WIDTH%8)) & 1) != 0 && (((parameter[248 + PARAM_PICTURE_HEIGHT/8] & 0xff) >> (PARAM_PICTURE_HEIGHT%8)) & 1) != 0) {
			int flag = getInt(parameter, CAMERA_MODE_OFFSET + PARAM_PICTURE_WIDTH*4, 4);
			int flag2 = getInt(parameter, CAMERA_MODE_OFFSET + PARAM_PICTURE_HEIGHT*4, 4);
			// A stored 1280x720 is applied only if "1280x720" is in the still list of the snapshot
			// format selected above, so the format must be read first.
			if ((flag == 1 || flag == 2) && (flag2 == 1 || flag2 == 2) && (snapshotType == FRAME_YUV ? imageYuvResolutions : imageJpegResolutions).indexOf(value) != -1) {
				snapshotWidth = getInt(parameter, DEFAULT_VALUE_OFFSET + PARAM_PICTURE_WIDTH*4, 4);
				snapshotHeight = getInt(parameter, DEFAULT_VALUE_OFFSET + PARAM_PICTURE_HEIGHT*4, 4);
			}
		}
		// Get preview resolution
		value = new String(parameter, DEFAULT_VALUE_OFFSET + PARAM_VIDEO_FORMAT*4, 4);
		// Preview format and size follow the same rules as the snapshot ones above, checked
		// against the video lists instead.
		if ((((parameter[248 + PARAM_VIDEO_FORMAT/8] & 0xff) >> (PARAM_VIDEO_FORMAT%8)) & 1) != 0) {
			int flag = getInt(parameter, CAMERA_MODE_OFFSET + PARAM_VIDEO_FORMAT*4, 4);
			if (flag == 1 || flag == 2) {
				if (value.equals("YUY2"))
					frameType = FRAME_YUV;
				else if (value.equals("MJPG"))
					frameType = FRAME_JPEG;
			}
		}
		value = String.format(java.util.Locale.ENGLISH, "%dx%d", getInt(parameter, DEFAULT_VALUE_OFFSET + PARAM_VIDEO_WIDTH*4, 4), getInt(parameter, DEFAULT_VALUE_OFFSET + PARAM_VIDEO_HEIGHT*4, 4));
		if ((((parameter[248 + PARAM_VIDEO_WIDTH/8] & 0xff) >> (PARAM_VIDEO_WIDTH%8)) & 1) != 0 && (((parameter[248 + PARAM_VIDEO_HEIGHT/8] & 0xff) >> (PARAM_VIDEO_HEIGHT%8)) & 1) != 0) {
			int flag = getInt(parameter, CAMERA_MODE_OFFSET + PARAM_VIDEO_WIDTH*4, 4);
			int flag2 = getInt(parameter, CAMERA_MODE_OFFSET + PARAM_VIDEO_HEIGHT*4, 4);
			// If the stored size is missing from the list, imageWidth and imageHeight keep their
			// previous values.
			if ((flag == 1 || flag == 2) && (flag2 == 1 || flag2 == 2) && (frameType == FRAME_YUV ? videoYuvResolutions : videoJpegResolutions).indexOf(value) != -1) {
				imageWidth = getInt(parameter, DEFAULT_VALUE_OFFSET + PARAM_VIDEO_WIDTH*4, 4);
				imageHeight = getInt(parameter, DEFAULT_VALUE_OFFSET + PARAM_VIDEO_HEIGHT*4, 4);
			}
		}
	}
	
	/**
	 * Pushes the current mode's stored control values to the device, with the same validity test
	 * as getStoredParams.
	 */
	private void setStoredParams()
	{
		// Set default camera parameters
		if (numModes > 0 && numModes <= NUM_MODES && crc16(parameter, 256, SIZE_PARAMS*numModes) == getInt(parameter, 252, 2)) {
			if (cameraMode >= 0 && cameraMode < numModes) {
				int CAMERA_MODE_OFFSET = 256 + 16 + SIZE_PARAMS*cameraMode;
				int DEFAULT_VALUE_OFFSET = CAMERA_MODE_OFFSET + 128;
				// The order matches saveParams; an auto flag is applied before the value that
				// shares its slot, so AE mode goes ahead of exposure time and auto focus ahead of
				// focus.
				setParamLight(CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamPanTilt(CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamValue(UVC_CT_ROLL_ABSOLUTE, PARAM_ROLL, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamValue(UVC_CT_ZOOM_ABSOLUTE, PARAM_ZOOM, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamFlag(UVC_CT_AE_MODE, PARAM_EXPOSURE, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamValue(UVC_CT_EXPOSURE_TIME_ABSOLUTE, PARAM_EXPOSURE, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamValue(UVC_CT_IRIS_ABSOLUTE, PARAM_IRIS, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamFlag(UVC_CT_FOCUS_AUTO, PARAM_FOCUS, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamValue(UVC_CT_FOCUS_ABSOLUTE, PARAM_FOCUS, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamValue(UVC_PU_BRIGHTNESS, PARAM_BRIGHTNESS, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamFlag(UVC_PU_CONTRAST_AUTO, PARAM_CONTRAST, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamValue(UVC_PU_CONTRAST, PARAM_CONTRAST, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamFlag(UVC_PU_HUE_AUTO, PARAM_HUE, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamValue(UVC_PU_HUE, PARAM_HUE, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamValue(UVC_PU_SATURATION, PARAM_SATURATION, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamValue(UVC_PU_SHARPNESS, PARAM_SHARPNESS, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamValue(UVC_PU_GAMMA, PARAM_GAMMA, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamFlag(UVC_PU_WHITE_BALANCE_TEMPERATURE_AUTO, PARAM_WHITE_BALANCE, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamValue(UVC_PU_WHITE_BALANCE_TEMPERATURE, PARAM_WHITE_BALANCE, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
				setParamValue(UVC_PU_BACKLIGHT_COMPENSATION, PARAM_BACKLIGHT, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			}
		}
	}
	
	/**
	 * Applies the stored light level only when its enable bit and a flag of 1 or 2 are present and
	 * the value is 0 to 3.
	 */
	private void setParamLight(int CAMERA_MODE_OFFSET, int DEFAULT_VALUE_OFFSET)
	{
		if ((((parameter[248 + PARAM_LED_LIGHT/8] & 0xff) >> (PARAM_LED_LIGHT%8)) & 1) != 0) {
			int flag = getInt(parameter, CAMERA_MODE_OFFSET + PARAM_LED_LIGHT * 4, 4);
			if (flag == 1 || flag == 2) {
				int value = getInt(parameter, DEFAULT_VALUE_OFFSET + PARAM_LED_LIGHT * 4, 4);
				if (value >= 0 && value <= 3)
					setLight(value);
			}
		}		
	}
	
	/**
	 * Pan and tilt have separate slots but one 8-byte control, so both enable bits and both flags
	 * must be valid before anything is sent.
	 */
	private void setParamPanTilt(int CAMERA_MODE_OFFSET, int DEFAULT_VALUE_OFFSET) 
	{
		if (((parameter[248] & 0xff) >> PARAM_PAN & 1) != 0 && ((parameter[248] & 0xff) >> PARAM_TILT & 1) != 0) {
			int flag = getInt(parameter, CAMERA_MODE_OFFSET + PARAM_PAN * 4, 4);
			int flag2 = getInt(parameter, CAMERA_MODE_OFFSET + PARAM_TILT * 4, 4);
			if ((flag == 1 || flag == 2) && (flag2 == 1 || flag2 == 2)) {
				long value = getLong(parameter, DEFAULT_VALUE_OFFSET + PARAM_PAN * 4, 4);
				long value2 = getLong(parameter, DEFAULT_VALUE_OFFSET + PARAM_TILT * 4, 4);
				// Pan fills the low 32 bits and tilt the high 32: pan 3600 and tilt 7200 give 3600
				// + (7200 << 32).
				value = value + (value2 << 32);
				setProperty(UVC_CT_PANTILT_ABSOLUTE, value);
			}
		}		
	}

	/**
	 * Flag words encode the auto state: AE mode maps 5 to 0x08 and 6 to 0x01, white balance auto
	 * maps 5 to 1 and 6 to 0, and other flags map 1 to 1 and 2 to 0; any other flag sends nothing.
	 */
	private void setParamFlag(int infoId, int paramIndex, int CAMERA_MODE_OFFSET, int DEFAULT_VALUE_OFFSET)
	{
		if ((((parameter[248 + paramIndex / 8] & 0xff) >> (paramIndex % 8)) & 1) != 0) {
			int flag = getInt(parameter, CAMERA_MODE_OFFSET + paramIndex*4, 4);
			if (infoId == UVC_CT_AE_MODE) {
				if (flag == 5 || flag == 6)
					setProperty(infoId, flag == 5 ? 0x08 : 0x01);
			} else if (infoId == UVC_PU_WHITE_BALANCE_TEMPERATURE_AUTO) {
				if (flag == 5 || flag == 6)
					setProperty(infoId, flag == 5 ? 0x01 : 0x00);
			} else {
				if (flag == 1 || flag == 2)
					setProperty(infoId, flag == 1 ? 0x01 : 0x00);
			}
		}
	}

	/**
	 * Sends the stored value word for paramIndex; exposure and white balance temperature need flag
	 * 5 or 6 and go through setSpecialProperty, other controls need flag 1 or 2.
	 */
	private void setParamValue(int infoId, int paramIndex, int CAMERA_MODE_OFFSET, int DEFAULT_VALUE_OFFSET)
	{
		if ((((parameter[248 + paramIndex / 8] & 0xff) >> (paramIndex % 8)) & 1) != 0) {
			int flag = getInt(parameter, CAMERA_MODE_OFFSET + paramIndex*4, 4);
			long value = getLong(parameter, DEFAULT_VALUE_OFFSET + paramIndex*4, 4);
			if (infoId == UVC_CT_EXPOSURE_TIME_ABSOLUTE || infoId == UVC_PU_WHITE_BALANCE_TEMPERATURE) {
				if (flag == 5 || flag == 6)
					setSpecialProperty(infoId, value);
			} else {
				if (flag == 1 || flag == 2) {
					// Brightness and hue are stored as sign-extended 32-bit words but sent as 2
					// bytes, so only the low 16 bits are kept: a stored -10 (0xFFFFFFF6) becomes
					// 0xFFF6.
					if (infoId == UVC_PU_BRIGHTNESS || infoId == UVC_PU_HUE)
						value = (value & 0xffff);
					setProperty(infoId, value);
				}
			}
		}
	}
		
	/**
	 * True after construction passed the hardware check and until kill.
	 */
	public boolean isActive()
	{
		return running;
	}
	
	/**
	 * streaming alone turns true as soon as the thread starts; previewStart adds that frames have
	 * settled.
	 */
	public boolean isPreviewActive()
	{
		return (streaming && previewStart);
	}
	
	/**
	 * Each of these getters clears the caller's list and fills it with the current entries, in
	 * frame index order.
	 */
	public void getVideoYuvResolutions(ArrayList<String> yuvResolutions)
	{
		yuvResolutions.clear();
		yuvResolutions.addAll(videoYuvResolutions);
	}
	
	public void getVideoJpegResolutions(ArrayList<String> jpegResolutions)
	{
		jpegResolutions.clear();
		jpegResolutions.addAll(videoJpegResolutions);
	}

	public void getImageYuvResolutions(ArrayList<String> yuvResolutions)
	{
		yuvResolutions.clear();
		yuvResolutions.addAll(imageYuvResolutions);
	}
	
	public void getImageJpegResolutions(ArrayList<String> jpegResolutions)
	{
		jpegResolutions.clear();
		jpegResolutions.addAll(imageJpegResolutions);
	}
	
	public int getMode()
	{
		return cameraMode;
	}
	
	/**
	 * Only MODE_TEXTURE and MODE_SPOTS are accepted. Streaming stops first, the new mode's stored
	 * format and size are loaded and its control values sent to the device; preview is not
	 * restarted.
	 */
	public boolean setMode(int cameraMode)
	{
		if (cameraMode != MODE_TEXTURE && cameraMode != MODE_SPOTS)
			return false;
		stopPreview();
		// Get preview parameters
		this.cameraMode = cameraMode;
		getStoredParams();
		setStoredParams();
		return true;
	}
	
	public int getPreviewFormat()
	{
		return frameType;
	}
	
	public String getPreviewResolution()
	{
		return String.format(java.util.Locale.ENGLISH, "%dx%d", imageWidth, imageHeight);
	}
	
	public int getSnapshotFormat()
	{
		return snapshotType;
	}
	
	public String getSnapshotResolution()
	{
		return String.format(java.util.Locale.ENGLISH, "%dx%d", snapshotWidth, snapshotHeight);	
	}
	
	/**
	 * Returns copies of every PropertyInfo so callers cannot change the cached entries; length 0
	 * in a copy marks an unsupported control.
	 */
	public SparseArray<PropertyInfo> getVideoParams()
	{
		SparseArray<PropertyInfo> currentParams = new SparseArray<PropertyInfo>();
		for (int i = 0; i < videoParams.size(); i++) {
			PropertyInfo info = videoParams.valueAt(i);
			PropertyInfo currentInfo = new PropertyInfo();
			currentInfo.currentValue = info.currentValue;
			currentInfo.defaultValue = info.defaultValue;
			currentInfo.minimum = info.minimum;
			currentInfo.maximum = info.maximum;
			currentInfo.resolution = info.resolution;
			currentInfo.length = info.length;
			currentParams.append(videoParams.keyAt(i), currentInfo);
		}
		return currentParams;
	}
	
	/**
	 * Stops the preview, then rewrites the whole parameter sector with the current values for
	 * cameraMode.
	 */
	public boolean saveVideoParams()
	{
		stopPreview();
		// Set the current to default
		return saveParams();
	}
	
	/**
	 * Writes the current format, size, light level and control values into cameraMode's block,
	 * marks every parameter enabled, recomputes the block CRC, then erases and rewrites the sector
	 * at FIRMWARE_SIZE. Returns false if the erase or any 1024-byte write fails.
	 */
	private boolean saveParams()
	{
		// Only 3 camera modes
		numModes = NUM_MODES;
		// Write the current camera parameters
		if (cameraMode >= 0 && cameraMode < NUM_MODES) {
			// Same offsets as getStoredParams, so a saved mode reads back from the positions it
			// was written to.
			int CAMERA_MODE_OFFSET = 256 + 16 + SIZE_PARAMS*cameraMode;
			int DEFAULT_VALUE_OFFSET = CAMERA_MODE_OFFSET + 128;
			// Each saveParamFlag runs before the saveParamValue sharing its slot, so the value
			// step finds a valid flag and leaves it as it is.
			saveParamCamera(CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamPanTilt(CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamValue(UVC_CT_ROLL_ABSOLUTE, PARAM_ROLL, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamValue(UVC_CT_ZOOM_ABSOLUTE, PARAM_ZOOM, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamFlag(UVC_CT_AE_MODE, PARAM_EXPOSURE, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamValue(UVC_CT_EXPOSURE_TIME_ABSOLUTE, PARAM_EXPOSURE, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamValue(UVC_CT_IRIS_ABSOLUTE, PARAM_IRIS, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamFlag(UVC_CT_FOCUS_AUTO, PARAM_FOCUS, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamValue(UVC_CT_FOCUS_ABSOLUTE, PARAM_FOCUS, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamValue(UVC_PU_BRIGHTNESS, PARAM_BRIGHTNESS, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamFlag(UVC_PU_CONTRAST_AUTO, PARAM_CONTRAST, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamValue(UVC_PU_CONTRAST, PARAM_CONTRAST, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamFlag(UVC_PU_HUE_AUTO, PARAM_HUE, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamValue(UVC_PU_HUE, PARAM_HUE, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamValue(UVC_PU_SATURATION, PARAM_SATURATION, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamValue(UVC_PU_SHARPNESS, PARAM_SHARPNESS, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamValue(UVC_PU_GAMMA, PARAM_GAMMA, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamFlag(UVC_PU_WHITE_BALANCE_TEMPERATURE_AUTO, PARAM_WHITE_BALANCE, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamValue(UVC_PU_WHITE_BALANCE_TEMPERATURE, PARAM_WHITE_BALANCE, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
			saveParamValue(UVC_PU_BACKLIGHT_COMPENSATION, PARAM_BACKLIGHT, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
		}
		// Only byte 244 is set and 245-247 are zeroed, so the 4-byte read in getStoredParams gives
		// 3.
		parameter[244] = (byte) numModes;
		Arrays.fill(parameter, 245, 248, (byte)0);
		// Sets all 32 enable bits, including those of slots no method here writes.
		Arrays.fill(parameter, 248, 252, (byte)0xff);
		// The CRC covers 272 × 3 = 816 bytes from offset 256, matching what getStoredParams
		// checks.
		putInt(crc16(parameter, 256, SIZE_PARAMS*numModes), parameter, 252, 2);
		if (!parameterErase())
			return false;
		// PARAMETER_SIZE / 1024 = 4 writes, at 0xF000, 0xF400, 0xF800 and 0xFC00.
		for (int sector = FIRMWARE_SIZE; sector < FLASH_SIZE; sector += buffer.length) {
			System.arraycopy(parameter, sector-FIRMWARE_SIZE, buffer, 0, buffer.length);
			if (!flashWrite(sector, buffer))
				return false;
		}
		return true;
	}
	
	/**
	 * Records snapshot and preview format and size plus the light level, each with flag 2.
	 */
	private void saveParamCamera(int CAMERA_MODE_OFFSET, int DEFAULT_VALUE_OFFSET)
	{
		saveParamString(snapshotType == FRAME_YUV ? "YUY2" : "MJPG", PARAM_PICTURE_FORMAT, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
		saveParamInt(snapshotWidth, PARAM_PICTURE_WIDTH, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
		saveParamInt(snapshotHeight, PARAM_PICTURE_HEIGHT, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
		saveParamString(frameType == FRAME_YUV ? "YUY2" : "MJPG", PARAM_VIDEO_FORMAT, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
		saveParamInt(imageWidth, PARAM_VIDEO_WIDTH, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
		saveParamInt(imageHeight, PARAM_VIDEO_HEIGHT, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
		saveParamInt(lightMode, PARAM_LED_LIGHT, CAMERA_MODE_OFFSET, DEFAULT_VALUE_OFFSET);
	}
	
	/**
	 * Copies exactly four bytes, so the value must be a four-character string such as "YUY2".
	 */
	private void saveParamString(String value, int paramIndex, int CAMERA_MODE_OFFSET, int DEFAULT_VALUE_OFFSET)
	{
		putInt(2, parameter, CAMERA_MODE_OFFSET + paramIndex*4, 4);
		System.arraycopy(value.getBytes(), 0, parameter, DEFAULT_VALUE_OFFSET + paramIndex*4, 4);
	}
	
	/**
	 * Flag 2 marks a present value that getParamCamera and setParamLight accept.
	 */
	private void saveParamInt(int value, int paramIndex, int CAMERA_MODE_OFFSET, int DEFAULT_VALUE_OFFSET)
	{
		putInt(2, parameter, CAMERA_MODE_OFFSET + paramIndex*4, 4);
		putInt(value, parameter, DEFAULT_VALUE_OFFSET + paramIndex*4, 4);
	}
	
	/**
	 * Splits the cached 64-bit pan/tilt value back into the two 4-byte value words that
	 * setParamPanTilt joins.
	 */
	private void saveParamPanTilt(int CAMERA_MODE_OFFSET, int DEFAULT_VALUE_OFFSET)
	{
		PropertyInfo info = videoParams.get(UVC_CT_PANTILT_ABSOLUTE);
		if (info != null && info.length != 0) {
			putInt(2, parameter, CAMERA_MODE_OFFSET + PARAM_PAN * 4, 4);
			putInt(2, parameter, CAMERA_MODE_OFFSET + PARAM_TILT * 4, 4);
			putLong(info.currentValue & 0xffffffffL, parameter, DEFAULT_VALUE_OFFSET + PARAM_PAN * 4, 4);
			putLong(info.currentValue >> 32, parameter, DEFAULT_VALUE_OFFSET + PARAM_TILT * 4, 4);
		}
	}
	
	/**
	 * Inverse of setParamFlag: AE mode 1 is stored as 6 and anything else as 5, white balance auto
	 * 0 as 6 and anything else as 5, and other controls 0 as 2 and anything else as 1.
	 */
	private void saveParamFlag(int infoId, int paramIndex, int CAMERA_MODE_OFFSET, int DEFAULT_VALUE_OFFSET)
	{
		PropertyInfo info = videoParams.get(infoId);
		if (info != null && info.length != 0) {
			if (infoId == UVC_CT_AE_MODE) {
				putInt((info.currentValue == 1 ? 0x06 : 0x05), parameter, CAMERA_MODE_OFFSET + paramIndex*4, 4);
			} else if (infoId == UVC_PU_WHITE_BALANCE_TEMPERATURE_AUTO) {
				putInt((info.currentValue == 0 ? 0x06 : 0x05), parameter, CAMERA_MODE_OFFSET + paramIndex*4, 4);
			} else {
				putInt((info.currentValue == 0 ? 0x02 : 0x01), parameter, CAMERA_MODE_OFFSET + paramIndex*4, 4);
			}
		}
	}

	private void saveParamValue(int infoId, int paramIndex, int CAMERA_MODE_OFFSET, int DEFAULT_VALUE_OFFSET)
	{
		PropertyInfo info = videoParams.get(infoId);
		if (info != null && info.length != 0) {
			int flag = getInt(parameter, CAMERA_MODE_OFFSET + paramIndex*4, 4);
			// A valid flag already written by saveParamFlag is kept; only an invalid one is
			// replaced with 2.
			if (flag != 1 && flag != 2 && flag != 5 && flag != 6)
				putInt(2, parameter, CAMERA_MODE_OFFSET + paramIndex*4, 4);
			// Brightness and hue come from the device as unsigned 16-bit values, so 0xFFF6 (65526)
			// is stored as 65526 - 65536 = -10.
			if (infoId == UVC_PU_BRIGHTNESS || infoId == UVC_PU_HUE)
				putLong((info.currentValue & 0x8000) != 0 ? info.currentValue - 0x10000 : info.currentValue, parameter, DEFAULT_VALUE_OFFSET + paramIndex*4, 4);
			else
				putLong(info.currentValue, parameter, DEFAULT_VALUE_OFFSET + paramIndex*4, 4);
		}
	}

	/**
	 * Stops any current stream, records the requested format and size, resolves them to descriptor
	 * indexes and starts the stream thread. It waits up to 100 × 10 ms for previewStart but
	 * returns true as soon as the thread is started.
	 */
	public synchronized boolean startPreview(int frameType, int imageWidth, int imageHeight)
	{
		try {
			// Stop the preview stream
			stopPreview();
			// Check the stream parameters
			if (frameType != this.frameType || imageWidth != this.imageWidth || imageHeight != this.imageHeight) {
				this.frameType = frameType;
				this.imageWidth = imageWidth;
				this.imageHeight = imageHeight;
			}
			// Parse the resolution
			if (getFrameIndex(imageWidth, imageHeight)) {
				streamThread = new Thread(this);
				streamThread.start();
				// If run() cannot start streaming it reports STATUS_STREAM_ERROR, and streaming
				// stays true until stopPreview clears it.
				streaming = true;
				// Waiting for the start of streaming
				for (int i = 0; i < 100 && !previewStart; i++) {
					SystemClock.sleep(10);
				}
				return true;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Chooses formatIndex, a 1-based frameIndex and its default frameInterval for the requested
	 * size. An unknown size falls back to the format's default frame, and a missing YUV format
	 * falls through to JPEG; false only when neither format was parsed.
	 */
	private boolean getFrameIndex(int imageWidth, int imageHeight)
	{
		String resolution = imageWidth + "x" + imageHeight;
		switch (frameType) {
			case FRAME_YUV:
				if (!videoYuvResolutions.isEmpty()) {
					formatIndex = yuvFormatIndex;
					// With videoYuvResolutions ["640x480", "1280x720"], a request for 1280x720
					// gives frameIndex 2 and 800x600 gives yuvDefaultFrame.
					frameIndex = videoYuvResolutions.indexOf(resolution) == -1 ? yuvDefaultFrame : videoYuvResolutions.indexOf(resolution) + 1;
					frameInterval = yuvFrameIntervals.get(frameIndex);
					return true;
				}
				// Fall back to the JPEG format
			case FRAME_JPEG:
				// Reached by fall-through when no YUV resolutions exist; frameType is switched to
				// FRAME_JPEG for the stream.
				if (!videoJpegResolutions.isEmpty()) {
					frameType = FRAME_JPEG;
					formatIndex = jpegFormatIndex;
					frameIndex = videoJpegResolutions.indexOf(resolution) == -1 ? jpegDefaultFrame : videoJpegResolutions.indexOf(resolution) + 1;
					frameInterval = jpegFrameIntervals.get(frameIndex);
					return true;
				}
			default:
				return false;
		}
	}
	
	/**
	 * Waits up to 200 × 10 ms for the stream to settle, interrupts and joins the stream thread so
	 * run() can release its transfers, then resets every stream flag and pauses 100 ms.
	 */
	public synchronized void stopPreview()
	{
		try {
			if (streaming) {
				// Waiting for the start of streaming
				for (int i = 0; i < 200 && !previewStart; i++) {
					SystemClock.sleep(10);
				}
				// Stop the preview stream
				if (streamThread != null) {
					// run() checks Thread.interrupted between reaps, so the join returns after the
					// current reap and stopStreaming.
					streamThread.interrupt();
					try {
						streamThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					streamThread = null;
				}
				// Reset the flags
				streaming = false;
				// Cleared after the join so that no stream thread is left to set the flags again.
				previewStart = false;
				previewResume = false;
				stillImage = false;
				stillNotify = false;
				SystemClock.sleep(100);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Busy while a still is pending, before the stream has settled, or until a preview frame has
	 * arrived after the last still.
	 */
	public boolean isSnapshotBusy()
	{
		return (stillImage || !previewStart || !previewResume);
	}
	
	/**
	 * Records the requested still format and size. With stillCapture true it returns true at once
	 * and sends no request; otherwise it runs the still probe and trigger.
	 */
	public synchronized boolean takeSnapshot(boolean stillCapture, int snapshotType, int snapshotWidth, int snapshotHeight)
	{
		// Check the image parameters
		if (snapshotType != this.snapshotType || snapshotWidth != this.snapshotWidth || snapshotHeight != this.snapshotHeight) {
			this.snapshotType = snapshotType;
			this.snapshotWidth = snapshotWidth;
			this.snapshotHeight = snapshotHeight;
		}
		return (stillCapture ? true : stillCapture(snapshotType, snapshotWidth, snapshotHeight));
	}

	/**
	 * Negotiates a still frame through the still probe and commit controls and triggers it. run()
	 * then delivers the image flagged as still, or drops the pending state after SNAPSHOT_TIME.
	 */
	private boolean stillCapture(int snapshotType, int snapshotWidth, int snapshotHeight)
	{
		int imageIndex;
		int formatIndex;
		String imageResolution = snapshotWidth + "x" + snapshotHeight;
		switch (snapshotType) {
			case FRAME_YUV:
				formatIndex = yuvFormatIndex;
				imageIndex = imageYuvResolutions.indexOf(imageResolution);
				break;
			case FRAME_JPEG:
				formatIndex = jpegFormatIndex;
				imageIndex = imageJpegResolutions.indexOf(imageResolution);
				break;
			default:
				return false;
		}
		// imageIndex is the 0-based list position, -1 when the size was not listed in the still
		// descriptor.
		if (!streaming || isSnapshotBusy() || imageIndex < 0) {
			return false;
		}
		// Get the parameters from the device
		if (!getControl(UVC_VS_STILL_PROBE, UVC_REQUEST_GET_LEN, buffer, 2)) {
			return false;
		}
		// GET_LEN returns the 2-byte size of the still probe structure, which must fit in buffer.
		int length = getInt(buffer, 0, 2);
		if (length <= 0 || length > buffer.length) {
			return false;
		}
		// Verify the parameters with the device
		Arrays.fill(buffer, 0, length, (byte) 0);
		// Byte 0 of the still probe is the format index and byte 1 the 1-based still size index,
		// so list position 0 is sent as 1.
		buffer[0] = (byte) formatIndex;
		buffer[1] = (byte) (imageIndex+1);
		// The device's probe answer is read back and committed as returned, not as requested.
		if (!setControl(UVC_VS_STILL_PROBE, buffer, length) || !getControl(UVC_VS_STILL_PROBE, UVC_REQUEST_GET_CUR, buffer, length) || !setControl(UVC_VS_STILL_COMMIT, buffer, length)) {
			return false;
		}
		// Trigger the image capture
		buffer[0] = 0x01;
		// Setting 1 on the trigger control starts the capture.
		if (!setControl(UVC_VS_STILL_TRIGGER, buffer, 1)) {
			return false;
		}
		// previewResume is cleared so isSnapshotBusy stays true until a preview frame follows the
		// still.
		snapshotTime = SystemClock.elapsedRealtime();
		previewResume = false;
		stillNotify = true;
		stillImage = true;
		return true;
	}

	/**
	 * Queries the device for fresh attributes and value, updates the cache, and returns a copy;
	 * returns null when the control is unsupported or its current value cannot be read.
	 */
	public PropertyInfo getProperty(int infoId)
	{
		try {
			// Get current value and attributes from device.
			if (infoId == UVC_CT_EXPOSURE_TIME_ABSOLUTE || infoId == UVC_PU_WHITE_BALANCE_TEMPERATURE) {
				getSpecialParams(infoId);
			} else {
				getControlParams(infoId);
			}
			// Clone the parameters
			PropertyInfo info = videoParams.get(infoId);
			PropertyInfo currentInfo = new PropertyInfo();
			currentInfo.currentValue = info.currentValue;
			currentInfo.defaultValue = info.defaultValue;
			currentInfo.minimum = info.minimum;
			currentInfo.maximum = info.maximum;
			currentInfo.resolution = info.resolution;
			currentInfo.length = info.length;
			return currentInfo;
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Exposure and white balance temperature go to the sensor registers; other controls are packed
	 * into info.length little-endian bytes and sent with SET_CUR. Returns false for an unknown or
	 * unsupported control or when the transfer fails.
	 */
	public boolean setProperty(int infoId, long value)
	{
		if (infoId == UVC_CT_EXPOSURE_TIME_ABSOLUTE || infoId == UVC_PU_WHITE_BALANCE_TEMPERATURE) {
			return setSpecialProperty(infoId, value);
		} else {
			try {
				PropertyInfo info = videoParams.get(infoId);
				// A length above 8 would not fit the 64-bit value.
				if (info == null || info.length < 1 || info.length > 8) {
					return false;
				}
				// The cached value is updated before the transfer, so it holds the requested value
				// even when the transfer then fails.
				info.currentValue = value;
				videoParams.put(infoId, info);
				setControl(infoId, UVC_REQUEST_SET_CUR, value);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		
	}
	
	/**
	 * Splits value across sensor registers; the register writes' results are not checked, so true
	 * only means the control is known and supported.
	 */
	private boolean setSpecialProperty(int infoId, long value)
	{
		PropertyInfo info = videoParams.get(infoId);
		if (info == null || info.length < 1 || info.length > 8) {
			return false;
		}
		info.currentValue = value;
		videoParams.put(infoId, info);
		
		if (infoId == UVC_CT_EXPOSURE_TIME_ABSOLUTE) {
			// Bits 16-23 go to one register and the low 14 bits to one of two register pairs; bits
			// 14-15 are dropped.
			asicWrite(0x09e3, (int)((value >> 16) & 0xff));
			// A low part of at most 1125 is written to 0x09de/0x09df and 4, 101 ((4 << 8) + 101 =
			// 1125) to 0x09e0/0x09e1; a larger one goes to 0x09e0/0x09e1. getSpecialParams reads
			// the same pairs back: value 0x050300 gives 0x05 high, low 768 ≤ 1125, and reads back
			// as (5 << 16) + 768.
			if ((value & 0x3fff) <= 1125) {
				asicWrite(0x09e0, 4);
				asicWrite(0x09e1, 101);
				asicWrite(0x09de, (int)(((value & 0x3fff) >> 8) & 0x3f));
				asicWrite(0x09df, (int)((value & 0x3fff) & 0xff));
			} else {
				asicWrite(0x09e0, (int)(((value & 0x3fff) >> 8) & 0x3f));
				asicWrite(0x09e1, (int)((value & 0x3fff) & 0xff));
				asicWrite(0x09de, 4);
				asicWrite(0x09df, 101);
			}
		} else if (infoId == UVC_PU_WHITE_BALANCE_TEMPERATURE) {
			// The value is split into 6 + 6 + 8 + 8 bits (bits 22-27, 16-21, 8-15, 0-7), the same
			// layout getSpecialParams reassembles, which is why its maximum is 0xFFFFFFF.
			asicWrite(0x1196, (int)((value >> 22) & 0x3f));
			asicWrite(0x1190, (int)((value >> 16) & 0x3f));
			asicWrite(0x1195, (int)((value >> 8) & 0xff));
			asicWrite(0x118f, (int)((value) & 0xff));
			asicWrite(0x120e, 0x02);
		}
		return true;
	}
	
	/**
	 * Sends each supported control's device default; controls whose GET_DEF failed carry -1 and
	 * are skipped, while the two register-based controls have default 0 and are set to 0. Always
	 * returns true.
	 */
	public boolean setDefaultProperties()
	{
		int infoId;
		for (int i = 0; i < videoParams.size(); i++) {
			PropertyInfo info = videoParams.valueAt(i);
			if (info.length >= 1 && info.length <= 8 && info.defaultValue != -1) {
				infoId = videoParams.keyAt(i);
				setProperty(infoId, info.defaultValue);
			}
		}
		return true;
	}
	
	public int getLight()
	{
		return lightMode;
	}

	/**
	 * Sends lightMode as the first byte of a 2-byte SET_CUR to selector 0x04 of the processing
	 * unit, and records it only when the transfer does not return a negative result.
	 */
	public boolean setLight(int lightMode)
	{
		boolean found = false;
		try {
			byte[] transferBuffer = new byte[2];
			// Clear the output buffer
			Arrays.fill(transferBuffer, (byte)0);
			//
			transferBuffer[0] = (byte) lightMode;
			// Set the LED light duty cycle
			int length = nativeControlTransfer(usbFd, UVC_SET_CTRL, UVC_REQUEST_SET_CUR, 0x0400, (processingId<<8)+controlId, transferBuffer, transferBuffer.length, 0);
			if (length >= 0) {
				this.lightMode = lightMode;
				found = true;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return found;		
	}
	
	// Sensor register operations
	
	public int asicRead(int address)
	{
		// Sends the register address in bytes 0-1 with 0xff in byte 3 through selector 0x01 of the
		// extension unit, then reads the same 4-byte block back and returns byte 2; returns -1
		// when either transfer fails.
		int value = -1;
		try {
			byte[] transferBuffer = new byte[4];
			// Get the sensor register
			transferBuffer[0] = (byte) (address & 0xff);
			transferBuffer[1] = (byte) ((address >> 8) & 0xff);
			transferBuffer[2] = 0;
			transferBuffer[3] = (byte) 0xff;
			int length = nativeControlTransfer(usbFd, UVC_SET_CTRL, UVC_REQUEST_SET_CUR, 0x0100, (extensionId<<8)+controlId, transferBuffer, transferBuffer.length, 0);
			if (length >= 0) {
				length = nativeControlTransfer(usbFd, UVC_GET_CTRL, UVC_REQUEST_GET_CUR, 0x0100, (extensionId<<8)+controlId, transferBuffer, transferBuffer.length, 0);
				if (length >= 0) {
					value = (transferBuffer[2] & 0xff);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Same block as asicRead with the value in byte 2 and 0 in byte 3; true when the transfer does
	 * not fail.
	 */
	public boolean asicWrite(int address, int value)
	{
		int result = -1;
		try {
			byte[] transferBuffer = new byte[4];
			// Set the sensor register
			transferBuffer[0] = (byte) (address & 0xff);
			transferBuffer[1] = (byte) ((address >> 8) & 0xff);
			transferBuffer[2] = (byte) (value & 0xff);
			transferBuffer[3] = 0;
			result = nativeControlTransfer(usbFd, UVC_SET_CTRL, UVC_REQUEST_SET_CUR, 0x0100, (extensionId<<8)+controlId, transferBuffer, transferBuffer.length, 0);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return (result >= 0);
	}

	// Flash operations

	public boolean flashRead(int address, byte[] result)
	{
		// Sets the start address once, with 0x80 plus the first chunk length in byte 2, then
		// issues GET_CUR requests that each copy up to 8 bytes from bytes 3-10; the address is not
		// resent between chunks. A 35-byte read takes chunks of 8, 8, 8, 8 and 3.
		try {
			byte[] transferBuffer = new byte[11];
			int l = result.length;
			if (l > 0) {
				int len = (l > 8) ? 8 : l;
				// Set the read address
				transferBuffer[0] = (byte) (address & 0xff);
				transferBuffer[1] = (byte) ((address >> 8) & 0xff);
				// Address bits 16-23 go in the top nibble of byte 2; every address used here is
				// below 0x10000, so it is 0. Reading 8 bytes at 0xF000 sends 0x00, 0xF0, 0x88.
				transferBuffer[2] = (byte) ((((address >> 16) & 0xff) << 4) + 0x80 + len);
				if (nativeControlTransfer(usbFd, UVC_SET_CTRL, UVC_REQUEST_SET_CUR, 0x0300, (extensionId<<8)+controlId, transferBuffer, transferBuffer.length, 0) < 0)
					return false;
				// Read the data in chunks of up to 8 bytes
				for (int offset = 0; l > 0; ) {
					len = (l > 8) ? 8 : l;
					transferBuffer[2] = (byte) (len);
					if (nativeControlTransfer(usbFd, UVC_GET_CTRL, UVC_REQUEST_GET_CUR, 0x0300, (extensionId<<8)+controlId, transferBuffer, transferBuffer.length, 0) <0)
						return false;
					System.arraycopy(transferBuffer, 3, result, offset, len);
					l -= len;
					offset += len;
				}
			}
			return true;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Lifts write protection, writes value in chunks of up to 8 bytes, resending the address each
	 * time without the 0x80 bit used for reads, and restores protection in the finally block on
	 * every exit. A 1024-byte buffer takes 128 transfers.
	 */
	public boolean flashWrite(int address, byte[] value)
	{
		try {
			flashWriteProtect(false);
			byte[] transferBuffer = new byte[11];
			for (int i = 0, l = value.length; l > 0; ) {
				int len = (l > 8) ? 8 : l;
				transferBuffer[0] = (byte) (address & 0xff);
				transferBuffer[1] = (byte) ((address >> 8) & 0xff);
				transferBuffer[2] = (byte) ((((address >> 16) & 0xff) << 4) + len);
				System.arraycopy(value, i, transferBuffer, 3, len);
				if (nativeControlTransfer(usbFd, UVC_SET_CTRL, UVC_REQUEST_SET_CUR, 0x0300, (extensionId<<8)+controlId, transferBuffer, transferBuffer.length, 0) < 0)
					return false;
				i += len;
				address += len;
				l -= len;
			}
			return true;
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			flashWriteProtect(true);
		}
		return false;
	}
	
	// Reserved operations for APP
	
	public byte[] getFirmwareVersion()
	{
		// Copies are returned so callers cannot change the values that newerFirmware compares
		// against.
		return version.clone();
	}
	
	public byte[] getSerialNumber()
	{
		return serial.clone();
	}
	
	// Firmware update
	
	public int updateFirmware(String firmwareFileName)
	{
		// Get the new firmware
		if (!getFirmware(firmwareFileName)) {
			return -4;
		}
		return updateFirmware();
	}
	
	/**
	 * Returns 0 on success, -1 when writing firmware or parameters fails, -2 when the image is not
	 * newer, -3 when the hardware check fails, and -4 when the buffer has the wrong size or fails
	 * validation.
	 */
	public int updateFirmware(byte[] firmwareBuffer, int firmwareSize)
	{
		// Get the new firmware
		if (!getFirmware(firmwareBuffer, firmwareSize)) {
			return -4;
		}
		return updateFirmware();
	}

	/**
	 * The hardware check must come first because it reloads parameter from flash and sets
	 * randomNumber, both of which writeParameter uses.
	 */
	private int updateFirmware()
	{
		// Check the hardware
		if (!compatibleHardware()) {
			return -3;
		}
		// Check the software
		if (!newerFirmware()) {
			return -2;
		}
		// Decode the new firmware
		decodeFirmware();
		// Write the firmware and parameter
		if (!writeFirmware() || !writeParameter()) {
			return -1;
		}
		// Reset the device
		resetUSB();
		return 0;
	}
	
	// Firmware initialization

	public int initFirmware(String firmwareFileName, byte[] debugApk)
	{
		// Check the debug flag
		if (debugApk == null || isDebugMode(debugApk) != 0)
			return -5;
		// Get the firmware
		if (!getFirmware(firmwareFileName)) {
			return -4;
		}
		return initFirmware();
	}
	
	/**
	 * Same as updateFirmware but refused with -5 unless the native isDebugMode returns 0 for
	 * debugApk, and it skips the hardware and version checks.
	 */
	public int initFirmware(byte[] firmwareBuffer, int firmwareSize, byte[] debugApk)
	{
		// Check the debug flag
		if (debugApk == null || isDebugMode(debugApk) != 0)
			return -5;
		// Get the firmware
		if (!getFirmware(firmwareBuffer, firmwareSize)) {
			return -4;
		}
		return initFirmware();
	}

	/**
	 * Builds a fresh parameter block instead of reading the device's, so factory data and stored
	 * video defaults come from generateParameter and the native fill.
	 */
	private int initFirmware()
	{
		// Decode the firmware
		decodeFirmware();
		// Generate the parameter
		generateParameter();
		// Write the firmware and parameter
		if (!writeFirmware() || !writeParameter()) {
			return -1;
		}
		// Reset the device
		resetUSB();
		return 0;		
	}
	
	private void decodeFirmware()
	{
		if (encryptMode) {
			decodeFirmware(flash, header);
		}
	}
	
	/**
	 * Fills the block with 0xff, randomises bytes 0-31, sets three modes and a CRC over 816 bytes
	 * of 0xff, then lets the native generateHeader set randomNumber. Every flag word stays
	 * 0xffffffff (-1), so getStoredParams later applies no stored value.
	 */
	private void generateParameter()
	{
		// Fill the default configurations
		Arrays.fill(parameter, (byte)0xff);
		// Fill the first 32 bytes with random data
		Random rand = new Random();
		for (int i = 0; i <= 31; i++)
			parameter[i] = (byte)(rand.nextInt(256) & 0xff);
		// Fill the default video parameters
		parameter[244] = (byte) 3;
		Arrays.fill(parameter, 245, 248, (byte)0);
		putInt(crc16(parameter, 256, SIZE_PARAMS*3), parameter, 252, 2);
		// Get the random number
		randomNumber = generateHeader(flash, parameter, header);
	}

	/**
	 * Reloads the parameter block and requires, in order, a passing native header check when
	 * encrypted, a matching factory CRC, readable bytes at 0x8006 and 0x3E00, and a zero result
	 * from the native checkParameter.
	 */
	private boolean compatibleHardware()
	{
		// Check the default parameter with device
		if (!flashRead(FIRMWARE_SIZE, parameter)) {
			return false;
		}
		// Verify the parameters
		if (encryptMode && checkHeader(parameter, header) != 0) {
			return false;
		}
		// Verify the factory parameter
		if (crc16(parameter, 0, 208) != getInt(parameter, 208, 2)) {
			return false;
		}
		// Get the module id
		byte[] mac = new byte[4];
		byte[] esn = new byte[35];
		if (!flashRead(0x8006, mac) || !flashRead(0x3E00, esn)) {
			return false;
		}
		byte[] esdn = new byte[39];
		System.arraycopy(mac, 0, esdn, 0, 4);
		System.arraycopy(esn, 0, esdn, 4, 35);
		randomNumber = generateRandomNumber(parameter);
		if (checkParameter(parameter, esdn, randomNumber) != 0) {
			return false;
		}
		return true;
	
	}
	/**
	 * Compares header bytes 7 down to 4 with version bytes 3 down to 0, most significant first; an
	 * equal version counts as not newer. Version {0,0,1,2} against header bytes {0,0,2,2} ties at
	 * index 3 and wins at index 2 (2 > 1). Unencrypted images always pass.
	 */
	private boolean newerFirmware()
	{
		if (!encryptMode)
			return true;
		// Verify the new and old firmware
		for (int i = 3; i >= 0; i--) {
			if ((header[i+4] & 0xff) > (version[i] & 0xff))
				return true;
			else if((header[i+4] & 0xff) < (version[i] & 0xff))
				return false;
		}
		return false;
	}

	/**
	 * The file must be exactly 65536 bytes, or 65536 + 48 when encrypted; a short read or a
	 * missing file returns false.
	 */
	private boolean getFirmware(String firmwareFileName)
	{
		// Get the firmware file
		File firmwareFile = new File(firmwareFileName);
		if (!firmwareFile.exists() || !firmwareFile.isFile() || firmwareFile.length() != (encryptMode ? HEADER_SIZE : 0) + FLASH_SIZE) {
			return false;
		}
		try {
			RandomAccessFile raf = new RandomAccessFile(firmwareFile, "r");
			try {
				// Get the header and flash
				if (encryptMode) 
					raf.readFully(header);	
				else
					Arrays.fill(header, (byte)0);
				raf.readFully(flash);
			} catch (IOException e) {
				return false;
			} finally {
				try {
					raf.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
			return isValidFirmware();
		} catch (FileNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * firmwareSize must equal the expected image size and fit in firmwareBuffer; extra bytes
	 * beyond firmwareSize are ignored.
	 */
	private boolean getFirmware(byte[] firmwareBuffer, int firmwareSize)
	{
		if (firmwareBuffer.length < firmwareSize || firmwareSize != (encryptMode ? HEADER_SIZE : 0) + FLASH_SIZE) {
			return false;
		}
		if (encryptMode) {
			System.arraycopy(firmwareBuffer, 0, header, 0, HEADER_SIZE);
			System.arraycopy(firmwareBuffer, HEADER_SIZE, flash, 0, FLASH_SIZE);
		} else {
			Arrays.fill(header, (byte)0);
			System.arraycopy(firmwareBuffer, 0, flash, 0, FLASH_SIZE);
		}
		return isValidFirmware();
	}

	private boolean isValidFirmware()
	{
		// An encrypted image needs the "NTFU" magic, a header CRC over bytes 0-43 matching bytes
		// 44-45, and an image CRC over all 65536 bytes matching bytes 46-47; an unencrypted image
		// always passes.
		return (!encryptMode || ((new String(header, 0, 4).equals("NTFU") && crc16(header, 0, 44) == getInt(header, 44, 2) && crc16(flash, 0, 65536) == getInt(header, 46, 2))));
	}

	/**
	 * Erases the firmware area, then writes flash[0 .. 0xF000) in 1024-byte blocks (60 writes),
	 * stopping at the first failure. The parameter sector at 0xF000 is left to writeParameter.
	 */
	private boolean writeFirmware()
	{
		// Erase device firmware
		if (!firmwareErase()) {
			return false;
		}
		// Write the new firmware
		for (int sector = 0; sector < FIRMWARE_SIZE; sector += buffer.length) {
			System.arraycopy(flash, sector, buffer, 0, buffer.length);
			if (!flashWrite(sector, buffer)) {
				return false;
			}
		}
		return true;
	}

	private boolean firmwareErase()
	{
		try {
			flashWriteProtect(false);
			// Erases 0xF000 / 0x1000 = 15 sectors of 4 KiB, lifting protection once for all of
			// them.
			for (int sector = 0; sector < FIRMWARE_SIZE; sector += 0x1000) {
				if (!flashErase(sector)) {
					return false;
				}
			}
			return true;
		} catch (RuntimeException e) {
			return false;
		} finally {
			flashWriteProtect(true);
		}
	}

	/**
	 * The native call fills parameter from the image, header, version, serial and randomNumber,
	 * then the factory CRC at 208 is recomputed before the sector is erased and written in four
	 * 1024-byte blocks.
	 */
	private boolean writeParameter()
	{
		// Fill the parameter
		generateParameter(flash, parameter, header, version, serial, randomNumber);
		// Fill the checksum of the factory parameter
		putInt(crc16(parameter, 0, 208), parameter, 208, 2);
		// Erase parameter sector
		if (!parameterErase()) {
			return false;
		}
		// Write the parameter
		for (int sector = FIRMWARE_SIZE; sector < FLASH_SIZE; sector += buffer.length) {
			System.arraycopy(parameter, sector-FIRMWARE_SIZE, buffer, 0, buffer.length);
			if (!flashWrite(sector, buffer)) {
				return false;
			}
		}
		return true;
		
	}
	
	/**
	 * Erases only the 4 KiB sector at FIRMWARE_SIZE, under lifted protection restored in finally.
	 */
	private boolean parameterErase()
	{
		try {
			flashWriteProtect(false);
			// Erase the parameter sector
			return flashErase(FIRMWARE_SIZE);
		} catch (RuntimeException e) {
			return false;
		} finally {
			flashWriteProtect(true);
		}
	}
	
	/**
	 * Each command or address byte is placed in register 0x1082 and sent by writing 1 to 0x1081,
	 * followed by flashWaitReady; 0x1091 is written 0 before a command and 1 after it. The
	 * sequence sends write enable, the erase command and three address bytes, high byte first,
	 * then polls until the erase is done.
	 */
	private boolean flashErase(int address)
	{
		try {
			// Start register
			asicWrite(0x1080, 0x01);
			// Issue instruction control command
			asicWrite(0x1091, 0x00);
			// Issue write enable command
			asicWrite(0x1082, 0x06);
			asicWrite(0x1081, 0x01);
			flashWaitReady();
			//
			asicWrite(0x1091, 0x01);
			asicWrite(0x1091, 0x00);
			// Issue erase command
			asicWrite(0x1082, 0x20);
			asicWrite(0x1081, 0x01);
			flashWaitReady();
			// Send the address bytes
			asicWrite(0x1082, (address>>16) & 0xff);
			// For address 0xF000 the three bytes sent are 0x00, 0xF0 and 0x00.
			asicWrite(0x1081, 0x01);
			flashWaitReady();
			//
			asicWrite(0x1082, (address>>8) & 0xff);
			asicWrite(0x1081, 0x01);
			flashWaitReady();
			//
			asicWrite(0x1082, (address) & 0xff);
			asicWrite(0x1081, 0x01);
			flashWaitReady();
			//
			asicWrite(0x1091, 0x01);
			// Wait until the erase is done
			flashReadStatus();
			asicWrite(0x1080, 0x00);
			return true;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Its result is ignored by both firmware paths, which return 0 once writing has succeeded.
	 */
	private boolean resetUSB()
	{
		return (nativeResetUSB(usbFd) >= 0);
	}
	
	/**
	 * Both branches send write enable and then write one status byte, 0x8c when protecting and 0
	 * when unprotecting; protecting also restores the 0x05f3 and 0x05f5 values saved in
	 * openDevice.
	 */
	private void flashWriteProtect(boolean protect)
	{
		if (protect) {
			// Restore the saved write settings
			asicWrite(0x05f3, flashWriteEnable);
			asicWrite(0x05f5, flashWriteCommand);
			// Set data buffer
			asicWrite(0x05f8, 0x34);
			asicWrite(0x05f9, 0x34);
			asicWrite(0x05fa, 0x34);
			asicWrite(0x05fb, 0x34);
			// Start register
			asicWrite(0x1080, 0x01);
			// Issue instruction control command
			asicWrite(0x1091, 0x00);
			// Issue write enable command
			asicWrite(0x1082, 0x06);
			asicWrite(0x1081, 0x01);
			flashWaitReady();
			//
			asicWrite(0x1091, 0x01);
			flashReadStatus();
			asicWrite(0x1091, 0x00);
			// Write the status register
			asicWrite(0x1082, 0x01);
			asicWrite(0x1081, 0x01);
			flashWaitReady();
			//
			asicWrite(0x1082, 0x8c);
			asicWrite(0x1081, 0x01);
			flashWaitReady();
			//
			asicWrite(0x1091, 0x01);
			flashReadStatus();
			asicWrite(0x1080, 0x00);
		} else {
			// Remove the write protection
			asicWrite(0x05f3, 0x06);
			// Set data buffer
			asicWrite(0x05f8, 0x12);
			asicWrite(0x05f9, 0x12);
			asicWrite(0x05fa, 0xed);
			asicWrite(0x05fb, 0xed);
			//
			asicWrite(0x05f5, 0x02);
			// Start register
			asicWrite(0x1080, 0x01);
			// Issue instruction control command
			asicWrite(0x1091, 0x00);
			// Issue write enable command
			asicWrite(0x1082, 0x06);
			asicWrite(0x1081, 0x01);
			flashWaitReady();
			//
			asicWrite(0x1091, 0x01);
			flashReadStatus();
			asicWrite(0x1091, 0x00);
			// Write the status register
			asicWrite(0x1082, 0x01);
			asicWrite(0x1081, 0x01);
			flashWaitReady();
			//
			asicWrite(0x1082, 0);
			asicWrite(0x1081, 0x01);
			flashWaitReady();
			//
			asicWrite(0x1091, 0x01);
			flashReadStatus();
			asicWrite(0x1080, 0x00);
		}
	}

	/**
	 * Sends the read-status command and polls bit 0 of register 0x1083 until it clears, up to 100
	 * tries 100 ms apart (about 10 s); on timeout it returns without any error.
	 */
	private void flashReadStatus()
	{
		for (int i = 0; i < 100; i++) {
			// Issue 0x05 (read status register)
			asicWrite(0x1091, 0x00);
			asicWrite(0x1082, 0x05);
			asicWrite(0x1081, 0x01);
			flashWaitReady();
			asicWrite(0x1083, 0x00);
			asicWrite(0x1081, 0x02);
			flashWaitReady();
			// Read BIT 0(WIP) of status
			if ((asicRead(0x1083) & 0x01) == 0) {
				asicWrite(0x1091, 0x01);
				break;
			}
			SystemClock.sleep(100);
		}
	}

	/**
	 * Polls register 0x1084 for the value 1 up to 100 times, 100 ms apart; on timeout it returns
	 * silently, so callers go on regardless.
	 */
	private void flashWaitReady()
	{
		for (int i = 0; i < 100; i++) {
			if (asicRead(0x1084) == 0x01) {
				break;
			}
			SystemClock.sleep(100);
		}
	}

	/**
	 * Table-driven 16-bit CRC starting at 0xffff with no final XOR; the result is compared with
	 * the little-endian 2-byte values read by getInt.
	 */
	private int crc16(byte[] b, int offset, int len)
	{
		int seed = 0xffff;
		// Operator precedence groups this as table[(seed ^ (b & 0xff)) & 0xff] ^ (seed >> 8).
		for (int i = 0; i < len; i++)
			seed = CRC_CCITT[(seed ^ b[offset + i] & 0xff) & 0xff] ^ seed >> 8;
		return seed;
	}
	
	// private methods
	
	private void openDevice() throws IOException
	{
		// Tries each attached device with the configured vendor and product id until one opens and
		// its control interface can be claimed; throws IOException if none succeeds, including
		// when descriptors or the claim raise a runtime exception.
		try {
			// Open the interface
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			if (deviceList != null) {
				for (UsbDevice device : deviceList.values()) {
					if (device.getVendorId() == usbVid && device.getProductId() == usbPid) {
						usbConn = usbManager.openDevice(device);
						if (usbConn != null) {
							usbDevice = device;
							usbFd = usbConn.getFileDescriptor();
							// The parser writes the interface, unit and endpoint ids and the
							// resolution lists into this instance's fields; the object itself is
							// not kept.
							new DescriptorParser(usbConn);
							// The two flash registers are saved only after a successful claim,
							// while their original values are still set, so
							// flashWriteProtect(true) can restore them.
							if (nativeClaimInterface(usbFd, controlId) >= 0) {
								// Save the flash parameters
								flashWriteEnable = asicRead(0x05f3);
								flashWriteCommand = asicRead(0x05f5);
								return;
							} else {
								// A failed claim closes the connection and goes on to any further
								// matching device.
								usbFd = -1;
								usbConn.close();
								usbConn = null;
								usbDevice = null;
							}
						}
					}
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		throw new IOException();
	}

	/**
	 * Releases the control interface and resets the USB device before closing the connection, then
	 * clears the connection fields so a second call does nothing.
	 */
	private void closeDevice()
	{
		if (usbFd != -1) {
			nativeReleaseInterface(usbFd, controlId);
			nativeResetUSB(usbFd);
		}
		if (usbConn != null) {
			// Close the interface
			usbFd = -1;
			usbConn.close();
			usbConn = null;
			usbDevice = null;
		}
	}

	/**
	 * Reads a streaming-interface control (selector in the wValue high byte, streamingId as
	 * wIndex); only a transfer of exactly length bytes counts as success.
	 */
	private boolean getControl(int targetId, int request, byte[] value, int length)
	{
		try {
			if (nativeControlTransfer(usbFd, UVC_GET_CTRL, request, targetId << 8, streamingId, value, length, 0) == length) {
				return true;
			}
		} catch (RuntimeException e) {
		}
		return false;
	}

	/**
	 * SET_CUR to a streaming-interface control; only a full-length transfer counts as success.
	 */
	private boolean setControl(int targetId, byte[] value, int length)
	{
		try {
			if (nativeControlTransfer(usbFd, UVC_SET_CTRL, UVC_REQUEST_SET_CUR, targetId << 8, streamingId, value, length, 0) == length) {
				return true;
			}
		} catch (RuntimeException e) {
		}
		return false;
	}
		
	/**
	 * Fills minimum, maximum, resolution and default from their GET requests, using -1 for any
	 * that fail, then reads the current value; only a failure reading the current value
	 * propagates, which getSupportedControls turns into an unsupported mark.
	 */
	private void getControlParams(int infoId) throws IOException
	{
		PropertyInfo info = videoParams.get(infoId);
		if (info == null || info.length == 0 || info.length > 8) {
			throw new IOException();
		}
		
		try {
			// Values are decoded as unsigned little-endian, so a 2-byte brightness of -10 is
			// cached as 65526.
			info.minimum = getLong(getControl(infoId, UVC_REQUEST_GET_MIN));
		} catch (IOException e) {
			info.minimum = -1;
		}
		try {
			info.maximum = getLong(getControl(infoId, UVC_REQUEST_GET_MAX));
		} catch (IOException e) {
			info.maximum = -1;
		}
		try {
			info.resolution = getLong(getControl(infoId, UVC_REQUEST_GET_RES));
		} catch (IOException e) {
			info.resolution = -1;
		}
		try {
			info.defaultValue = getLong(getControl(infoId, UVC_REQUEST_GET_DEF));
		} catch (IOException e) {
			info.defaultValue = -1;
		}
		info.currentValue = getLong(getControl(infoId, UVC_REQUEST_GET_CUR));

		videoParams.put(infoId, info);
	}
	
	/**
	 * Sets fixed limits for the two register-based controls and rebuilds their current value from
	 * the same registers setSpecialProperty writes.
	 */
	private void getSpecialParams(int infoId) throws IOException
	{
		PropertyInfo info = videoParams.get(infoId);
		if (info == null || info.length == 0 || info.length > 8) {
			throw new IOException();
		}
		
		if (infoId == UVC_CT_EXPOSURE_TIME_ABSOLUTE) {
			info.minimum = 0;
			info.maximum = 0xFF3FFF;
			info.resolution = 65537;
			info.defaultValue = 0;
			info.currentValue = ((asicRead(0x09e3) & 0xff) << 16);
			int A = ((asicRead(0x09e0) & 0x3f) << 8) + (asicRead(0x09e1) & 0xff);
			int B = ((asicRead(0x09de) & 0x3f) << 8) + (asicRead(0x09df) & 0xff);
			// Uses the pair at 0x09de/0x09df when the pair at 0x09e0/0x09e1 is at most 1125, the
			// reverse of how setSpecialProperty places the value.
			info.currentValue += (A <= 1125 ? B : A);
		} else if (infoId == UVC_PU_WHITE_BALANCE_TEMPERATURE) {
			info.minimum = 0;
			info.maximum = 0xFFFFFFF;
			info.resolution = 0x0101;
			info.defaultValue = 0;
			info.currentValue = ((asicRead(0x1196) & 0x3f) << 22);
			info.currentValue += ((asicRead(0x1190) & 0x3f) << 16);
			info.currentValue += ((asicRead(0x1195) & 0xff) << 8);
			info.currentValue += (asicRead(0x118f) & 0xff);
		} else {
			throw new IOException();
		}
		videoParams.put(infoId, info);
	}

	/**
	 * Decodes the whole array as an unsigned little-endian number: {0xF6, 0xFF} gives 0xFFF6.
	 */
	private long getLong(byte[] buffer)
	{
		long value = 0;
		for (int i = buffer.length - 1; i >= 0; i--)
			value = (value << 8) + (buffer[i] & 0xff);
		return value;
	}
	
	/**
	 * Picks the unit from the top bits of infoId, camera terminal for 0x00 and processing unit for
	 * 0x40, and reads info.length bytes; any other unit, a missing or unsupported control, or a
	 * short transfer throws IOException.
	 */
	private byte[] getControl(int infoId, int request) throws IOException
	{
		int id;
		switch (infoId & UVC_MASK_INDEX) {
			case UVC_CT_INDEX:
				id = terminalId;
				break;
			case UVC_PU_INDEX:
				id = processingId;
				break;
			default:
				throw new IOException();
		}

		PropertyInfo info = videoParams.get(infoId);
		if (info == null || info.length == 0) {
			throw new IOException();
		}
		
		try {
			byte[] unit = new byte[info.length];
			// Get the unit control
			int controlValue = ((infoId & UVC_MASK_ID) << 8);
			// wIndex carries the unit id in the high byte and the control interface number in the
			// low byte.
			int controlIndex = (id << 8) + controlId;
			int length = nativeControlTransfer(usbFd, UVC_GET_CTRL, request, controlValue, controlIndex, unit, unit.length, 0);
			if (length == unit.length) {
				return unit;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		throw new IOException();
	}

	private void setControl(int infoId, int request, long value) throws IOException
	{
		PropertyInfo info = videoParams.get(infoId);
		if (info == null || info.length == 0 || info.length > 8) {
			throw new IOException();
		}
		
		byte[] unit = new byte[info.length];
		// Little-endian packing into info.length bytes: 0x1234 with length 2 becomes {0x34, 0x12},
		// and higher bits are dropped.
		for (int i = 0; i < unit.length; i++) {
			unit[i] = (byte)(value & 0xff);
			value = (value >> 8);
		}
		setControl(infoId, request, unit);
	}
	
	/**
	 * Sends the unit bytes to the control's terminal or processing unit; throws IOException for an
	 * unknown unit, a length that does not match the control's, or a failed transfer.
	 */
	private void setControl(int infoId, int request, byte[] unit) throws IOException
	{
		int id;
		switch (infoId & UVC_MASK_INDEX) {
			case UVC_CT_INDEX:
				id = terminalId;
				break;
			case UVC_PU_INDEX:
				id = processingId;
				break;
			default:
				throw new IOException();
		}

		PropertyInfo info = videoParams.get(infoId);
		if (info == null || info.length == 0 || unit.length != info.length) {
			throw new IOException();
		}
		
		// Send the control settings to the unit
		int controlValue = ((infoId & UVC_MASK_ID) << 8);
		int controlIndex = (id << 8) + controlId;
		try {
			if (nativeControlTransfer(usbFd, UVC_SET_CTRL, request, controlValue, controlIndex, unit, unit.length, 0) < 0) {
				throw new IOException();
			}
		} catch (RuntimeException e) {
			throw new IOException();
		}
	}
	
	/**
	 * Stream thread body: starts streaming, then loops until interrupted, submitting interrupt
	 * transfers, reaping completed transfers and dispatching frames and button events, and finally
	 * releases the stream and interrupt resources.
	 */
	@Override
	public void run()
	{
		// On failure the activity gets STATUS_STREAM_ERROR and the thread ends without entering
		// the loop.
		if (startStreaming()) {
			// Allocated the interrupt buffer
			interruptBuffer = ByteBuffer.allocateDirect(interruptSize);
			// Read the button messages from device
			if (interruptEndpoint != 0) {
				// A failure here only disables button events; streaming continues without them.
				try {
					nativePrepareInterruptTransfer(interruptEndpoint, interruptBuffer.array());
				} catch (RuntimeException e) {
					interruptEndpoint = 0;
				}
			}
			// Capture the raw frames
			try {
				// Non-zero while an interrupt transfer is submitted
				int wait = 0;
				// initTime marks the start of the loop, so INIT_TIME counts from there and not
				// from the first frame.
				long initTime = SystemClock.elapsedRealtime();
				long interruptTime = 0;
				while (!Thread.interrupted()) {
					if (stillImage) {
						// Check timeout when captures still image
						if (SystemClock.elapsedRealtime() - snapshotTime >= SNAPSHOT_TIME) {
							// Drops a pending still after SNAPSHOT_TIME so preview frames can set
							// previewResume again.
							stillImage = false;
						}
					}
					if (!previewStart && previewResume) {
						// Wait for the stream to settle
						if (SystemClock.elapsedRealtime() - initTime >= INIT_TIME) {
							// previewStart needs both a preview frame since the last still and
							// INIT_TIME elapsed; a frame arriving 250 ms after the loop began lets
							// it turn true at the first iteration 400 ms in.
							previewStart = true;
						}
					}
					if (interruptEndpoint != 0) {
						// Check interrupt endpoint
						if (wait == 0 && SystemClock.elapsedRealtime() - interruptTime >= 10) {
							// At most one interrupt transfer is outstanding, and a new one is
							// submitted no sooner than 10 ms after the previous submit.
							wait = (nativeSubmitInterruptTransfer(usbFd) >= 0 ? 1 : 0);
							interruptTime = SystemClock.elapsedRealtime();
						}
					}
					// Get an URB
					long result = nativeReapTransfer(usbFd);
					// The code reads the result this way: zero or negative means nothing reaped,
					// values from 0x20000000 up mean the interrupt transfer finished, and
					// otherwise bit 28 flags a still frame and the low 28 bits give the frame
					// length.
					if (result <= 0) {
						continue;
					}
					// Process the URB
					if (result >= 0x20000000L) {
						// Interrupt transfer completed
						if (wait == 0) {
							// A completed interrupt with no submit pending is ignored.
							continue;
						}
						wait = 0;
						// Check the interruptMessage
						if (previewStart) {
							byte[] message = interruptBuffer.array();
							// Per the UVC status packet layout: byte 0 low nibble 2 means the
							// streaming interface, byte 1 the originating interface, byte 2 event
							// 0 a button, and byte 3 its state, 0 for released.
							if ((message[0] & 0x0f) == 0x02 && (message[1] & 0xff) == streamingId && message[2] == 0x00) {
								try {
									((CameraParent)activity).notifyStatus((message[3] == 0x00 ? STATUS_BUTTON_RELEASED : STATUS_BUTTON_PRESSED));
								} catch (RuntimeException e) {				
									e.printStackTrace();
								}
							}
						}
					} else {
						// Bit 28 marks a still image frame
						if ((result & 0x10000000L) == 0) {
							// Preview frames arriving while a still is pending are still delivered
							// but do not mark the preview as resumed.
							if (!stillImage) {
								previewResume = true;
							}
							// Notify the preview image
							try {
								((CameraParent)activity).notifyImage(frameType, frameBuffer.array(), (int) (result & 0x0FFFFFFF), false);
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
						} else {
							// Completely release the current preview
							previewResume = false;
							// A still frame is delivered only when stillNotify was set by
							// stillCapture; the still triggered by dummyCapture clears stillImage
							// without any notification.
							if (stillImage) {
								stillImage = false;
								if (stillNotify) {
									stillNotify = false;
									// Notify the still image
									try {
										((CameraParent)activity).notifyImage(frameType, frameBuffer.array(), (int) (result & 0x0FFFFFFF), true);
									} catch (RuntimeException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// Stop the capture thread and release the resources
			stopStreaming();
			//
			if (interruptEndpoint != 0) {
				// Runs after stopStreaming so the interrupt buffer is released on the same
				// connection before the reference is dropped.
				try {
					nativeReleaseInterruptTransfer(usbFd, interruptBuffer.array());
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			interruptBuffer = null;
		} else {
			try {
				((CameraParent)activity).notifyStatus(STATUS_STREAM_ERROR);
			} catch (RuntimeException e) {				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clears running, removes the receiver so no further detach events arrive, stops the stream
	 * and closes the device; the instance cannot be restarted afterwards.
	 */
	public synchronized void kill()
	{
		// Release the resources
		running = false;
		//
		unregisterReceiver();
		//
		stopPreview();
		// Close the device
		closeDevice();
	}

	/**
	 * Must be paired with unregisterReceiver in kill, which swallows the exception raised if it
	 * was never registered.
	 */
	private void registerReceiver()
	{
		// Register the broadcast receiver
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
		context.registerReceiver(usbReceiver, filter);
	}

	private void unregisterReceiver()
	{
		// Unregister the broadcast receiver
		try {
			context.unregisterReceiver(usbReceiver);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Claims the streaming interface, writes the chosen format, frame and interval to the probe
	 * control and reads back the device's values, commits them, then picks the first alternate
	 * setting whose max packet size covers the negotiated payload and starts isochronous
	 * transfers. The negative codes identify the failing step, but only the boolean is returned.
	 */
	private boolean startStreaming()
	{
		int value;
		// The streaming interface is released again on every failure path below, and by
		// stopStreaming after a successful run.
		if (nativeClaimInterface(usbFd, streamingId) >= 0) {
			// Negotiate the stream parameters with the device
			if (getControl(UVC_VS_PROBE, UVC_REQUEST_GET_LEN, buffer, 2)) {
				int length = getInt(buffer, 0, 2);
				if (length > 0 && length <= buffer.length) {
					Arrays.fill(buffer, 0, length, (byte)0);
					buffer[0] = 0;
					buffer[1] = 0;
					// Probe layout per UVC: bytes 0-1 hint flags, byte 2 format index, byte 3
					// frame index, bytes 4-7 the frame interval in little-endian order.
					buffer[2] = (byte) formatIndex;
					buffer[3] = (byte) frameIndex;
					ByteBuffer.wrap(buffer, 4, 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(frameInterval);
					if (setControl(UVC_VS_PROBE, buffer, length)) {
						if (getControl(UVC_VS_PROBE, UVC_REQUEST_GET_CUR, buffer, length)) {
							// Bytes 22-25 of the device's answer give the max payload per transfer
							// and bytes 18-21 the max frame size.
							int packetSize = getInt(buffer, 22, 4);
							if (packetSize > 0) {
								// With packetSize 3072, numPackets = 32768 / 3072 = 10 and isoSize
								// = 30720.
								int numPackets = MAX_ISO_BUFFER_LENGTH / packetSize;
								if (numPackets > 0) {
									int isoSize = numPackets * packetSize;
									int frameSize = getInt(buffer, 18, 4);
									if (frameSize > 0) {
										int numTransfers = frameSize / isoSize;
										if (setControl(UVC_VS_COMMIT, buffer, length)) {
											// Try the alternate settings with a large enough packet size
											value = -10;
											// Alternates are tried from 1 upward; one whose packet
											// size is smaller than packetSize is skipped without a
											// code.
											for (alternateId = 1; alternateId <= packetSizes.size(); alternateId++) {
												if (packetSizes.get(alternateId) >= packetSize) {
													if (nativeSetInterface(usbFd, streamingId, alternateId) >= 0) {
														if (nativePrepareIsoTransfer(usbFd, endpoints.get(alternateId), REQUEST_COUNT, numPackets, packetSize, frameBuffer.array()) >= 0) {
															value = nativeStartIsoTransfer(usbFd);
															if (value >= 0) {
																dummyCapture();
																previewStart = false;
																previewResume = false;
																return true;
															}
															// A failed start on the last alternate keeps its
															// result offset by -4000; earlier alternates record
															// -3000 - alternateId, and the loop continues.
															value = (alternateId == packetSizes.size() ? value - 4000 : -3000 - alternateId);
															nativeReleaseIsoTransfer(usbFd, frameBuffer.array());
														} else {
															value = -2000 - alternateId;
														}
														// A failed alternate returns the interface to
														// setting 0 before the next is tried.
														nativeSetInterface(usbFd, streamingId, 0);
													} else {
														value = -1000 - alternateId;
													}
												}
											}
										} else {
											value = -9;
										}
									} else {
										value = -8;
									}
								} else {
									value = -7;
								}
							} else {
								value = -6;
							}
						} else {
							value = -5;
						}
					} else {
						value = -4;
					}
				} else {
					value = -3;
				}
			} else {
				value = -2;
			}
			nativeReleaseInterface(usbFd, streamingId);
		} else {
			value = -1;
		}
		// A successful start returns from inside the loop, so reaching here always means failure.
		return value == 0;
	}
	
	/**
	 * Right after streaming starts, triggers a still of the first JPEG still size with stillNotify
	 * false. This holds previewResume, and so previewStart, back until that still arrives or
	 * SNAPSHOT_TIME passes; it does nothing when no JPEG still sizes were parsed.
	 */
	private void dummyCapture()
	{
		if (imageJpegResolutions.isEmpty()) {
			return;
		}
		//
		int imageIndex = 0;
		int formatIndex = jpegFormatIndex;
		// Get the parameters from the device
		if (!getControl(UVC_VS_STILL_PROBE, UVC_REQUEST_GET_LEN, buffer, 2)) {
			return;
		}
		int length = getInt(buffer, 0, 2);
		if (length <= 0 || length > buffer.length) {
			return;
		}
		// Verify the parameters with the device
		Arrays.fill(buffer, 0, length, (byte) 0);
		buffer[0] = (byte) formatIndex;
		buffer[1] = (byte) (imageIndex+1);
		if (!setControl(UVC_VS_STILL_PROBE, buffer, length) || !getControl(UVC_VS_STILL_PROBE, UVC_REQUEST_GET_CUR, buffer, length) || !setControl(UVC_VS_STILL_COMMIT, buffer, length)) {
			return;
		}
		// Trigger the image capture
		buffer[0] = 0x01;
		setControl(UVC_VS_STILL_TRIGGER, buffer, 1);
		snapshotTime = SystemClock.elapsedRealtime();
		// stillNotify false keeps run() from passing this still to the activity.
		stillNotify = false;
		stillImage = true;
	}
	
	/**
	 * Undoes startStreaming's success path in reverse: frees the isochronous transfers, selects
	 * alternate 0, and releases the streaming interface.
	 */
	private void stopStreaming()
	{
		nativeReleaseIsoTransfer(usbFd, frameBuffer.array());
		nativeSetInterface(usbFd, streamingId, 0);
		nativeReleaseInterface(usbFd, streamingId);
	}

	/**
	 * Little-endian read of length bytes: {0x34, 0x12} gives 0x1234. Four bytes with the top bit
	 * set give a negative int (0xffffffff is -1), and an out-of-range read gives 0.
	 */
	private int getInt(byte[] data, int offset, int length)
	{
		int value = 0;
		try {
			for (int i = length+offset-1; i >= offset; i--) {
				value <<= 8;
				value += (data[i] & 0xff);
			}
		} catch (RuntimeException e) {
			value = 0;
		}
		return value;
	}

	/**
	 * Little-endian write of the low length bytes of value; writing stops at the end of the array.
	 */
	private void putInt(int value, byte [] data, int offset, int length)
	{
		for (int i = offset; i < offset+length; i++) {
			try {
				data[i] = (byte) (value & 0xff);
				value >>= 8;
			} catch (RuntimeException e) {
				e.printStackTrace();
				break;
			}
		}
	}

	/**
	 * As getInt but into a long, so four bytes of 0xff give 4294967295 rather than -1.
	 */
	private long getLong(byte[] data, int offset, int length)
	{
		long value = 0;
		try {
			for (int i = length+offset-1; i >= offset; i--) {
				value <<= 8;
				value += (data[i] & 0xff);
			}
		} catch (RuntimeException e) {
			value = 0;
		}
		return value;
	}

	/**
	 * Little-endian write of the low length bytes; a negative value is written in two's
	 * complement, so -10 over 4 bytes becomes F6 FF FF FF.
	 */
	private void putLong(long value, byte [] data, int offset, int length)
	{
		for (int i = offset; i < offset+length; i++) {
			try {
				data[i] = (byte) (value & 0xff);
				value >>= 8;
			} catch (RuntimeException e) {
				e.printStackTrace();
				break;
			}
		}
	}
	
	// native methods
	
	private static native void decodeFirmware(byte[] flash, byte[] header);
	/**
	 * The native firmware and identity helpers share the convention that a return of 0 means a
	 * passing check for checkHeader, checkParameter and isDebugMode, while a negative
	 * getRandomNumber result means failure.
	 */
	private static native int generateHeader(byte[] flash, byte[] parameter, byte[] header);
	private static native void generateParameter(byte[] flash, byte[] parameter, byte[] header, byte[] version, byte[] serial, int randomNumber);
	private static native int generateRandomNumber(byte[] parameter);
	private static native int checkHeader(byte[] parameter, byte[] header);	
	private static native int checkParameter(byte[] parameter, byte[] esdn, int randomNumber);
	private static native int isDebugMode(byte[] debugApk);	
	private static native int getRandomNumber(byte[] parameter, byte[] esdn, byte[] version, byte[] serial);
	private static native int nativeClaimInterface(int usbFd, int index);
	private static native int nativeReleaseInterface(int usbFd, int index);
	private static native int nativeResetUSB(int usbFd);
	private static native int nativeSetInterface(int usbFd, int index, int altIndex);
	/**
	 * Every control request in this class goes through this call with a timeout of 0; a negative
	 * result is treated as failure.
	 */
	private static native int nativeControlTransfer(int usbFd, int requestType, int request, int value, int index, byte[] buffer, int length, long timeout);
	private static native void nativePrepareInterruptTransfer(int endpoint, byte[] buffer);
	private static native void nativeReleaseInterruptTransfer(int usbFd, byte[] buffer);
	private static native int nativeSubmitInterruptTransfer(int usbFd);
	private static native int nativePrepareIsoTransfer(int usbFd, int endpoint, int count, int numPackets, int packetSize, byte[] buffer);
	private static native void nativeReleaseIsoTransfer(int usbFd, byte[] buffer);
	private static native int nativeStartIsoTransfer(int usbFd);
	private static native void nativeStopIsoTransfer(int usbFd);
	/**
	 * Returns a packed result that run() decodes into interrupt completions, preview frames and
	 * still frames.
	 */
	private static native long nativeReapTransfer(int usbFd);
	
	// inner classes
	
	private class DescriptorParser
	{
		/**
		 * Raw device and configuration descriptors as returned by the connection.
		 */
		private byte[] rawData = null;
		/**
		 * Set from the input header when the still capture method is 2; only then are still-image
		 * descriptors expected after each format.
		 */
		private boolean supportCapture = false;
		
		/**
		 * Any runtime exception, including an explicit format mismatch or reading past the end of
		 * the data, resets every parsed field, so a malformed device looks like one with no
		 * formats or units.
		 */
		public DescriptorParser(UsbDeviceConnection usbConn)
		{
			try {
				initialize();
				rawData = usbConn.getRawDescriptors();
				parse();
			} catch (RuntimeException e) {
				initialize();
			}
		}
		
		/**
		 * Clears every field the parser fills, plus the stream flags and frame choice.
		 */
		private void initialize()
		{
			controlId = 0;
			terminalId = 0;
			processingId = 0;
			extensionId = 0;
			streamingId = 0;
			interruptEndpoint = 0;
			interruptSize = 0;
			formatIndex = 0;
			frameIndex = 0;
			frameInterval = 0;
			yuvFormatIndex = 0;
			jpegFormatIndex = 0;
			yuvDefaultFrame = 0;
			jpegDefaultFrame = 0;
			supportCapture = false;
			previewStart = false;
			previewResume = false;
			stillImage = false;
			stillNotify = false;
			videoYuvResolutions.clear();
			videoJpegResolutions.clear();
			imageYuvResolutions.clear();
			imageJpegResolutions.clear();
			yuvFrameIntervals.clear();
			jpegFrameIntervals.clear();
			endpoints.clear();
			packetSizes.clear();
		}
		
		/**
		 * Walks descriptors by their length byte until a configuration descriptor, takes its total
		 * length as the end, then looks for an interface association of class 0x0e with the
		 * collection subclass. The four sub-parsers each rescan from just after that association;
		 * if none is found, parsing stops and every id stays 0.
		 */
		private void parse() throws RuntimeException
		{
			int offset = 0;
			while (offset < rawData.length) {
				if ((rawData[offset+1] & 0xff) == USB_DESCRIPTOR_CONFIGURATION) {
					// wTotalLength at offset 2 of the configuration descriptor bounds the search.
					int end = offset + getInt(offset+2, 2);
					byte length = rawData[offset];
					// 
					while (true) {
						offset += (length & 0xff);
						if (offset >= end) {
							return;
						}
					    if ((rawData[offset+1] & 0xff) == USB_DESCRIPTOR_IAD) {
					    	// Interface association of the video class (0x0e) collection
					    	if ((rawData[offset+4] & 0xff) == 0x0e && (rawData[offset+5] & 0xff) == UVC_SUBCLASS_COLLECTION) {
								offset += (rawData[offset] & 0xff);
								parseVideoControl(offset, end);
								parseVideoInterrupt(offset, end);
						     	parseVideoStreaming(offset, end);
					     		parseVideoAlternate(offset, end);
					     		return;
						    }						     
					    }
					    length = rawData[offset];
					}
				} else {
					offset += (rawData[offset] & 0xff);
				}
			}
		}
		
		/**
		 * Finds alternate setting 0 of the video control interface, records its number, then
		 * bounds the unit search by the class-specific header's total length.
		 */
		private void parseVideoControl(int offset, int end) throws RuntimeException
		{
			while (offset < end) {
			    if ((rawData[offset+1] & 0xff) == USB_DESCRIPTOR_INTERFACE) {
			     	// Video control interface, alternate setting 0
			    	if ((rawData[offset+5] & 0xff) == 0x0e && (rawData[offset+6] & 0xff) == UVC_SUBCLASS_CONTROL && (rawData[offset+3] & 0xff) == 0x00) {
			     		controlId = (rawData[offset+2] & 0xff);
			     		byte length = rawData[offset];
			     		while (true) {
			     			offset += (length & 0xff);
				     		if (offset >= end)
				     			return;
			     			if ((rawData[offset+1] & 0xff) == UVC_TYPE_INTERFACE && (rawData[offset+2] & 0xff) == UVC_VC_HEADER) {
				     			// Class-specific video control header
				     			end = offset + getInt(offset+5, 2);
				     			// Each unit parser scans the same range and keeps only the first
				     			// unit of its kind.
				     			parseInputTerminal(offset + (rawData[offset] & 0xff), end);
				     			parseProcessingUnit(offset + (rawData[offset] & 0xff), end);
				     			parseExtensionUnit(offset + (rawData[offset] & 0xff), end);
				     			return;
				     		}
			     			length = rawData[offset];
			     		}
			     	}
			    }
			    offset += (rawData[offset] & 0xff);
			}
		}

		/**
		 * Records the id in byte 3 of the first input terminal, the unit that camera terminal
		 * controls address.
		 */
		private void parseInputTerminal(int offset, int end) throws RuntimeException
		{
			while (offset < end) {
			    if ((rawData[offset+1] & 0xff) == UVC_TYPE_INTERFACE && (rawData[offset+2] & 0xff) == UVC_VC_INPUT_TERMINAL) {
			     	terminalId = (rawData[offset+3] & 0xff);
			     	break;
			    }
			    offset += (rawData[offset] & 0xff);
			}
		}
		
		private void parseProcessingUnit(int offset, int end) throws RuntimeException
		{
			while (offset < end) {
			    if ((rawData[offset+1] & 0xff) == UVC_TYPE_INTERFACE && (rawData[offset+2] & 0xff) == UVC_VC_PROCESSING_UNIT) {
			     	processingId = (rawData[offset+3] & 0xff);
			     	break;
			    }
			    offset += (rawData[offset] & 0xff);
			}
		}

		private void parseExtensionUnit(int offset, int end) throws RuntimeException
		{
			while (offset < end) {
			    if ((rawData[offset+1] & 0xff) == UVC_TYPE_INTERFACE && (rawData[offset+2] & 0xff) == UVC_VC_EXTENSION_UNIT) {
				    extensionId = (rawData[offset+3] & 0xff);
				    break;
				}
			    offset += (rawData[offset] & 0xff);
			}
		}
		
		/**
		 * Records the first interrupt endpoint whose next descriptor is a class-specific interrupt
		 * endpoint, taking interruptSize from that descriptor's bytes 3-4; an interrupt endpoint
		 * without one is kept as the address while the scan goes on.
		 */
		private void parseVideoInterrupt(int offset, int end) throws RuntimeException
		{
			while (offset < end) {
				// Endpoint with interrupt transfer type
			    if ((rawData[offset+1] & 0xff) == USB_DESCRIPTOR_ENDPOINT && (rawData[offset+3] & 0xff) == 0x03) {
				    interruptEndpoint = (rawData[offset+2] & 0xff);
				    offset += (rawData[offset] & 0xff);
				    // The class-specific interrupt endpoint must follow
				    if ((rawData[offset+1] & 0xff) == UVC_TYPE_ENDPOINT && (rawData[offset+2] & 0xff) == UVC_EP_INTERRUPT) {
						interruptSize = getInt(offset+3, 2);
					    return;
				    }
				    // Goes on from the descriptor after the endpoint without advancing again, so
				    // that descriptor is examined too.
				    continue;
				}
			    offset += (rawData[offset] & 0xff);
			}
		}

		/**
		 * Finds alternate setting 0 of the streaming interface, then parses the formats listed
		 * under its input header, whose byte 9 gives the still capture method.
		 */
		private void parseVideoStreaming(int offset, int end) throws RuntimeException
		{
			while (offset < end) {
			    if ((rawData[offset+1] & 0xff) == USB_DESCRIPTOR_INTERFACE) {
			     	// Video streaming interface, alternate setting 0
			    	if ((rawData[offset+5] & 0xff) == 0x0e && (rawData[offset+6] & 0xff) == UVC_SUBCLASS_STREAMING && (rawData[offset+3] & 0xff) == 0x00) {
			     		streamingId = (rawData[offset+2] & 0xff);
			     		byte length = rawData[offset];
			     		while (true) {
			     			offset += (length & 0xff);
				     		if (offset >= end)
				     			return;
				     		if ((rawData[offset+1] & 0xff) == UVC_TYPE_INTERFACE) {
					     		if ((rawData[offset+2] & 0xff) == UVC_VS_INPUT_HEADER) {
					     			// Still capture method 2 is supported
					     			supportCapture = ((rawData[offset+9] & 0xff) == 2);
					     			// Bytes 4-5 of the input header give the length of the whole
					     			// format block that follows.
					     			end = offset + getInt(offset+4, 2);
				     				parseStreamingUncompressed(offset + (rawData[offset] & 0xff), end);
						     		parseStreamingMotionJpeg(offset + (rawData[offset] & 0xff), end);
						     		return;
					     		}
				     		}
			     			length = rawData[offset];
			     		}
			     	}
			    }
			    offset += (rawData[offset] & 0xff);
			}
		}
		
		/**
		 * Takes the first uncompressed format. Its frame descriptors must follow directly with
		 * indexes 1, 2, …, or a RuntimeException aborts parsing; each adds a "WxH" entry and its
		 * default interval.
		 */
		private void parseStreamingUncompressed(int offset, int end) throws RuntimeException
		{
			while (offset < end) {
				if ((rawData[offset+1] & 0xff) == UVC_TYPE_INTERFACE && (rawData[offset+2] & 0xff) == UVC_VS_FORMAT_UNCOMPRESSED) {
					yuvFormatIndex = (rawData[offset+3] & 0xff);
					// Byte 22 of the uncompressed format descriptor is its default frame index.
					yuvDefaultFrame = (rawData[offset+22] & 0xff);
					int length = (rawData[offset+4] & 0xff);
					for (int frameIndex = 1; frameIndex <= length; frameIndex++) {
						offset += (rawData[offset] & 0xff);
						if ((rawData[offset+1] & 0xff) != UVC_TYPE_INTERFACE || (rawData[offset+2] & 0xff) != UVC_VS_FRAME_UNCOMPRESSED || (rawData[offset+3] & 0xff) != frameIndex) {
							throw new RuntimeException();
						}
						videoYuvResolutions.add(String.format("%dx%d", getInt(offset+5, 2), getInt(offset+7, 2)));
						// Bytes 21-24 of a frame descriptor hold its default frame interval.
						yuvFrameIntervals.append(frameIndex, getInt(offset+21, 4));
					}
					// When still capture method 2 is supported, the descriptor after the last
					// frame must be the still image frame; its size count at byte 4 is followed by
					// 4-byte width/height pairs.
					if (supportCapture) {
						offset += (rawData[offset] & 0xff);
						if ((rawData[offset+1] & 0xff) != UVC_TYPE_INTERFACE || (rawData[offset+2] & 0xff) != UVC_VS_STILL_IMAGE_FRAME) {
							throw new RuntimeException();
						}
						// After moving by 4, rawData[offset] is the count and each pair starts 1
						// byte further on.
						offset += 4;
						length = (rawData[offset] & 0xff);
						for (int frameIndex = 1; frameIndex <= length; frameIndex++) {
							imageYuvResolutions.add(String.format("%dx%d", getInt(offset+1, 2), getInt(offset+3, 2)));
							offset += 4;
						}
					}
					break;				
				}
				offset += (rawData[offset] & 0xff);
			}
		}
		
		/**
		 * As parseStreamingUncompressed for the first MJPEG format, whose default frame index is
		 * in byte 6 rather than 22.
		 */
		private void parseStreamingMotionJpeg(int offset, int end) throws RuntimeException
		{
			while (offset < end) {
				if ((rawData[offset+1] & 0xff) == UVC_TYPE_INTERFACE && (rawData[offset+2] & 0xff) == UVC_VS_FORMAT_MJPEG) {
					jpegFormatIndex = (rawData[offset+3] & 0xff);
					jpegDefaultFrame = (rawData[offset+6] & 0xff);
					int length = (rawData[offset+4] & 0xff);
					for (int frameIndex = 1; frameIndex <= length; frameIndex++) {
						offset += (rawData[offset] & 0xff);
						if ((rawData[offset+1] & 0xff) != UVC_TYPE_INTERFACE || (rawData[offset+2] & 0xff) != UVC_VS_FRAME_MJPEG || (rawData[offset+3] & 0xff) != frameIndex) {
							throw new RuntimeException();
						}
						videoJpegResolutions.add(String.format("%dx%d", getInt(offset+5, 2), getInt(offset+7, 2)));
						jpegFrameIntervals.append(frameIndex, getInt(offset+21, 4));
					}
					if (supportCapture) {
						offset += (rawData[offset] & 0xff);
						if ((rawData[offset+1] & 0xff) != UVC_TYPE_INTERFACE || (rawData[offset+2] & 0xff) != UVC_VS_STILL_IMAGE_FRAME) {
							throw new RuntimeException();
						}
						offset += 4;
						length = (rawData[offset] & 0xff);
						for (int frameIndex = 1; frameIndex <= length; frameIndex++) {
							imageJpegResolutions.add(String.format("%dx%d", getInt(offset+1, 2), getInt(offset+3, 2)));
							offset += 4;
						}
					}
					break;				
				}
				offset += (rawData[offset] & 0xff);
			}
		}

		/**
		 * Records endpoint address and max packet size for alternates 1, 2, … of the streaming
		 * interface. They must appear in increasing order, since the scan looks only for the next
		 * number, and each must be followed directly by an endpoint descriptor.
		 */
		private void parseVideoAlternate(int offset, int end) throws RuntimeException
		{
			// Check all alternates
			int alternate = 1;
			while (true) {
				if (offset >= end)
				    break;
				if ((rawData[offset+1] & 0xff) == USB_DESCRIPTOR_INTERFACE && (rawData[offset+5] & 0xff) == 0x0e && (rawData[offset+6] & 0xff) == UVC_SUBCLASS_STREAMING && (rawData[offset+2] & 0xff) == streamingId && (rawData[offset+3] & 0xff) == alternate) {
					offset += (rawData[offset] & 0xff);
					if ((rawData[offset+1] & 0xff) != USB_DESCRIPTOR_ENDPOINT) {
						throw new RuntimeException();
					}
					endpoints.append(alternate, (rawData[offset+2] & 0xff));
					// The raw two-byte max packet size is stored and later compared directly with
					// the negotiated payload size in startStreaming.
					packetSizes.append(alternate, getInt(offset+4, 2));
					offset += (rawData[offset] & 0xff);
					alternate++;
				} else
					offset += (rawData[offset] & 0xff);
			}
		}
		
		/**
		 * Little-endian read from rawData, returning 0 when the bytes run past the end.
		 */
		private int getInt(int offset, int length)
		{
			int value = 0;
			try {
				for (int i = length+offset-1; i >= offset; i--) {
					value <<= 8;
					value += (rawData[i] & 0xff);
				}
			} catch (RuntimeException e) {
				value = 0;
			}
			return value;
		}
		
	}
	
	/**
	 * The activity given to the constructor must implement this; every call casts it, and a failed
	 * cast is caught and printed, so notifications are then lost.
	 */
	public interface CameraParent
	{
		/**
		 * May be called from the receiver, the stream thread or construction, so receivers should
		 * not assume the UI thread.
		 */
		public void notifyStatus(int status);
		/**
		 * frameBuffer is the same array on every call and length gives the valid bytes; stillImage
		 * marks a triggered still rather than a preview frame.
		 */
		public void notifyImage(int frameType, byte[] frameBuffer, int length, boolean stillImage);
	}

	/**
	 * Snapshot of one control: values are raw device numbers decoded as unsigned little-endian,
	 * and -1 marks an attribute that could not be read.
	 */
	public static class PropertyInfo
	{
		public long currentValue;
		public long defaultValue;
		public long minimum;
		public long maximum;
		public long resolution;
		/**
		 * Payload size in bytes of the control; 0 means the control is unsupported.
		 */
		public int length;
	}
	
}
