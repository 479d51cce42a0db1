/*
 * Checks rules that lie below the screens: Persian–Gregorian date conversion reached through
 * reflection, records surviving a new activity, late-payment penalties, range filtering in the
 * financial summary, queue-number limits and the daily queue restart, and the free SMS allowance.
 * Several tests seed the preference file before starting an activity so it loads known records;
 * Robolectric gives every test fresh app data, so nothing carries over between tests. UI steps
 * reuse AppJobsTest's static helpers, and no printer is attached here.
 */
package com.xc.payment;

import static com.xc.payment.AppJobsTest.click;
import static com.xc.payment.AppJobsTest.fill;
import static com.xc.payment.AppJobsTest.latest;
import static com.xc.payment.AppJobsTest.press;
import static com.xc.payment.AppJobsTest.prefs;
import static com.xc.payment.AppJobsTest.receipt;
import static com.xc.payment.AppJobsTest.views;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
    /**
     * Builds without attaching the printer shadow; setup() runs the activity through resume.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Calls a three-int method by name through reflection and casts the result to int[]; a wrong
     * name or signature fails only at run time.
     */
    private static int[] call(MainActivity activity, String method, int a, int b, int c) {
        return ReflectionHelpers.callInstanceMethod(activity, method, ClassParameter.from(int.class, a),
                ClassParameter.from(int.class, b), ClassParameter.from(int.class, c));
    }

    @Test
    public void persianCalendarBothWays() {
        MainActivity activity = start();
        // Each row holds Gregorian year, month and day, then the Persian date for the same day;
        // the rows cover first days of Persian years, 30th days of their last month, and a
        // Gregorian leap day.
        int[][] pairs = {{2026, 12, 17, 1405, 9, 26}, {2025, 3, 21, 1404, 1, 1}, {2025, 3, 20, 1403, 12, 30},
                {2024, 3, 20, 1403, 1, 1}, {2021, 3, 20, 1399, 12, 30}, {2024, 2, 29, 1402, 12, 10}};
        for (int[] p : pairs) {
            // Both directions are checked on each row, so the conversion must round-trip exactly.
            assertArrayEquals(new int[]{p[3], p[4], p[5]}, call(activity, "gregorianToPersian", p[0], p[1], p[2]));
            assertArrayEquals(new int[]{p[0], p[1], p[2]}, call(activity, "persianToGregorian", p[3], p[4], p[5]));
        }
    }

    @Test
    public void customersAndChargesSurviveARestart() {
        MainActivity activity = start();
        click(activity, R.id.btn_installment);
        press(fill(latest(), "Sara", "900000", "3", "0"), DialogInterface.BUTTON_POSITIVE);
        click(activity, R.id.btn_installment);
        press(fill(latest(), "Omid", "600000", "2", "0"), DialogInterface.BUTTON_POSITIVE);
        click(activity, R.id.btn_building_charge);
        press(fill(latest(), "Unit 4", "250000"), DialogInterface.BUTTON_POSITIVE);
        click(activity, R.id.btn_building_charge);
        press(fill(latest(), "Unit 5", "150000"), DialogInterface.BUTTON_POSITIVE);

        // A new activity has only the saved preferences to go on.
        MainActivity restarted = start();
        click(restarted, R.id.btn_show_installment_report);
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        String report = receipt();
        assertTrue(report.contains("Sara") && report.contains("Omid"));
        // 1,500,000 is 900,000 + 600,000, the two sale totals.
        assertTrue(report.contains("جمع کل اقساط: 1,500,000"));
        click(restarted, R.id.btn_show_charge_report);
        // 400,000 is 250,000 + 150,000.
        assertTrue(receipt().contains("مجموع کل: 400,000"));
    }

    @Test
    public void latePenaltyIsAmountTimesMonthlyRateTimesMonthsLate() {
        MainActivity activity = start();
        Calendar due = Calendar.getInstance();
        // 95 days before today; the expected penalty below treats this as three months late.
        due.add(Calendar.DAY_OF_MONTH, -95);
        int[] p = call(activity, "gregorianToPersian", due.get(Calendar.YEAR), due.get(Calendar.MONTH) + 1, due.get(Calendar.DAY_OF_MONTH));
        // Zero-padded yyyy/MM/dd, the form the app stores dates in.
        String dueDate = String.format("%04d/%02d/%02d", p[0], p[1], p[2]);
        // One unpaid instalment of 100,000 with penalty 0.0 and no payment time; the rate of 2.5
        // gives 100,000 × 0.025 = 2,500 per month.
        prefs().edit().putString("installment_data", "Sara;;100000.0;;1;;0.0;;1,100000.0," + dueDate + ",0,0.0,||")
                .putFloat("interest_rate", 2.5f).apply();
        activity = start();
        // The first button opens the customer and the second opens instalment 1; confirming then
        // pays it.
        click(activity, R.id.btn_installment_list);
        ((Button) views(latest().getWindow().getDecorView(), Button.class, new ArrayList<>()).get(0)).performClick();
        ((Button) views(latest().getWindow().getDecorView(), Button.class, new ArrayList<>()).get(0)).performClick();
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        // 2,500 × 3 = 7,500 penalty, so the total paid is 107,500, and the penalty is saved beside
        // paid flag 1.
        assertTrue(receipt().contains("جمع پرداختی: 107,500"));
        assertTrue(prefs().getString("installment_data", "").contains("," + dueDate + ",1,7500.0,"));
    }

    @Test
    public void financialReportCountsOnlyWhatFallsInTheRange() {
        // Two paid instalments dated in different Persian years, and one charge in each year; only
        // the later year's entries fall inside the range entered below.
        prefs().edit()
                .putString("installment_data", "Sara;;300000.0;;2;;100000.0;;1,100000.0,1403/05/01,1,0.0,1403/05/10 10:00:00##2,100000.0,1404/02/01,1,0.0,1404/02/03 09:00:00||")
                .putString("building_charge_data", "Unit 1;;50000.0;;1403/06/01||Unit 2;;70000.0;;1404/03/01||").apply();
        MainActivity activity = start();
        click(activity, R.id.btn_show_summary);
        press(fill(latest(), "1404/01/01", "1404/12/29"), DialogInterface.BUTTON_POSITIVE);
        String report = receipt();
        assertTrue(report.contains("دریافتی اقساط: 200,000"));
        // Only the 70,000 charge is dated inside the range; the total adds it to the instalment
        // figure, 200,000 + 70,000.
        assertTrue(report.contains("جمع شارژها: 70,000"));
        assertTrue(report.contains("کل دریافتی: 270,000"));
    }

    @Test
    public void queueResetRefusesEmptyLowAndHighNumbers() {
        MainActivity activity = start();
        click(activity, R.id.btn_queue_system);
        Dialog queue = latest();
        // Each input is paired with the toast it must raise; 1 and 1000 lie just outside the
        // accepted range.
        String[][] cases = {{"", "لطفاً شماره را وارد کنید"}, {"1", "شماره شروع نمی‌تواند کمتر از ۲ باشد!"},
                {"1000", "شماره شروع نمی‌تواند بیشتر از ۹۹۹ باشد!"}};
        for (String[] c : cases) {
            queue.findViewById(R.id.btn_reset_queue).performClick();
            press(fill(latest(), c[0]), DialogInterface.BUTTON_POSITIVE);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // A rejected reset leaves the number at its initial 1.
            assertEquals("1", ((TextView) queue.findViewById(R.id.tv_queue_number)).getText().toString());
        }
    }

    @Test
    public void queueStartsAgainOnANewDay() {
        // A stored queue date in the past marks the saved number as belonging to an earlier day.
        prefs().edit().putString("queue_date", "2000-01-01").putInt("queue_number", 7).apply();
        MainActivity activity = start();
        click(activity, R.id.btn_queue_system);
        assertEquals("1", ((TextView) latest().findViewById(R.id.tv_queue_number)).getText().toString());
        // Opening the queue restarts at 1 and saves today's date as yyyy-MM-dd.
        assertTrue(prefs().getString("queue_date", "").matches("\\d{4}-\\d\\d-\\d\\d"));
        // With today's date now saved, the number 7 survives the next start.
        prefs().edit().putInt("queue_number", 7).apply();
        click(start(), R.id.btn_queue_system);
        assertEquals("7", ((TextView) latest().findViewById(R.id.tv_queue_number)).getText().toString());
    }

    @Test
    public void smsCreditStartsAtFiveAndNeverGoesBelowZero() {
        MainActivity activity = start();
        // Six sends against five free messages, so the sixth must be refused.
        for (int i = 0; i < 6; i++) {
            click(activity, R.id.btn_sms_center);
            latest().findViewById(R.id.btn_send_single).performClick();
            press(fill(latest(), "0912", "Hi"), DialogInterface.BUTTON_POSITIVE);
        }
        // The count stays at 0 instead of going to -1; the fallback 5 would show only if the key
        // were never written.
        assertEquals(0, activity.getSharedPreferences("sms_prefs", Context.MODE_PRIVATE).getInt("free_sms_remaining", 5));
        assertEquals("❌ اعتبار کافی نیست. لطفاً شارژ کنید.", ShadowToast.getTextOfLatestToast());
    }
}
