// Stand-in for the camera maker's native library libusbcamera-jni, which cannot be had here:
// CameraThread's native methods on the app's paths, answered by the skin camera (SkinCamera) as
// that library would pass them on. The hardware-authenticity check always refuses, and so do the
// debug and firmware checks. CameraThread's System.loadLibrary needs nothing: Robolectric makes it
// a no-op in the classes it instruments, and it instruments CameraThread because this shadows it.
package stubs.usb;

import com.galnevel.usb.client.CameraThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Registered for every run in src/test/resources/robolectric.properties. */
@Implements(CameraThread.class)
public class ShadowCameraThread {

    /** Refuses: this is no genuine camera (a negative number). */
    @Implementation
    protected static int getRandomNumber(byte[] parameter, byte[] esdn, byte[] version, byte[] serial) {
        return -1;
    }

    /** Refuses: no debug build is recognised (non-zero). */
    @Implementation
    protected static int isDebugMode(byte[] debugApk) {
        return -1;
    }

    @Implementation
    protected static int generateRandomNumber(byte[] parameter) {
        return -1;
    }

    @Implementation
    protected static int checkHeader(byte[] parameter, byte[] header) {
        return -1;
    }

    @Implementation
    protected static int checkParameter(byte[] parameter, byte[] esdn, int randomNumber) {
        return -1;
    }

    @Implementation
    protected static int generateHeader(byte[] flash, byte[] parameter, byte[] header) {
        return -1;
    }

    @Implementation
    protected static void decodeFirmware(byte[] flash, byte[] header) {
    }

    @Implementation
    protected static void generateParameter(byte[] flash, byte[] parameter, byte[] header, byte[] version, byte[] serial, int randomNumber) {
    }

    @Implementation
    protected static int nativeClaimInterface(int usbFd, int index) {
        SkinCamera camera = SkinCamera.at(usbFd);
        return camera == null ? -1 : camera.claimInterface(index);
    }

    @Implementation
    protected static int nativeReleaseInterface(int usbFd, int index) {
        return SkinCamera.at(usbFd) == null ? -1 : 0;
    }

    @Implementation
    protected static int nativeResetUSB(int usbFd) {
        return SkinCamera.at(usbFd) == null ? -1 : 0;
    }

    @Implementation
    protected static int nativeSetInterface(int usbFd, int index, int altIndex) {
        SkinCamera camera = SkinCamera.at(usbFd);
        return camera == null ? -1 : camera.setInterface(index, altIndex);
    }

    @Implementation
    protected static int nativeControlTransfer(int usbFd, int requestType, int request, int value, int index, byte[] buffer, int length, long timeout) {
        SkinCamera camera = SkinCamera.at(usbFd);
        return camera == null ? -1 : camera.controlTransfer(requestType, request, value, index, buffer, length);
    }

    /** Has no descriptor argument: it goes to the camera opened last. */
    @Implementation
    protected static void nativePrepareInterruptTransfer(int endpoint, byte[] buffer) {
        SkinCamera camera = SkinCamera.current();
        if (camera == null) {
            throw new IllegalStateException("no camera");
        }
        camera.prepareInterrupt(endpoint, buffer);
    }

    @Implementation
    protected static void nativeReleaseInterruptTransfer(int usbFd, byte[] buffer) {
        SkinCamera camera = SkinCamera.at(usbFd);
        if (camera != null) {
            camera.releaseInterrupt();
        }
    }

    @Implementation
    protected static int nativeSubmitInterruptTransfer(int usbFd) {
        SkinCamera camera = SkinCamera.at(usbFd);
        return camera == null ? -1 : camera.submitInterrupt();
    }

    @Implementation
    protected static int nativePrepareIsoTransfer(int usbFd, int endpoint, int count, int numPackets, int packetSize, byte[] buffer) {
        SkinCamera camera = SkinCamera.at(usbFd);
        return camera == null ? -1 : camera.prepareIsoTransfer(endpoint, packetSize, buffer);
    }

    @Implementation
    protected static void nativeReleaseIsoTransfer(int usbFd, byte[] buffer) {
        SkinCamera camera = SkinCamera.at(usbFd);
        if (camera != null) {
            camera.stopIsoTransfer();
        }
    }

    @Implementation
    protected static int nativeStartIsoTransfer(int usbFd) {
        SkinCamera camera = SkinCamera.at(usbFd);
        return camera == null ? -1 : camera.startIsoTransfer();
    }

    @Implementation
    protected static void nativeStopIsoTransfer(int usbFd) {
        SkinCamera camera = SkinCamera.at(usbFd);
        if (camera != null) {
            camera.stopIsoTransfer();
        }
    }

    /** Waits briefly for a transfer; 0 when none completed (also when the thread is interrupted). */
    @Implementation
    protected static long nativeReapTransfer(int usbFd) {
        SkinCamera camera = SkinCamera.at(usbFd);
        if (camera == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }
        return camera.reap();
    }
}
