package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN USB LINK, not Android's: a Robolectric shadow of UsbDeviceConnection that hands each
 * bulk transfer to the stand-in device the connection was opened on ({@link HidBox}): OUT packets
 * go to the device, IN reads take its next reply, or -1 at once when it has none; claiming and
 * releasing the interface tell the device whether it is held.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowHidConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        HidBox box = box();
        return box == null ? -1 : box.transfer(endpoint.getDirection() == UsbConstants.USB_DIR_IN, buffer, length);
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return box().claim(true);
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        return box().claim(false);
    }

    /** The stand-in device this connection was opened on, or null. */
    private HidBox box() {
        return HidBox.of(ReflectionHelpers.<UsbDevice>getField(realConnection, "mDevice"));
    }
}
