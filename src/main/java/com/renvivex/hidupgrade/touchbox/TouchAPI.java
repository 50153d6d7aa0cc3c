/*
 * Speaks a 64-byte report protocol to an infrared touch controller, over the connection and
 * endpoints that transferUSBParam must supply before any other call. Every command is built in one
 * shared buffer. Byte 0 is the report ID, byte 1 a command group and byte 2 a sub-command, and
 * replies are checked against the report ID and the expected codes in the bytes after it.
 * InitTouchInfo drains stale reports and then fills a TouchInfo, and the PVN it reads picks the
 * path that the config methods take. Multi-byte reply values are little-endian.
 */
package com.renvivex.hidupgrade.touchbox;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import static com.renvivex.hidupgrade.touchbox.CommandConstant.*;

public class TouchAPI {
	/**
	 * Ranges that GetTValue parses from one HW_T_GET reply, kept once for user data and once for
	 * factory data.
	 */
	public class T_VALUE_DATA  {
		int TMaxADCValue;
		int TMinADCValue;
		int TMaxUNTValue;
		int TMinUNTValue;
		int TMaxReverseValue;
		int TMinReverseValue;
	}
	enum T_TYPE {T0, T1, T2};
	/**
	 * TType and bIsX are the request that GetTValue encodes into bytes 5 and 6, and the other
	 * fields are filled from its reply.
	 */
	public class T_VALUE {
		T_TYPE TType;
		boolean bIsX;
		T_VALUE_DATA TUserData = new T_VALUE_DATA();
		T_VALUE_DATA TFactoryData = new T_VALUE_DATA();
		int TValueStart;
		int TValueEnd;
	}
	public class ALL_T_VALUE {
		T_VALUE xValue = new T_VALUE();
		T_VALUE yValue = new  T_VALUE();
	}
	
	public class TOTAL_T_VALUE {
		ALL_T_VALUE t0Value = new ALL_T_VALUE();
		ALL_T_VALUE t1Value = new ALL_T_VALUE();
		ALL_T_VALUE t2Value = new ALL_T_VALUE();
	}
	
	/**
	 * Within this class only XLampNo and YLampNo are written, by GetConfigData, each holding up to
	 * eight lamp-group sizes per axis.
	 */
	public class CONFIG_DATA {
		byte[] ProductString = new byte[32];
		byte Ratation;
		byte RatationOS;
		byte Reverse;
		 int XLogical;
		byte XIntervalNo;
		byte[] XLampNo = new byte[8];
		byte YIntervalNo;
		byte[] YLampNo = new byte[8];
		int YLogical;
		byte XEdgeStart;
		byte XEdgeEnd;
		byte YEdgeStart;
		byte YEdgeEnd;
		byte XTransmitPower;
		byte YTransmitPower;
		byte UartEn;
		byte[] CustomerProductStr = new byte[32];
		byte XMagnfication;
		byte YMagnfication;
		byte Customer;
		
		int CalibrateX1;
		int CalibrateX2;
		int CalibrateY1;
		int CalibrateY2;
		byte CornerXStart;
		byte CornerXEnd;
		byte CornerYStart;
		byte CornerYEnd;
	}
	
    final static int COMMAND_LENGTH = 64;
    /**
     * Static, so all TouchAPI instances share this buffer. Each command rewrites only the bytes it
     * needs, so bytes set by earlier commands stay in place for later ones.
     */
    static byte[] commandBuffer = new byte[COMMAND_LENGTH];
    UsbEndpoint mIn;
    UsbEndpoint mOut;
    UsbDeviceConnection mConnection;
    private final int USB_MAX_STR_DESC_SIZ = 128;

    private TOTAL_T_VALUE totalTValue = new TOTAL_T_VALUE();
    private CONFIG_DATA configData = new CONFIG_DATA();

    /**
     * Lamp totals per axis, zero until GetTotalLed succeeds. GetConfigData's 0x4FFF-and-below path
     * splits them into groups.
     */
    int m_nXTotal = 0;
    int m_nYTotal = 0;

    private TouchInfo touchInfo = new TouchInfo();

    public TouchAPI() {
        initcommandBuffer();
    }

    public void initcommandBuffer() {
        for (int i = 0; i < COMMAND_LENGTH; i++) {
            commandBuffer[i] = 0;
        }

        // Byte 0 is not rewritten anywhere else in this class, so every outgoing command carries
        // this report ID.
        commandBuffer[0] = (byte) IRTOUCH_REPORT_ID;
    }

    public void transferUSBParam(UsbEndpoint in, UsbEndpoint out, UsbDeviceConnection conn) {
        mIn = in;
        mOut = out;
        mConnection = conn;
    }

    public void clearBuffer() {
		Log.e("jsmith","clear buffer start");
        // Reads and logs reports until receiveData returns null, so leftovers from earlier traffic
        // are not taken as answers to the next command.
        byte[] buffer = UsbUtils.receiveData(mConnection, mIn, COMMAND_LENGTH);
        while ((buffer != null)) {
        	ByteUtils.logByteArray(buffer);
            buffer = UsbUtils.receiveData(mConnection, mIn, COMMAND_LENGTH);
        }
		Log.e("jsmith","clear buffer end");
    }

    public void InitTouchInfo() {
    	// The order matters: the drain comes first, and GetVersion sets m_nPVN, which
    	// GetConfigDataSize and GetConfigData test.
    	clearBuffer();
        GetVersion();
        GetMaxPointNum();
        GetProductModel();
    }

    public TouchInfo GetTouchInfo() {
        return touchInfo;
    }

    public int GetXTotal() {
        return m_nXTotal;
    }

    public int GetYTotal() {
        return m_nYTotal;
    }

    public boolean GetTotalLed() {
        commandBuffer[1] = (byte) DATA;
        commandBuffer[2] = DATA_GET_TOTAL;

        // Up to ten send-and-receive attempts, where the first matching reply wins and false means
        // none matched.
        for (int i = 0; i < 10; i++) {
            UsbUtils.sendData(mConnection, mOut, commandBuffer, commandBuffer.length);
            byte[] buffer = UsbUtils.receiveData(mConnection, mIn, COMMAND_LENGTH);
            ByteUtils.logByteArray(buffer);
            if ((buffer != null) && (buffer[0] == (byte) IRTOUCH_REPORT_ID) && (buffer[1] == (byte) DATA) && (buffer[2] == (byte) DATA_GET_TOTAL_RE)) {
                // For example, byte 6 = 0x20 and byte 7 = 0x01 give an X total of 0x0120 = 288.
                m_nXTotal = (((int) buffer[7] & 0xff) << 8) + ((int) buffer[6] & 0xff);
                m_nYTotal = (((int) buffer[9] & 0xff) << 8) + ((int) buffer[8] & 0xff);
                return true;
            }
        }

        return false;
    }

    T_VALUE GetTValue(T_VALUE tValue) {
        commandBuffer[1] = (byte) HW_TEST;
        commandBuffer[2] = HW_T_GET;

        // Byte 5 carries the T type index 0, 1 or 2, and byte 6 is 1 for the X axis or 0 for Y.
        switch (tValue.TType) {
            case T0:
                commandBuffer[5] = 0;
                break;
            case T1:
                commandBuffer[5] = 1;
                break;
            case T2:
                commandBuffer[5] = 2;
                break;
        }

        if (tValue.bIsX) {
            commandBuffer[6] = 1;
        } else {
            commandBuffer[6] = 0;
        }

        // Single attempt with no retry. On a null or mismatched reply, tValue is returned with its
        // earlier values.
        UsbUtils.sendData(mConnection, mOut, commandBuffer, commandBuffer.length);
        byte[] buffer = UsbUtils.receiveData(mConnection, mIn, COMMAND_LENGTH);
        ByteUtils.logByteArray(buffer);
        if ((buffer != null) && (buffer[0] == (byte) IRTOUCH_REPORT_ID) && (buffer[1] == (byte) HW_TEST) && (buffer[2] == (byte) HW_T_GET_RE)) {
            // Reply layout: start and end at bytes 5-8, user ADC max and min at 9-12 and UNT max
            // at 13, factory ADC at 14-17 and UNT at 18, user reverse at 19-22 and factory reverse
            // at 23-26, each pair low byte first.
            tValue.TValueStart = (((int) buffer[6] & 0xff) << 8) + ((int) buffer[5] & 0xff);
            tValue.TValueEnd = (((int) buffer[8] & 0xff) << 8) + ((int) buffer[7] & 0xff);

            tValue.TUserData.TMaxADCValue = (((int) buffer[10] & 0xff) << 8) + ((int) buffer[9] & 0xff);
            tValue.TUserData.TMinADCValue = (((int) buffer[12] & 0xff) << 8) + ((int) buffer[11] & 0xff);
            // Read as an unsigned byte in 0..255. The minimum is always 0.
            tValue.TUserData.TMaxUNTValue = (int) buffer[13] & 0xff;
            tValue.TUserData.TMinUNTValue = 0;
            tValue.TUserData.TMaxReverseValue = (((int) buffer[20] & 0xff) << 8) + ((int) buffer[19] & 0xff);
            tValue.TUserData.TMinReverseValue = (((int) buffer[22] & 0xff) << 8) + ((int) buffer[21] & 0xff);

            tValue.TFactoryData.TMaxADCValue = (((int) buffer[15] & 0xff) << 8) + ((int) buffer[14] & 0xff);
            tValue.TFactoryData.TMinADCValue = (((int) buffer[17] & 0xff) << 8) + ((int) buffer[16] & 0xff);
            tValue.TFactoryData.TMaxUNTValue = (int) buffer[18] & 0xff;
            tValue.TFactoryData.TMinUNTValue = 0;
            tValue.TFactoryData.TMaxReverseValue = (((int) buffer[24] & 0xff) << 8) + ((int) buffer[23] & 0xff);
            tValue.TFactoryData.TMinReverseValue = (((int) buffer[26] & 0xff) << 8) + ((int) buffer[25] & 0xff);
        }


        return tValue;
    }

    ALL_T_VALUE GetAllTValue(ALL_T_VALUE allTValue, T_TYPE t_type) {
        // Request fields are set before each call, and the X query goes out before the Y query.
        allTValue.xValue.TType = t_type;
        allTValue.xValue.bIsX = true;
        allTValue.xValue = GetTValue(allTValue.xValue);

        allTValue.yValue.TType = t_type;
        allTValue.yValue.bIsX = false;
        allTValue.yValue = GetTValue(allTValue.yValue);

        return allTValue;
    }

    public TOTAL_T_VALUE GetTotalTValue() {
        // Six requests in all (T0 X, T0 Y, T1 X, T1 Y, T2 X, T2 Y), filling the one reused
        // totalTValue in place.
        totalTValue.t0Value = GetAllTValue(totalTValue.t0Value, T_TYPE.T0);
        totalTValue.t1Value = GetAllTValue(totalTValue.t1Value, T_TYPE.T1);
        totalTValue.t2Value = GetAllTValue(totalTValue.t2Value, T_TYPE.T2);

        return totalTValue;
    }

    private int GetConfigDataSize() {
        int nCfgDataSize = 0;
        commandBuffer[1] = (byte) CONFIG;
        commandBuffer[2] = CONFIG_GET_DATA;
        // The request is sent with a length of 0 in byte 5. A valid reply carries 1 in byte 5, and
        // its bytes 6-7 are read as the size.
        commandBuffer[5] = 0;

        // Only PVN 0x5000 to 0x5FFF is queried. Any other version, a null reply or a mismatch
        // yields 0.
        if ((touchInfo.m_nPVN >= 0x5000) && (touchInfo.m_nPVN <= 0x5FFF)) {

            UsbUtils.sendData(mConnection, mOut, commandBuffer, commandBuffer.length);
            byte[] buffer = UsbUtils.receiveData(mConnection, mIn, COMMAND_LENGTH);
            ByteUtils.logByteArray(buffer);
            if ((buffer != null) && (buffer[0] == (byte) IRTOUCH_REPORT_ID) && (buffer[1] == (byte) CONFIG) && (buffer[2] == (byte) CONFIG_GET_DATA_RE)
                            && (buffer[5] == 1)) {
                nCfgDataSize = (((int) buffer[6] & 0xff) | (((int) buffer[7] & 0xff) << 8));
            }
        }

        return nCfgDataSize;
    }

    public CONFIG_DATA GetConfigData() {
        // Every lamp count starts at 64, and entries not overwritten below keep it.
        for (int i = 0; i < 8; i++) {
            configData.XLampNo[i] = 64;
            configData.YLampNo[i] = 64;
        }
        if ((touchInfo.m_nPVN >= 0x5000) && (touchInfo.m_nPVN <= 0x5FFF)) {
            // A size of 0 means the chunk loop below does not run.
            int nCfgDataSize = GetConfigDataSize();
            commandBuffer[1] = (byte) CONFIG;
            commandBuffer[2] = CONFIG_GET_DATA;

            // read the config data in chunks of at most 58 bytes
            for (int i = 0; i < nCfgDataSize; i += 58) {
                // For example, a size of 130 gives requests of 58, 58 and 14 bytes.
                int nRemainSize = nCfgDataSize - i;
                if (nRemainSize >= 58) {
                    commandBuffer[5] = 58;
                } else {
                    commandBuffer[5] = (byte) nRemainSize;
                }

                UsbUtils.sendData(mConnection, mOut, commandBuffer, commandBuffer.length);
                byte[] buffer = UsbUtils.receiveData(mConnection, mIn, COMMAND_LENGTH);
                ByteUtils.logByteArray(buffer);
                // A reply must echo the requested length in byte 5 and give that length plus 1 in
                // byte 3.
                if ((buffer != null) && (buffer[0] == (byte) IRTOUCH_REPORT_ID) && (buffer[1] == (byte) CONFIG) && (buffer[2] == (byte) CONFIG_GET_DATA_RE)
                                && (buffer[3] == (commandBuffer[5] + 1)) && (buffer[5] == commandBuffer[5])) {

                }
            }
        } else if ((touchInfo.m_nPVN >= NEW_VERSION) && (touchInfo.m_nPVN <= 0x4FFF)) {
            // This path relies on m_nXTotal from GetTotalLed. With totals of 0, every group stays
            // at 64.
            int nDiv = m_nXTotal / 64;
            int nResidue = m_nXTotal % 64;
            for (int i = 0; i < nDiv; i++) {
                configData.XLampNo[i] = 64;
            }
            // A remainder of up to 7 is added to the last full group (135 gives 64, 71). From 8 to
            // 22, the last full group becomes 32 and the next becomes remainder + 32 (140 gives
            // 64, 32, 44). From 23 upward, the remainder is its own group (100 gives 64, 36).
            if (nResidue <= 7) {
                if (nDiv > 0) {
                    configData.XLampNo[nDiv - 1] += (byte) nResidue;
                }
            } else if ((nResidue > 7) && (nResidue < 23)) {
                if (nDiv > 0) {
                    configData.XLampNo[nDiv - 1] = 32;
                }
                configData.XLampNo[nDiv] = (byte) (nResidue + 32);
            } else {
                configData.XLampNo[nDiv] = (byte) (nResidue);
            }

            nDiv = m_nYTotal / 64;
            nResidue = m_nYTotal % 64;
            for (int i = 0; i < nDiv; i++) {
                configData.YLampNo[i] = 64;
            }
            if (nResidue <= 7) {
                if (nDiv > 0) {
                    configData.YLampNo[nDiv - 1] += (byte) nResidue;
                }
            } else if ((nResidue > 7) && (nResidue < 23)) {
                if (nDiv > 0) {
                    configData.YLampNo[nDiv - 1] = 32;
                }
                configData.YLampNo[nDiv] = (byte) (nResidue + 32);
            } else {
                configData.YLampNo[nDiv] = (byte) (nResidue);
            }
        }

        return configData;
    }

    private void GetVersion() {
        commandBuffer[1] = (byte) VERSION;
        commandBuffer[2] = VER_GET;

        // Retries while replies arrive but do not match, and a null reply ends the loop with
        // touchInfo unchanged. The count test comes before the match test, so the eleventh attempt
        // returns without using its reply.
        int nRetryCount = 0;
        byte[] buffer;
        do {
            UsbUtils.sendData(mConnection, mOut, commandBuffer, commandBuffer.length);
            buffer = UsbUtils.receiveData(mConnection, mIn, COMMAND_LENGTH);
            ByteUtils.logByteArray(buffer);
            if (++nRetryCount > 10) {
                return;
            }
        } while ((buffer != null) && ((buffer[0] != (byte) IRTOUCH_REPORT_ID) || (buffer[1] != (byte) VERSION) || (buffer[2] != (byte) VER_GET_RE)));
        if (buffer != null) {
            // VID, PID and PVN are 16-bit values at bytes 18-23, and the checksum is four bytes at
            // 8-11, lowest first.
            touchInfo.m_nVID = (((int) buffer[19] & 0xff) << 8) + ((int) buffer[18] & 0xff);
            touchInfo.m_nPID = (((int) buffer[21] & 0xff) << 8) + ((int) buffer[20] & 0xff);
            touchInfo.m_nPVN = (((int) buffer[23] & 0xff) << 8) + ((int) buffer[22] & 0xff);
            touchInfo.m_nCheckSum = (((int) buffer[11] & 0xff) << 24) + (((int) buffer[10] & 0xff) << 16)
                            + (((int) buffer[9] & 0xff) << 8) + ((int) buffer[8] & 0xff);
        }
    }

    private void GetMaxPointNum() {
        // Only byte 1 is set, so byte 2 still holds the VER_GET code that GetVersion left when
        // called from InitTouchInfo. The reply is matched on bytes 0 and 1 only.
        commandBuffer[1] = GET_MAXPOINTNUM;
        int nRetryCount = 0;
        byte[] buffer;
        do {
            UsbUtils.sendData(mConnection, mOut, commandBuffer, commandBuffer.length);
            buffer = UsbUtils.receiveData(mConnection, mIn, COMMAND_LENGTH);
            ByteUtils.logByteArray(buffer);
            if (++nRetryCount > 10) {
                return;
            }
        } while ((buffer != null) && ((buffer[0] != (byte) IRTOUCH_REPORT_ID) || (buffer[1] != GET_MAXPOINTNUM)));
        if (buffer != null) {
            touchInfo.m_nMaxPointNum = (int) buffer[5] & 0xff;
        }
    }

    private void GetProductModel() {
        commandBuffer[1] = (byte) VERSION;
        commandBuffer[2] = MODEL_GET;
        int nRetryCount = 0;
        byte[] buffer;
        do {
            UsbUtils.sendData(mConnection, mOut, commandBuffer, commandBuffer.length);
            buffer = UsbUtils.receiveData(mConnection, mIn, COMMAND_LENGTH);
            ByteUtils.logByteArray(buffer);
            // Unlike GetVersion, a null reply returns at once, so m_strModel keeps its earlier
            // value.
            if ((buffer == null) || (++nRetryCount > 10)) {
                return;
            }
        } while ((buffer[0] != (byte) IRTOUCH_REPORT_ID) || (buffer[1] != (byte) VERSION) || (buffer[2] != (byte) MODEL_GET_RE));
        touchInfo.m_strModel = "";
        // Byte 3 gives the length, and the characters start at byte 5, one per byte: byte 3 = 6
        // reads bytes 5 to 10. A 64-byte reply yields at most 59 characters.
        for (int i = 0; (i < buffer[3]) && (5 + i < buffer.length); i++) {
            touchInfo.m_strModel += String.format("%c", buffer[5 + i]);
        }
        Log.v("Alex", "touchInfo mstr model = " + touchInfo.m_strModel );
    }

    public boolean SetSignalInit() {
        commandBuffer[1] = (byte) NEW_SET;
        commandBuffer[2] = NEW_SET_AGC_INIT;
        UsbUtils.sendData(mConnection, mOut, commandBuffer, commandBuffer.length);
        byte[] buffer = UsbUtils.receiveData(mConnection, mIn, COMMAND_LENGTH);
        ByteUtils.logByteArray(buffer);
        // Success needs a NEW_ANSWER reply carrying NEW_OK_DE, not an echo of NEW_SET.
        if ((buffer != null) && (buffer[0] == (byte) IRTOUCH_REPORT_ID) && (buffer[1] == (byte) NEW_ANSWER) && (buffer[2] == (byte) NEW_OK_DE))
            return true;

        return false;
    }

    // the reset command differs between FC and FB touch types
    public boolean upgrade_resetTouch( boolean isFCTypeTouch) {
    	// TouchThread passes true when the model string starts with FC.
    	if (isFCTypeTouch) {
    		return resetTouchForFCType();
		} else {
			return resetTouchForFBType();
        
        }
    }
    
    private boolean resetTouchForFBType() {
        Log.d("kdoe","resetTouchForFBType");
        commandBuffer[1] = (byte) HW_TEST;
        commandBuffer[2] = HW_RESET;
        // These three bytes stay in the shared buffer for later commands.
        commandBuffer[3] = 1;
        commandBuffer[4] = 0;
        commandBuffer[5] = 1;

        UsbUtils.sendData(mConnection, mOut, commandBuffer, commandBuffer.length);
        byte[] buffer = UsbUtils.receiveData(mConnection, mIn, COMMAND_LENGTH);
        Log.d("kdoe","upgrade_resetTouch ack");
        ByteUtils.logByteArray(buffer);
        if ((buffer != null) && (buffer[0] == (byte) IRTOUCH_REPORT_ID) && (buffer[1] == (byte) NEW_ANSWER) && (buffer[2] == (byte) NEW_OK_DE)) {
            Log.d("kdoe","upgrade_resetTouch true");
            return true;
        }
        Log.d("kdoe","upgrade_resetTouch false");
        return false;
        
	}
    
    public boolean resetTouchForFCType(){
        Log.d("jsmith","resetTouchForFCType");
        // Bytes 3 to 6 are not set here and carry whatever earlier commands left.
        commandBuffer[1] = (byte) 0xaa;
        commandBuffer[2] = 4;
        ByteUtils.logByteArray(commandBuffer);
        UsbUtils.sendData(mConnection, mOut, commandBuffer, commandBuffer.length);
        byte[] buffer = UsbUtils.receiveData(mConnection, mIn, COMMAND_LENGTH);
        ByteUtils.logByteArray(buffer);
        // Success also needs byte 3 of the reply to be 2, a check that the FB path does not make.
        if ((buffer != null) && (buffer[0] == (byte) IRTOUCH_REPORT_ID) && (buffer[1] == (byte) NEW_ANSWER) && (buffer[2] == (byte) NEW_OK_DE_FOR_FC_TYPE)  && (buffer[3] == 2)) {
            Log.d("jsmith","resetTouchForFCType true");
            return true;
        }
        Log.d("jsmith","resetTouchForFCType false");
        return false;
    }
}
