/*
 * Serves as a runnable demonstration rather than a check: nothing is asserted, and the results are
 * two files plus two console lines. The screen is measured and drawn at a fixed pixel size
 * regardless of the configured device size.
 */
package com.xc.payment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app on its host, Robolectric, with the stand-in USB printer attached: opens MainActivity,
 * saves a screenshot of the main screen to target/main-screen.png, runs the test print and writes
 * what the printer received to target/printer-received.bin. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinter.Shadow.class, qualifiers = "w411dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        UsbPrinter.attach(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force 1080 by 4200 pixels even if the layout wants less, so tall content
        // is drawn in full up to that height.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4200, View.MeasureSpec.EXACTLY));
        // Layout must follow measure, or draw would use stale or zero bounds.
        root.layout(0, 0, 1080, 4200);
        Bitmap shot = Bitmap.createBitmap(1080, 4200, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The relative path resolves against the working directory; FileOutputStream does not
        // create target/, so it must already exist, as it does when Maven runs the test.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.btn_test_print).performClick();
        // Waits for the completion text, so received() below holds the whole job.
        UsbPrinter.awaitLog(activity, "چاپ انجام شد");
        try (FileOutputStream out = new FileOutputStream("target/printer-received.bin")) {
            out.write(UsbPrinter.received());
        }
        System.out.println(((android.widget.TextView) activity.findViewById(R.id.tv_debug_log)).getText());
        System.out.println("App started: screenshot target/main-screen.png, printer received "
                + UsbPrinter.received().length + " bytes (target/printer-received.bin)");
    }
}
