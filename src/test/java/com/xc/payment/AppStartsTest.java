/*
 * Stores printer settings (papersize 7, feedlines 3) in "printer_prefs" and then launches
 * MainActivity under Robolectric. It checks the license status text and its exact ARGB color, that
 * the version label contains "v9.0", and that both radio groups show the stored values.
 */
package com.xc.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartsTest {
    @Test
    public void mainScreenOpensInDemoStateWithSavedSettings() {
        // The values are written before the activity is built so that its setup reads them;
        // apply() updates the in-memory preferences at once, so the launch on the same thread sees
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences("printer_prefs", Context.MODE_PRIVATE)
                .edit().putInt("papersize", 7).putInt("feedlines", 3).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView license = activity.findViewById(R.id.tv_license_status);
        assertEquals("نسخه دمو", license.getText().toString());
        assertEquals(0xFFC62828, license.getCurrentTextColor());
        assertTrue(((TextView) activity.findViewById(R.id.tv_version)).getText().toString().contains("v9.0"));
        // This fixes the mapping the activity must apply: a stored papersize of 7 checks rb_80mm
        // and a stored feedlines of 3 checks rb_feed_3.
        assertEquals(R.id.rb_80mm, ((RadioGroup) activity.findViewById(R.id.rg_paper_size)).getCheckedRadioButtonId());
        assertEquals(R.id.rb_feed_3, ((RadioGroup) activity.findViewById(R.id.rg_feed_lines)).getCheckedRadioButtonId());
    }
}
