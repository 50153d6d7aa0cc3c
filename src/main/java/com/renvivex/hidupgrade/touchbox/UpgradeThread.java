/*
 * Runs a firmware upgrade of a USB HID device on its own thread and reports progress through a
 * callback. run() opens and claims the device and, when the activity selects an MCU upgrade and
 * names an MD5 file, checks the firmware against it. It then reads the whole file into memory and
 * calls upgrade(). upgrade() asks for the version, retries up to two more times, shows the
 * bootloader version and checksum, then loops on DownloadFirmware. Each pass reads the status in
 * byte 1 of the latest 64-byte reply, sends the matching packet or command and stores the next
 * reply in mStatus. Byte 1 of mStatus becomes the result given to the callback's end() and to
 * getUpgradeResult().
 */
package com.renvivex.hidupgrade.touchbox;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.renvivex.hidupgrade.HidCheckActivity;
import com.renvivex.hidupgrade.R;
import com.renvivex.hidupgrade.callback.HidUpgradingCallback;
import com.renvivex.hidupgrade.items.HidUpgrade;
import com.renvivex.hidupgrade.utils.BaseThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;

public class UpgradeThread extends BaseThread {

    /**
     * Last progress or error text. It is static, so every instance shares it and it is readable
     * without a reference; each step of the exchange overwrites it.
     */
    public static String lastStatus = "";
    private static final String TAG = "UpgradeThread";
    /**
     * Every report sent or read has this length, and the firmware is cut into packets of the same
     * size.
     */
    private static final int HID_BUF_LEN = 64;
    /**
     * Goes in byte 1 of the run-bootloader and update-finished commands built by getRunBLBytes and
     * getFwUpdFinish.
     */
    private static final byte BL=(byte)0xaa;         //Bootloader状态

    private static final byte  NEW_FAIL_DE=(byte)0x82;/* 设备回答错误*/
    private static final byte  NEW_UNKNOWN_DE=(byte)0x83;  /*设备回答未知*/
    private static final byte  BL_ERASE_CONF=(byte)0x03;   /* 擦除配置区 */
    private static final byte  BL_ERASE_CONF_RE=(byte)0x83;    /* 擦除配置区应答*/

    private static final byte BL_RUN_BL = (byte)0x02;
    private static final byte NEW_ANSWER=(byte)0xfe; /* Answer from touch */
    private static final byte NEW_FAIL_PC=(byte)0x02;/* PC申明错误 */
    private static final byte NEW_UNKNOWN_PC=(byte)0x03;/* PC回答未知 */
    private static final byte NEW_OK_PC=(byte)0x01;/* PC申明准备完毕*/
    private static final byte NEW_OK_DE=(byte)0x81;/* 设备回答准备完毕*/
    private static final byte BL_UPD_START=(byte)0x04;/* 开始升级 */

    private static final byte BL_UPD_FLAG_GET=(byte)0x00;     /*MCU程序更新标志获取*/
    private static final byte BL_UPD_FLAG_SET=(byte)0x01;     /*MCU程序更新标志保存*/
    private static final byte BL_UPD_FLAG_SET_OK=(byte)0x01;     /* 设置MCU更新标志成功*/
    private static final byte BL_UPD_FLAG_SET_NO_NEED=(byte)0x02;     /* 不需要设置MCU更新标志*/
    private static final byte BL_UPD_FLAG_GET_RE=(byte)0x80;/*MCU程序更新标志获取回复*/
    private static final byte BL_UPD_FLAG_SET_RE=(byte)0x81;/*MCU程序更新标志保存回复*/

    /**
     * The download loop reads these status codes from byte 1 of a reply. ERROR, NO_BIN and
     * RECEIVE_DATA_ERROR are also written locally to end the run. Bytes are signed, so ERROR
     * compares as -1.
     */
    public static final byte  ERROR= (byte)0xff;/* 错误 */
    public static final byte  NACK= 0x02;/* 何回复*/
    public static final byte  VERSION= 0x03;/* 版本 */
    public static final byte  GET_NEXT= 0x04;/* 下一步 */
    public static final byte  FINISH= 0x05;/*结束*/
    public static final byte  IAP_ENABLE= 0x06;/* IAP  使能*/
    public static final byte  DNLORD= 0x07;
    public static final byte  ACK= 0x01;
    public static final byte  NO_BIN= 0x09;/* 没有BIN文件*/
    public static final byte  RST= 0x08;/* 重启 */
    public static final byte  RECEIVE_DATA_ERROR= 0x0a;/* 接收数据的错误类型 */

    /**
     * The whole firmware file, filled by readApp; packet n is bytes n*64 to n*64+63.
     */
    private byte[] mAppBuf;

    /**
     * File length divided by 64, truncated; it is sent as the progress maximum, and FINISH sets
     * the sent counter one past it.
     */
    private int mTotalPktNum;
    private String mAppPath;

    private UsbInterface intf;
    UsbDeviceConnection mConnection;
    UsbEndpoint mIn;
    UsbEndpoint mOut;

    private HidUpgradingCallback mUpgradeCallback;

    private UsbDevice mUsbDevice;

    private Context mContext;

    /**
     * Index of the next packet to send; it advances after each reply is read and steps back by one
     * on NACK.
     */
    private int mTotalSendPkts = 0;

    /**
     * Set by the first GET_NEXT; from then on a NACK resends a packet instead of ending with
     * ERROR.
     */
    private boolean ifInUpgrading = false;

    private boolean isMd5FileExist = false;

    /**
     * Counts null reads over the whole run and is never reset, so from the third failure on
     * receiveData returns a built RECEIVE_DATA_ERROR reply.
     */
    private int mTotalReceivePktsErrors = 0;

    /**
     * Latest reply; byte 1 drives DownloadFirmware and becomes the result. Each reply array
     * replaces it, so writing mStatus[1] changes that reply in place.
     */
    private byte[] mStatus = new byte[HID_BUF_LEN];

    public UpgradeThread(Context context, UsbDevice usbDevice, String path) {
        super();
        mUsbDevice = usbDevice;
        mContext = context;
        mAppPath = path;
    }

    /**
     * Casts the context, so the thread must be built with a HidCheckActivity or this throws
     * ClassCastException.
     */
    private boolean isUpgradeMCU()
    {
        return ((HidCheckActivity)mContext).isUpgradeMCU();
    }

    /**
     * Must be called before the thread starts, since run() calls the callback on every path.
     */
    public void setListener(HidUpgradingCallback callback) {
        mUpgradeCallback = callback;
    }

    /**
     * mUpgradeState is 1 while running and 2 after the MD5 failure path or the normal end; if
     * opening or claiming the device fails, run() returns with it still 1.
     */
    @Override
    public void run() {
        super.run();
        HidUpgrade.mUpgradeState = 1;
        // The MD5 failure path and the normal end set this back to true.
        HidCheckActivity.isEnableBackKey = false;
        Log.v(TAG, "start running UpgradeThread.");
        intf = UsbUtils.getInterface(mUsbDevice);
        mConnection = UsbUtils.openDevice(mUsbDevice);
        if (mConnection == null) {
            mUpgradeCallback.onStateChanged(HidUpgradingCallback.CheckingState.UNKONW, null, null);
            mUpgradeCallback.end(ERROR);
            return;
        }

        try {
            // If claiming the interface throws, the connection is closed and the run ends with
            // ERROR.
            UsbUtils.lockUsb(intf, mConnection);
        } catch (Exception e) {
            mConnection.close();
            mUpgradeCallback.onStateChanged(HidUpgradingCallback.CheckingState.UNKONW, null, null);
            mUpgradeCallback.end(ERROR);
            return;
        }
        mIn = UsbUtils.getInEndpoint(intf);
        mOut = UsbUtils.getOutEndpoint(intf);

        // Cleared so the MD5:OK or MD5:MISS tag shown by upgrade() reflects only this run.
        isMd5FileExist = false;

        if(isUpgradeMCU()) {
            String md5Path = getMCUMD5FilePath();
            Log.e( "hiddebug", "mcu md5" + md5Path);
            // With no MD5 file found the check is skipped, the upgrade goes on, and MD5:MISS is
            // shown.
            if (md5Path == "") {
                Log.w(TAG, "can not find md5FilePath");
            }else {
                // On a mismatch the device is released and the run ends with ERROR before the
                // firmware is read or sent.
                boolean isMd5sumOk = checkMd5Sum(mAppPath, md5Path);
                if (!isMd5sumOk) {
                    Log.e(TAG, "checkMd5Sum fails !!!");
                    lastStatus = "MD5 校验失败！！！";
                    HidCheckActivity.isEnableBackKey = true;
                    mUpgradeCallback.onStateChanged(HidUpgradingCallback.CheckingState.END, null, null);
                    mStatus[1] = ERROR;
                    mUpgradeCallback.end(mStatus[1]);
                    releaseUsb();
                    HidUpgrade.mUpgradeState = 2;
                    return;
                }
                isMd5FileExist = true;
            }
        }

        // readApp fails on a null path, a missing file or a read error; then nothing is sent and
        // the result is NO_BIN.
        if (readApp(mAppPath)) {
            Logger.d("read data finish, start upgrade");
            upgrade();
            Logger.d("upgrade() finish , mstate " + mStatus[1]);
        } else {
            mStatus[1] = UpgradeThread.NO_BIN;
        }

        // These end steps run after upgrade() whatever status it left in mStatus.
        HidCheckActivity.isEnableBackKey = true;
        mUpgradeCallback.onStateChanged(HidUpgradingCallback.CheckingState.END, null, null);
        mUpgradeCallback.end(mStatus[1]);
        try {
            Log.d(TAG, "release USB connection");
            UsbUtils.unLockUsb(intf, mConnection);
            mConnection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        HidUpgrade.mUpgradeState = 2;
    }

    /**
     * Unlocks the interface and closes the connection; any exception is only printed.
     */
    public void releaseUsb() {
        try {
            Log.d(TAG, "release USB connection");
            UsbUtils.unLockUsb(intf, mConnection);
            mConnection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends NEW_ANSWER and VERSION in bytes 0 and 1 and returns the raw reply; callers accept it
     * only when byte 1 echoes VERSION.
     */
    public byte[] BL_Cmd_Version_Pause(){
        Log.d(TAG, "BL_Cmd_Version_Pause");
        byte[] sendBuff = new byte[HID_BUF_LEN];
        sendBuff[0] = NEW_ANSWER;
        sendBuff[1] = VERSION;
        UsbUtils.sendData(mConnection, mOut, sendBuff, HID_BUF_LEN);
        return UsbUtils.receiveData(mConnection, mIn, HID_BUF_LEN);
    }

    public void upgrade() {
        Log.v(TAG, "stopBL()");

        byte[] getByteBoot = BL_Cmd_Version_Pause();
        lastStatus = "发送BL";

        // At most three requests in all: the one above plus two in this loop.
        int tryTimes = 1;
        while (tryTimes < 3 && ((getByteBoot == null) || (getByteBoot[1] != VERSION))) {
            mStatus[1] = ERROR;
            Log.e(TAG, "getByteBoot == null " + (getByteBoot == null));
            Log.e(TAG, "getByteBoot[1]  " + (getByteBoot == null ? "" : "" + getByteBoot[1]));
            Log.e(TAG, "try BL_Cmd_Version_Pause ");
            getByteBoot = BL_Cmd_Version_Pause();
            tryTimes++;
        }

        if ((getByteBoot != null) && (getByteBoot[1] == VERSION)) {
            Logger.d("getByteBoot=" + getByteBoot[0] + "::" + getByteBoot[1] + "::" + getByteBoot[2]+ "::" + getByteBoot[3] + "::" + getByteBoot[4]+ "::" + getByteBoot[5]);
            String barText = "";

            String upgradeType = "";

            if(isUpgradeMCU()) {
                upgradeType = "Type: MCU";
            } else {
                upgradeType = "Type: TOUCH";
            }
            // The text has three lines: the upgrade type, the version from reply bytes 2 to 4, and
            // the checksum from bytes 5 to 8 with the MD5 tag.
            barText = upgradeType + "\n" + upDateVersionView(getByteBoot) + "\n" + upDateChecksumView(getByteBoot);
            barText += (" " + (isMd5FileExist ? "MD5:OK" : "MD5:MISS"));
            mUpgradeCallback.onStateChanged(HidUpgradingCallback.CheckingState.CHECKING, "notifyTouchInfo",barText);

            // The version reply becomes the first status, so the first pass takes case VERSION and
            // sends packet 0.
            mStatus = getByteBoot;
            mTotalSendPkts = 0;
            // Each pass sends at most one packet or command and reads one reply; the progress
            // callback then gets the sent count.
            while(true) {
                DownloadFirmware(mStatus);
                mUpgradeCallback.onStateChanged(HidUpgradingCallback.CheckingState.CHECKING, "changeBarView", mTotalSendPkts + "");
                if (mStatus != null)
                    Log.d(TAG, "mStatus[1]:" + mStatus[1]);
                else {
                    Log.e(TAG, "upgrade: mStatus == null");
                    // A null status loops again. DownloadFirmware then sends the current packet
                    // without moving the counter.
                    continue;
                }

                // Byte codes are signed, so every code from 0x80 to 0xff compares below zero and
                // ends the loop. That range includes ERROR; NEW_ANSWER is handled by the next pass.
                if (mStatus[1] == ERROR || mStatus[1] == FINISH || (mStatus[1] < 0 && mStatus[1] != NEW_ANSWER) || mStatus[1] == RECEIVE_DATA_ERROR) {
                    Logger.e("loop end, mStatus " + mStatus[1]);
                    break;
                }
            }
        } else {
            lastStatus = mContext.getString(R.string.send_stop_BL_error_hint);
            // A device that never echoes VERSION ends with RECEIVE_DATA_ERROR and no packet is
            // sent.
            mStatus[1] = RECEIVE_DATA_ERROR;
        }
    }

    /**
     * The version shows reply bytes 3, 2 and 4 in hex, joined by dots; bytes 2 to 4 of 0x05, 0x01,
     * 0x10 give 1.5.10. The loop reads bytes 2 to 17.
     */
    private String upDateVersionView(byte[] getByteBoot){
        String[] mVersion = new String[HID_BUF_LEN];
        String bootversion;
        for (int i = 0; i < 16; i++) {
            mVersion[i] = Integer.toHexString(getByteBoot[2+i]);
        }
        Log.v(TAG, "mVersion=" + mVersion[0] + "::" + mVersion[1] + "::" + mVersion[2]+ "::" + mVersion[3]
                + "::" + mVersion[4]+ "::" + mVersion[5]+ "::" + mVersion[6] + "::" + mVersion[7]+ "::" + mVersion[8]);
        String[] versionShow = new String[16];
        versionShow[0] = mVersion[1];
        versionShow[1] = ".";
        versionShow[2] = mVersion[0];
        versionShow[3] = ".";
        versionShow[4] = mVersion[2];
        bootversion = "BootloaderVersion"+"："+ versionShow[0]+ versionShow[1] + versionShow[2] + versionShow[3] + versionShow[4];
        return bootversion;
    }

    /**
     * The checksum shows bytes 8, 7, 6 and 5, each as two uppercase digits after 0x; bytes 5 to 8
     * of 0x11, 0x22, 0x33, 0x44 give CheckSum:0x44332211.
     */
    private String upDateChecksumView(byte[] getByteBoot){
        String[] mChecksum = new String[HID_BUF_LEN];
        for(int i=0; i<16; i++){
            mChecksum[i] = bytes2HexString(getByteBoot[i]);
        }

        Log.v(TAG, "mVersion=" + mChecksum[0] + "::" + mChecksum[1] + "::"
                + mChecksum[2]+ "::" + mChecksum[3] + "::"
                + mChecksum[4]+ "::" + mChecksum[5]+ "::"
                + mChecksum[6] + "::" + mChecksum[7]+ "::" + mChecksum[8]);

        String[] checksumShow = new String[16];
        checksumShow[0] = "0x";
        checksumShow[1] = mChecksum[8];
        checksumShow[2] = mChecksum[7];
        checksumShow[3] = mChecksum[6];
        checksumShow[4] = mChecksum[5];
        String checksum = "CheckSum:"+checksumShow[0]+ checksumShow[1] + checksumShow[2] + checksumShow[3] + checksumShow[4];
        return checksum;
    }

    public String bytes2HexString(byte b) {
        // Masking with 0xFF keeps a negative byte to two digits, so 0xAA gives AA and 0x05 gives
        // 05.
        String hex = Integer.toHexString(b & 0xFF);
        if (hex.length() == 1) {
            hex = '0' + hex;
        }
        return hex.toUpperCase();
    }

    /**
     * Copies packet sendNum into a fresh zeroed 64-byte buffer. If the packet ends before the
     * file, all 64 bytes are copied; otherwise only the remaining bytes are. A 10000-byte file
     * gives packet 156 as bytes 9984 to 9999 followed by 48 zeros. An index past the end, or a
     * null buffer, gives all zeros.
     */
    private byte[] readNextApp( int sendNum, byte[] mAppBuf){
        byte[] sendBuff = new byte[HID_BUF_LEN];
        if (mAppBuf != null) {
            if ((sendNum+1) * HID_BUF_LEN < mAppBuf.length) {
                for (int i = 0; i < HID_BUF_LEN; i++) {
                    sendBuff[i] = mAppBuf[sendNum * HID_BUF_LEN + i];
                }
            } else {
                for (int i = 0; i < (mAppBuf.length - sendNum * HID_BUF_LEN); i++) {
                    sendBuff[i] = mAppBuf[sendNum * HID_BUF_LEN + i];
                }
            }
        }
        return sendBuff;
    }

    /**
     * Each byte gets a leading space; a negative byte is sign-extended, so it prints as eight hex
     * digits.
     */
    public static String toHexString(byte[] bytes) {
        String str = "";

        for (int i = 0; i < bytes.length; i++) {
            str = str + " " + Integer.toHexString(bytes[i]);
        }

        return str;
    }

    /**
     * A null read is returned as null until three have been counted; the callers then resend the
     * current packet.
     */
    byte[] receiveData() {
        byte[] getByteBoot = UsbUtils.receiveData(mConnection, mIn, HID_BUF_LEN);
        if (getByteBoot == null) {
            Logger.e(TAG, "no data m_RecvBuf");
            mTotalReceivePktsErrors++;
            if (mTotalReceivePktsErrors >= 3) {
                Logger.d("没有收到MCU确认3次");
                getByteBoot = new byte[HID_BUF_LEN];
                lastStatus = mContext.getString(R.string.recv_data_error_hint);
                getByteBoot[1] = RECEIVE_DATA_ERROR;
            }
        }

        return getByteBoot;
    }

    /**
     * Returns what UsbUtils.sendData returns; only the GET_NEXT case checks it, treating -1 as a
     * failed send.
     */
    int sendData(byte[] sendbuf) {
        return UsbUtils.sendData(mConnection, mOut, sendbuf, sendbuf.length);
    }

    /**
     * Bytes 0 to 2 hold NEW_ANSWER, BL and BL_RUN_BL; the rest stay zero.
     */
    private byte[] getRunBLBytes() {
        byte[] sendBuff = new byte[HID_BUF_LEN];
        sendBuff[0] = NEW_ANSWER;
        sendBuff[1] = BL;
        sendBuff[2] = BL_RUN_BL;
        return sendBuff;
    }

    /**
     * Same layout as getRunBLBytes, with BL_UPD_FLAG_SET_OK in byte 2.
     */
    private byte[] getFwUpdFinish() {
        byte[] sendBuff = new byte[HID_BUF_LEN];
        sendBuff[0] = NEW_ANSWER;
        sendBuff[1] = BL;
        sendBuff[2] = BL_UPD_FLAG_SET_OK;
        return sendBuff;
    }
    /**
     * Handles one reply: it dispatches on byte 1 and, in most cases, replaces mStatus with the
     * next reply read from the device.
     */
    private void DownloadFirmware(byte[] m_RecvBuf) {
        if (m_RecvBuf == null) {
            // A missing reply resends packet mTotalSendPkts and leaves the counter where it is.
            sendData(readNextApp(mTotalSendPkts, mAppBuf));
            mStatus = receiveData();
        } else {
            switch (m_RecvBuf[1]) {
                case VERSION: {
                    Log.d(TAG, "VERSION" + " mTotalSendPkts" + mTotalSendPkts);
                    lastStatus = "版本 totalSendPkts==" + mTotalSendPkts;

                    sendData(readNextApp(mTotalSendPkts, mAppBuf));
                    mStatus = receiveData();

                    // The counter advances after the read, whether or not a reply arrived.
                    mTotalSendPkts++;
                    break;
                }
                case GET_NEXT: {
                    Log.d(TAG, "GET_NEXT");
                    lastStatus = "下一步 totalSendPkts==" + mTotalSendPkts;
                    ifInUpgrading = true;
                    int ret = sendData(readNextApp(mTotalSendPkts, mAppBuf));
                    // A failed send resets the counter to zero and marks the current reply ERROR,
                    // which ends the loop.
                    if (ret == -1) {
                        mTotalSendPkts = 0;
                        mStatus[1] = ERROR;
                        break;
                    }

                    Log.v(TAG, "GET_NEXT totalSendPkts==" + mTotalSendPkts);
                    mStatus = receiveData();
                    if (mStatus != null) {
                        Log.d(TAG, "DownloadFirmware: " + mStatus[1]);
                    } else {
                        // A missing reply is replaced by a built GET_NEXT and the counter does not
                        // advance, so the same packet goes out again on the next pass.
                        mStatus = new byte[HID_BUF_LEN];
                        mStatus[1] = GET_NEXT;
                        Logger.d("没有收到Mcu的确认");
                        break;
                    }
                    mTotalSendPkts++;
                    break;
                }
                case FINISH: {
                    lastStatus = "结束 totalSendPkts==" + mTotalSendPkts;
                    Log.d(TAG, "FINISH");
                    // Moves the counter past the total so the progress callback shows it full.
                    // mStatus is left unchanged, so the loop then breaks on FINISH.
                    mTotalSendPkts =mTotalPktNum + 1;
                    break;
                }

                case NACK: {
                    Log.d(TAG, "NACK");
                    lastStatus = "空回复 totalSendPkts==" + mTotalSendPkts;
                    Log.v(TAG,"DownloadApp==NACK== 2");
                    // A NACK before any GET_NEXT is fatal. After one, the counter steps back one
                    // packet, that packet is resent and the counter advances again.
                    if (!ifInUpgrading) {
                        Log.v(TAG,"设备连接失败，请断电重启系统");
                        mStatus[1] = ERROR;
                        break;
                    }
                    mTotalSendPkts--;
                    sendData(readNextApp(mTotalSendPkts, mAppBuf));
                    mStatus = receiveData();
                    mTotalSendPkts++;
                    break;
                }

                case NEW_ANSWER: {
                    Log.v(TAG, "NEW_ANSWER");
                    lastStatus = "新回答" + " totalSendPkts==" + mTotalSendPkts;
                    // A ready answer (bytes 3, 6 and 7) gets the run-bootloader command. A
                    // flag-get reply (bytes 3 and 7) gets the update-finished command. Any other
                    // pattern sends nothing and only reads.
                    if ((m_RecvBuf[3] == NEW_OK_DE) && (m_RecvBuf[6] == NEW_OK_PC) && (m_RecvBuf[7] == BL_RUN_BL)) {
                        UsbUtils.sendData(mConnection, mOut, getRunBLBytes(), HID_BUF_LEN);
                    } else if ((m_RecvBuf[3] == BL_UPD_FLAG_GET_RE) && (m_RecvBuf[7] == NEW_OK_PC)) {
                        UsbUtils.sendData(mConnection, mOut, getFwUpdFinish(), HID_BUF_LEN);
                    }
                    mStatus = receiveData();

                    break;
                }

                // An unhandled code is marked ERROR, which ends the loop.
                default: {
                    Log.v(TAG,"NEW_ANSWER");
                    lastStatus = "默认（不该出现！)" + " totalSendPkts==" + mTotalSendPkts
                            + " value " + m_RecvBuf[1];
                    // The loop breaks on ERROR, ending the upgrade.
                    mStatus[1] = ERROR;
                    break;
                }

            }
        }
    }

    public boolean readApp(String mDriverPath) {

        // Each failure returns false, and run() then reports NO_BIN.
        if (mDriverPath == null)
            return false;

        File mAppFile = new File(mDriverPath);
        if (!mAppFile.exists()) {
            Log.e("hiddebug", "file not exits" + mDriverPath);
            return false;
        }

        FileInputStream mFileInputStream = null;
        try {
            mFileInputStream = new FileInputStream(mAppFile);
        } catch (FileNotFoundException e) {
            return false;
        }
        // The count is the file length divided by 64, truncated. For example, a 10000-byte file
        // gives 156 packets; the buffer holds the whole file.
        mTotalPktNum = (int) (mAppFile.length() / HID_BUF_LEN);
        mUpgradeCallback.onStateChanged( HidUpgradingCallback.CheckingState.CHECKING,
                "setMax", "" + mTotalPktNum);
        Log.v(TAG, "total long=" + mTotalPktNum);
        // The buffer holds the whole file, including any bytes past the last full 64-byte packet.
        mAppBuf = new byte[(int) mAppFile.length()];
        try {
            mFileInputStream.read(mAppBuf);
            Log.e("mAppBuf", "come at next line path " + mDriverPath);
        } catch (IOException e) {
            try {
                mFileInputStream.close();
            } catch (IOException e1) {
                return false;
            }
            return false;
        } finally {
            try {
                mFileInputStream.close();
            } catch (IOException e1) {

            }
        }

        // After a successful read the buffer is non-null, so this returns true; the log reads
        // bytes 0 to 7.
        if (mAppBuf != null) {
            Log.v(TAG, "buf:" + mAppBuf.length + "====" + mTotalSendPkts + "=" + mAppBuf[0] + ":" + mAppBuf[1] + ":" + mAppBuf[2]
                    + ":" + mAppBuf[3] + ":" + mAppBuf[4] + ":" + mAppBuf[5] + ":" + mAppBuf[6] + ":" + mAppBuf[7]);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the first 32 characters of the first line of the md5 file, ignoring case, with the
     * digest of the firmware file. An unreadable md5 file, or a first line shorter than 32
     * characters, returns false.
     */
    private boolean checkMd5Sum(String filePath, String md5Path) {
        boolean ret = false;
        Log.d(TAG, "filePath " + filePath + " md5Path " + md5Path);


        BufferedReader bf = null;
        try {
            bf = new BufferedReader(new FileReader(md5Path));
        } catch (Exception e) {
            e.printStackTrace();
            return ret;
        }
        String md5String = null;
        try {
            md5String = bf.readLine();
        } catch (Exception e) {
            e.printStackTrace();
            return ret;
        } finally {
            try {
                bf.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The firmware is hashed only when the first line has at least 32 characters. The File Not
        // Found or empty result of makeMd5 cannot match a 32-character prefix.
        if (md5String != null && md5String.length() >= 32) {
            String md5 = makeMd5(new File(filePath));
            if (md5.compareToIgnoreCase(md5String.substring(0, 32)) == 0) {
                ret = true;
            }
            Log.d(TAG, "checkmd5 OK");
        } else {
            return ret;
        }
        return ret;
    }

    /**
     * Returns the MD5 as 32 lowercase hex digits, read in 200 KiB chunks. A missing file returns
     * File Not Found, and any exception returns an empty string.
     */
    public String makeMd5(File file) {
        String retVal = "";
        if (!file.exists()) {
            retVal = "File Not Found";
        } else if (file.length() == 0) {
            // A zero-length file returns a fixed digest string without opening the file.
            retVal = "d41d8cd98f00b204e9800998ecf8427e";
        } else {
            byte[] buffer = new byte[200 * 1024];

            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("MD5");
                if (null == md) {
                    return "";
                }
                try (FileInputStream fis = new FileInputStream(file)) {
                    int length = -1;
                    while ((length = fis.read(buffer)) != -1) {
                        md.update(buffer, 0, length);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return "";
            }
            retVal = bytesToHexString(md.digest());
        }
        return retVal;
    }

    /**
     * Converts bytes to a lowercase hex string.
     */
    public static String bytesToHexString(byte[] data) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] temp = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            // The unsigned shift and mask take the high nibble even for negative bytes, so 0xAB
            // gives the characters a and b.
            temp[i * 2] = hexDigits[(b >>> 4) & 0x0f];
            temp[i * 2 + 1] = hexDigits[b & 0x0f];
        }
        return new String(temp);
    }

    private String getMCUMD5FilePath()
    {
        return ((HidCheckActivity)mContext).getMCUMD5FilePath();
    }

    /**
     * Returns byte 1 of the latest reply, or ERROR when no reply is held.
     */
    public byte getUpgradeResult() {
        if (mStatus == null)
            return ERROR;
        return mStatus[1];
    }
}
