/*
 * Converts between raw bytes from the touch device's USB reports and Java ints, and checks, sums
 * and logs ranges of bytes. Every per-element helper reads a byte through parseInt(byte), so each
 * byte counts as an unsigned value from 0 to 255, and the class keeps no state beyond its log tag.
 */
package com.renvivex.hidupgrade.touchbox;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtils {

    private static final String TAG = "ByteUtils";

    /**
     * Pads arr on the left with zero bytes up to four and reads the result big-endian, so arr must
     * hold at most four bytes; {0x01, 0x02} becomes 0x00000102 = 258.
     */
    public static int parseIntBig(byte[] arr) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        int gap = 4 - arr.length;
        for (int i = 0; i < gap; i++) {
            byteBuffer.put((byte) 0);
        }
        byteBuffer.put(arr);
        byteBuffer.flip();
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        return byteBuffer.asIntBuffer().get();
    }

    /**
     * Same padding rule, but the zeros go after arr and the read is little-endian, so {0x01, 0x02}
     * becomes 0x0201 = 513.
     */
    public static int parseInt(byte[] arr) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        int gap = 4 - arr.length;
        byteBuffer.put(arr);
        for (int i = 0; i < gap; i++) {
            byteBuffer.put((byte) 0);
        }
        byteBuffer.flip();
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.asIntBuffer().get();
    }

    /**
     * The byte lands in the lowest position of a little-endian int, so the result is unsigned:
     * 0xFF gives 255, not -1.
     */
    public static int parseInt(byte src) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        int gap = 4 - 1;
        byteBuffer.put(src);
        for (int i = 0; i < gap; i++) {
            byteBuffer.put((byte) 0);
        }
        byteBuffer.flip();
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.asIntBuffer().get();
    }

    public static byte[] copyByteArray(byte[] src, int pos, int length) {
        byte[] dst = new byte[length];
        for (int i = 0; i < length; i++) {
            dst[i] = src[pos + i];
        }
        return dst;
    }

    /**
     * Keeps only the two low bytes of res, in little-endian order, so 0x1234 gives {0x34, 0x12}
     * and any higher bits are dropped.
     */
    public static byte[] shortToByte(int res) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(res);
        byte[] buff = new byte[2];
        for (int i = 0; i < buff.length; i++) {
            buff[i] = byteBuffer.array()[i];
        }
        return buff;
    }

    /**
     * Returns false for a null buffer and true for an empty range; otherwise it stops at the first
     * unsigned byte outside min..max, and note that max comes before min in the parameters.
     */
    public static boolean checkByteArray(byte[] buff, int off, int len, int max, int min) {
        boolean inRange = false;
        if (buff != null) {
            inRange = true;
            for (int i = off; i < off + len; i++) {
                int res = ByteUtils.parseInt(buff[i]);
                if (res > max || res < min) {
                    inRange = false;
                    Log.d(TAG, "check error:" + res);
                    break;
                }
            }
        }
        return inRange;
    }

    public static int sumByteArray(byte[] buff, int off, int len) {
        int sum = 0;
        if (buff != null) {
            for (int i = off; i < off + len; i++) {
                sum += ByteUtils.parseInt(buff[i]);
            }
        }
        return sum;
    }

    /**
     * Writes each unsigned byte in decimal followed by a space and stops at the first IOException;
     * the writer is neither flushed nor closed here, so the caller owns it.
     */
    public static void LogByteArray(byte[] buff, int off, int len, FileWriter fs) {
        if (buff != null) {
            for (int i = off; i < off + len; i++) {
                try {
                    fs.write(String.valueOf(ByteUtils.parseInt(buff[i])));
                    fs.write(" ");
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    public static void logByteArray(byte[] buff) {
        if (buff != null) {
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : buff) {
                // With %x a negative byte prints in its unsigned two's-complement form, so -1
                // appears as ff.
                stringBuilder.append(String.format("%x ", b));
            }
            Log.d(TAG, stringBuilder.toString());
        }
    }

    public static void logInt(int buff) {
        Log.d(TAG, String.format("%x ", buff));
    }
}
