/*
 * Drives the SMS centre of MainActivity through its dialogs under Robolectric and checks the
 * results in "sms_prefs": the auto-reminder flag and days, the free credit count, the history
 * text, toasts, and the location and contact flows. Each test gets a fresh activity. menu() clicks
 * the SMS centre button and returns the dialog it shows. send() clicks one of that menu's buttons,
 * fills the newest dialog's fields in order with the given values and presses its positive button.
 * The helpers click, latest, fill, press and views are static methods of AppJobsTest.
 */
package com.xc.payment;

import static com.xc.payment.AppJobsTest.fill;
import static com.xc.payment.AppJobsTest.latest;
import static com.xc.payment.AppJobsTest.press;
import static com.xc.payment.AppJobsTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {
    MainActivity activity;
    SharedPreferences sms;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The assertions read this store directly; they pass 5 as the default credit, which
        // matches the count the credit dialog shows before any send.
        sms = activity.getSharedPreferences("sms_prefs", Context.MODE_PRIVATE);
    }

    Dialog menu() {
        AppJobsTest.click(activity, R.id.btn_sms_center);
        // latest() returns the most recently shown dialog, so it must be taken right after the
        // click that opens it.
        return latest();
    }

    void send(int button, String... values) {
        // The click opens the form dialog, and only then can latest() return it; fill assigns the
        // values to the form's fields in order.
        menu().findViewById(button).performClick();
        press(fill(latest(), values), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void menuAutoReminderSwitchAndDays() {
        Dialog menu = menu();
        ((CompoundButton) menu.findViewById(R.id.sw_auto_reminder)).setChecked(true);
        // Toggling the switch stores the flag and shows the toast at once, with no confirm button.
        assertTrue(sms.getBoolean("auto_reminder_enabled", false));
        assertEquals("یادآوری خودکار فعال شد", ShadowToast.getTextOfLatestToast());
        menu.findViewById(R.id.btn_auto_settings).performClick();
        press(fill(latest(), "5"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, sms.getInt("days_before", 0));
        menu.findViewById(R.id.btn_close_sms).performClick();
        // Reopening the menu must read the stored flag back into the switch.
        assertTrue(((CompoundButton) menu().findViewById(R.id.sw_auto_reminder)).isChecked());
    }

    @Test
    public void singleAndGroupSpendCreditAndKeepHistory() {
        send(R.id.btn_send_single, "09121234567", "Salam");
        // A single send costs one credit: 5 becomes 4.
        assertEquals(4, sms.getInt("free_sms_remaining", 5));
        assertTrue(sms.getString("sms_history", "").contains("به 09121234567\nSalam"));
        send(R.id.btn_send_group, "0911,0912", "Hello all");
        assertTrue(ShadowToast.showedToast("✅ ارسال به 2 نفر شروع شد"));
        // For the group of two, the first number is sent at once (4 becomes 3) and the second is
        // posted on the main looper; advancing the paused clock by 500 ms runs it, so 3 becomes 2.
        assertEquals(3, sms.getInt("free_sms_remaining", 5)); // the second waits its 500 ms off the click
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, sms.getInt("free_sms_remaining", 5));
    }

    @Test
    public void nearbyShowsTheLocationAndSends() {
        // The permission and a simulated GPS fix must be in place before the click, so that the
        // nearby dialog has a location to show.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.7);
        here.setLongitude(51.4);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        menu().findViewById(R.id.btn_nearby_people).performClick();
        Dialog nearby = latest();
        // Collects every TextView in the dialog and takes the first whose text starts with the
        // location prefix; get() throws if there is none.
        String shown = ((TextView) views(nearby.getWindow().getDecorView(), TextView.class, new ArrayList<>()).stream()
                .filter(v -> ((TextView) v).getText().toString().startsWith("موقعیت")).findFirst().get()).getText().toString();
        assertTrue(shown.contains("35.7") && shown.contains("51.4"));
        press(fill(nearby, "500", "Sale today"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(sms.getString("sms_history", "").contains("منطقه: اطراف مغازه"));
    }

    @Test
    public void reminderQueueAndWinnerMessages() {
        // The three sends below cost one credit each, so 5 falls to 2 as checked at the end.
        send(R.id.btn_send_installment_reminder, "0912", "Sara", "300000", "1405/10/01");
        assertTrue(sms.getString("sms_history", "").contains("مبلغ: 300000 تومان\nسررسید: 1405/10/01"));
        send(R.id.btn_send_queue, "0913", "12", "20");
        assertTrue(sms.getString("sms_history", "").contains("شماره نوبت شما: 12"));
        send(R.id.btn_send_raffle, "0914", "Reza", "TV");
        assertTrue(sms.getString("sms_history", "").startsWith("["));
        assertTrue(sms.getString("sms_history", "").contains("شما برنده TV"));
        assertEquals(2, sms.getInt("free_sms_remaining", 5));
    }

    @Test
    public void creditInfoHistoryAndClear() {
        menu().findViewById(R.id.btn_credit_info).performClick();
        // Before any send, the credit dialog reports 5 remaining.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("باقی‌مانده: 5 عدد"));
        send(R.id.btn_send_single, "0915", "Hi");
        menu().findViewById(R.id.btn_sms_history).performClick();
        // The negative button clears the history: the stored value becomes the fixed no-messages
        // text rather than an empty string.
        press(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("هیچ پیامکی ارسال نشده است", sms.getString("sms_history", ""));
        assertEquals("تاریخچه پاک شد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactPickedGetsTheMessage() {
        menu().findViewById(R.id.btn_contacts).performClick();
        // The first click without the permission only requests READ_CONTACTS; the second click,
        // after granting it, starts the pick.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        menu().findViewById(R.id.btn_contacts).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The provider must be registered under the contacts authority before the result arrives,
        // so that the activity's lookups reach TestProvider; id 7 in the returned URI is the one
        // contact that has a phone.
        Robolectric.setupContentProvider(TestProvider.class, "com.android.contacts");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        Dialog send = latest();
        // TestProvider returns "0912 345-6789", so the expected text means the app drops the space
        // and dash and swaps the leading 0 for 98: 09123456789 becomes 989123456789.
        assertEquals("شماره: 989123456789", shadowOf((android.app.AlertDialog) send).getMessage().toString());
        press(fill(send, "Your order is ready"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(sms.getString("sms_history", "").contains("به 989123456789\nYour order is ready"));
    }
}
