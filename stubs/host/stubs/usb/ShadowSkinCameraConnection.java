// Stand-in for the kernel's side of an opened USB device, which cannot be had here: Robolectric's
// UsbDeviceConnection shadow with the skin camera's file descriptor and raw descriptors.
package stubs.usb;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** Registered for every run in src/test/resources/robolectric.properties. */
@Implements(UsbDeviceConnection.class)
public class ShadowSkinCameraConnection extends ShadowUsbDeviceConnection {

    /** The descriptor the camera's library (ShadowCameraThread) is handed: the camera opened last. */
    @Implementation
    protected int getFileDescriptor() {
        SkinCamera camera = SkinCamera.current();
        return camera == null ? -1 : camera.fd;
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        return SkinCamera.rawDescriptors();
    }
}
