/*
 * Static helpers for listing attached USB devices, checking or requesting storage, camera and USB
 * device permissions, writing timestamped JPEG snapshots, repacking frames into a planar layout,
 * and playing a short sound. The permission helpers return true only when access is already
 * granted; otherwise they start a request whose answer arrives later, so callers must check again.
 * The snapshot helpers share a free-space reserve and return the written file's absolute path, or
 * null.
 */
package com.galnevel.usb.client;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class VideoUtilities
{
	// For storage.
	public static final long RESERVED_FREE_SPACE = 1024 * 1024 * 1000; // 1000 megabytes
	public static final String JPEG_SUFFIX = ".jpg";
	public static final int JPEG_QUALITY = 75;
	
	// Class for accessing the devices.
	public static class DeviceInfo
	{
		public UsbDevice usbDevice;
		/**
		 * Vendor and product ids are copied from the device when it is listed.
		 */
		public int vid;
		public int pid;
	};
	
	private static final int UVC_CLASS = 0x0EF;
	private static final int UVC_SUBCLASS = 0x002;
	private static final int UVC_PROTOCOL = 0x001;

	// Various helpers
	public static ArrayList<DeviceInfo> getVideoDevices(Context context, boolean all)
	{
		ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
		
		UsbManager usbManager = ((UsbManager)context.getSystemService(Context.USB_SERVICE));
		HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
		if (usbDevices != null)
		{
			for (UsbDevice usbDevice : usbDevices.values())
			{
				// With all set, every attached device is listed; otherwise only devices whose
				// class, subclass and protocol all equal the constants above are listed. The list
				// is empty when nothing matches.
				if (all || (usbDevice.getDeviceClass() == UVC_CLASS && 
							usbDevice.getDeviceSubclass() == UVC_SUBCLASS && 
							usbDevice.getDeviceProtocol() == UVC_PROTOCOL))
				{
					DeviceInfo deviceInfo = new DeviceInfo();
					deviceInfo.usbDevice = usbDevice;
					deviceInfo.vid = usbDevice.getVendorId();
					deviceInfo.pid = usbDevice.getProductId();
					devices.add(deviceInfo);
				} 
			}
		}

		return devices;
	}
	
	public static boolean hasStoragePermission(Context context, Activity activity, int requestCode)
	{
		boolean permission = true;

		// When permission is missing, the answer reaches the activity's permission-result callback
		// with requestCode, while this call still returns false.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
		{
			permission = false;
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		
		return permission;
	}
	
	public static boolean hasCameraPermission(Context context, Activity activity, int requestCode)
	{
		boolean permission = true;

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) 
		{
			permission = false;
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
		}
		
		return permission;
	}
	
	/**
	 * FLAG_CANCEL_CURRENT replaces an earlier pending request with the same requestCode, and
	 * FLAG_IMMUTABLE is required from a target SDK of 31. The grant reopens the activity's class.
	 */
	public static boolean hasCameraPermission(Context context, Activity activity, DeviceInfo usbDeviceInfo, int requestCode)
	{
		// True only if the device is already allowed; false means a request was started and the
		// caller must check again once it is answered.
		boolean permission = true;
		
		UsbManager usbManager = ((UsbManager)context.getSystemService(Context.USB_SERVICE));
		UsbDevice usbDevice = usbDeviceInfo.usbDevice;

		if (usbManager.hasPermission(usbDevice) == false)
		{
			permission = false;
			PendingIntent permissionIntent = PendingIntent.getActivity(context, requestCode, new Intent(context, activity.getClass()), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			usbManager.requestPermission(usbDevice, permissionIntent);
		}
		
		return permission;
	}
	
	public static String bitmapSnapshot(Context context, File path, Bitmap bitmap)
	{
		// Names come from the current time to the second, so a second snapshot in the same second
		// and folder replaces the first file.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ENGLISH);
		String prefix = format.format(new Date());
		File filename = new File(path, prefix + JPEG_SUFFIX);
		// Too little free space and an IOException both lead to null instead of a path.
		if (path.getFreeSpace() > RESERVED_FREE_SPACE)
		{
			try
			{
				FileOutputStream outputStream = new FileOutputStream(filename);
				bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);
				outputStream.close();
		    	return filename.getAbsolutePath();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}
	
	public static String yuvSnapshot(Context context, File path, YuvImage yuvImage)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ENGLISH);
		String prefix = format.format(new Date());
		File filename = new File(path, prefix + JPEG_SUFFIX);
		if (path.getFreeSpace() > RESERVED_FREE_SPACE)
		{
			try
			{
				FileOutputStream outputStream = new FileOutputStream(filename);
				// Compresses the whole frame, from 0,0 to the image's full width and height.
				yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), JPEG_QUALITY, outputStream);
				outputStream.close();
		    	return filename.getAbsolutePath();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}

	public static String jpegSnapshot(Context context, File path, byte[] buffer, int length)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ENGLISH);
		String prefix = format.format(new Date());
		File filename = new File(path, prefix + JPEG_SUFFIX);
		if (path.getFreeSpace() > RESERVED_FREE_SPACE)
		{
			try
			{
				FileOutputStream outputStream = new FileOutputStream(filename);
				// The bytes are written unchanged, and only the first length of them.
				outputStream.write(buffer, 0, length);
				outputStream.close();

		    	return filename.getAbsolutePath();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return null;
	}

	/**
	 * Turns a packed frame of two bytes per pixel into one of 1.5 bytes per pixel: a luma block of
	 * width*height bytes followed by interleaved chroma pairs at quarter resolution. Returns false
	 * if either length doesn't match the size, or if an index runs out of range.
	 */
	public static boolean convertYuvFrame(int width, int height, byte[] inYuvBuffer, int yuvLength, byte[] outYuvBuffer, int yuvLength420)
	{
		int outYFrameSize = width * height;
		int outPixel = 0;
		int inPixel = 0;
		
		// For a 4x2 frame, yuvLength must be 16 and yuvLength420 must be 12: luma fills bytes 0 to
		// 7, and row 0 writes two chroma pairs into bytes 8 to 11.
		if ((yuvLength != outYFrameSize * 2) || (yuvLength420 != outYFrameSize * 3 / 2))
		{
			return false;
		}
		
		try
		{
			for (int i = 0; i < height; ++i)	
			{
				for (int j = 0; j < width / 2; ++j)
				{
					// Each four-byte input group holds two luma samples at offsets 0 and 2, and
					// chroma at offsets 1 and 3.
					outYuvBuffer[outPixel++] = inYuvBuffer[inPixel];
					outYuvBuffer[outPixel++] = inYuvBuffer[inPixel + 2];
					// Chroma is kept only on even rows and averaged with the same bytes one input
					// row (width*2 bytes) below. outYFrameSize serves as the chroma write index
					// after the luma block, and masking with 0xFF treats the bytes as unsigned so
					// the sum never goes negative.
					if (i % 2 == 0)
					{
						outYuvBuffer[outYFrameSize++] = (byte)((((int)inYuvBuffer[inPixel + 3] & 0xFF) +
																((int)inYuvBuffer[inPixel + 3 + width * 2] & 0xFF)) / 2);
						outYuvBuffer[outYFrameSize++] = (byte)((((int)inYuvBuffer[inPixel + 1] & 0xFF) + 
																((int)inYuvBuffer[inPixel + 1 + width * 2] & 0xFF)) / 2);

					}
					inPixel += 4;
				}
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			return false;
		}	
		
		return true;	
	}
	
	public static void generateSound(final Context context, final int resId)
	{
		// Runs on its own thread so the caller isn't blocked by the fixed two-second wait, and the
		// player is released after that wait whatever the sound's length.
		new Thread(	new Runnable()
					{
						@Override
						public void run() 
						{
							MediaPlayer player = MediaPlayer.create(context, resId);
							if (player != null)
							{
							    player.start();
							    SystemClock.sleep(2000);
							    player.release();
							}
						}
					}
		).start();
	}
}
