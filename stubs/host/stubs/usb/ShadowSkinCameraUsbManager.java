// Stand-in for the device's USB host side, which cannot be had here: Robolectric's UsbManager
// shadow with the skin camera (SkinCamera) plugged in, and a user who allows it when the app asks.
package stubs.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/** Registered for every run in src/test/resources/robolectric.properties. */
@Implements(UsbManager.class)
public class ShadowSkinCameraUsbManager extends ShadowUsbManager {

    static final String DEVICE_NAME = "/dev/bus/usb/001/002";

    /** The camera is always plugged in: the list gets it back after each test's reset. */
    @Implementation
    @Override
    protected HashMap<String, UsbDevice> getDeviceList() {
        HashMap<String, UsbDevice> devices = super.getDeviceList();
        if (!devices.containsKey(DEVICE_NAME)) {
            addOrUpdateUsbDevice(device(), false);
            devices = super.getDeviceList();
        }
        return devices;
    }

    /** Opening the camera powers it up fresh. */
    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        if (DEVICE_NAME.equals(device.getDeviceName())) {
            SkinCamera.open();
        }
        return super.openDevice(device);
    }

    /**
     * The system asks the user, who allows it; the answer goes out through the PendingIntent.
     * From Android 12 the platform refuses (when the PendingIntent is made) one that has neither
     * FLAG_IMMUTABLE nor FLAG_MUTABLE for a target SDK of 31 or more; Robolectric's PendingIntent
     * does not, so the refusal is made here.
     */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        Context context = RuntimeEnvironment.getApplication();
        int flags = Shadows.shadowOf(pi).getFlags();
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S
                && (flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) == 0) {
            throw new IllegalArgumentException(context.getPackageName() + ": Targeting S+ (version 31 and above)"
                    + " requires that one of FLAG_IMMUTABLE or FLAG_MUTABLE be specified when creating a PendingIntent.");
        }
        grantPermission(device);
        Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        try {
            pi.send(context, 0, answer);
        } catch (PendingIntent.CanceledException e) {
            // nobody waits for the answer any more
        }
    }

    private static UsbDevice device() {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 0xfa);
        return new UsbDevice.Builder(DEVICE_NAME, SkinCamera.VENDOR_ID, SkinCamera.PRODUCT_ID, 0xef, 0x02, 0x01,
                null, "USB Skin Camera", "1.00", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SC00000000000001";
                    }
                });
    }
}
