/*
 * Drives a USB firmware upgrade for a touch panel or MCU on behalf of a HidCheckActivity. It scans
 * attached devices for one vendor id and a set of product ids, asks for USB permission, and once
 * permission is granted picks a worker by product id. A device that is not yet in its bootloader
 * goes to TouchThread or McuThread; when that worker reports state 1, startFindBootloader polls
 * for the bootloader id and UpgradeThread writes the chosen firmware file. Worker callbacks become
 * Messages on handlers that call into the activity for progress, info and results, while a
 * main-looper watchdog restarts a stalled or failed upgrade. The static device list and
 * mUpgradeState are shared by all of these paths.
 */
package com.renvivex.hidupgrade.items;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.renvivex.hidupgrade.HidCheckActivity;
import com.renvivex.hidupgrade.R;
import com.renvivex.hidupgrade.callback.HidCheckingCallback;
import com.renvivex.hidupgrade.callback.HidUpgradingCallback;
import com.renvivex.hidupgrade.touchbox.McuThread;
import com.renvivex.hidupgrade.touchbox.TouchThread;
import com.renvivex.hidupgrade.touchbox.UpgradeThread;
import com.renvivex.hidupgrade.touchbox.UsbUtils;
import com.renvivex.hidupgrade.utils.AsynThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HidUpgrade {

    /**
     * Action of the PendingIntent built in init; mUsbReceiver only acts on this action, so every
     * requestPermission answer comes back through it.
     */
    private static final String ACTION_USB_PERMISSION = "android.mtp.MtpClient.action.USB_PERMISSION";
    /**
     * Upgrade phase read by the watchdog in StartUpgrade and by isUpgradeFail: StartUpgrade resets
     * it to 0, and the checks treat 1 as running and 2 as ended; being public and static, it is
     * not tied to one instance.
     */
    public static int mUpgradeState;
    private static final int RESET_UI = 100;
    public static final int ID = 1;
    private static final int VENDOR_ID = 8183;
    /**
     * Exclusive bounds: a touch device matches for pid 1 through 30, so 0x1F itself (31) does not
     * match.
     */
    private static final int TOUCH_PID_MIN = 0X0;
    private static final int TOUCH_PID_MAX = 0X1F;
    private static final int TOUCH_ALL_ERROR_VALUE = 0xF;
    private static final String TAG = "TouchPanelUpgrade";
    private static final int MCU_PID = 0X0F13;
    private static final int ZHI_HUI_HEI_BAN_PID = 0X0F20;

    /**
     * Product id the device has in bootloader mode; it matches in startFindDevice whatever mode is
     * selected, and it is the only id FindBootloader looks for.
     */
    private static final int BOOT_PID = 0XF0FE;

    /**
     * Static, so it is shared by every instance; the shown code keeps at most one device in it,
     * and the handlers treat index 0 as the current target.
     */
    private static final List<UsbDevice> mDevices = new ArrayList<UsbDevice>();

    private Context mContext;
    private UsbManager mUsbManager;
    private PendingIntent mPermissionIntent;
    private TouchThread mTouchThread;
    private UpgradeThread mUpgradeThread;
    private McuThread mMcuThread;
    private String mAppPath;
    private Handler mCheckHandle;
    /**
     * Time of the last progress report, set when an upgrade starts and on every changeBarView; the
     * watchdog measures stalls from it.
     */
    private long mLastUpdate;
    private boolean ifbootget = false;
    /**
     * Once true, permission broadcasts no longer reach dealWithPermission; nothing here sets it
     * back to false. It is volatile so a write from one thread is seen by the receiver.
     */
    private volatile boolean isSkipUsbPermissionBroadcast = false;
    /**
     * Last result code from the upgrade callback's end, read by isUpgradeFail.
     */
    private int mStateCode = 0;
    /**
     * Built with the no-argument Handler constructor, so these run on the looper of the thread
     * that constructs this object; worker threads post here to reach the activity. RESET_UI clears
     * the screen before a retry, and any other message shows msg.obj as text.
     */
    private Handler mResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RESET_UI) {
                ((HidCheckActivity) mContext).resetUI();
            } else {
                ((HidCheckActivity) mContext).showResult(msg.obj.toString());
            }
        }
    };
    private Handler mTouchinfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ((HidCheckActivity) mContext).showTouchInfo(msg.obj.toString());
        }
    };
    /**
     * msg.obj names the operation and msg.what carries the number, e.g. obj setBarMax with what
     * 512 sets the bar maximum to 512.
     */
    private Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 设置进度条的最大值
            if (msg.obj.toString().equals("setBarMax")) {
                ((HidCheckActivity) mContext).setBarMax(msg.what);
            }
            // 设置进度条的当前进度
            else if (msg.obj.toString().equals("changeBarView")) {
                ((HidCheckActivity) mContext).changeBarView(msg.what);
            }
        }
    };
    /**
     * msg.obj must be an Integer result code, as sent by notifyUpgradeFinish.
     */
    private Handler mSendResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ((HidCheckActivity) mContext).sendResult((Integer) msg.obj);
        }
    };
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Attach and detach broadcasts are registered too, but only the permission action is
            // handled.
            Log.d(TAG, "android.mtp.MtpClient.action.USB_PERMISSION"+"isSkipUsbPermissionBroadcast "+isSkipUsbPermissionBroadcast);
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (!isSkipUsbPermissionBroadcast) {
                    // Granted only if the extra says so and, when one device is selected, the
                    // manager confirms permission for it; failing either sends result -1 through
                    // dealWithPermission.
                    boolean permissionGranted = intent.getBooleanExtra("permission", false)
                            && isPermissionHeldForCurrentDevice();
                    dealWithPermission(permissionGranted);
                }
                // After the normal handling, a reply about the bootloader device in MCU mode sets
                // the skip flag, so later permission replies are ignored.
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (isUpgradeMCU() && usbDevice != null && usbDevice.getVendorId()==VENDOR_ID && usbDevice.getProductId() == BOOT_PID) {
                    isSkipUsbPermissionBroadcast = true;
                    Log.d(TAG, "set isSkipUsbPermissionBroadcast " + isSkipUsbPermissionBroadcast);
                }
            }
        }
    };
    /**
     * Counts watchdog detections across all StartUpgrade calls; nothing here resets it.
     */
    private int retryTime = 0;
    private HidCheckingCallback mHidCallback = new HidCheckingCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onStateChanged(CheckingState checkingState) {
        }

        @Override
        public void onNextItem(int itemIndex) {

        }

        @Override
        public void end(int state, String touchInfo) {
            Log.d(TAG, "mTouchCallback end:" + state);
            Log.d(TAG, "" + touchInfo);
            // State 1 starts the bootloader search, which blocks this callback's thread until the
            // device is found or the search gives up; the touch thread is stopped whatever the
            // state.
            if (state == 1) {
                startFindBootloader();
                notifyTouchInfo(touchInfo);
            }
            stopTouchThread();
        }
    };

    private HidUpgradingCallback mUpgradeCallback = new HidUpgradingCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onStateChanged(CheckingState upgradingState, String action, String value) {
            if (upgradingState.equals(HidUpgradingCallback.CheckingState.CHECKING)) {// checking
                Log.d(TAG, action + ":" + value);
                // Actions are plain strings; for setMax and changeBarView the value must be
                // decimal text, because it is parsed with Integer.parseInt.
                if (action.equals("notifyTouchInfo")) {
                    notifyTouchInfo(value);
                } else if (action.equals("setMax")) {
                    notifyProgressMax(value);
                } else if (action.equals("changeBarView")) {
                    // Refreshing mLastUpdate here keeps the watchdog from treating a running
                    // upgrade as stalled.
                    mLastUpdate = System.currentTimeMillis();
                    notifyProgress(value);
                } else if (action.equals("retry")) {
                    notifyRetryUpgrade();
                }
            }
        }

        @Override
        public void onNextItem(int itemIndex) {
        }

        @Override
        public void end(int resultCode) {
            // Stored before notifying so isUpgradeFail sees this code on its next check.
            mStateCode = resultCode;
            Logger.d(TAG, "mUpgradeCallback end:" + resultCode);
            // notifyTouchCheckFinish sleeps two seconds on this thread before stopUpgradeThread
            // runs.
            notifyTouchCheckFinish(resultCode);
            stopUpgradeThread();
        }
    };

    /**
     * Registers the receiver and starts the first scan at once; the context is cast to
     * HidCheckActivity throughout, and unRegisterReceiver undoes the registration.
     */
    public HidUpgrade(Context context) {
        mContext = context;
        init();
        startFindDevice();
        mCheckHandle = new Handler(Looper.getMainLooper());

    }

    private void init() {
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // Request code 0 and flags 0 give one shared broadcast for every permission request.
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        mContext.registerReceiver(mUsbReceiver, filter);
    }

    public void startFindDevice() {
        Log.d(TAG, "startFindDevice");
        // Each scan starts from an empty list, so a device left over from an earlier scan is not
        // reused.
        mDevices.clear();
        boolean IsupgradeMCU = ((HidCheckActivity) mContext).isUpgradeMCU();
        boolean IsUpgradeTOUCH = ((HidCheckActivity) mContext).isUpgradeTOUCH();
        // Stops at the first matching device, so which one wins among several depends on the
        // manager's map order. Matching depends on mode: a touch id needs touch mode, the MCU id
        // needs MCU mode, and the bootloader id matches either; e.g. an MCU-id device in
        // touch-only mode is skipped.
        for (Iterator<UsbDevice> iterator = mUsbManager.getDeviceList().values().iterator(); iterator.hasNext(); ) {
            UsbDevice device = iterator.next();
            Log.e("rroe", "startFindDevice: vid :" + device.getVendorId() + " pid :" + device.getProductId());
            int pid = device.getProductId();
            if (IsUpgradeTOUCH && device.getVendorId() == VENDOR_ID && (pid > TOUCH_PID_MIN
                    && pid < TOUCH_PID_MAX || pid == ZHI_HUI_HEI_BAN_PID)) {
                if (mDevices.size() == 0) {//如果已有usb设备 再添加usb设备会报错
                    mDevices.add(device);
                }
                // The answer arrives later as ACTION_USB_PERMISSION in mUsbReceiver.
                mUsbManager.requestPermission(device, mPermissionIntent);
                break;
            } else if (device.getVendorId() == VENDOR_ID && pid == BOOT_PID) {
                if (mDevices.size() == 0) {
                    mDevices.add(device);
                }
                mUsbManager.requestPermission(device, mPermissionIntent);
                break;
            } else if (IsupgradeMCU && device.getVendorId() == VENDOR_ID && pid == MCU_PID) {
                if (mDevices.size() == 0) {
                    mDevices.add(device);
                }
                mUsbManager.requestPermission(device, mPermissionIntent);
                break;
            }
        }

        // With no match, -1 reports a connect error, and notifyTouchCheckFinish blocks the caller
        // for two seconds.
        if (mDevices.size() == 0)
        {
            Log.d(TAG, "mDevices.size() == 0");
            notifyTouchCheckFinish(-1);
        }
        if (mDevices.size() >0 ) {
            UsbDevice  device=mDevices.get(0);
            Log.d(TAG, " usb device " + device.getDeviceName() + " vendor id " + device.getVendorId() + "product id " + device.getProductId());
        }
    }
    /**
     * One pass over the device list looking only for the bootloader id; ifbootget records whether
     * it was found.
     */
    public void FindBootloader() {
        mDevices.clear();
        for (Iterator<UsbDevice> iterator = mUsbManager.getDeviceList().values().iterator(); iterator
                .hasNext();){
            UsbDevice usbDevice = iterator.next();
            if (usbDevice.getVendorId() == VENDOR_ID && usbDevice.getProductId() == BOOT_PID) {
                if (mDevices.size() == 0) {
                    mDevices.add(usbDevice);
                }
                Log.d(TAG, "FindBootloader");
                ifbootget = true;
                // In MCU mode the upgrade starts directly, with the skip flag set first so the
                // broadcast that requestPermission triggers does not start it a second time; in
                // touch mode the broadcast does the start.
                if (isUpgradeMCU()) {
                    isSkipUsbPermissionBroadcast = true;
                    mUsbManager.requestPermission(usbDevice, mPermissionIntent);
                    dealWithPermission(true);
                } else {
                    mUsbManager.requestPermission(usbDevice, mPermissionIntent);
                }
                return;
            }
        }
        ifbootget = false;
    }
    public void startFindBootloader()
    {
        Log.d(TAG, "startFindBootloader");
        ifbootget =false;
        int i=0;
        // Polls with no delay between passes, up to 2001 passes as i runs from 0 to 2000.
        while(ifbootget==false&&i<=2000) {
            FindBootloader();
            i++;
        }
        if(i>=2000)
            ifbootget=false;
        // If the bootloader never appears, waits 30 seconds on the caller's thread, sets the
        // shared status text and rescans from the start.
        if(ifbootget==false) {
            Log.d(TAG, "try to upgrade MCU again");
            // wait 30 seconds before searching for the device again
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            UpgradeThread.lastStatus = "尝试重新升级中...";
            startFindDevice();
        }
    }
    /**
     * Paths are read from the activity on the calling thread and the rest runs on the pool;
     * nothing happens on a grant unless exactly one device is selected.
     */
    private void dealWithPermission(boolean permissionGranted) {
        Log.d("TAG" ,"dealWithPermission " + permissionGranted);
        final String mAppMCUPath = getMCUFilePath();
        final String mAppTOUCHPath = getTOUCHFilePath();
        if (permissionGranted) {
            if (mDevices.size() == 1) {
                AsynThreadPool.getInstance().runThread(new Runnable() {
                    @Override
                    public void run() {
                        // Bootloader id goes straight to UpgradeThread, with the MCU file in MCU
                        // mode and otherwise the touch file. The MCU id in MCU mode checks the MCU
                        // file and starts McuThread; any other device in touch mode checks the
                        // touch file and starts TouchThread. A missing file reports NO_BIN.
                        if (mDevices.get(0).getProductId() == BOOT_PID) {
                            if (isUpgradeMCU()) {
                                mAppPath = mAppMCUPath;
                            } else if (isUpgradeTOUCH()) {
                                mAppPath = mAppTOUCHPath;
                            }
                            Log.e(TAG, "upgrade path" + mAppPath);
                            StartUpgrade(mDevices.get(0));
                        } else if (mDevices.get(0).getProductId() == MCU_PID//检测到设备为MCU
                                && isUpgradeMCU()) {
                            mAppPath = mAppMCUPath;
                            File file = new File(mAppPath);
                            if (file.exists()) {
                                StartIntoMcuBootloader(mDevices.get(0));
                            } else {
                                Log.e("jdoe" ,"upgrade not path" + mAppPath);
                                notifyTouchCheckFinish(UpgradeThread.NO_BIN);
                            }
                        } else if (isUpgradeTOUCH()) {//检测到设备为TouchBox
                            mAppPath = mAppTOUCHPath;
                            File file = new File(mAppPath);
                            if (file.exists()) {
                                StartIntoTouchBootloader(mDevices.get(0));
                            } else {
                                notifyTouchCheckFinish(UpgradeThread.NO_BIN);
                            }
                        }
                    }
                });
            }
        } else {
            notifyTouchCheckFinish(-1);
        }
    }

    /**
     * UsbUtils gets the manager before the thread starts; a null device reports -1 instead.
     */
    public void StartIntoTouchBootloader(UsbDevice usbDevice) {
        Log.d(TAG, "StartIntoTouchBootloader");
        UsbUtils.setUsbManager(mUsbManager);
        if (usbDevice == null) {
            notifyTouchCheckFinish(-1);
        } else { // if start touch thread
            mTouchThread = new TouchThread(usbDevice);
            mTouchThread.setListener(mHidCallback);
            mTouchThread.start();
        }
    }
    public void StartIntoMcuBootloader(UsbDevice usbDevice) {
        Log.d(TAG, "StartIntoMcuBootloader");
        UsbUtils.setUsbManager(mUsbManager);
        if (usbDevice == null) {
            notifyTouchCheckFinish(-1);
        } else { // if start mcu thread
            mMcuThread  = new McuThread(usbDevice);
            mMcuThread.setListener(mHidCallback);
            mMcuThread.start();
        }
    }

    /**
     * Resets mUpgradeState and the progress clock and replaces mUpgradeThread with a new worker on
     * mAppPath.
     */
    public void StartUpgrade(UsbDevice usbDevice) {
        Log.d(TAG, "StartUpgrade");
        UsbUtils.setUsbManager(mUsbManager);
        if (usbDevice == null) {
            notifyTouchCheckFinish(-1);
        } else { // if start upgrade thread
            mUpgradeState = 0;
            mUpgradeThread = new UpgradeThread(mContext, usbDevice, mAppPath);
            mUpgradeThread.setListener(mUpgradeCallback);
            mUpgradeThread.start();
            mLastUpdate = System.currentTimeMillis();
            // Watchdog on the main looper, checking every 20 s. It retries when mUpgradeState is 1
            // with no progress for over 20 s, or when isUpgradeFail holds. Example: the check at
            // 40 s with the last progress at 5 s sees 35 s of silence and retries. A retry does
            // not repost this runnable, so each StartUpgrade runs only one watchdog. It stops once
            // the run has ended without a retry, or when stopCheck is called.
            mCheckHandle.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Logger.d("check upgrade state " + mUpgradeState);
                    Logger.d("last state :" + UpgradeThread.lastStatus);
                    if ((mUpgradeState == 1
                            && (System.currentTimeMillis() - mLastUpdate) > 20000)
                            || isUpgradeFail()) {
                        // Example: the first detection makes retryTime 1 and restarts, the second
                        // makes it 2 and restarts, the third makes it 3 and only logs, so an
                        // instance restarts at most twice.
                        retryTime++;
                        if (retryTime > 2) {
                            Logger.d("retry 2 times ,upgrade abort!");
                        } else {
                            Logger.e("upgrade timeout retry...");
                            if (mUpgradeThread != null) {
                                Logger.d("upgrade Thread != null , stop the thread");
                                // The USB link is released and the worker stopped before the
                                // recursive StartUpgrade replaces mUpgradeThread.
                                mUpgradeThread.releaseUsb();
                                mUpgradeThread.stopThread();
                                Logger.e("StartUpgrade", "upgradeThread is alive " + mUpgradeThread.isAlive());
                            }
                            mResultHandler.sendEmptyMessage(RESET_UI);
                            // Retries on the same device, index 0 of mDevices.
                            StartUpgrade(mDevices.get(0));
                        }
                    } else if (mUpgradeState != 2) {
                        mCheckHandle.postDelayed(this, 20000);
                    }
                }
            }, 20000);
        }
    }

    /**
     * True only when the run has ended (state 2) with RECEIVE_DATA_ERROR or -1; e.g. state 2 with
     * FINISH is not a failure.
     */
    private boolean isUpgradeFail() {
        int stateCode = mStateCode;
        return (mUpgradeState == 2
                && (stateCode == UpgradeThread.RECEIVE_DATA_ERROR || stateCode == -1));
    }

    /**
     * A null value sends nothing, and the obtained Message stays unsent.
     */
    private void notifyProgressMax(String maxValue) {
        Message message = Message.obtain();
        message.obj = "setBarMax";
        if (maxValue != null) {
            message.what = Integer.parseInt(maxValue);
            mProgressHandler.sendMessage(message);
        }
    }

    private void notifyProgress(String value) {
        Message message = Message.obtain();
        message.obj = "changeBarView";
        if (value != null) {
            message.what = Integer.parseInt(value);
            mProgressHandler.sendMessage(message);
        }
    }

    private void notifyRetryUpgrade() {
        Message msg = Message.obtain();
        msg.obj = "Retry";
        mResultHandler.sendMessage(msg);
    }

    private void notifyTouchInfo(String touchInfo) {
        Message message = Message.obtain();
        if (touchInfo != null) {
            message.obj = touchInfo;
            mTouchinfoHandler.sendMessage(message);
        }
    }

    /**
     * For -2, -1 and RECEIVE_DATA_ERROR only text is shown: UpgradeThread.lastStatus for
     * RECEIVE_DATA_ERROR and a connect-error string for the other two, with the power-off hint
     * appended in MCU mode when the status contains BL. Any other code shows text from
     * getResultByErrorCode and, two seconds later, is also passed to the activity as a number.
     */
    private void notifyTouchCheckFinish(int result) {
        Message msg = Message.obtain();
        final Resources res = mContext.getResources();
        String notPowerOff ="";
        if (isUpgradeMCU() && UpgradeThread.lastStatus.contains("BL")) {
            notPowerOff = mContext.getString(R.string.upgrade_error_hint);
        }

        if(-2 == result || -1 == result || UpgradeThread.RECEIVE_DATA_ERROR == result) {
            String touch_err = "";
            if(UpgradeThread.RECEIVE_DATA_ERROR == result){
                if (UpgradeThread.lastStatus != null) {
                    touch_err = UpgradeThread.lastStatus;
                }
           } else {
               touch_err= res.getString(R.string.touch_connect_error);
            }
            touch_err = touch_err + notPowerOff;
            msg.obj = touch_err;
        } else {
            msg.obj = getResultByErrorCode(result);
        }
        mResultHandler.sendMessage(msg);
        Logger.d(msg.obj);
        // The sleep runs on whichever thread called, delaying its next step by two seconds.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(-2 != result && -1 != result && UpgradeThread.RECEIVE_DATA_ERROR != result) {
            notifyUpgradeFinish(result);
        }
    }

    private void notifyUpgradeFinish(int result) {
        Logger.e("notifyUpgradeFinish " + result);
        Message msg = Message.obtain();
        msg.obj = result;
        mSendResultHandler.sendMessage(msg);
    }
    /**
     * Maps a code to display text; RECEIVE_DATA_ERROR shares the default branch, so any unknown
     * code also reads as not passed.
     */
    private String getResultByErrorCode(int errorCode) {
        String s = "";
        final Resources res = mContext.getResources();
        String notPowerOff ="";
        if (isUpgradeMCU() && UpgradeThread.lastStatus.contains("BL")) {
            notPowerOff = mContext.getString(R.string.upgrade_error_hint);
        }
        switch (errorCode) {
            case -1:
                s = res.getString(R.string.notpass)
                        + (UpgradeThread.lastStatus != null ? UpgradeThread.lastStatus : "")+notPowerOff;
                break;
            case UpgradeThread.FINISH:
                s = res.getString(R.string.pass);
                break;
            case UpgradeThread.NO_BIN:
                s = res.getString(R.string.no_bin);
                break;

            case UpgradeThread.RECEIVE_DATA_ERROR:
            default:
                s = res.getString(R.string.notpass);
                break;
        }
        return s;
    }

    public void unRegisterReceiver() {
        mContext.unregisterReceiver(mUsbReceiver);
    }

    /**
     * Nulling the field makes a second call a no-op.
     */
    public void stopTouchThread() {
        if (mTouchThread != null) {
            mTouchThread.stopThread();
            mTouchThread = null;
        }
    }
    public void stopUpgradeThread() {
        if (mUpgradeThread != null) {
            mUpgradeThread.stopThread();
            mUpgradeThread = null;
        }
    }
    /**
     * Removes every pending watchdog run on mCheckHandle, which ends the retry cycle.
     */
    public void stopCheck() {
        mCheckHandle.removeCallbacksAndMessages(null);
    }
    public void stopMcuThread() {
        if (mMcuThread != null) {
            mMcuThread.stopThread();
            mMcuThread = null;
        }
    }
    /**
     * Returns true when the list does not hold exactly one device, so the grant then rests only on
     * the intent extra.
     */
    private boolean isPermissionHeldForCurrentDevice() {
        if (mDevices.size() != 1) {
            return true;
        }
        UsbDevice device = mDevices.get(0);
        return device != null && mUsbManager.hasPermission(device);
    }
    private boolean isUpgradeMCU(){
          return ((HidCheckActivity) mContext).isUpgradeMCU();
    }
    private boolean isUpgradeTOUCH(){
        return  ((HidCheckActivity) mContext).isUpgradeTOUCH();
    }
    private String getMCUFilePath(){
        return ((HidCheckActivity) mContext).getMCUFilePath();
    }
    private String getTOUCHFilePath(){
        return ((HidCheckActivity) mContext).getTOUCHFilePath();
    }
}
