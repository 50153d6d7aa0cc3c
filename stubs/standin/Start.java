package standin;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvivex.hidupgrade.HidCheckActivity;
import com.renvivex.hidupgrade.R;
import com.renvivex.hidupgrade.touchbox.UpgradeThread;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/**
 * THE START, with Robolectric as the app's host: launches HidCheckActivity by an intent carrying
 * the extras of a settings file, with the chosen stand-in device attached ({@link HidBox}) and the
 * stand-in permission prompt answering ({@link ShadowUsbPrompt}); keeps the main looper running as a
 * device's main thread would, prints what the screen shows as it changes, then the activity
 * result, the result broadcast and what the bootloader received.
 * Usage: mvn -q test-compile exec:exec -Dsettings=FILE (keys: see stubs/examples/).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.settings", args[0]);
        int failures = 0;
        for (Failure failure : JUnitCore.runClasses(Start.class).getFailures()) {
            System.out.println(failure.getTrace());
            failures++;
        }
        System.exit(failures);                  // Robolectric leaves a non-daemon thread behind
    }

    @Test
    public void run() throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(System.getProperty("start.settings"))) {
            settings.load(in);
        }
        boolean mcu = Boolean.parseBoolean(settings.getProperty("MCU", "false"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HidCheckActivity.class)
                .putExtra("MCU", mcu)
                .putExtra("TOUCH", Boolean.parseBoolean(settings.getProperty("TOUCH", "false")));
        for (String key : new String[]{"TOUCH_FILE_PATH", "MCU_FILE_PATH", "MCU_MD5_FILE_PATH"}) {
            if (settings.getProperty(key) != null) {
                intent.putExtra(key, settings.getProperty(key));
            }
        }
        String firmware = settings.getProperty(mcu ? "MCU_FILE_PATH" : "TOUCH_FILE_PATH", "");
        String device = settings.getProperty("device", "touch");
        if (!device.equals("none")) {
            HidBox box = new HidBox(device.equals("mcu") ? HidBox.MCU_PID : Integer.decode(settings.getProperty("pid", "0x05")));
            box.model = settings.getProperty("model", box.model);
            box.silentAfter = Integer.parseInt(settings.getProperty("silent_after", "-1"));
            if (Files.isRegularFile(Paths.get(firmware))) {
                box.image = Files.readAllBytes(Paths.get(firmware));
            }
            box.attach();
            System.out.println("[device] attached " + device + " 0x" + Integer.toHexString(box.pid) + (box.pid == HidBox.MCU_PID ? "" : " " + box.model));
        }
        ShadowUsbPrompt.answer = ShadowUsbPrompt.Answer.valueOf(settings.getProperty("permission", "GRANT"));
        boolean recheck = Boolean.parseBoolean(settings.getProperty("recheck", "false"));

        HidCheckActivity activity = Robolectric.buildActivity(HidCheckActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(settings.getProperty("seconds", "60"));
        String shown = "";
        long clickAt = System.currentTimeMillis() + 3000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            if (looper.isIdle()) {
                Thread.sleep(100);
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            } else {
                looper.runOneTask();
            }
            // a line for each change, the progress counted in tenths
            ProgressBar progress = (ProgressBar) view(activity, R.id.upgarde);
            String screen = screen(activity);
            String seen = screen.replaceAll(" progress=\\S*", " " + progress.getProgress() * 10 / Math.max(1, progress.getMax()));
            if (!seen.equals(shown)) {
                System.out.println("[screen] " + screen);
                shown = seen;
            }
            View button = view(activity, R.id.recheck_button);
            if (recheck && System.currentTimeMillis() > clickAt && button.getVisibility() == View.VISIBLE) {
                System.out.println("[click] recheck button");
                button.performClick();
                recheck = false;
            }
        }
        if (!activity.isFinishing()) {
            System.out.println("[result] none: the screen is still open");
        } else {
            Intent result = shadowOf(activity).getResultIntent();
            System.out.println("[result] code " + shadowOf(activity).getResultCode() + ", result=" + result.getIntExtra("result", 0));
        }
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.renvivex.hidupgrade.RESULT".equals(broadcast.getAction())) {
                System.out.println("[broadcast] " + broadcast.getAction() + " result=" + broadcast.getIntExtra("result", 0)
                        + " MCU=" + broadcast.getBooleanExtra("MCU", false) + " TOUCH=" + broadcast.getBooleanExtra("TOUCH", false));
            }
        }
        HidBox boot = HidBox.attached(HidBox.BOOT_PID);
        if (boot != null) {
            byte[] got = boot.received();
            byte[] image = Arrays.copyOf(got, Math.min(got.length, boot.image.length));
            System.out.println("[bootloader] " + boot.downloads() + " download(s); the last received " + got.length / 64
                    + " packets; md5 of their first " + image.length + " bytes " + md5(image)
                    + (md5(image).equals(md5(boot.image)) ? " = " : " != ") + "firmware md5 " + md5(boot.image));
        }
    }

    /** A view of the overlay window the activity added: the last one added that has it. */
    public static View view(HidCheckActivity activity, int id) {
        WindowManager windowManager = activity.getApplicationContext().getSystemService(WindowManager.class);
        View found = null;
        for (View root : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews()) {
            found = root.findViewById(id) != null ? root.findViewById(id) : found;
        }
        return found;
    }

    /** What the screen shows: info text, tip, touch info text, progress, the buttons showing. */
    public static String screen(HidCheckActivity activity) {
        ProgressBar progress = (ProgressBar) view(activity, R.id.upgarde);
        return "info=\"" + text(activity, R.id.info_show_textview) + "\""
                + (view(activity, R.id.tip_textview).getVisibility() == View.VISIBLE ? " tip=\"" + text(activity, R.id.tip_textview) + "\"" : "")
                + " touch=\"" + text(activity, R.id.touch_textView) + "\""
                + " progress=" + progress.getProgress() + "/" + progress.getMax()
                + (view(activity, R.id.recheck_button).getVisibility() == View.VISIBLE ? " [recheck]" : "")
                + (view(activity, R.id.finish_button).getVisibility() == View.VISIBLE ? " [finish]" : "");
    }

    private static String text(HidCheckActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString().replace("\n", " | ");
    }

    public static String md5(byte[] bytes) throws Exception {
        return UpgradeThread.bytesToHexString(MessageDigest.getInstance("MD5").digest(bytes));
    }
}
