package com.renvivex.hidupgrade;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.HidBox;
import standin.Start;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts HidCheckActivity by an intent, as another app does, and runs its main looper. */
final class AppRun {
    final ActivityController<HidCheckActivity> controller;
    final HidCheckActivity activity;
    /** every text the touch info view showed */
    final Set<String> touchTexts = new LinkedHashSet<>();

    AppRun(boolean mcu, boolean touch, String touchPath, String mcuPath, String md5Path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HidCheckActivity.class)
                .putExtra("MCU", mcu).putExtra("TOUCH", touch).putExtra("TOUCH_FILE_PATH", touchPath)
                .putExtra("MCU_FILE_PATH", mcuPath).putExtra("MCU_MD5_FILE_PATH", md5Path);
        controller = Robolectric.buildActivity(HidCheckActivity.class, intent).create();
        activity = controller.get();
        ((TextView) view(R.id.touch_textView)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                touchTexts.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        controller.start().postCreate(null).resume().visible();
    }

    /** Leaves the screen, as the user would, and unplugs the device. */
    void close(HidBox box) {
        controller.pause().stop().destroy();
        shadowOf(activity.getSystemService(UsbManager.class)).removeUsbDevice(box.device());
    }

    View view(int id) {
        return Start.view(activity, id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    boolean shows(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /** Runs the main looper a task at a time, its clock ten times as fast as the wall's, until the condition holds. */
    AppRun until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("screen stuck at: " + Start.screen(activity));
            }
            if (looper.isIdle()) {
                Thread.sleep(20);
                ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            } else {
                looper.runOneTask();
            }
        }
        return this;
    }

    /** Runs until the screen shows its result with the finish button. */
    AppRun untilResult() throws InterruptedException {
        return until(() -> shows(R.id.finish_button));
    }
}
