/*
 * Tests the touch panel LED checks by opening a simulated touch box as the app does and reading
 * its test limits. Then it judges LED tables that the box returns, or arrays filled in directly.
 * The box reports limits adcMax 800, adcMin 600 and untMax 60 unless a test changes them, so LED
 * levels of 700 pass. Each TouchPanel keeps its own PANELERROR and value arrays, which judgeUnt
 * clears before each call.
 */
package com.renvivex.hidupgrade.touchbox;

import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.renvivex.hidupgrade.touchbox.TouchPanel.Rule;
import com.renvivex.hidupgrade.touchbox.TouchPanel.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.HidBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The touch panel LED test on the stand-in touch box, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class TouchPanelTest {

    /**
     * X LEDs total xTotal at the given level; the Y axis has 120 LEDs at 700. The box sends each
     * level as level / 4 in one byte.
     */
    private static HidBox box(int xTotal, int level) {
        HidBox box = new HidBox(0x05);
        box.xLeds = new int[xTotal];
        box.yLeds = new int[120];
        Arrays.fill(box.xLeds, level);
        Arrays.fill(box.yLeds, 700);
        return box;
    }

    /** Opens the box as the app does and reads its test standard. */
    private static TouchPanel panel(HidBox box) {
        box.attach();
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // Permission is granted directly, so no prompt is involved.
        usbManager.grantPermission(box.device());
        UsbUtils.setUsbManager(usbManager);
        UsbInterface hid = UsbUtils.getInterface(box.device());
        TouchPanel panel = new TouchPanel(UsbUtils.getInEndpoint(hid), UsbUtils.getOutEndpoint(hid), UsbUtils.openDevice(box.device()));
        // Reading the test limits must succeed before any judgement.
        assertTrue(panel.GetTestStandard());
        return panel;
    }

    @Test
    public void ledTestPassesAGoodPanelFlagsTheRightHalfOfADeadRunAndFailsASilentOne() {
        HidBox goodBox = box(200, 700);
        TouchPanel good = panel(goodBox);
        assertEquals(0x4410, good.GetTouchInfo().m_nPVN);
        assertTrue(good.testData(Type.T1_X_ADC, Rule.factory, false));
        assertTrue(good.testData(Type.T1_Y_ADC, Rule.factory, false));
        assertTrue(good.testData(Type.T0_X_AGC, Rule.factory, false));
        assertEquals(0, good.PANELERROR);
        assertTrue(good.enableLaunch(true));
        assertTrue(good.enableTouch(true));
        assertTrue(good.SetSignalInit());
        assertTrue(good.resetTouch());

        HidBox dead = box(200, 700);
        // A run of ten dead LEDs, 150 to 159, on the right half of 200.
        Arrays.fill(dead.xLeds, 150, 160, 0);
        TouchPanel bad = panel(dead);
        assertFalse(bad.testData(Type.T1_X_ADC, Rule.factory, false));
        // Expected: code 1 marks this run at 150, where judgeUnt gives 2 for a run at 10.
        assertEquals(1, bad.PANELERROR);

        goodBox.silent = true;                                    // its LEDs would read 0, inside these limits
        assertFalse(good.testData(Type.T0_X_AGC, Rule.factory, false));
        // With no answer, both a T0 test and a reverse test fail instead of reading zero levels.
        assertFalse(good.testData(Type.T1_X_ADC_REVERSE, Rule.factory, false));
    }

    /** Sets LEDs first..first+count-1, every step-th, to a spread of 100 (the limit is 60) and judges. */
    private static int judgeUnt(TouchPanel panel, int first, int count, int step) {
        // Clears both arrays, so the spread is 0 everywhere except at the LEDs set below.
        Arrays.fill(panel.allMaxValue, 0);
        Arrays.fill(panel.allMinValue, 0);
        for (int i = 0; i < count; i++) {
            panel.allMaxValue[first + i * step] = 100;
        }
        panel.PANELERROR = 0;
        // Returns -1 on a pass, otherwise the PANELERROR code the judgement left.
        return panel.JudgeUNT(0, 200, Type.T1_X_ADC) ? -1 : panel.PANELERROR;
    }

    @Test
    public void judgeUntFailsARunOfEndOver100Plus4OrMoreThanEndOver10Plus1() {
        TouchPanel panel = panel(box(200, 700));
        // With end 200, 200 / 100 + 4 = 6: a run of 5 passes and a run of 6 fails.
        assertEquals(-1, judgeUnt(panel, 150, 5, 1));
        assertEquals(1, judgeUnt(panel, 150, 6, 1));
        assertEquals(2, judgeUnt(panel, 10, 6, 1));
        // Every 9th LED makes no run, so only the count matters: 200 / 10 + 1 = 21 passes and 22
        // fails with code 3.
        assertEquals(-1, judgeUnt(panel, 0, 21, 9));
        assertEquals(3, judgeUnt(panel, 0, 22, 9));
    }

    @Test
    public void t1JudgesGiveTheEdgeZoneALowerMinimum() {
        HidBox edge = box(200, 700);
        // The edge minimum works out to 540, so 560 passes on LEDs 0 to 5. The same 560 on LEDs 50
        // to 55 is below the 600 minimum and fails.
        Arrays.fill(edge.xLeds, 0, 6, 560);                       // the edge minimum is 600 * 90 / 100
        assertTrue(panel(edge).testData(Type.T1_X_ADC, Rule.factory, false));
        HidBox inner = box(200, 700);
        Arrays.fill(inner.xLeds, 50, 56, 560);
        assertFalse(panel(inner).testData(Type.T1_X_ADC, Rule.factory, false));
    }

    @Test
    public void reverseLimitsComeFromTheDeviceOnlyFromPvn4400WithAPositiveMaximum() {
        HidBox limited = box(200, 700);
        limited.reverseMax = 500;
        // Levels of 700 exceed the reported maximum of 500 at PVN 0x4410, so the test fails; at
        // PVN 0x4300 the same limit is ignored, and a maximum of 0 sets no limit.
        assertFalse(panel(limited).testData(Type.T1_X_ADC_REVERSE, Rule.factory, false));
        HidBox old = box(200, 700);
        old.reverseMax = 500;
        old.pvn = 0x4300;
        assertTrue(panel(old).testData(Type.T1_X_ADC_REVERSE, Rule.factory, false));
        HidBox none = box(200, 700);
        assertTrue(panel(none).testData(Type.T1_X_ADC_REVERSE, Rule.factory, false));
    }

    @Test
    public void lampGroupsSplitTheLedTotalBy64() {
        // The expected groups add up to the total: 195 = 64 + 64 + 67, 200 = 64 + 64 + 32 + 40,
        // and 158 = 64 + 64 + 30, with the groups past the total staying 64.
        assertArrayEquals(new byte[]{64, 64, 67, 64, 64, 64, 64, 64}, panel(box(195, 700)).settings.configData.XLampNo);
        assertArrayEquals(new byte[]{64, 64, 32, 40, 64, 64, 64, 64}, panel(box(200, 700)).settings.configData.XLampNo);
        assertArrayEquals(new byte[]{64, 64, 30, 64, 64, 64, 64, 64}, panel(box(158, 700)).settings.configData.XLampNo);
    }

    @Test
    public void reverseTypesAskForTheT1AdcCodesAndByteUtilsReadsBothOrders() {
        // Code 2 is even and code 3 is odd, so the box serves X and Y levels for the two reverse
        // types.
        assertEquals(2, Type.T1_X_ADC_REVERSE.getCode());
        assertEquals(3, Type.T1_Y_ADC_REVERSE.getCode());
        assertEquals(5, Type.T2_Y_ADC.getCode());
        // parseInt reads low byte first, parseIntBig high byte first, and a single byte is read
        // unsigned.
        assertEquals(0x0201, ByteUtils.parseInt(new byte[]{1, 2}));
        assertEquals(0x0102, ByteUtils.parseIntBig(new byte[]{1, 2}));
        assertEquals(255, ByteUtils.parseInt((byte) 0xff));
    }
}
