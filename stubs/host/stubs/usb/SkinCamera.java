// Stand-in for the USB UVC skin camera (vendor 1211, product 1352), which cannot be had here: a
// plain UVC camera with an MJPEG format, a flash image, an ASIC register file, unit controls that
// keep their values, preview frames and stills of a skin-like surface, and a shutter button.
// The USB shadows in this package hand it to the app; it answers what CameraThread asks.
package stubs.usb;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/** One camera, as opened by the app: the latest opened one is {@link #current()}. */
public final class SkinCamera {

    public static final int VENDOR_ID = 1211;
    public static final int PRODUCT_ID = 1352;

    // Interfaces and units named in the descriptors.
    static final int CONTROL_INTERFACE = 0;
    static final int STREAMING_INTERFACE = 1;
    static final int CAMERA_TERMINAL = 1;
    static final int PROCESSING_UNIT = 2;
    static final int EXTENSION_UNIT = 3;
    static final int OUTPUT_TERMINAL = 4;
    static final int INTERRUPT_ENDPOINT = 0x81;
    static final int ISO_ENDPOINT = 0x82;

    private static final int[][] FRAME_SIZES = {{640, 480}, {1280, 960}};
    private static final int[][] STILL_SIZES = {{1280, 960}, {640, 480}};
    private static final int FRAME_INTERVAL = 333333;
    private static final int PAYLOAD_SIZE = 3072;
    private static final Map<String, byte[]> PICTURES = new HashMap<>();
    private static volatile SkinCamera current;
    private static int nextFd = 73;

    /** The file descriptor of its connection: a new one for each opening. */
    final int fd;

    private final byte[] flash = new byte[0x10000];
    private final int[] registers = new int[0x10000];
    private final Map<Integer, long[]> controls = new HashMap<>();
    private final byte[] probe = new byte[26];
    private final byte[] stillProbe = new byte[11];
    private final ArrayDeque<Integer> buttonEvents = new ArrayDeque<>();
    private int flashAddress;
    private int registerAddress;
    private int alternate;
    private byte[] frameBuffer;
    private byte[] interruptBuffer;
    private boolean streaming;
    private boolean stillTriggered;
    private boolean interruptSubmitted;
    private volatile boolean stalled;
    private long lastFrame;
    private int frames;

    private SkinCamera(int fd) {
        this.fd = fd;
        writeFlash();
        registers[0x05f3] = 0x02;
        registers[0x05f5] = 0x02;
        registers[0x1084] = 0x01; // flash interface ready
        // exposure: gain 0x18, time registers A = 1125 and B = 0x300
        registers[0x09e3] = 0x18;
        registers[0x09e0] = 0x04;
        registers[0x09e1] = 0x65;
        registers[0x09de] = 0x03;
        registers[0x09df] = 0x00;
        // selector -> {length, min, max, res, def, cur}; signed values are kept as two's complement
        control(CAMERA_TERMINAL, 0x02, 1, 1, 8, 9, 8);
        control(PROCESSING_UNIT, 0x01, 2, 0, 2, 1, 1);
        control(PROCESSING_UNIT, 0x02, 2, -64, 64, 1, 0);
        control(PROCESSING_UNIT, 0x03, 2, 0, 95, 1, 32);
        control(PROCESSING_UNIT, 0x04, 2, 0, 3, 1, 0); // the LED light, driven through the gain control
        control(PROCESSING_UNIT, 0x05, 1, 0, 2, 1, 1);
        control(PROCESSING_UNIT, 0x06, 2, -40, 40, 1, 0);
        control(PROCESSING_UNIT, 0x07, 2, 0, 100, 1, 64);
        control(PROCESSING_UNIT, 0x08, 2, 0, 7, 1, 3);
        control(PROCESSING_UNIT, 0x09, 2, 72, 500, 1, 100);
        control(PROCESSING_UNIT, 0x0b, 1, 0, 1, 1, 1);
    }

    /** Plugged in fresh for each opened connection. */
    static synchronized SkinCamera open() {
        current = new SkinCamera(nextFd++);
        return current;
    }

    /** The camera the app opened last, or null. */
    public static SkinCamera current() {
        return current;
    }

    /** The camera a descriptor belongs to, or null once another opening has replaced it. */
    static SkinCamera at(int fd) {
        SkinCamera camera = current;
        return (camera != null && camera.fd == fd) ? camera : null;
    }

    // ------------------------------------------------------------ what a user does with it

    /** Presses and releases the camera's own shutter button (sent on the interrupt endpoint). */
    public synchronized void pressButton() {
        buttonEvents.add(1);
        buttonEvents.add(0);
    }

    /** The camera stops sending frames (it hangs), or sends them again. */
    public void stall(boolean stalled) {
        this.stalled = stalled;
    }

    /** Preview frames and stills sent so far. */
    public synchronized int frameCount() {
        return frames;
    }

    /** The value of an ASIC register. */
    public synchronized int register(int address) {
        return registers[address & 0xffff];
    }

    /** The current value of a unit control (1 camera terminal, 2 processing unit), unsigned. */
    public synchronized long control(int unit, int selector) {
        long[] c = controls.get((unit << 8) | selector);
        return c == null ? -1 : c[5] & ((1L << (8 * c[0])) - 1);
    }

    // ------------------------------------------------------------ USB side

    static byte[] rawDescriptors() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bytes(out, 18, 0x01, 0x00, 0x02, 0xef, 0x02, 0x01, 0x40);
        word(out, VENDOR_ID);
        word(out, PRODUCT_ID);
        bytes(out, 0x00, 0x01, 1, 2, 0, 1);
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        bytes(config, 8, 0x0b, CONTROL_INTERFACE, 2, 0x0e, 0x03, 0x00, 2);
        // video control: header, camera terminal, processing unit, extension unit, output terminal
        bytes(config, 9, 0x04, CONTROL_INTERFACE, 0, 1, 0x0e, 0x01, 0x00, 2);
        bytes(config, 13, 0x24, 0x01, 0x00, 0x01);
        word(config, 13 + 18 + 11 + 27 + 9);
        bytes(config, 0x00, 0x6c, 0xdc, 0x02, 1, STREAMING_INTERFACE);
        bytes(config, 18, 0x24, 0x02, CAMERA_TERMINAL, 0x01, 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0x0a, 0x00, 0x00);
        bytes(config, 11, 0x24, 0x05, PROCESSING_UNIT, CAMERA_TERMINAL, 0, 0, 2, 0x7f, 0x15, 0);
        bytes(config, 27, 0x24, 0x06, EXTENSION_UNIT);
        bytes(config, 0x5a, 0x3c, 0x21, 0x9e, 0x0b, 0x47, 0x4d, 0x11, 0x8f, 0x60, 0x2e, 0x71, 0xc4, 0x08, 0xb3, 0x5d);
        bytes(config, 3, 1, PROCESSING_UNIT, 2, 0x0b, 0x00, 0);
        bytes(config, 9, 0x24, 0x03, OUTPUT_TERMINAL, 0x01, 0x01, 0, EXTENSION_UNIT, 0);
        bytes(config, 7, 0x05, INTERRUPT_ENDPOINT, 0x03, 0x10, 0x00, 6);
        bytes(config, 5, 0x25, 0x03, 0x10, 0x00);
        // video streaming: input header, MJPEG format, its frames, still frame, colour matching
        bytes(config, 9, 0x04, STREAMING_INTERFACE, 0, 0, 0x0e, 0x02, 0x00, 0);
        bytes(config, 14, 0x24, 0x01, 1);
        word(config, 14 + 11 + 30 * FRAME_SIZES.length + 5 + 4 * STILL_SIZES.length + 2 + 6);
        bytes(config, ISO_ENDPOINT, 0, OUTPUT_TERMINAL, 2, 1, 0, 1, 0);
        bytes(config, 11, 0x24, 0x06, 1, FRAME_SIZES.length, 0x01, 1, 0, 0, 0, 0);
        for (int i = 0; i < FRAME_SIZES.length; i++) {
            int w = FRAME_SIZES[i][0];
            int h = FRAME_SIZES[i][1];
            bytes(config, 30, 0x24, 0x07, i + 1, 0);
            word(config, w);
            word(config, h);
            dword(config, w * h * 16 * 10);
            dword(config, w * h * 16 * 30);
            dword(config, w * h * 2);
            dword(config, FRAME_INTERVAL);
            bytes(config, 1);
            dword(config, FRAME_INTERVAL);
        }
        bytes(config, 5 + 4 * STILL_SIZES.length + 2, 0x24, 0x03, 0, STILL_SIZES.length);
        for (int[] size : STILL_SIZES) {
            word(config, size[0]);
            word(config, size[1]);
        }
        bytes(config, 1, 0);
        bytes(config, 6, 0x24, 0x0d, 1, 1, 4);
        // alternate settings, each with one iso endpoint of a larger packet size
        int[] packetSizes = {0x0200, 0x0400, 0x1400};
        for (int alt = 1; alt <= packetSizes.length; alt++) {
            bytes(config, 9, 0x04, STREAMING_INTERFACE, alt, 1, 0x0e, 0x02, 0x00, 0);
            bytes(config, 7, 0x05, ISO_ENDPOINT, 0x05);
            word(config, packetSizes[alt - 1]);
            bytes(config, 1);
        }
        bytes(out, 9, 0x02);
        word(out, 9 + config.size());
        bytes(out, 2, 1, 0, 0x80, 0xfa);
        out.write(config.toByteArray(), 0, config.size());
        return out.toByteArray();
    }

    // ------------------------------------------------------------ the library's side

    synchronized int claimInterface(int index) {
        return (index == CONTROL_INTERFACE || index == STREAMING_INTERFACE) ? 0 : -1;
    }

    synchronized int setInterface(int index, int alt) {
        if (index != STREAMING_INTERFACE || alt < 0 || alt > 3) {
            return -1;
        }
        alternate = alt;
        if (alt == 0) {
            streaming = false;
        }
        return 0;
    }

    /**
     * A SET_CUR is stored as sent, without checking the control's minimum, maximum or resolution,
     * unlike a UVC device, which stalls on a value out of range.
     */
    synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
        int selector = (value >> 8) & 0xff;
        int unit = (index >> 8) & 0xff;
        boolean get = (requestType & 0x80) != 0;
        if (buffer == null || length > buffer.length) {
            return -1;
        }
        if ((index & 0xff) == STREAMING_INTERFACE && unit == 0) {
            return streamingControl(get, request, selector, buffer, length);
        }
        if ((index & 0xff) != CONTROL_INTERFACE) {
            return -1;
        }
        if (unit == EXTENSION_UNIT) {
            return extensionControl(get, selector, buffer, length);
        }
        long[] c = controls.get((unit << 8) | selector);
        if (c == null || length != c[0]) {
            return -1; // stall: not a control of this camera
        }
        if (!get) {
            if (request != 0x01) {
                return -1;
            }
            c[5] = read(buffer, length);
            return length;
        }
        // For unit controls only GET_CUR, GET_MIN, GET_MAX, GET_RES and GET_DEF are answered;
        // GET_LEN (0x85) and GET_INFO (0x86) stall here, unlike UVC, where every control must
        // answer GET_INFO.
        switch (request) {
            case 0x81: write(c[5], buffer, length); break;
            case 0x82: write(c[1], buffer, length); break;
            case 0x83: write(c[2], buffer, length); break;
            case 0x84: write(c[3], buffer, length); break;
            case 0x87: write(c[4], buffer, length); break;
            default: return -1;
        }
        return length;
    }

    synchronized int prepareIsoTransfer(int endpoint, int packetSize, byte[] buffer) {
        if (endpoint != ISO_ENDPOINT || alternate == 0 || buffer == null || packetSize > PAYLOAD_SIZE) {
            return -1;
        }
        frameBuffer = buffer;
        return 0;
    }

    synchronized int startIsoTransfer() {
        if (frameBuffer == null) {
            return -1;
        }
        streaming = true;
        lastFrame = 0;
        return 0;
    }

    synchronized void stopIsoTransfer() {
        streaming = false;
        stillTriggered = false;
        frameBuffer = null;
    }

    synchronized void prepareInterrupt(int endpoint, byte[] buffer) {
        if (endpoint != INTERRUPT_ENDPOINT) {
            throw new IllegalArgumentException("no interrupt endpoint " + endpoint);
        }
        interruptBuffer = buffer;
    }

    synchronized void releaseInterrupt() {
        interruptBuffer = null;
        interruptSubmitted = false;
    }

    synchronized int submitInterrupt() {
        if (interruptBuffer == null) {
            return -1;
        }
        interruptSubmitted = true;
        return 0;
    }

    /**
     * Waits up to a frame time for a completed transfer: a button message (0x20000000 | length),
     * a still (0x10000000 | length) or a preview frame (its length); 0 when none is ready.
     */
    long reap() {
        long wait;
        synchronized (this) {
            if (interruptSubmitted && !buttonEvents.isEmpty() && interruptBuffer.length >= 4) {
                interruptSubmitted = false;
                interruptBuffer[0] = 0x02;
                interruptBuffer[1] = STREAMING_INTERFACE;
                interruptBuffer[2] = 0x00;
                interruptBuffer[3] = (byte) (int) buttonEvents.poll();
                return 0x20000000L | 4;
            }
            long now = System.currentTimeMillis();
            wait = lastFrame + FRAME_INTERVAL / 10000 - now;
            if (streaming && !stalled && frameBuffer != null && wait <= 0) {
                lastFrame = now;
                frames++;
                if (stillTriggered) {
                    stillTriggered = false;
                    int[] size = STILL_SIZES[Math.max(1, Math.min(STILL_SIZES.length, stillProbe[1])) - 1];
                    return 0x10000000L | copy(picture(size[0], size[1], light()));
                }
                int[] size = FRAME_SIZES[Math.max(1, Math.min(FRAME_SIZES.length, probe[3])) - 1];
                return copy(picture(size[0], size[1], light()));
            }
        }
        try {
            Thread.sleep(Math.max(2, Math.min(wait, 10)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    // ------------------------------------------------------------ inside the camera

    private int streamingControl(boolean get, int request, int selector, byte[] buffer, int length) {
        byte[] state;
        switch (selector) {
            // Probe and commit (and still probe and still commit) share one state, so a SET on the
            // probe already takes effect, unlike UVC, where only the commit control sets the
            // streaming parameters.
            case 0x01:
            case 0x02:
                state = probe;
                break;
            case 0x03:
            case 0x04:
                state = stillProbe;
                break;
            case 0x05:
                if (get || length != 1) {
                    return -1;
                }
                stillTriggered = (buffer[0] == 1);
                return 1;
            default:
                return -1;
        }
        if (get && request == 0x85) {
            if (length != 2) {
                return -1;
            }
            write(state.length, buffer, 2);
            return 2;
        }
        if (length != state.length) {
            return -1;
        }
        if (get) {
            System.arraycopy(state, 0, buffer, 0, length);
            return length;
        }
        // SET_CUR: keep what was asked for, and fill in what the camera decides
        System.arraycopy(buffer, 0, state, 0, length);
        if (state == probe) {
            int frame = Math.max(1, Math.min(FRAME_SIZES.length, probe[3]));
            probe[2] = 1;
            probe[3] = (byte) frame;
            putInt(probe, 4, FRAME_INTERVAL);
            putInt(probe, 18, FRAME_SIZES[frame - 1][0] * FRAME_SIZES[frame - 1][1] * 2);
            putInt(probe, 22, PAYLOAD_SIZE);
        } else {
            int frame = Math.max(1, Math.min(STILL_SIZES.length, stillProbe[1]));
            stillProbe[0] = 1;
            stillProbe[1] = (byte) frame;
            putInt(stillProbe, 3, STILL_SIZES[frame - 1][0] * STILL_SIZES[frame - 1][1] * 2);
            putInt(stillProbe, 7, PAYLOAD_SIZE);
        }
        return length;
    }

    private int extensionControl(boolean get, int selector, byte[] buffer, int length) {
        if (selector == 0x01 && length == 4) {
            // ASIC register: [address lo, address hi, value, 0xff to select a read]
            int address = (buffer[0] & 0xff) | (buffer[1] & 0xff) << 8;
            if (get) {
                buffer[2] = (byte) registers[registerAddress];
            } else if ((buffer[3] & 0xff) == 0xff) {
                registerAddress = address;
            } else {
                registers[address] = buffer[2] & 0xff;
            }
            return length;
        }
        if (selector == 0x03 && length == 11) {
            // flash: [address lo, address hi, (address bits 16-19) << 4 | 0x80 for a read | length, data...]
            int count = buffer[2] & 0x0f;
            if (count > 8) {
                return -1;
            }
            if (get) {
                System.arraycopy(flash, flashAddress, buffer, 3, count);
                flashAddress = (flashAddress + count) % flash.length;
                return length;
            }
            int address = ((buffer[0] & 0xff) | (buffer[1] & 0xff) << 8 | ((buffer[2] & 0xf0) >> 4) << 16) % flash.length;
            if ((buffer[2] & 0x80) != 0) {
                flashAddress = address;
            } else {
                System.arraycopy(buffer, 3, flash, address, Math.min(count, flash.length - address));
            }
            return length;
        }
        return -1;
    }

    private int light() {
        return (int) controls.get((PROCESSING_UNIT << 8) | 0x04)[5];
    }

    private int copy(byte[] jpeg) {
        int length = Math.min(jpeg.length, frameBuffer.length);
        System.arraycopy(jpeg, 0, frameBuffer, 0, length);
        return length;
    }

    private void control(int unit, int selector, long length, long min, long max, long res, long def) {
        controls.put((unit << 8) | selector, new long[] {length, min, max, res, def, def});
    }

    /** The factory block (crc16 at 208) and the three mode records (default, texture, spots). */
    private void writeFlash() {
        Random random = new Random(1352);
        for (int i = 0; i < 0xf000; i++) {
            flash[i] = (byte) random.nextInt(256);
        }
        byte[] esn = "SC-UVC-STANDIN-0000000000000000001".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(esn, 0, flash, 0x3e00, esn.length);
        byte[] p = new byte[0x1000];
        Arrays.fill(p, (byte) 0xff);
        for (int i = 0; i < 32; i++) {
            p[i] = (byte) random.nextInt(256);
        }
        byte[] version = {4, 2, 1, 2};
        System.arraycopy(version, 0, p, 32, 4);
        byte[] serial = "SC00000000000001".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(serial, 0, p, 36, serial.length);
        putInt(p, 208, crc16(p, 0, 208) | 0xffff0000);
        putInt(p, 244, 3);
        putInt(p, 248, 0xffffffff);
        for (int mode = 0; mode < 3; mode++) {
            int flags = 256 + 16 + 272 * mode;
            int values = flags + 128;
            Arrays.fill(p, flags - 16, values + 128, (byte) 0);
            modeValue(p, flags, values, 16, 1, mode); // LED light: off, texture 1, spots 2
            modeValue(p, flags, values, 4, 6, mode == 2 ? 0x300300 : 0x180300); // manual exposure
            modeValue(p, flags, values, 14, 6, 0x41f0d2); // white balance, auto off
            modeValue(p, flags, values, 25, 2, 0x47504a4d); // picture "MJPG" 1280x960
            modeValue(p, flags, values, 26, 2, 1280);
            modeValue(p, flags, values, 27, 2, 960);
            modeValue(p, flags, values, 29, 2, 0x47504a4d); // video "MJPG" 640x480
            modeValue(p, flags, values, 30, 2, 640);
            modeValue(p, flags, values, 31, 2, 480);
        }
        putInt(p, 252, crc16(p, 256, 272 * 3) | 0xffff0000);
        System.arraycopy(p, 0, flash, 0xf000, p.length);
    }

    private static void modeValue(byte[] p, int flags, int values, int param, int flag, int value) {
        putInt(p, flags + param * 4, flag);
        putInt(p, values + param * 4, value);
    }

    /** CRC-16/CCITT, reflected (0x8408), seed 0xffff, as the library checks the flash. */
    private static int crc16(byte[] b, int offset, int length) {
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            crc ^= b[offset + i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * A JPEG of a skin-like surface: light 1 (texture) shows the fine grooves of the skin lit from
     * the side, light 2 (spots) an even skin with brown spots; light 0 a dimmer plain skin.
     */
    static byte[] picture(int width, int height, int light) {
        String key = width + "x" + height + "/" + light;
        synchronized (PICTURES) {
            byte[] jpeg = PICTURES.get(key);
            if (jpeg != null) {
                return jpeg;
            }
            Random random = new Random(width * 31L + light);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            double scale = width / 64.0;
            double[][] spots = new double[12][];
            for (int i = 0; i < spots.length; i++) {
                spots[i] = new double[] {random.nextDouble() * width, random.nextDouble() * height,
                        (0.4 + random.nextDouble()) * scale * 2};
            }
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    double shade = 1.0 + (random.nextGaussian() * 0.03);
                    if (light == 1) {
                        // two crossing families of grooves, darker where they run
                        double a = Math.abs(Math.sin((x + y * 0.6) / scale));
                        double b = Math.abs(Math.sin((x * 0.7 - y) / (scale * 1.3)));
                        shade -= 0.22 * Math.pow(1 - Math.min(a, b), 6);
                    } else if (light == 2) {
                        for (double[] s : spots) {
                            double d = Math.hypot(x - s[0], y - s[1]) / s[2];
                            if (d < 1) {
                                shade -= 0.3 * (1 - d * d);
                            }
                        }
                    } else {
                        shade *= 0.8;
                    }
                    int r = clamp(226 * shade);
                    int g = clamp(176 * shade * (shade < 0.95 ? 0.93 : 1));
                    int bl = clamp(152 * shade * (shade < 0.95 ? 0.85 : 1));
                    image.setRGB(x, y, r << 16 | g << 8 | bl);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            jpeg = out.toByteArray();
            PICTURES.put(key, jpeg);
            return jpeg;
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    private static long read(byte[] buffer, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (buffer[i] & 0xff);
        }
        return value;
    }

    private static void write(long value, byte[] buffer, int length) {
        for (int i = 0; i < length; i++) {
            buffer[i] = (byte) (value >> (8 * i));
        }
    }

    private static void putInt(byte[] buffer, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static void bytes(ByteArrayOutputStream out, int... values) {
        for (int value : values) {
            out.write(value);
        }
    }

    private static void word(ByteArrayOutputStream out, int value) {
        bytes(out, value & 0xff, (value >> 8) & 0xff);
    }

    private static void dword(ByteArrayOutputStream out, int value) {
        word(out, value & 0xffff);
        word(out, (value >>> 16) & 0xffff);
    }
}
