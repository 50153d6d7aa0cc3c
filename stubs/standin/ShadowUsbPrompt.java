package standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * STAND-IN PERMISSION PROMPT, not Android's: UsbManager.requestPermission answers as the user
 * would, by the setting {@link #answer}: grant (then the app's PendingIntent is sent with
 * EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED true), refuse (the same intent, not granted), or
 * leave the prompt open (nothing is sent). Each request is printed and counted.
 */
@Implements(UsbManager.class)
public class ShadowUsbPrompt extends ShadowUsbManager {
    public enum Answer {GRANT, REFUSE, OPEN}

    public static volatile Answer answer = Answer.GRANT;
    public static volatile int requests;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        requests++;
        System.out.println("[USB permission prompt] " + device.getDeviceName() + " vendor " + device.getVendorId()
                + " product 0x" + Integer.toHexString(device.getProductId()) + ": " + answer);
        if (answer == Answer.OPEN) {
            return;
        }
        if (answer == Answer.GRANT) {
            grantPermission(device);
        }
        Intent intent = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, answer == Answer.GRANT);
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, intent);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
