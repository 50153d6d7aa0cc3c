/*
 * Runs whole upgrade jobs through HidCheckActivity against simulated HidBox devices, with the
 * permission prompt answered by ShadowUsbPrompt. A test plugs in boxes and starts an AppRun with
 * the mode flags and file paths as extras. It drives the main looper until the screen or the
 * activity reaches an end, then checks the info text, the result handed back and the bytes the
 * bootloader box received. A box that resets attaches again as a new BOOT_PID box, so download
 * checks find that box by PID. Static state in ShadowUsbPrompt, HidUpgrade and UpgradeThread
 * outlives a test, so tests set it where they depend on it.
 */
package com.renvivex.hidupgrade;

import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import com.renvivex.hidupgrade.items.HidUpgrade;
import com.renvivex.hidupgrade.touchbox.UpgradeThread;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import standin.HidBox;
import standin.Start;
import standin.ShadowUsbPrompt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device search, upgrades and the retry watchdog through the activity, with the stand-in device and permission prompt. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobsTest {
    /**
     * Gives each test a fresh directory, so firmware and MD5 files never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One array shared by reference: box() hands it to each HidBox and firmware() fills it in
     * place, so a box made before firmware() is called still downloads the same bytes.
     */
    private final byte[] image = new byte[1000];

    /**
     * The prompt's answer and request count are static, so every test starts from granting and
     * zero.
     */
    @Before
    public void grantingPrompt() {
        ShadowUsbPrompt.answer = ShadowUsbPrompt.Answer.GRANT;
        ShadowUsbPrompt.requests = 0;
    }

    private String firmware() throws Exception {
        // Seed 7 gives the same bytes on each run; 1000 bytes are 15 full packets of 64 plus 40
        // bytes.
        new Random(7).nextBytes(image);
        // newFile refuses a name that already exists, so firmware() can be called only once per
        // test.
        return Files.write(folder.newFile("fw.bin").toPath(), image).toString();
    }

    private HidBox box(int pid, String model) {
        // The vendor id stays at 8183 unless a test sets it.
        HidBox box = new HidBox(pid);
        box.model = model;
        box.image = image;
        return box;
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The result returned: the activity result's extra and the broadcast, which must agree. */
    private int result(AppRun run, boolean mcu) throws Exception {
        // The result is read only once the activity is finishing, after it has set its result and
        // sent the broadcast.
        run.until(run.activity::isFinishing);
        assertEquals(1, shadowOf(run.activity).getResultCode());
        Intent broadcast = null;
        // Keeps the last RESULT broadcast, since a test that starts several runs collects one
        // broadcast from each.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.renvivex.hidupgrade.RESULT".equals(sent.getAction())) {
                broadcast = sent;
            }
        }
        // Each default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(mcu, broadcast.getBooleanExtra("MCU", !mcu));
        assertEquals(!mcu, broadcast.getBooleanExtra("TOUCH", mcu));
        int result = shadowOf(run.activity).getResultIntent().getIntExtra("result", 0);
        assertEquals(result, broadcast.getIntExtra("result", 0));
        return result;
    }

    private byte[] downloaded() {
        // A reset attaches a new BOOT_PID box each time, so the most recent one holds this run's
        // download.
        return HidBox.attached(HidBox.BOOT_PID).received();
    }

    /** Waits, the clock stopped, for the upgrade's run to end; a minute on, no watchdog is left. */
    private static void noWatchdogLeft() throws InterruptedException {
        // Polls for up to 500 × 10 ms = 5 s until the state reads 2, then goes on without failing.
        for (int i = 0; i < 500 && HidUpgrade.mUpgradeState != 2; i++) {
            Thread.sleep(10);
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Running a minute of looper time executes every task due in it; a next scheduled time of
        // zero then means nothing is left queued.
        looper.idleFor(Duration.ofSeconds(60));
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
    }

    // device search
    @Test
    public void promptLeftOpenKeepsCheckingAndRecheckAsksAgain() throws Exception {
        // With the prompt left open, permission never arrives, so the search can never get past
        // checking.
        ShadowUsbPrompt.answer = ShadowUsbPrompt.Answer.OPEN;
        box(0x05, "FC-6500").attach();
        AppRun run = new AppRun(false, true, firmware(), null, "");
        // Ten seconds of looper time pass with a single request, and the recheck click makes the
        // second one at once, without running the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(string(R.string.checking), run.text(R.id.info_show_textview));
        assertEquals(1, ShadowUsbPrompt.requests);

        run.view(R.id.recheck_button).performClick();
        assertEquals(2, ShadowUsbPrompt.requests);
    }

    @Test
    public void searchTakesTheDevicesOfItsModeOnly() throws Exception {
        // Each row is {vendor id, product id, permission requests expected}. In touch mode the
        // test expects requests for 8183 with 0x1E, 0x0F20 or the bootloader, but not for 0x1F,
        // 0x0F13 or vendor 8184. In MCU mode it expects them only for the MCU and the bootloader.
        int[][] touchMode = {{8183, 0x1E, 1}, {8183, 0x1F, 0}, {8183, 0x0F20, 1}, {8184, 0x0F20, 0},
                {8183, 0x0F13, 0}, {8183, 0xF0FE, 1}};
        int[][] mcuMode = {{8183, 0x0F13, 1}, {8183, 0x05, 0}, {8183, 0x0F20, 0}, {8183, 0xF0FE, 1}};
        ShadowUsbPrompt.answer = ShadowUsbPrompt.Answer.OPEN;
        for (int[][] cases : new int[][][]{touchMode, mcuMode}) {
            for (int[] c : cases) {
                HidBox box = box(c[1], "FC-6500");
                box.vendorId = c[0];
                box.attach();
                int before = ShadowUsbPrompt.requests;
                // The mode is picked by comparing the array references, so touchMode turns on
                // TOUCH and mcuMode turns on MCU.
                AppRun run = new AppRun(cases == mcuMode, cases == touchMode, "/none", "/none", "");
                assertEquals(Arrays.toString(c), c[2], ShadowUsbPrompt.requests - before);
                // Unplugs the box before the next row, so each search sees only one device.
                run.close(box);
            }
        }
    }

    @Test
    public void refusedPermissionShowsTheConnectErrorWithTheBlHintInMcuModeOnly() throws Exception {
        ShadowUsbPrompt.answer = ShadowUsbPrompt.Answer.REFUSE;
        // Expected: this status adds upgrade_error_hint to the connect error in MCU mode, while
        // the touch run below shows the plain connect error even though the status stays the same.
        UpgradeThread.lastStatus = "发送BL";                   // left by a download that stopped after the BL query
        HidBox mcu = box(HidBox.MCU_PID, "").attach();
        AppRun run = new AppRun(true, false, null, firmware(), "").untilResult();
        assertEquals(string(R.string.touch_connect_error) + string(R.string.upgrade_error_hint), run.text(R.id.info_show_textview));
        // The MCU box leaves the list before the touch box is plugged in.
        run.close(mcu);

        box(0x05, "FC-6500").attach();
        run = new AppRun(false, true, "/none", null, "").untilResult();
        assertEquals(string(R.string.touch_connect_error), run.text(R.id.info_show_textview));
    }

    // touch box upgrade
    @Test
    public void touchBoxUpgradeShowsItsInfoDownloadsAndReturnsPass() throws Exception {
        box(0x05, "FC-6500").attach();
        AppRun run = new AppRun(false, true, firmware(), null, "").untilResult();
        assertEquals(string(R.string.pass), run.text(R.id.info_show_textview));
        // The bar max is 1000 / 64 = 15 by integer division, though 16 packets are sent.
        assertEquals(1000 / 64, ((ProgressBar) run.view(R.id.upgarde)).getMax());
        assertEquals(5, result(run, false));
        assertTrue(run.touchTexts.toString(), run.touchTexts.contains(
                "VID：0x1ff7\nPID：0x5\nPVN：0x4410\n校验和：0x12345678\n最大支持点数：10\n型号：FC-6500"));
        // bootVersion 0x020105 is expected to read 1.5.2. The checksum is the new bootloader box's
        // default, and the MD5 reads MISS in touch mode.
        assertTrue(run.touchTexts.contains("Type: TOUCH\nBootloaderVersion：1.5.2\nCheckSum:0x12345678 MD5:MISS"));
        // 16 packets of 64 bytes: the last one holds the file's last 40 bytes, then zeros
        assertArrayEquals(Arrays.copyOf(image, 16 * 64), downloaded());
        // After a pass, no retry task may remain on the looper.
        noWatchdogLeft();
    }

    @Test
    public void bootloaderNackNewAnswerAndUnknownCodeMidDownload() throws Exception {
        String firmware = firmware();
        // NACK: that packet is sent again, once; NEW_ANSWER: the host answers fe aa 02 and goes on;
        // ACK, unhandled: the download fails and the watchdog restarts it
        for (int[] c : new int[][]{{0x02, 1}, {0xfe, 1}, {0x01, 2}}) {
            HidBox box = box(0x05, "FC-6500");
            // The odd answer goes to packet 3, the fourth, and only in the first download.
            box.oddAt = 3;
            box.oddCode = c[0];
            box.attach();
            AppRun run = new AppRun(false, true, firmware, null, "");
            assertEquals(5, result(run, false));
            // A watchdog restart reuses the bootloader box, so the second download is counted on
            // the same box.
            HidBox boot = HidBox.attached(HidBox.BOOT_PID);
            assertEquals(c[1], boot.downloads());
            // In all three rows the bytes match: a restarted download clears the buffer first, and
            // the NACKed packet is only stored when it is sent again.
            assertArrayEquals(Arrays.copyOf(image, 16 * 64), boot.received());
            noWatchdogLeft();
            // The touch box already left the list at its reset, so unplugging the bootloader is
            // enough.
            run.close(boot);
        }
    }

    @Test
    public void firmwareOver2MiBGetsItsWholePacketCountAsBarMax() throws Exception {
        // 2,200,000 bytes is over 2 MiB (2,097,152), and 2,200,000 / 64 = 34,375 packets exactly.
        String firmware = Files.write(folder.newFile("big.bin").toPath(), new byte[2200000]).toString();
        HidBox box = box(0x05, "FC-6500");
        // The bootloader answers the version query but no packet, so the test stops waiting as
        // soon as the bootloader info is shown and never waits for the download.
        box.silentAfter = 0;
        box.attach();
        AppRun run = new AppRun(false, true, firmware, null, "");
        run.until(() -> run.touchTexts.stream().anyMatch(text -> text.startsWith("Type: TOUCH")));
        assertEquals(2200000 / 64, ((ProgressBar) run.view(R.id.upgarde)).getMax());
    }

    @Test
    public void fbModelGetsTheFbReset() throws Exception {
        // The box resets only on the command for a non-FC model, so a pass shows that the app sent
        // that reset for an FB model.
        box(0x0F20, "FB-8200").attach();
        AppRun run = new AppRun(false, true, firmware(), null, "");
        assertEquals(5, result(run, false));
        assertArrayEquals(Arrays.copyOf(image, 16 * 64), downloaded());
    }

    @Test
    public void missingFirmwareShowsNoBinAndReturns9() throws Exception {
        box(0x05, "FC-6500").attach();
        // The path points at a file never created in the folder.
        AppRun run = new AppRun(false, true, folder.getRoot() + "/none.bin", null, "").untilResult();
        assertEquals(string(R.string.no_bin), run.text(R.id.info_show_textview));
        assertEquals(9, result(run, false));
    }

    // MCU upgrade
    @Test
    public void mcuUpgradeChecksTheMd5AndReturnsPass() throws Exception {
        String firmware = firmware();
        File md5 = folder.newFile("MCU.md5");
        // The MD5 file is laid out as the image's hash, two spaces, then the file name.
        Files.write(md5.toPath(), (Start.md5(image) + "  fw.bin\n").getBytes());
        box(HidBox.MCU_PID, "").attach();
        AppRun run = new AppRun(true, false, null, firmware, md5.getPath()).untilResult();
        assertEquals(string(R.string.pass), run.text(R.id.info_show_textview));
        assertTrue(run.touchTexts.contains("Type: MCU\nBootloaderVersion：1.5.2\nCheckSum:0x12345678 MD5:OK"));
        assertEquals(5, result(run, true));
        assertArrayEquals(Arrays.copyOf(image, 16 * 64), downloaded());
        // claimed() keeps the last claim call, so false means the interface was released after the
        // upgrade.
        assertFalse("the MCU is released", HidBox.attached(HidBox.MCU_PID).claimed());
    }

    @Test
    public void md5MismatchOrShortLineEndsBeforeAnyPacketAndNoRetryOutlivesTheScreen() throws Exception {
        String firmware = firmware();
        // A 32-character hash that does not match, and a line too short to hold one.
        for (String line : new String[]{"0123456789abcdef0123456789abcdef", "0123"}) {
            // The names differ by line length, since newFile refuses a name twice; for the same
            // reason firmware() is called outside the loop.
            File md5 = folder.newFile("MCU" + line.length() + ".md5");
            Files.write(md5.toPath(), (line + "\n").getBytes());
            box(HidBox.MCU_PID, "").attach();
            AppRun run = new AppRun(true, false, null, firmware, md5.getPath()).untilResult();
            assertEquals(string(R.string.touch_connect_error), run.text(R.id.info_show_textview));
            // The bootloader box exists, so the MCU did reset; zero downloads means no version
            // query reached it.
            HidBox boot = HidBox.attached(HidBox.BOOT_PID);
            assertEquals(0, boot.downloads());
            run.close(boot);
            noWatchdogLeft();
        }
    }

    @Test
    public void md5PathWithoutMcuSkipsTheCheckAndIsLabelledMiss() throws Exception {
        box(HidBox.MCU_PID, "").attach();
        // This MD5 path names a file that is never created; the run still passes and the label
        // reads MISS.
        AppRun run = new AppRun(true, false, null, firmware(), folder.getRoot() + "/fw.md5").untilResult();
        assertEquals(5, result(run, true));
        assertTrue(run.touchTexts.contains("Type: MCU\nBootloaderVersion：1.5.2\nCheckSum:0x12345678 MD5:MISS"));
    }

    // retry watchdog
    @Test
    public void watchdogRestartsASilentDownloadOnTheSameDevice() throws Exception {
        HidBox box = box(0x05, "FC-6500");
        // The first download gets answers for packets 0 to 4 and then silence.
        box.silentAfter = 5;
        box.attach();
        AppRun run = new AppRun(false, true, firmware(), null, "").untilResult();
        // The screen shows the receive-error hint, yet the activity goes on, and the result below
        // is still a pass.
        assertEquals(string(R.string.recv_data_error_hint), run.text(R.id.info_show_textview));
        HidBox boot = HidBox.attached(HidBox.BOOT_PID);

        assertEquals(5, result(run, false));
        // Two downloads on the one bootloader box: the watchdog restarted the download there
        // instead of waiting for a new device.
        assertEquals(2, boot.downloads());
        assertArrayEquals(Arrays.copyOf(image, 16 * 64), boot.received());
    }
}
