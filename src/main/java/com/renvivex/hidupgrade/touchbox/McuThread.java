/*
 * Runs a one-shot reset of the touch device's microcontroller on a worker thread. run() opens the
 * USB device, claims its interface, looks up the in and out endpoints, sends a fixed reset frame,
 * reads one reply and logs it, then releases the device and reports through the callback.
 * upgrade_resetMcu depends on the connection and endpoints that run() stores in fields, so it
 * returns false before run() has opened the device. setListener must be called before the thread
 * starts, since every path in run() calls the callback.
 */
package com.renvivex.hidupgrade.touchbox;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import com.renvivex.hidupgrade.callback.HidCheckingCallback;
import com.renvivex.hidupgrade.utils.BaseThread;

public class McuThread extends BaseThread {
    private static final String TAG = "McuThread";

    private UsbDevice mUsbDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface intf;

    private UsbEndpoint mIn;
    private UsbEndpoint mOut;
    /**
     * Result passed to end(): 1 after the reset frame went out, 0 otherwise; the failure paths
     * report -1 directly instead.
     */
    private int mResult = 0;
    private HidCheckingCallback mCallback;

    static final int COMMAND_LENGTH = 64;

    /**
     * Sent unchanged as one frame; its own length, not COMMAND_LENGTH, sets how many bytes go out.
     */
    private static final byte[] SENT_BYTE_TO_RESET = new byte[]{(byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0x12, (byte) 0x00, (byte) 0x00, (byte) 0x12, (byte) 0xdd, (byte) 0xee, (byte) 0xff};


    public McuThread(UsbDevice device) {
        mUsbDevice = device;
    }

    /**
     * Returns true whenever a connection exists, without checking how much was sent or what the
     * reply holds.
     */
    public boolean upgrade_resetMcu() {
        Log.d(TAG, "upgrade_resetMcu");
        if (mConnection == null) {
            return false;
        }

        UsbUtils.sendData(mConnection, mOut, SENT_BYTE_TO_RESET, SENT_BYTE_TO_RESET.length);

        byte[] reqData = UsbUtils.receiveData(mConnection, mIn, COMMAND_LENGTH);

        ByteUtils.logByteArray(reqData);
        return true;
    }


    public void setListener(HidCheckingCallback callback) {
        this.mCallback = callback;
    }


    @Override
    public void run() {
        super.run();
        Log.v(TAG, "start running MCUBootloaderThread." + mUsbDevice);

        intf = UsbUtils.getInterface(mUsbDevice);
        if (intf == null) {
            Log.e(TAG,"intf == null.");
        }

        mConnection = UsbUtils.openDevice(mUsbDevice);
        Log.d(TAG, "after openDevice");

        if (mConnection == null) {
            mCallback.onStateChanged(HidCheckingCallback.CheckingState.UNKONW);
            mCallback.end(-1, null);

            Log.d(TAG, "mConnection == null ");
            return;
        }

        Log.d(TAG, "try lock");

        // If claiming the interface fails, the connection is closed before reporting, and no
        // unlock is done on this path.
        try {
            UsbUtils.lockUsb(intf, mConnection);

        } catch (Exception e) {
            e.printStackTrace();
            mConnection.close();
            mCallback.onStateChanged(HidCheckingCallback.CheckingState.UNKONW);
            mCallback.end(-1, null);

            return;
        }

        Log.d(TAG, "getInEndpoint ");

        mIn = UsbUtils.getInEndpoint(intf);

        Log.d(TAG, "getOutEndpoint ");

        mOut = UsbUtils.getOutEndpoint(intf);

        Log.d(TAG, "mIn:" + mIn);
        Log.d(TAG, "mOut:" + mOut);
        // The connection is non-null at this point, so this branch sets 1. The device is released
        // before END, and END is reported before end() in both cases.
        if (upgrade_resetMcu()) {
            mResult = 1;
        } else {
            mResult = 0;
        }
        UsbUtils.unLockUsb(intf, mConnection);
        mConnection.close();
        mCallback.onStateChanged(HidCheckingCallback.CheckingState.END);
        mCallback.end(mResult, null);
    }

}
