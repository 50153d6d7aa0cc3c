/*
 * Starts the activity in touch mode with no device plugged in and checks where it ends: the
 * connect error, the file paths it keeps, and how the back key behaves while isEnableBackKey is
 * false.
 */
package com.renvivex.hidupgrade;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start screen. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void overlayEndsOnConnectErrorIgnoresBackAndFinishes() throws Exception {
        HidCheckActivity.isEnableBackKey = false;                 // as in a new process
        AppRun run = new AppRun(false, true, "/none/touch.bin", "/none/mcu.bin", "/none/other.md5");
        assertNotNull("the overlay window holds the layout", run.view(R.id.upgarde));

        run.untilResult();
        assertEquals(run.activity.getString(R.string.touch_connect_error), run.text(R.id.info_show_textview));
        // The expected state after the run: the MD5 path reads as empty in touch mode, while the
        // MCU path is kept as passed.
        assertEquals("", run.activity.getMCUMD5FilePath());
        assertEquals("/none/mcu.bin", run.activity.getMCUFilePath());

        // Back returns true, so it is consumed, yet the activity does not finish; only the finish
        // button ends it.
        assertTrue(run.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(run.activity.isFinishing());
        run.view(R.id.finish_button).performClick();
        assertTrue(run.activity.isFinishing());
    }
}
