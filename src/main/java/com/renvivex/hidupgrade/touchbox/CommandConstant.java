/*
 * Holds the shared numeric vocabulary of the touch-device protocol: report IDs, command group
 * codes, sub-command codes with their reply codes, answer codes, bootloader command codes and test
 * limits, plus a log folder and a config file location. As interface fields they are all
 * implicitly public static final, and a class reaches them by name or by implementing the
 * interface. Many values repeat across groups (1 stands for several sub-commands), so a code only
 * has meaning together with the group it is sent under.
 */
package com.renvivex.hidupgrade.touchbox;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;

public interface CommandConstant {
    //model
    int MODEL_GET = 1;
    /**
     * In most request/reply pairs here the reply is the request with bit 0x80 set, e.g.
     * HW_EDGE_GET 0x5 is answered by 0x85.
     */
    int MODEL_GET_RE = 0x81;

    int VER_GET = 0x0;
    int VER_GET_RE = 0x80;

    int HW_RESET = 0x0;
    int HW_SCAN = 0x1;
    int HW_SCAN_RE = 0x81;
    int HW_AGEING = 0x2;
    int HW_LED = 0x3;

    int HW_AGC_SET = 0x4;

    int HW_EDGE_GET = 0x5;
    int HW_EDGE_GET_RE = 0x85;

    int HW_T_GET = 0x6;
    int HW_T_GET_RE = 0x86;

    int NEW_SET_GET = 0x1;
    int NEW_SET_GET_RE = 0x81;

    int NEW_SET_SET = 0x0;

    int NEW_SET_SETRESET = 0x2;
    int NEW_SET_ALLRESET = 0x3;
    int NEW_SET_ADCSET = 0x4;
    int NEW_SET_ADCGET = 0x5;
    int NEW_SET_ADCGET_RE = 0x85;

    int NEW_SET_LIGHTSET = 0x6;
    int NEW_SET_LIGHTGET = 0x7;
    int NEW_SET_LIGHTGET_RE = 0x87;
    int NEW_SET_LIGHTREMOVE = 0x8;

    String FILE_NAME = "touch_data";
    /**
     * A single SimpleDateFormat instance is shared by every user, and that class is not
     * thread-safe, so threads that format at the same time need their own synchronization.
     */
    SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    String LogPath = "TouchTest";
    /**
     * Built once, when the interface is initialized, from the external storage root, the TouchTest
     * folder and touch_test.xml, so a later change of the storage root is not picked up.
     */
    File CONFIG_FILE = new File(Environment.getExternalStorageDirectory().toString() + "/" + LogPath + "/touch_test.xml");

    int HW_TON_SET = 0x8;
    int HW_TON_GET = 0x9;
    int HW_TON_GET_RE = 0x89;

    int DATA_GET_TOTAL = 0;
    int DATA_GET_TOTAL_RE = 0x80;
    int DATA_GET_BUF = 1;
    int DATA_GET_BUF_RE = 0x81;
    int DATA_BACK = 4;
    int DATA_BACK_RE = 0x84;
    int RESUME_GET_TOTAL = 2;
    int RESUME_GET_TOTAL_RE = 0x82;
    int RESUME_GET_BUF = 3;
    int RESUME_GET_BUF_RE = 0x83;
    int DATA_TO_UART = 5;
    int DATA_TO_UART_RE = 0x86;

    public static final int CONFIG_SET_DATA = 0;
    public static final int CONFIG_SET_CHECKSUM = 2;
    public static final int CONFIG_GET_DATA = 1;
    public static final int CONFIG_GET_CHECKSUM = 3;
    public static final int CONFIG_SET_SENDPOLYEN = 4;
    public static final int CONFIG_SET_DATA_RE = 0x80;
    public static final int CONFIG_SET_CHECKSUM_RE = 0x82;
    public static final int CONFIG_GET_DATA_RE = 0x81;
    public static final int CONFIG_GET_CHECKSUM_RE = 0x83;
    public static final int CONFIG_SET_SENDPOLYEN_RE = 0x84;

    public static final int FMT_MOUSE = 1;
    public static final int FMT_TOUCH = 2;
    public static final int FMT_MUL_TOUCH = 3;

    public static final int FMT_SET = 0;
    public static final int FMT_GET = 4;
    public static final int FMT_GET_RE = 0x84;
    public static final int FMT_WIDTH = 5;
    public static final int FMT_WIDTH_EN = 6;
    public static final int FMT_WIDTH_RE = 0x85;

    public static final int FMT_CAL = 2;
    public static final int FMT_CVT = 1;
    public static final int FMT_SMO = 3;
    public static final int FMT_NO = 0xcc;
    public static final int RETEST = 0xa6;
    public static final int RETEST_PULL = 0;
    public static final int RETEST_MA = 1;
    public static final int RETEST_TOUCH = 1;
    public static final int RETEST_INSERT = 1;
    public static final int TOUCH_FORMAT = 0x30;
    public static final int TOUCH_RST = 0x10;
    public static final int HW_TEST = 0xa8;
    /**
     * Given in decimal, unlike the hex codes around them: 252 is 0xFC, and 254 is 0xFE, the same
     * value as NEW_ANSWER.
     */
    public static final int IRTOUCH_REPORT_ID = 252;
    public static final int BL_REPORT_ID = 254;
    public static final int FMT_RE = 0xff;
    public static final int NEW_ANSWER = 0xfe;
    public static final int VERSION = 0xa3;
    public static final int NEW_OK_PC = 1;
    public static final int NEW_FAIL_PC = 2;
    public static final int NEW_UNKNOWN_PC = 3;

    public static final int NEW_SET = 0xa2;
    public static final int DATA = 0xA5;
    public static final int NEW_OK_DE = 0x81;
    public static final int NEW_FAIL_DE = 0x82;
    public static final int NEW_UNKNOWN_DE = 0x83;
    public static final int NEW_OK_DE_FOR_FC_TYPE = 0x84;
    public static final int NEW_VERSION = 0x4400;

    public static final int CONFIG = 0xac;
    public static final int GET_MAXPOINTNUM = 8;

    //通用指标参数
    public static final int ADC_MAX = 800;
    public static final int ADC_MIN = 600;

    public static final int AGC_MAX = 800;
    public static final int AGC_MIN = 0;

    public static final int REVERSE_MAX = 1024;
    public static final int REVERSE_MIN = 0;

    //测试次数
    public static final int TEST_COUNT = 20;

    public static final int CMD_ACK = 0x01;
    public static final int CMD_NACK = 0x02;

    public static final int CMD_VERSION_PAUSE = 0x03;
    public static final int CMD_GET_NEXT_PACKET = 0x04;
    public static final int CMD_FINISH = 0x05;
    public static final int CMD_IAP_ENABLE = 0x06;
    public static final int CMD_DOWNLOAD = 0x07;
    public static final int CMD_VERSION = 0x08;

    public static final int NEW_SET_AGC_INIT = 0x09;

    /**
     * Enum constants live in their own namespace, so ValueType.ADC_MAX is a separate value from
     * the int ADC_MAX above, and a constant's ordinal (0 to 5) matches none of the limit values.
     */
    enum ValueType {
        ADC_MAX,
        ADC_MIN,
        AGC_MAX,
        AGC_MIN,
        REVERSE_MAX,
        REVERSE_MIN,
    }
}
