/*
 * Runs LED signal tests on an infrared touch frame over 64-byte USB HID reports. The constructor
 * hands the endpoints to a TouchAPI and caches its TouchInfo. GetTestStandard then reads the
 * per-axis LED counts and the device limit tables into settings, and it must run before testData.
 * testData polls the device for per-LED readings and keeps their sum, maximum and minimum in three
 * shared arrays. It then calls JudgeResult, which picks a range judge and, for ADC and reverse
 * types, the spread check JudgeUNT; failing judges OR side bits into PANELERROR. The command
 * templates and commandBuffer are static, so every instance shares and overwrites them.
 */
package com.renvivex.hidupgrade.touchbox;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import com.renvivex.hidupgrade.utils.RLog;

import static com.renvivex.hidupgrade.touchbox.CommandConstant.*;

/**
 * 触控屏
 */

public class TouchPanel {

    /**
     * Multiplier applied in testData to each value ByteUtils.parseInt returns for a reply byte, so
     * a reading of 50 is stored as 200 before it is summed and compared with the limits.
     */
    static final int ADC_GAIN = 4;
    static final int AGC_X_GAIN = 8;
    static final int AGC_Y_GAIN = 4;
    /**
     * Capacity of allValue, allMaxValue and allMinValue, with one slot per LED index on a single
     * axis.
     */
    static final int MAX_LED_NUM = 500;
    private static final String TAG = "TouchPanel";
    /**
     * Size of every report sent and received; testData's 55-LED chunks start at reply byte 9, so 9
     * + 55 fills the 64 bytes exactly.
     */
    static final int COMMAND_LENGTH = 64;

    /**
     * Template for reading a block of LED readings; testData fills in the type code, start index
     * and count for each request.
     */
    static byte dataCommand[] = new byte[COMMAND_LENGTH];
    static byte standardCommand[] = new byte[COMMAND_LENGTH];
    /**
     * Byte 5 is rewritten on every enableLaunch call, so the template keeps whatever flag the last
     * call set.
     */
    static byte launchSetCommand[] = new byte[COMMAND_LENGTH];
    static byte launchGetCommand[] = new byte[COMMAND_LENGTH];
    /**
     * Shared scratch report for resetTouch and enableTouch; only byte 0 is fixed, so each sender
     * rewrites bytes 1 to 5 before sending.
     */
    static byte commandBuffer[] = new byte[COMMAND_LENGTH];

    static {
        // In each template byte 0 is the report ID, byte 1 the command group and byte 2 the
        // operation within that group.
        dataCommand[0] = (byte) IRTOUCH_REPORT_ID;
        dataCommand[1] = (byte) DATA;
        dataCommand[2] = DATA_GET_BUF;

        standardCommand[0] = (byte) IRTOUCH_REPORT_ID;
        standardCommand[1] = (byte) HW_TEST;
        standardCommand[2] = HW_T_GET;

        launchSetCommand[0] = (byte) IRTOUCH_REPORT_ID;
        launchSetCommand[1] = (byte) HW_TEST;
        launchSetCommand[2] = HW_TON_SET;

        launchGetCommand[0] = (byte) IRTOUCH_REPORT_ID;
        launchGetCommand[1] = (byte) HW_TEST;
        launchGetCommand[2] = HW_TON_GET;

        commandBuffer[0] = (byte) IRTOUCH_REPORT_ID;
    }
    int mXTotal;
    /**
     * LED counts per axis from TouchAPI, set only when GetTestStandard succeeds; they bound every
     * loop in testData and the judges, and they stay 0 until then.
     */
    int m_nXTotal;
    int m_nYTotal;

    /**
     * Handles device setup and table reads; this class sends its own test and control reports
     * through UsbUtils on the same connection.
     */
    TouchAPI touchApi = new TouchAPI();
    /**
     * Holds the device tables and the limits derived from them; only GetTestStandard fills it, and
     * every judge reads it.
     */
    Settings settings = new Settings();

    /**
     * Per-LED results of the last testData run: allValue holds the sum of scaled readings and then
     * their average, while the other two hold the extreme single readings that JudgeUNT compares.
     */
    int[] allValue = new int[MAX_LED_NUM];
    int[] allMaxValue = new int[MAX_LED_NUM];
    int[] allMinValue = new int[MAX_LED_NUM];

    /**
     * Device info cached at construction; m_nPVN chooses the source of the reverse limits and
     * whether GetRecvLampNo applies an offset.
     */
    TouchInfo touchInfo;

    UsbEndpoint mIn;
    UsbEndpoint mOut;
    UsbDeviceConnection mConnection;

    /**
     * Bit set of failing halves: 1 and 2 for the higher-index and lower-index halves of X, 8 and 4
     * for those of Y, and 3 or 12 for both halves. Judges only OR bits in, so bits from earlier
     * tests remain until the caller clears them.
     */
    public int PANELERROR = 0;

    public TouchPanel(UsbEndpoint mIn, UsbEndpoint mOut, UsbDeviceConnection mConnection) {
        this.mIn = mIn;
        this.mOut = mOut;
        this.mConnection = mConnection;
        // touchApi gets the endpoints before InitTouchInfo runs, and the TouchInfo read right
        // after is kept for the life of the panel.
        touchApi.transferUSBParam(this.mIn, this.mOut, this.mConnection);
        touchApi.InitTouchInfo();
        touchInfo = touchApi.GetTouchInfo();
    }

    public TouchInfo GetTouchInfo(){
        return touchInfo;
    }

    public boolean SetSignalInit() {
        return touchApi.SetSignalInit();
    }

    /**
     * Loads the LED counts and limit tables from the device and derives the working limits in
     * settings.tCurrentValue. If the count read fails it returns false and leaves the totals and
     * settings as they were.
     */
    public boolean GetTestStandard() {
        boolean ret = touchApi.GetTotalLed();
        if (!ret) {
            return false;
        }
        else {
            m_nXTotal = touchApi.GetXTotal();
            m_nYTotal = touchApi.GetYTotal();
            Log.d(TAG, "xtotal=" + m_nXTotal + ";  ytotal=" + m_nYTotal);

            settings.configData = touchApi.GetConfigData();
            // totalTValue holds, for each of T0, T1 and T2 and for each axis, an inclusive LED
            // window and the user limits that the judges read.
            settings.totalTValue = touchApi.GetTotalTValue();
            // The edge zone widths and ratio are set here rather than read from the device: 10
            // LEDs at each end of both axes, with an edge minimum 10 percent below the normal one.
            settings.edgeADCData.XEdgeADCStart = 10;
            settings.edgeADCData.XEdgeADCEnd = 10;
            settings.edgeADCData.YEdgeADCStart = 10;
            settings.edgeADCData.YEdgeADCEnd = 10;
            settings.edgeADCData.EdgeRatio = 10;
            settings.tCurrentValue.uMaxADCValue = settings.totalTValue.t1Value.xValue.TUserData.TMaxADCValue;
            settings.tCurrentValue.uMinADCValue = settings.totalTValue.t1Value.xValue.TUserData.TMinADCValue;
            // Integer arithmetic truncates: a TMinADCValue of 255 gives 255 * 90 / 100 = 229.
            settings.tCurrentValue.uMinEdgeADCValue = settings.totalTValue.t1Value.xValue.TUserData.TMinADCValue * (100 - settings.edgeADCData.EdgeRatio) / 100;
            settings.tCurrentValue.uMaxAngleADCValue = settings.totalTValue.t0Value.xValue.TUserData.TMaxADCValue;
            settings.tCurrentValue.uMinAngleADCValue = settings.totalTValue.t0Value.xValue.TUserData.TMinADCValue;
            settings.tCurrentValue.uMaxUNTValue = settings.totalTValue.t1Value.xValue.TUserData.TMaxUNTValue;

            // The device's reverse limits are used only on firmware at NEW_VERSION or later and
            // only when its maximum is positive; otherwise both come from the constants, so the
            // pair never mixes sources.
            if ((touchInfo.m_nPVN >= NEW_VERSION) && (settings.totalTValue.t1Value.xValue.TUserData.TMaxReverseValue > 0))
            {
                settings.tCurrentValue.uMaxReverseValue = settings.totalTValue.t1Value.xValue.TUserData.TMaxReverseValue;
                settings.tCurrentValue.uMinReverseValue = settings.totalTValue.t1Value.xValue.TUserData.TMinReverseValue;
            }
            else
            {
                settings.tCurrentValue.uMaxReverseValue = getRangeValue(CommandConstant.ValueType.REVERSE_MAX);
                settings.tCurrentValue.uMinReverseValue = getRangeValue(CommandConstant.ValueType.REVERSE_MIN);
            }

            // AGC limits always come from the constants, whatever the firmware version.
            settings.tCurrentValue.uMaxAGCValue = getRangeValue(CommandConstant.ValueType.AGC_MAX);
            settings.tCurrentValue.uMinAGCValue = getRangeValue(CommandConstant.ValueType.AGC_MIN);

            return true;
        }
    }

    /**
     * Fills allValue, allMaxValue and allMinValue for indices 0 to the axis total, then judges
     * them; a missing reply returns false unjudged. m_nXTotal and m_nYTotal come from
     * GetTestStandard, so that must run first. Totals above MAX_LED_NUM overrun the arrays.
     */
    public boolean testData(Type type, Rule rule, boolean notify) {
        // AGC reads take a single pass, so their maximum and minimum equal the value itself and
        // JudgeResult never runs the spread check on them; every other type averages TEST_COUNT
        // passes.
        int testCount;
        if (type.isAGC()) {
            testCount = 1;
        } else {
            testCount = TEST_COUNT;
        }

        RLog.d(TAG, "test begin:" + type);
        int start = 0;   //start from "0"
        // The axis length sets the LED range, and reverse types count toward their axis through
        // isX.
        int end = type.isX() ? m_nXTotal : m_nYTotal;   //geting the len of x,y axis
        RLog.d(TAG, "start:" + start + " end:" + end);
        int nCurValue;
        // Only indices below end are reset. Min starts at 0xffff so the first reading always
        // replaces it.
        for (int k = start; k < end; k++) {
            allValue[k] = 0;
            allMaxValue[k] = 0;
            allMinValue[k] = 0xffff;
        }
        for (int j = 0; j < testCount; j++) {
            // Each request covers 55 LEDs because the reply carries readings in bytes 9 to 63.
            // dataLength only ever shrinks, on the final chunk: with end = 130 the requests cover
            // 0-54, 55-109 and 110-129, with counts 55, 55 and 20.
            int dataLength = 55;
            for (int i = start; i < end; i += 55) {   //test values in every light, k means the position code
                byte[] cmd = ByteUtils.copyByteArray(dataCommand,0,dataCommand.length);
                // Request layout: byte 5 is the Type code from getCode, bytes 6 and 7 are the
                // start LED index from ByteUtils.shortToByte, byte 8 is the LED count and byte 9
                // is zero.
                cmd[5] = type.getCode();
                byte[] data = ByteUtils.shortToByte(i);
                cmd[6] = data[0];
                cmd[7] = data[1];
                if (end - i < dataLength) {
                    dataLength = end - i;
                }
                cmd[8] = (byte)dataLength;
                cmd[9] = 0;
                UsbUtils.sendData(mConnection,mOut,cmd,cmd.length);
                data =  UsbUtils.receiveData(mConnection,mIn,COMMAND_LENGTH);

                // The inner loop always runs up to 55 steps and stops at end, so on the last chunk
                // no slot past the axis is touched.
                for (int k = i; k < i + 55; k++) {
                    if (k >= end) {
                        break;
                    }
                    if (null != data) {
                        // Reply byte k - i + 9 belongs to LED k, and each reading is scaled by 4.
                        nCurValue = (ByteUtils.parseInt(data[k - i + 9]) * ADC_GAIN);
                        // allValue adds up across passes while the maximum and minimum track
                        // single passes; all three are indexed by the absolute LED number k, not
                        // by its position in the chunk.
                        allValue[k] += nCurValue;
                        if (nCurValue > allMaxValue[k]){
                            allMaxValue[k] = nCurValue;
                        }
                        if (nCurValue < allMinValue[k]){
                            allMinValue[k] = nCurValue;
                        }
                    } else {
                        // A missing reply fails the test: its LEDs would read 0, which the AGC and
                        // reverse limits accept.
                        return false;
                    }
                }
            }
        }
        // The average is truncated by integer division; for example, a sum of 1210 over three
        // passes gives 403.
        for (int k = start; k < end; k++) {
            allValue[k] /= testCount;
        }
        return JudgeResult(type,rule,notify);
    }

    /**
     * Routes a finished test to its judge. Reverse and ADC types must pass the range judge before
     * JudgeUNT runs, so a range failure skips the spread check and its PANELERROR bits. AGC types
     * get the range judge only, and the remaining types fall through with bPass still true.
     */
    public boolean JudgeResult(Type type,Rule rule,boolean notify) {
        boolean bPass = true;
        switch (type) {
            case T1_X_ADC_REVERSE:
                RLog.d(TAG, "Test T1_X_ADC_REVERSE:");
                bPass = JudgeT1XADCReverse(type);
                if (bPass) {
                    // Reverse types reach only the default branches of JudgeUNT's switches, so a
                    // spread failure fails the test without setting any PANELERROR bit.
                    bPass = JudgeUNT(0, m_nXTotal, type);
                }
                break;
            case T1_Y_ADC_REVERSE:
                RLog.d(TAG, "Test T1_Y_ADC_REVERSE:");
                bPass = JudgeT1YADCReverse(type);
                if (bPass) {
                    bPass = JudgeUNT(0, m_nYTotal, type);
                }
                break;
            case T0_X_AGC:
                RLog.d(TAG, "Test T0_X_AGC:");
                bPass = JudgeT0XAGC(type);
                break;
            case T0_Y_AGC:
                RLog.d(TAG, "Test T0_Y_AGC:");
                bPass = JudgeT0YAGC(type);
                break;

            case T1_X_AGC:
                RLog.d(TAG, "Test T1_X_AGC:");
                bPass = JudgeT1XAGC(type);
                break;
            case T1_Y_AGC:
                RLog.d(TAG, "Test T1_Y_AGC:");
                bPass = JudgeT1YAGC(type);
                break;

            case T2_X_AGC:
                RLog.d(TAG, "Test T2_X_AGC:");
                bPass = JudgeT2XAGC(type);
                break;
            case T2_Y_AGC:
                RLog.d(TAG, "Test T2_Y_AGC:");
                bPass = JudgeT2YAGC(type);
                break;

            case T0_X_ADC:
                RLog.d(TAG, "Test T0_X_ADC:");
                bPass = JudgeT0XADC(type);
                if (bPass) {
                    bPass = JudgeUNT(0, m_nXTotal, type);
                }
                break;
            case T1_X_ADC:
                RLog.d(TAG, "Test T1_X_ADC:");
                bPass = JudgeT1XADC(type);
                if (bPass) {
                    bPass = JudgeUNT(0, m_nXTotal, type);
                }
                break;
            case T2_X_ADC:
                RLog.d(TAG, "Test T2_X_ADC:");
                bPass = JudgeT2XADC(type);
                if (bPass) {
                    bPass = JudgeUNT(0, m_nXTotal, type);
                }
                break;

            case T0_Y_ADC:
                RLog.d(TAG, "Test T0_Y_ADC:");
                bPass = JudgeT0YADC(type);
                if (bPass) {
                    bPass = JudgeUNT(0, m_nYTotal, type);
                }
                break;
            case T1_Y_ADC:
                RLog.d(TAG, "Test T1_Y_ADC:");
                bPass = JudgeT1YADC(type);
                if (bPass) {
                    bPass = JudgeUNT(0, m_nYTotal, type);
                }
                break;
            case T2_Y_ADC:
                RLog.d(TAG, "Test T2_Y_ADC:");
                bPass = JudgeT2YADC(type);
                if (bPass) {
                    bPass = JudgeUNT(0, m_nYTotal, type);
                }
                break;

            case T0_X_ORG:
                break;
            case T0_Y_ORG:
                break;

            case T1_X_ORG:
                break;
            case T1_Y_ORG:
                break;

            case T2_X_ORG:
                break;
            case T2_Y_ORG:
                break;

            case T0_X_UNT:
                break;
            case T0_Y_UNT:
                break;

            case T1_X_UNT:
                break;
            case T1_Y_UNT:
                break;

            case T2_X_UNT:
                break;
            case T2_Y_UNT:
                break;
        }

        if (bPass) {
            RLog.d(TAG, "PASS");
        } else {
            RLog.d(TAG, "NG");
        }
        return bPass;
    }

    //每条LED最大值与最小值之差超过uMaxUNTValue即记为坏点,
    // 连续坏点过多或坏点总数超过总灯数的1/10则不通过
    public boolean JudgeUNT(int start, int end, Type type) {
        // Only LEDs 0 to end - 1 are scanned; no TValue window applies here.
        int badUNTNum = 0;
        boolean bPass = true;
        // cBadUNTNum tracks the current run of bad LEDs and niceBit counts good LEDs seen since
        // that run, so scattered good LEDs only partly forgive it.
        int cBadUNTNum = 0, niceBit = 0;
        int nUNTValue = 0;
        // sideNum is the run length that fails the axis: end = 300 gives 300 / 100 + 4 = 7.
        int sideNum = end / 100 + 4;

        for (int i = start; i < end; i++) {
            // The spread is the gap between the highest and lowest single pass of one LED over the
            // TEST_COUNT reads.
            nUNTValue = allMaxValue[i] - allMinValue[i];
            if (nUNTValue <= settings.tCurrentValue.uMaxUNTValue) {
                // While a run is open, every odd good LED lowers it by one: after three bad LEDs,
                // good LEDs 1, 3 and 5 take it to 2, 1 and 0. With the run at 0, the next good LED
                // raises niceBit to 6, and the one after resets both counters.
                if ((cBadUNTNum > 0) && (cBadUNTNum < sideNum)) {
                    niceBit++;
                    if (niceBit % 2 == 1)
                        cBadUNTNum--;
                } else if (niceBit != 0) {
                    if (niceBit < 6)
                        niceBit++;
                    else {
                        niceBit = 0;
                        cBadUNTNum = 0;
                    }
                }
            } else {
                badUNTNum++;
                // A bad LED that breaks a good stretch adds 2, so alternating bad and good LEDs
                // still build toward sideNum: bad, good, bad gives 1, then 0 with niceBit 1, then
                // 2.
                if (niceBit != 0) {
                    cBadUNTNum += 2;
                    niceBit = 0;
                } else {
                    cBadUNTNum++;
                }
                // Once the threshold is reached the count never falls again, because with niceBit
                // at 0 a good LED matches neither branch; every later bad LED then applies a side
                // bit again.
                if (cBadUNTNum >= sideNum) {
                    // The LED that reaches the threshold picks the half: an index above end / 2
                    // sets 1 for X or 8 for Y, otherwise 2 or 4.
                    if (i > (end / 2)) {
                        switch (type) {
                            case T0_X_ADC:
                            case T1_X_ADC:
                            case T2_X_ADC:
                                PANELERROR |= 1;
                                break;
                            case T0_Y_ADC:
                            case T1_Y_ADC:
                            case T2_Y_ADC:
                                PANELERROR |= 8;
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (type) {
                            case T0_X_ADC:
                            case T1_X_ADC:
                            case T2_X_ADC:
                                PANELERROR |= 2;
                                break;
                            case T0_Y_ADC:
                            case T1_Y_ADC:
                            case T2_Y_ADC:
                                PANELERROR |= 4;
                                break;
                            default:
                                break;
                        }
                    }

                    bPass = false;
                }
            }
        }
        // Total rule: more than end / 10 + 1 bad LEDs, which is more than 31 for end = 300, sets
        // both bits of the axis.
        if (badUNTNum > (end / 10 + 1)){
            switch (type) {
                case T0_X_ADC:
                case T1_X_ADC:
                case T2_X_ADC:
                    PANELERROR |= 3;
                    break;
                case T0_Y_ADC:
                case T1_Y_ADC:
                case T2_Y_ADC:
                    PANELERROR |= 12;
                    break;
                default:
                    break;
            }
            bPass = false;
        }
        return bPass;
    }

    //超出ADC上下限的LED记为坏点,连续坏点过多或坏点总数超过总灯数的1/10则不通过
    public boolean JudgeT0XADC(Type type) {
        int badUNTNum = 0;
        boolean bPass = true;
        int cBadUNTNum = 0, niceBit = 0;
        int sideNum = m_nXTotal / 100 + 4;
        for (int i = 0; i < m_nXTotal; i++) {
            // LEDs outside the inclusive TValueStart to TValueEnd window are skipped without
            // touching the run counters, so bad LEDs on both sides of a skipped stretch count as
            // one run.
            if ((i < settings.totalTValue.t0Value.xValue.TValueStart) || (i > settings.totalTValue.t0Value.xValue.TValueEnd)) {
                continue;
            }

            // The limits come from T0's own X table and are inclusive at both ends. They are
            // compared against the averaged value, not against single passes.
            if ((allValue[i] <= settings.totalTValue.t0Value.xValue.TUserData.TMaxADCValue) && (allValue[i] >= settings.totalTValue.t0Value.xValue.TUserData.TMinADCValue)) {
                if ((cBadUNTNum > 0) && (cBadUNTNum < sideNum)) {
                    niceBit++;
                    if (niceBit % 2 == 1)
                        cBadUNTNum--;
                } else if (niceBit != 0) {
                    if (niceBit < 6)
                        niceBit++;
                    else {
                        niceBit = 0;
                        cBadUNTNum = 0;
                    }
                }
            } else {
                badUNTNum++;

                RLog.d(TAG, type + "Test the light:" + i + "Fail!!!! The detect value is :" + allValue[i]);
                if (niceBit != 0) {
                    cBadUNTNum += 2;
                    niceBit = 0;
                } else {
                    cBadUNTNum++;
                }
                if (cBadUNTNum >= sideNum) {
                    if (i > (m_nXTotal / 2))
                        PANELERROR |= 1;
                    else
                        PANELERROR |= 2;
                    RLog.d(TAG, type + "cBadUNTNum:" + cBadUNTNum);
                    bPass = false;
                }
            }
        }
        // 3 sets both X bits once the total number of bad LEDs exceeds a tenth of the axis plus
        // one.
        if (badUNTNum > (m_nXTotal / 10 + 1)){
            PANELERROR |= 3;
            bPass = false;
        }
        return bPass;
    }

    /**
     * Applies the JudgeT0XADC rules to the Y axis using T0's Y table, setting bits 8, 4 or 12
     * instead.
     */
    public boolean JudgeT0YADC(Type type) {
        int badUNTNum = 0;
        boolean bPass = true;
        int cBadUNTNum = 0, niceBit = 0;
        int sideNum = m_nYTotal / 100 + 4;
        for (int i = 0; i < m_nYTotal; i++) {
            if ((i < settings.totalTValue.t0Value.yValue.TValueStart) || (i > settings.totalTValue.t0Value.yValue.TValueEnd)) {
                continue;
            }

            if ((allValue[i] <= settings.totalTValue.t0Value.yValue.TUserData.TMaxADCValue) && (allValue[i] >= settings.totalTValue.t0Value.yValue.TUserData.TMinADCValue)) {
                if ((cBadUNTNum > 0) && (cBadUNTNum < sideNum)) {
                    niceBit++;
                    if (niceBit % 2 == 1)
                        cBadUNTNum--;
                } else if (niceBit != 0) {
                    if (niceBit < 6)
                        niceBit++;
                    else {
                        niceBit = 0;
                        cBadUNTNum = 0;
                    }
                }
            } else {
                badUNTNum++;

                Log.d("TouchPanel", type + "Test the light:" + i + "Fail!!!! The detect value is :" + allValue[i]);
                if (niceBit != 0) {
                    cBadUNTNum += 2;
                    niceBit = 0;
                } else {
                    cBadUNTNum++;
                }
                if (cBadUNTNum >= sideNum) {
                    if (i > (m_nYTotal / 2))
                        PANELERROR |= 8;
                    else
                        PANELERROR |= 4;
                    bPass = false;
                }
            }
        }
        if (badUNTNum > (m_nYTotal / 10 + 1)){
            PANELERROR |= 12;
            bPass = false;
        }
        return bPass;
    }

    /**
     * Uses the same run rules as JudgeT0XADC, but takes its limits from settings.tCurrentValue,
     * which GetTestStandard fills, and gives LEDs near either end a lower minimum.
     */
    public boolean JudgeT1XADC(Type type) {
        int badUNTNum = 0;
        boolean bPass = true;
        int cBadUNTNum = 0, niceBit = 0;
        int sideNum = m_nXTotal / 100 + 4;
        for (int i = 0; i < m_nXTotal; i++) {
            if ((i < settings.totalTValue.t1Value.xValue.TValueStart) || (i > settings.totalTValue.t1Value.xValue.TValueEnd)) {
                continue;
            }

            // Strict comparisons put LED 10 and LED m_nXTotal - 10 in the edge zone: with 300
            // LEDs, 11 to 289 use the normal minimum, while 0 to 10 and 290 to 299 use the edge
            // minimum.
            if ((i > settings.edgeADCData.XEdgeADCStart) && (i < (m_nXTotal - settings.edgeADCData.XEdgeADCEnd))) {
                if ((allValue[i] <= settings.tCurrentValue.uMaxADCValue) && (allValue[i] >= settings.tCurrentValue.uMinADCValue)) {
                    if ((cBadUNTNum > 0) && (cBadUNTNum < sideNum)) {
                        niceBit++;
                        if (niceBit % 2 == 1)
                            cBadUNTNum--;
                    } else if (niceBit != 0) {
                        if (niceBit < 6)
                            niceBit++;
                        else {
                            niceBit = 0;
                            cBadUNTNum = 0;
                        }
                    }
                } else {
                    badUNTNum++;
                    RLog.d(TAG, type + "Test the light:" + i + "Fail!!!! The detect value is :" + allValue[i]);
                    if (niceBit != 0) {
                        cBadUNTNum += 2;
                        niceBit = 0;
                    } else {
                        cBadUNTNum++;
                    }
                    if (cBadUNTNum >= sideNum) {
                        if (i > (m_nXTotal / 2))
                            PANELERROR |= 1;
                        else
                            PANELERROR |= 2;
                        bPass = false;
                    }
                }
            } else {
                // Edge LEDs keep the normal maximum and relax only the minimum to
                // uMinEdgeADCValue; their failures feed the same run and total counters.
                if ((allValue[i] <= settings.tCurrentValue.uMaxADCValue) && (allValue[i] >= settings.tCurrentValue.uMinEdgeADCValue)) {
                    if ((cBadUNTNum > 0) && (cBadUNTNum < sideNum)) {
                        niceBit++;
                        if (niceBit % 2 == 1)
                            cBadUNTNum--;
                    } else if (niceBit != 0) {
                        if (niceBit < 6)
                            niceBit++;
                        else {
                            niceBit = 0;
                            cBadUNTNum = 0;
                        }
                    }
                } else {
                    badUNTNum++;

                    if (niceBit != 0) {
                        cBadUNTNum += 2;
                        niceBit = 0;
                    } else {
                        cBadUNTNum++;
                    }
                    if (cBadUNTNum >= sideNum) {
                        if (i > (m_nXTotal / 2))
                            PANELERROR |= 1;
                        else
                            PANELERROR |= 2;
                        bPass = false;
                    }
                    RLog.d(TAG, type + "Test the light:" + i + "Fail!!!! The detect value is :" + allValue[i]);
                }
            }
        }
        if (badUNTNum > (m_nXTotal / 10 + 1)){
            PANELERROR |= 3;
            bPass = false;
        }
        return bPass;
    }

    /**
     * Y counterpart of JudgeT1XADC: it reads the same uMaxADCValue, uMinADCValue and
     * uMinEdgeADCValue but uses the Y window and the Y edge widths.
     */
    public boolean JudgeT1YADC(Type type) {
        int badUNTNum = 0;
        boolean bPass = true;
        int cBadUNTNum = 0, niceBit = 0;
        int sideNum = m_nYTotal / 100 + 4;
        for (int i = 0; i < m_nYTotal; i++) {
            if ((i < settings.totalTValue.t1Value.yValue.TValueStart) || (i > settings.totalTValue.t1Value.yValue.TValueEnd)) {
                continue;
            }

            if ((i > settings.edgeADCData.YEdgeADCStart) && (i < (m_nYTotal - settings.edgeADCData.YEdgeADCEnd))) {
                if ((allValue[i] <= settings.tCurrentValue.uMaxADCValue) && (allValue[i] >= settings.tCurrentValue.uMinADCValue)) {
                    if ((cBadUNTNum > 0) && (cBadUNTNum < sideNum)) {
                        niceBit++;
                        if (niceBit % 2 == 1)
                            cBadUNTNum--;
                    } else if (niceBit != 0) {
                        if (niceBit < 6)
                            niceBit++;
                        else {
                            niceBit = 0;
                            cBadUNTNum = 0;
                        }
                    }
                } else {
                    badUNTNum++;
                    RLog.d(TAG, type + "Test the light:" + i + "Fail!!!! The detect value is :" + allValue[i]);
                    if (niceBit != 0) {
                        cBadUNTNum += 2;
                        niceBit = 0;
                    } else {
                        cBadUNTNum++;
                    }
                    if (cBadUNTNum >= sideNum) {
                        if (i > (m_nYTotal / 2))
                            PANELERROR |= 8;
                        else
                            PANELERROR |= 4;
                        bPass = false;
                    }
                }
            } else {
                if ((allValue[i] <= settings.tCurrentValue.uMaxADCValue) && (allValue[i] >= settings.tCurrentValue.uMinEdgeADCValue)) {
                    if ((cBadUNTNum > 0) && (cBadUNTNum < sideNum)) {
                        niceBit++;
                        if (niceBit % 2 == 1)
                            cBadUNTNum--;
                    } else if (niceBit != 0) {
                        if (niceBit < 6)
                            niceBit++;
                        else {
                            niceBit = 0;
                            cBadUNTNum = 0;
                        }
                    }
                } else {
                    badUNTNum++;

                    if (niceBit != 0) {
                        cBadUNTNum += 2;
                        niceBit = 0;
                    } else {
                        cBadUNTNum++;
                    }
                    if (cBadUNTNum >= sideNum) {
                        if (i > (m_nYTotal / 2))
                            PANELERROR |= 8;
                        else
                            PANELERROR |= 4;
                        bPass = false;
                    }
                    RLog.d(TAG, type + "Test the light:" + i + "Fail!!!! The detect value is :" + allValue[i]);
                }
            }
        }
        if (badUNTNum > (m_nYTotal / 10 + 1)){
            PANELERROR |= 12;
            bPass = false;
        }
        return bPass;
    }

    /**
     * Applies the JudgeT0XADC rules using T2's X window and limits, with no edge zone.
     */
    public boolean JudgeT2XADC(Type type) {
        boolean bPass = true;
        int badUNTNum = 0;
        int cBadUNTNum = 0, niceBit = 0;
        int sideNum = m_nXTotal / 100 + 4;
        for (int i = 0; i < m_nXTotal; i++) {
            if ((i < settings.totalTValue.t2Value.xValue.TValueStart) || (i > settings.totalTValue.t2Value.xValue.TValueEnd)) {
                continue;
            }
            if ((allValue[i] <= settings.totalTValue.t2Value.xValue.TUserData.TMaxADCValue) && (allValue[i] >= settings.totalTValue.t2Value.xValue.TUserData.TMinADCValue)) {
                if ((cBadUNTNum > 0) && (cBadUNTNum < sideNum)) {
                    niceBit++;
                    if (niceBit % 2 == 1)
                        cBadUNTNum--;
                } else if (niceBit != 0) {
                    if (niceBit < 6)
                        niceBit++;
                    else {
                        niceBit = 0;
                        cBadUNTNum = 0;
                    }
                }
            } else {
                badUNTNum++;

                RLog.d(TAG, type + "Test the light:" + i + "Fail!!!! The detect value is :" + allValue[i]);
                if (niceBit != 0) {
                    cBadUNTNum += 2;
                    niceBit = 0;
                } else {
                    cBadUNTNum++;
                }
                if (cBadUNTNum >= sideNum) {
                    if (i > (m_nXTotal / 2))
                        PANELERROR |= 1;
                    else
                        PANELERROR |= 2;
                    bPass = false;
                }
            }
        }
        if (badUNTNum > (m_nXTotal / 10 + 1)){
            PANELERROR |= 3;
            bPass = false;
        }
        return bPass;
    }

    /**
     * Applies the JudgeT0XADC rules using T2's Y window and limits, setting bits 8, 4 or 12.
     */
    public boolean JudgeT2YADC(Type type) {
        boolean bPass = true;
        int badUNTNum = 0;
        int cBadUNTNum = 0, niceBit = 0;
        int sideNum = m_nYTotal / 100 + 4;
        for (int i = 0; i < m_nYTotal; i++) {
            if ((i < settings.totalTValue.t2Value.yValue.TValueStart) || (i > settings.totalTValue.t2Value.yValue.TValueEnd)) {
                continue;
            }
            if ((allValue[i] <= settings.totalTValue.t2Value.yValue.TUserData.TMaxADCValue) && (allValue[i] >= settings.totalTValue.t2Value.yValue.TUserData.TMinADCValue)) {
                if ((cBadUNTNum > 0) && (cBadUNTNum < sideNum)) {
                    niceBit++;
                    if (niceBit % 2 == 1)
                        cBadUNTNum--;
                } else if (niceBit != 0) {
                    if (niceBit < 6)
                        niceBit++;
                    else {
                        niceBit = 0;
                        cBadUNTNum = 0;
                    }
                }
            } else {
                badUNTNum++;

                RLog.d(TAG, type + "Test the light:" + i + "Fail!!!! The detect value is :" + allValue[i]);
                if (niceBit != 0) {
                    cBadUNTNum += 2;
                    niceBit = 0;
                } else {
                    cBadUNTNum++;
                }
                if (cBadUNTNum >= sideNum) {
                    if (i > (m_nYTotal / 2))
                        PANELERROR |= 8;
                    else
                        PANELERROR |= 4;
                    bPass = false;
                }
            }
        }
        if (badUNTNum > (m_nYTotal / 10 + 1)){
            PANELERROR |= 12;
            bPass = false;
        }
        return bPass;
    }

    /**
     * Fails if any LED in the T0 X window lies outside the inclusive AGC limits, with no run
     * counting and no PANELERROR bits; the loop keeps going after a failure, but the result cannot
     * turn back to true.
     */
    public boolean JudgeT0XAGC(Type type) {
        boolean bPass = true;

        for (int i = 0; i < m_nXTotal; i++) {
            if ((i < settings.totalTValue.t0Value.xValue.TValueStart) || (i > settings.totalTValue.t0Value.xValue.TValueEnd)) {
                continue;
            }
            if ((allValue[i] > settings.tCurrentValue.uMaxAGCValue) || (allValue[i] < settings.tCurrentValue.uMinAGCValue)) {
                bPass = false;
            }
        }
        return bPass;
    }

    /**
     * Same AGC rule, applied to the T0 Y window.
     */
    public boolean JudgeT0YAGC(Type type) {
        boolean bPass = true;

        for (int i = 0; i < m_nYTotal; i++) {
            if ((i < settings.totalTValue.t0Value.yValue.TValueStart) || (i > settings.totalTValue.t0Value.yValue.TValueEnd)) {
                continue;
            }
            if ((allValue[i] > settings.tCurrentValue.uMaxAGCValue) || (allValue[i] < settings.tCurrentValue.uMinAGCValue)) {
                bPass = false;
            }
        }
        return bPass;
    }

    /**
     * Same AGC rule, applied to the T1 X window.
     */
    public boolean JudgeT1XAGC(Type type) {
        boolean bPass = true;

        for (int i = 0; i < m_nXTotal; i++) {
            if ((i < settings.totalTValue.t1Value.xValue.TValueStart) || (i > settings.totalTValue.t1Value.xValue.TValueEnd)) {
                continue;
            }

            if ((allValue[i] > settings.tCurrentValue.uMaxAGCValue) || (allValue[i] < settings.tCurrentValue.uMinAGCValue)) {
                bPass = false;
            }
        }
        return bPass;
    }

    /**
     * Same AGC rule, applied to the T1 Y window.
     */
    public boolean JudgeT1YAGC(Type type) {
        boolean bPass = true;

        for (int i = 0; i < m_nYTotal; i++) {
            if ((i < settings.totalTValue.t1Value.yValue.TValueStart) || (i > settings.totalTValue.t1Value.yValue.TValueEnd)) {
                continue;
            }
            if ((allValue[i] > settings.tCurrentValue.uMaxAGCValue) || (allValue[i] < settings.tCurrentValue.uMinAGCValue)) {
                bPass = false;
            }
        }
        return bPass;
    }

    /**
     * Same AGC rule, applied to the T2 X window.
     */
    public boolean JudgeT2XAGC(Type type) {
        boolean bPass = true;

        for (int i = 0; i < m_nXTotal; i++) {
            if ((i < settings.totalTValue.t2Value.xValue.TValueStart) || (i > settings.totalTValue.t2Value.xValue.TValueEnd)) {
                continue;
            }
            if ((allValue[i] > settings.tCurrentValue.uMaxAGCValue) || (allValue[i] < settings.tCurrentValue.uMinAGCValue)) {
                bPass = false;
            }
        }
        return bPass;
    }

    /**
     * Same AGC rule, applied to the T2 Y window.
     */
    public boolean JudgeT2YAGC(Type type) {
        boolean bPass = true;

        for (int i = 0; i < m_nYTotal; i++) {
            if ((i < settings.totalTValue.t2Value.yValue.TValueStart) || (i > settings.totalTValue.t2Value.yValue.TValueEnd)) {
                continue;
            }
            if ((allValue[i] > settings.tCurrentValue.uMaxAGCValue) || (allValue[i] < settings.tCurrentValue.uMinAGCValue)) {
                bPass = false;
            }
        }
        return bPass;
    }


    /**
     * Checks every LED from 0 to the total and ignores the T1 window. The maximum is exclusive, so
     * a value equal to uMaxReverseValue fails, while a value equal to uMinReverseValue passes.
     */
    public boolean JudgeT1XADCReverse(Type type) {

        boolean bPass = true;
        for (int i = 0; i < m_nXTotal; i++) {
            if ((allValue[i] >= settings.tCurrentValue.uMaxReverseValue) || (allValue[i] < settings.tCurrentValue.uMinReverseValue)) {
                bPass = false;
            }
        }
        return bPass;
    }

    /**
     * Y counterpart of JudgeT1XADCReverse, with the same limits and bounds.
     */
    public boolean JudgeT1YADCReverse(Type type) {

        boolean bPass = true;
        for (int i = 0; i < m_nYTotal; i++) {
            if ((allValue[i] >= settings.tCurrentValue.uMaxReverseValue) || (allValue[i] < settings.tCurrentValue.uMinReverseValue)) {
                bPass = false;
            }
        }
        return bPass;
    }

    /**
     * Writes the flag into the shared launchSetCommand and sends it. The call succeeds only when
     * the reply starts with the report ID, NEW_ANSWER and NEW_OK_DE, and a missing reply returns
     * false.
     */
    public boolean enableLaunch(boolean enable){
        launchSetCommand[5] = (byte)(enable ? 0x1:0x0);
        UsbUtils.sendData(mConnection,mOut,launchSetCommand,launchSetCommand.length);
        byte[] data = UsbUtils.receiveData(mConnection,mIn,COMMAND_LENGTH);
        ByteUtils.logByteArray( data);
        return null != data
                && data[0] == (byte) IRTOUCH_REPORT_ID
                && data[1] == (byte) NEW_ANSWER
                && data[2] == (byte) NEW_OK_DE;
    }

    /**
     * Sends the set command with sub-code 0x22 and argument 1, then returns true without reading
     * any reply, so a failed send is not reported here.
     */
    public boolean resetTouch(){

        commandBuffer[1] = (byte) NEW_SET;
        commandBuffer[2] = (byte)0x22;
        commandBuffer[3] = (byte)0x01;
        // Bytes 4 and 5 are cleared because the shared commandBuffer may still hold enableTouch's
        // flag in byte 5.
        commandBuffer[4] = 0x00;
        commandBuffer[5] = 0x00;
        UsbUtils.sendData(mConnection, mOut, commandBuffer, commandBuffer.length);
        return true;
    }

    /**
     * Byte 5 selects the state: 0xff to enable, 0xCC to disable. Success needs the acknowledgement
     * header, TOUCH_FORMAT echoed in byte 5 and zero in byte 6.
     */
    public boolean enableTouch(boolean enable) {
        commandBuffer[1] = TOUCH_FORMAT;
        commandBuffer[2] = 0x00;
        commandBuffer[3] = 0x00;
        commandBuffer[4] = 0x00;
        commandBuffer[5] = enable ? (byte) 0xff : (byte) 0xCC;
        UsbUtils.sendData(mConnection, mOut, commandBuffer,
                commandBuffer.length);
        byte[] data = UsbUtils.receiveData(mConnection, mIn, COMMAND_LENGTH);
        if (null == data) {
            return false;
        }
        return data[0] == (byte) IRTOUCH_REPORT_ID && data[1] == (byte) NEW_ANSWER
                && data[2] == (byte) NEW_OK_DE && data[5] == TOUCH_FORMAT && data[6] == 0x00;
    }


    /**
     * Maps a ValueType to the int constant of the same name: the case labels name the enum
     * constants, while the assigned names resolve to the statically imported values. Any other
     * ValueType yields 0.
     */
    public int getRangeValue(CommandConstant.ValueType type) {
        int val = 0;
        switch (type) {
            case REVERSE_MIN:
                val = REVERSE_MIN;
                break;
            case REVERSE_MAX:
                val = REVERSE_MAX;
                break;
            case ADC_MIN:
                val = ADC_MIN;
                break;
            case ADC_MAX:
                val = ADC_MAX;
                break;
            case AGC_MIN:
                val = AGC_MIN;
                break;
            case AGC_MAX:
                val = AGC_MAX;
                break;
            default:
                break;
        }

        return val;
    }

    /**
     * pLedNo holds LED counts for up to 8 boards in order, and running sums find the 1-based board
     * that holds the 0-based LED nCurLedNo. With counts 40, 40, LED 45 passes 40 and stops at 80,
     * giving board 2; an index past the sum of all 8 gives 0.
     */
    int GetBoardNo(byte[] pLedNo, int nCurLedNo)
    {
        int nBoardNo = 0, temp = 0;

        for (int i = 0; i < 8; i++)
        {
            temp = temp + pLedNo[i];
            if (nCurLedNo + 1 <= temp)
            {
                nBoardNo = i + 1;
                break;
            }
        }

        return nBoardNo;
    }

    /**
     * Same walk as GetBoardNo, but it returns the 1-based position on that board: LED 45 with
     * counts 40, 40 gives 46 - (80 - 40) = 6, and 0 when no board holds it.
     */
    int GetBoardLampNo(byte[] pLedNo, int nCurLedNo)
    {
        int nBoardLedNo = 0, temp = 0;
        for (int i = 0; i < 8; i++)
        {
            temp = temp + pLedNo[i];
            if (nCurLedNo + 1 <= temp)
            {
                nBoardLedNo = nCurLedNo + 1 - (temp - pLedNo[i]);
                break;
            }
        }
        return nBoardLedNo;
    }

    //计算接收LED灯编号使用方法，主要实现计算获取到的电压差值所对应的的实际灯编号
    int GetRecvLampNo(Type type, int transferNo)
    {
        int recvNo = 0;
        int interval = 0,ret = transferNo + 1;
        if (type.isX())
        {
            // PVN values from 0x5000 to 0x5FFF get no offset; otherwise X types shift by a quarter
            // of the Y total and Y types by a sixth of the X total.
            if ((touchInfo.m_nPVN >= 0x5000) && (touchInfo.m_nPVN <= 0x5fff))
            {
                interval = 0;
            }
            else
            {
                interval = m_nYTotal / 4;
            }

        }
        else
        {
            if ((touchInfo.m_nPVN >= 0x5000) && (touchInfo.m_nPVN <= 0x5FFF))
            {
                interval = 0;
            }
            else
            {
                interval = m_nXTotal / 6;
            }
        }

        // T0 adds the offset, T1 keeps the number and T2 subtracts it. For an X type with 200 Y
        // LEDs and transferNo 100, that gives 150, 100 or 50. The result is not clamped, so it can
        // fall below 0 or past the axis.
        if (type.isT0())
        {
            recvNo = transferNo + interval;
        }
        else if (type.isT1())
        {
            recvNo = transferNo;
        }
        else if (type.isT2())
        {
            recvNo = transferNo - interval;
        }

        return recvNo;
    }

    enum Rule{
        factory,
        customer
    }

    /**
     * A constant's declaration order is its code from getCode, so inserting or reordering
     * constants changes what testData sends.
     */
    enum Type{
        T0_X_ADC,
        T0_Y_ADC,
        T1_X_ADC,
        T1_Y_ADC,
        T2_X_ADC,
        T2_Y_ADC,
        T0_X_ORG,
        T0_Y_ORG,
        T1_X_ORG,
        T1_Y_ORG,
        T2_X_ORG,
        T2_Y_ORG,
        T0_X_AGC,
        T0_Y_AGC,
        T1_X_AGC,
        T1_Y_AGC,
        T2_X_AGC,
        T2_Y_AGC,
        T0_X_UNT,
        T0_Y_UNT,
        T1_X_UNT,
        T1_Y_UNT,
        T2_X_UNT,
        T2_Y_UNT,
        T1_X_ADC_REVERSE,
        T1_Y_ADC_REVERSE;

        /**
         * Reverse types map to codes 2 and 3, the ordinals of T1_X_ADC and T1_Y_ADC; for
         * T1_Y_ADC_REVERSE that is 25 - 24 + 2 = 3.
         */
        public byte getCode(){
            if(isREVERSE())
                return (byte)(ordinal() - T1_X_ADC_REVERSE.ordinal() + 2);
            else
                return (byte)ordinal();
        }

        public boolean isREVERSE() {
            switch (this) {
                case T1_X_ADC_REVERSE:
                case T1_Y_ADC_REVERSE:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * AGC types take a single reading pass in testData and skip JudgeUNT.
         */
        public boolean isAGC() {
            switch (this) {
                case T0_X_AGC:
                case T0_Y_AGC:
                case T1_X_AGC:
                case T1_Y_AGC:
                case T2_X_AGC:
                case T2_Y_AGC:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * The X reverse type is included, so it reads m_nXTotal LEDs; every other type, the Y
         * reverse type among them, is treated as Y.
         */
        public boolean isX() {
            switch (this) {
                case T1_X_ADC_REVERSE:
                case T0_X_AGC:
                case T1_X_AGC:
                case T2_X_AGC:
                case T0_X_ADC:
                case T1_X_ADC:
                case T2_X_ADC:
                case T0_X_ORG:
                case T1_X_ORG:
                case T2_X_ORG:
                case T0_X_UNT:
                case T1_X_UNT:
                case T2_X_UNT:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Covers only the six plain ADC types; AGC, reverse, ORG and UNT types are excluded.
         */
        public boolean isADC() {
            switch (this) {

                case T0_X_ADC:
                case T1_X_ADC:
                case T2_X_ADC:

                case T0_Y_ADC:
                case T1_Y_ADC:
                case T2_Y_ADC:

                    return true;
                default:
                    return false;
            }
        }

        /**
         * isT0, isT1 and isT2 together cover every constant exactly once, with both reverse types
         * in T1, so GetRecvLampNo always takes one of its three branches.
         */
        public boolean isT0() {
            switch (this) {
                case T0_X_AGC:
                case T0_Y_AGC:
                case T0_X_ADC:
                case T0_X_ORG:
                case T0_X_UNT:
                case T0_Y_ADC:
                case T0_Y_ORG:
                case T0_Y_UNT:
                    return true;
                default:
                    return false;
            }
        }

        public boolean isT1() {
            switch (this) {
                case T1_X_ADC_REVERSE:
                case T1_Y_ADC_REVERSE:
                case T1_X_AGC:
                case T1_Y_AGC:
                case T1_X_ADC:
                case T1_X_ORG:
                case T1_X_UNT:
                case T1_Y_ADC:
                case T1_Y_ORG:
                case T1_Y_UNT:
                    return true;
                default:
                    return false;
            }
        }

        public boolean isT2() {
            switch (this) {

                case T2_X_AGC:
                case T2_Y_AGC:
                case T2_X_ADC:
                case T2_X_ORG:
                case T2_X_UNT:
                case T2_Y_ADC:
                case T2_Y_ORG:
                case T2_Y_UNT:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * configData and totalTValue stay null until GetTestStandard succeeds; the two nested objects
     * exist from construction.
     */
    public class Settings {
        TouchAPI.CONFIG_DATA configData;
        TouchAPI.TOTAL_T_VALUE totalTValue;
        EDGE_ADC_DATA edgeADCData = new EDGE_ADC_DATA();
        T_LOCALE_VALUE tCurrentValue = new T_LOCALE_VALUE();


    }

    /**
     * Edge zone widths in LEDs, plus the percentage by which the edge minimum is lowered;
     * GetTestStandard sets all of them to 10.
     */
    public class EDGE_ADC_DATA{
        int XEdgeADCStart;
        int XEdgeADCEnd;
        int YEdgeADCStart;
        int YEdgeADCEnd;
        int EdgeRatio;
    }

    /**
     * Working limits derived in GetTestStandard. ADC and UNT values come from T1's X table, AGC
     * values always from constants, and reverse values from the device or from constants depending
     * on firmware.
     */
    public class T_LOCALE_VALUE{
        int uMinADCValue;// current min value
        int uMaxADCValue;// current max value
        int uMinEdgeADCValue;
        int uMaxAngleADCValue;
        int uMinAngleADCValue;
        int uMaxUNTValue;
        int uNextStep;
        int uMinAGCValue;
        int uMaxAGCValue;
        int uAGCDeltaValue;
        int uMinReverseValue;
        int uMaxReverseValue;
    }
}
