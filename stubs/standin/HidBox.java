package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.shadow.api.Shadow.extract;

/**
 * STAND-IN DEVICE, not the real hardware: a simulated USB HID box of vendor 8183 (one HID interface,
 * interrupt IN 0x81 and OUT 0x01). As a touch box or the MCU it answers the commands the app sends
 * and, on an acknowledged reset, leaves the USB device list while the bootloader (PID 0xF0FE) joins
 * it; as the bootloader it runs the VERSION / GET_NEXT / FINISH download and keeps what it received.
 * Every reply is computed from the packet and the settings below.
 */
public class HidBox {
    public static final int VENDOR_ID = 8183;
    public static final int MCU_PID = 0x0F13;
    public static final int BOOT_PID = 0xF0FE;
    private static final byte[] RUN_BL = Arrays.copyOf(new byte[]{(byte) 0xfe, (byte) 0xaa, 0x02}, 64);
    private static final byte[] MCU_RESET = {(byte) 0xaa, (byte) 0xbb, (byte) 0xcc, 0x12, 0, 0, 0x12, (byte) 0xdd, (byte) 0xee, (byte) 0xff};
    /** every box plugged in so far, by device name: a box that left the list still hands over its last replies */
    private static final Map<String, HidBox> BOXES = new LinkedHashMap<>();
    private static int sNextAddress = 1;

    public int vendorId = VENDOR_ID;

    // settings of a touch box
    public String model = "FC-6500";
    public int pvn = 0x4410;
    public int checksum = 0x12345678;
    public int maxPoints = 10;
    /** the level of each LED (0..1020), one table an axis; the array lengths are the LED totals */
    public int[] xLeds = new int[0];
    public int[] yLeds = new int[0];
    /** the T-value limits it reports for every T type and axis */
    public int adcMax = 800, adcMin = 600, untMax = 60, reverseMax = 0, reverseMin = 0;
    /** answers nothing more */
    public boolean silent;

    // settings of the bootloader it restarts into
    /** the firmware image: FINISH is answered once this many bytes have come */
    public byte[] image = new byte[0];
    public int bootVersion = 0x020105;
    /** answers only this many packets of its first download, then stays silent; -1: never */
    public int silentAfter = -1;
    /** answers packet oddAt (0: the first) of its first download with oddCode instead of GET_NEXT:
     *  NACK (0x02) drops the packet, NEW_ANSWER (0xfe) asks to run the bootloader and then takes
     *  only the frame fe aa 02 (else ERROR), any other code keeps it */
    public int oddAt = -1, oddCode;

    public final int pid;
    private UsbDevice mDevice;
    private final ArrayDeque<byte[]> mReplies = new ArrayDeque<>();
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private int mDownloads;
    private int mPackets;
    private boolean mDownloading;
    private boolean mGone;
    private boolean mClaimed;
    private boolean mAskedRunBl;

    public HidBox(int pid) {
        this.pid = pid;
    }

    /** Plugs the box in: it joins the USB device list, without permission. */
    public synchronized HidBox attach() {
        String name;
        synchronized (BOXES) {
            name = "/dev/bus/usb/001/" + String.format("%03d", sNextAddress++);
        }
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "HID", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{hid});
        mDevice = new UsbDevice.Builder(name, vendorId, pid, 0, 0, 0, "renvivex", model, "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        synchronized (BOXES) {
            BOXES.put(name, this);
        }
        usbManager().addOrUpdateUsbDevice(mDevice, false);
        return this;
    }

    public UsbDevice device() {
        return mDevice;
    }

    /** The box behind a device, or null. */
    public static HidBox of(UsbDevice device) {
        synchronized (BOXES) {
            return BOXES.get(device.getDeviceName());
        }
    }

    /** The last box plugged in with this product id, or null. */
    public static HidBox attached(int pid) {
        HidBox last = null;
        synchronized (BOXES) {
            for (HidBox box : BOXES.values()) {
                if (box.pid == pid) {
                    last = box;
                }
            }
        }
        return last;
    }

    /** The packets the bootloader received in its last download, one after the other. */
    public synchronized byte[] received() {
        return mReceived.toByteArray();
    }

    public synchronized int downloads() {
        return mDownloads;
    }

    /** Whether a connection holds its interface claimed. */
    public synchronized boolean claimed() {
        return mClaimed;
    }

    public synchronized boolean claim(boolean claimed) {
        mClaimed = claimed;
        return true;
    }

    /** One bulk transfer from the host: OUT takes the packet, IN hands over the next reply (-1: none). */
    public synchronized int transfer(boolean in, byte[] buffer, int length) {
        if (in) {
            byte[] reply = mReplies.poll();
            if (reply == null) {
                return -1;
            }
            int n = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, 0, n);
            return n;
        }
        if (mGone) {
            return -1;
        }
        byte[] packet = Arrays.copyOf(buffer, length);
        if (pid == BOOT_PID) {
            bootloader(packet);
        } else if (pid == MCU_PID) {
            if (Arrays.equals(packet, MCU_RESET)) {
                mReplies.add(Arrays.copyOf(packet, 64));
                reenumerate();
            }
        } else {
            touchBox(packet);
        }
        return length;
    }

    private void touchBox(byte[] p) {
        if (silent) {
            return;
        }
        int command = p[1] & 0xff, sub = p[2] & 0xff;
        byte[] r = reply(0xfc, command, 0x80 | sub);
        if (command == 0xa3 && sub == 0) {              // version
            put16(r, 8, checksum);
            put16(r, 10, checksum >>> 16);
            put16(r, 18, vendorId);
            put16(r, 20, pid);
            put16(r, 22, pvn);
        } else if (command == 0xa3 && sub == 1) {       // model
            r[3] = (byte) model.length();
            for (int i = 0; i < model.length(); i++) {
                r[5 + i] = (byte) model.charAt(i);
            }
        } else if (command == 0x08) {                   // max points
            r[5] = (byte) maxPoints;
        } else if (command == 0xa5 && sub == 0) {       // LED totals
            put16(r, 6, xLeds.length);
            put16(r, 8, yLeds.length);
        } else if (command == 0xa5 && sub == 1) {       // LED levels of one test: code, start, count
            int[] leds = p[5] % 2 == 0 ? xLeds : yLeds;
            int start = (p[6] & 0xff) | (p[7] & 0xff) << 8;
            System.arraycopy(p, 5, r, 5, 4);
            for (int i = 0; i < (p[8] & 0xff) && start + i < leds.length && 9 + i < 64; i++) {
                r[9 + i] = (byte) (leds[start + i] / 4);
            }
        } else if (command == 0xa8 && sub == 6) {       // T-value limits
            put16(r, 5, 0);
            put16(r, 7, (p[6] == 1 ? xLeds.length : yLeds.length) - 1);
            for (int at : new int[]{9, 14}) {
                put16(r, at, adcMax);
                put16(r, at + 2, adcMin);
                r[at + 4] = (byte) untMax;
            }
            for (int at : new int[]{19, 23}) {
                put16(r, at, reverseMax);
                put16(r, at + 2, reverseMin);
            }
        } else if (command == 0xaa && sub == 4 && model.startsWith("FC") || command == 0xa8 && sub == 0 && !model.startsWith("FC")) {
            // the reset of its own type: acknowledged, then it restarts as the bootloader
            r = model.startsWith("FC") ? reply(0xfc, 0xfe, 0x84) : reply(0xfc, 0xfe, 0x81);
            r[3] = 2;
            mReplies.add(r);
            reenumerate();
            return;
        } else if (command == 0xa8 && sub == 8 || command == 0xa2 && sub == 9 || command == 0x30) {
            r = reply(0xfc, 0xfe, 0x81);                // acknowledgements
            r[5] = (byte) command;
        } else {
            return;                                     // resetTouch and anything unknown: no answer
        }
        mReplies.add(r);
    }

    private void bootloader(byte[] p) {
        if (p[0] == (byte) 0xfe && p[1] == 0x03 && Arrays.equals(Arrays.copyOfRange(p, 2, 64), new byte[62])) {
            mDownloads++;
            mPackets = 0;
            mReceived.reset();
            mDownloading = true;
            byte[] r = reply(0xfe, 0x03, bootVersion & 0xff);
            r[3] = (byte) (bootVersion >> 8);
            r[4] = (byte) (bootVersion >> 16);
            put16(r, 5, checksum);
            put16(r, 7, checksum >>> 16);
            mReplies.add(r);
        } else if (mAskedRunBl) {
            mAskedRunBl = false;
            mReplies.add(reply(0xfe, Arrays.equals(p, RUN_BL) ? 0x04 : 0xff, 0));
        } else if (mDownloading && !(mDownloads == 1 && silentAfter >= 0 && mPackets >= silentAfter)) {
            if (mPackets++ == oddAt && mDownloads == 1) {
                byte[] r = reply(0xfe, oddCode, 0);
                if (oddCode == 0xfe) {
                    r[3] = (byte) 0x81;                 // device ready, host ready, run the bootloader
                    r[6] = 0x01;
                    r[7] = 0x02;
                    mAskedRunBl = true;
                }
                if (oddCode != 0x02) {
                    mReceived.write(p, 0, p.length);
                }
                mReplies.add(r);
                return;
            }
            mReceived.write(p, 0, p.length);
            boolean whole = mReceived.size() >= image.length;
            if (whole) {
                mDownloading = false;
                checksum = 0;
                for (byte b : image) {
                    checksum += b & 0xff;
                }
            }
            mReplies.add(reply(0xfe, whole ? 0x05 : 0x04, 0));
        }
    }

    /** The box leaves the device list and comes back as the bootloader, with the same settings. */
    private void reenumerate() {
        usbManager().removeUsbDevice(mDevice);
        mGone = true;
        HidBox boot = new HidBox(BOOT_PID);
        boot.image = image;
        boot.bootVersion = bootVersion;
        boot.silentAfter = silentAfter;
        boot.oddAt = oddAt;
        boot.oddCode = oddCode;
        boot.attach();
    }

    private static byte[] reply(int b0, int b1, int b2) {
        byte[] r = new byte[64];
        r[0] = (byte) b0;
        r[1] = (byte) b1;
        r[2] = (byte) b2;
        return r;
    }

    private static void put16(byte[] r, int at, int value) {
        r[at] = (byte) value;
        r[at + 1] = (byte) (value >> 8);
    }

    private static ShadowUsbManager usbManager() {
        return extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }
}
