/*
 * Static helpers drive an Android USB host exchange with a HID device. A caller stores the
 * UsbManager with setUsbManager, opens a permitted device with openDevice, takes the first
 * HID-class interface, finds its interrupt IN and OUT endpoints, and claims the interface with
 * lockUsb. It then moves bytes with sendData and receiveData and finally calls unLockUsb. The only
 * shared state is the static UsbManager, which openDevice reads, and both transfer methods use the
 * same timeout.
 */
package com.renvivex.hidupgrade.touchbox;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.renvivex.hidupgrade.utils.RLog;

public class UsbUtils {
    private static final String TAG = "UsbUtils";
    /**
     * Null until setUsbManager is called; openDevice dereferences it whenever the device is
     * non-null.
     */
    private static UsbManager usbManager;
    /**
     * Milliseconds, passed as the timeout of every bulkTransfer here, so a call can block up to
     * five seconds.
     */
    private static final int TIME_OUT = 5000;

    public static UsbManager getUsbManager() {
        return usbManager;
    }

    public static void setUsbManager(UsbManager usbManager) {
        UsbUtils.usbManager = usbManager;
    }

    /**
     * 从输入端点接收数据，失败时返回null
     */
    public static byte[] receiveData(final UsbDeviceConnection usbDeviceConnection, final UsbEndpoint usbEndpoint, int
            length) {

        int retLength = -1;
        byte[] data = null;
        // Any direction other than USB_DIR_IN is logged and null is returned without a transfer.
        if (usbEndpoint.getDirection() != UsbConstants.USB_DIR_IN) {
            Log.e(TAG, "receiveData error " + usbEndpoint.getDirection());
        } else {
            // The buffer is always the requested length, not the received count: asking for 64
            // bytes when the device sends 8 returns a 64-byte array whose last 56 bytes stay zero.
            data = new byte[length];
            retLength = usbDeviceConnection.bulkTransfer(usbEndpoint, data, data.length, TIME_OUT);
            // A timeout, an error and a zero-byte read all become null, so callers cannot tell
            // them apart.
            if (retLength <= 0) {
                data = null;
            } else {
                ByteUtils.logByteArray(data);
            }
        }
        return data;
    }

    /**
     * Returns -1 for a missing or non-OUT endpoint, otherwise the bulkTransfer result; length may
     * be smaller than data.length to send only a prefix.
     */
    public static int sendData(UsbDeviceConnection connection, UsbEndpoint epOut, byte[] data, int length) {
        int ret = -1;
        if (epOut == null || epOut.getDirection() != UsbConstants.USB_DIR_OUT) {
            // The log text is "epOut == null " for a missing endpoint, otherwise just the numeric
            // direction.
            String message = epOut == null ? "epOut == null " : "";
            message += epOut == null ? "" : String.valueOf(epOut.getDirection());
            Log.e(TAG, message);
        } else {
            Log.e(TAG, "send data");
            ByteUtils.logByteArray(data);
            // Blocks for up to TIME_OUT. ret is the byte count sent, or negative on failure.
            ret = connection.bulkTransfer(epOut, data, length, TIME_OUT);
            if (ret <= 0) {
                Logger.e(TAG, "send data error");
            }
        }
        return ret;
    }

    public static UsbDeviceConnection openDevice(UsbDevice usbDevice) {
        UsbDeviceConnection connection = null;
        // Returns null without opening anything when the device is null or permission has not been
        // granted.
        if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
            connection = usbManager.openDevice(usbDevice);
        }
        return connection;
    }

    public static UsbInterface getInterface(UsbDevice usbDevice) {
        int interfacecount = usbDevice.getInterfaceCount();
        Log.v(TAG, "getInterface " + " intfaceCount = " + interfacecount);

        // Scans by index and stops at the first HID-class interface, so any later HID interfaces
        // are never chosen.
        for (int i = 0; i < interfacecount; i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);

            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                //根据类型去找usb interface。
                return usbInterface;
            }
        }
        return null;
    }

    public static UsbEndpoint getInEndpoint(UsbInterface usbInterface) {
        int endpointCount = usbInterface.getEndpointCount();
        RLog.v(TAG, "getInEndpoint " + " interface count = " + endpointCount);

        for (int i = 0; i < endpointCount; i++) {
            UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
            // Only interrupt-type endpoints match; a bulk IN endpoint is skipped even though
            // receiveData could use it.
            if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && usbEndpoint.getDirection() ==
                    UsbConstants.USB_DIR_IN) {
                return usbEndpoint;
            }
        }
        return null;
    }

    public static boolean lockUsb(UsbInterface usbInterface, UsbDeviceConnection connection) {
        // Passing true lets Android detach a kernel driver bound to the interface so this
        // connection gets exclusive use.
        return connection.claimInterface(usbInterface, true);
    }

    public static boolean unLockUsb(UsbInterface usbInterface, UsbDeviceConnection connection) {
        return connection.releaseInterface(usbInterface);
    }

    /**
     * Mirror of getInEndpoint for the host-to-device direction; null means the interface has no
     * interrupt OUT endpoint.
     */
    public static UsbEndpoint getOutEndpoint(UsbInterface usbInterface) {
        int endpointCount = usbInterface.getEndpointCount();
        RLog.v(TAG, "getoutEndpoint " + " interface count = " + endpointCount);

        for (int i = 0; i < endpointCount; i++) {
            UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
            if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && usbEndpoint.getDirection() ==
                    UsbConstants.USB_DIR_OUT) {
                return usbEndpoint;
            }
        }
        return null;
    }
}
