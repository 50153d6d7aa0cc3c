/*
 * Worker thread that opens a USB touch device, reads its identity through TouchAPI, builds a text
 * summary and then sends the reset that matches its model. Every exit from run calls the callback,
 * so setListener must be called before the thread starts. A failure to open or lock ends with
 * UNKONW and end(-1, null), and a finished pass ends with END and end(1 or 0, summary).
 */
package com.renvivex.hidupgrade.touchbox;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import com.renvivex.hidupgrade.callback.HidCheckingCallback;
import com.renvivex.hidupgrade.utils.BaseThread;

public class TouchThread extends BaseThread {

    private static final String TAG = "TouchThread";

    TouchAPI touchApi;
    TouchInfo touchInfo;
    String strtouchInfo;

    private UsbDevice mUsbDevice;
    private UsbInterface intf;
    private UsbDeviceConnection connection;
    private HidCheckingCallback mHidCallback;

    private int mResult = 0;

    public TouchThread(UsbDevice usbDevice) {
        super();
        touchApi = new TouchAPI();
        mUsbDevice = usbDevice;
    }

    /**
     * Null until run has read the device information.
     */
    public TouchInfo GetTouchInfo() {
        return touchInfo;
    }

    /**
     * Works only after run has handed the USB connection to touchApi.
     */
    public boolean touchIntoBoot(boolean isFCtype) {
        return touchApi.upgrade_resetTouch(isFCtype);
    }

    public void setListener(HidCheckingCallback callback) {
        mHidCallback = callback;
    }

    @Override
    public void run() {
        super.run();

        Log.v(TAG, "start running BootloaderThread.");
        intf = UsbUtils.getInterface(mUsbDevice);
        connection = UsbUtils.openDevice(mUsbDevice);

        if (connection == null) {
            mHidCallback.onStateChanged(HidCheckingCallback.CheckingState.UNKONW);
            mHidCallback.end(-1, null);
            return;
        }

        try {
            UsbUtils.lockUsb(intf, connection);
        } catch (Exception e) {
            // The connection is closed here because the close at the end of run is not reached on
            // this path.
            connection.close();
            mHidCallback.onStateChanged(HidCheckingCallback.CheckingState.UNKONW);
            mHidCallback.end(-1, null);
            return;
        }

        UsbEndpoint in = UsbUtils.getInEndpoint(intf);
        UsbEndpoint out = UsbUtils.getOutEndpoint(intf);
        touchApi.transferUSBParam(in, out, connection);

        touchApi.InitTouchInfo();

        touchInfo = touchApi.GetTouchInfo();
        Log.d(TAG, touchInfo + "");

        // The IDs and checksum are shown in hex and the point count in decimal.
        strtouchInfo = "VID：0x" + Integer.toHexString(touchInfo.m_nVID)+ "\nPID：0x" + Integer.toHexString(touchInfo.m_nPID) + "\nPVN：0x" + Integer.toHexString(touchInfo.m_nPVN) + "\n校验和：0x" + Integer.toHexString(touchInfo.m_nCheckSum) + "\n最大支持点数："
                + touchInfo.m_nMaxPointNum + "\n型号：" + touchInfo.m_strModel;


        boolean isFCType = true;
        // Models starting with FC use the FC reset, and all others use the FB reset.
        if ( !touchInfo.m_strModel.startsWith("FC"))
            isFCType = false;

        boolean touchIntoBoot = touchIntoBoot(isFCType);

        // The result is 1 when the reset reply was accepted, otherwise 0.
        if (touchIntoBoot) {
            mResult = 1;
        } else {
            mResult = 0;
        }
        // The interface is released and the connection closed before the result is reported.
        UsbUtils.unLockUsb(intf, connection);
        connection.close();

        mHidCallback.onStateChanged(HidCheckingCallback.CheckingState.END);
        mHidCallback.end(mResult, strtouchInfo);
    }
}
