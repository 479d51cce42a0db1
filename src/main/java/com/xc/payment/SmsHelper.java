/*
 * Shows a menu dialog and a set of composer dialogs for text messages, such as single,
 * comma-separated group, area, installment, queue, raffle and picked-contact messages. Each
 * confirmed send ends in sendSingleSms or sendAreaSms. Those methods decrement a free-message
 * counter in the private "sms_prefs" store and prepend an entry to a history string in the same
 * store. The store also holds the auto-reminder switch state and the days-before number.
 * pickContact starts the system contact picker through the hosting MainActivity, and
 * onContactPicked takes the returned contact Uri and opens a message dialog for that contact's
 * first phone number.
 */
package com.xc.payment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class SmsHelper {

    /**
     * Used as a plain Context for dialogs, toasts and preferences, but pickContact casts it to
     * MainActivity, so the contact path only works when this helper was built with that activity.
     */
    private Context context;
    /**
     * Single source of all persistent state here, such as the credit counter, the history text and
     * the two automation settings, each read fresh at use time rather than cached.
     */
    private SharedPreferences prefs;
    private ExecutorService executor;
    /**
     * Bound to the main looper, so work posted by the group sender runs on the UI thread, where
     * sendSingleSms can show toasts.
     */
    private Handler handler;
    private LocationManager locationManager;
    /**
     * Both coordinates stay 0.0 until a fix is read, and showNearbyPeopleDialog treats the pair
     * 0.0/0.0 as "no fix yet".
     */
    private double currentLatitude = 0.0;
    private double currentLongitude = 0.0;

    public SmsHelper(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("sms_prefs", Context.MODE_PRIVATE);
        this.executor = Executors.newSingleThreadExecutor();
        this.handler = new Handler(Looper.getMainLooper());
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reads the cached fix once at construction; without the fine-location permission the
        // coordinates simply remain zero.
        getLastLocation();
    }

    /**
     * Reads only the GPS provider's last cached fix and requests no updates, so the coordinates
     * change only when this is called again. A null fix keeps the previous values, and any
     * exception is printed and swallowed.
     */
    private void getLastLocation() {
        try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    currentLatitude = location.getLatitude();
                    currentLongitude = location.getLongitude();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the main menu from the dialog_sms layout and wires its buttons. Composer buttons
     * dismiss the menu before opening their dialog, while credit, history, contacts and
     * auto-settings open on top of it and leave it showing.
     */
    public void showSmsDialog() {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sms);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        Button btnSendSingle = dialog.findViewById(R.id.btn_send_single);
        Button btnSendGroup = dialog.findViewById(R.id.btn_send_group);
        Button btnNearbyPeople = dialog.findViewById(R.id.btn_nearby_people);
        Button btnInstallmentReminder = dialog.findViewById(R.id.btn_send_installment_reminder);
        Button btnQueueReminder = dialog.findViewById(R.id.btn_send_queue);
        Button btnRaffleSms = dialog.findViewById(R.id.btn_send_raffle);
        Button btnCreditInfo = dialog.findViewById(R.id.btn_credit_info);
        Button btnSmsHistory = dialog.findViewById(R.id.btn_sms_history);
        Button btnContacts = dialog.findViewById(R.id.btn_contacts);
        Button btnClose = dialog.findViewById(R.id.btn_close_sms);
        Switch swAutoReminder = dialog.findViewById(R.id.sw_auto_reminder);
        Button btnAutoSettings = dialog.findViewById(R.id.btn_auto_settings);

        // The stored flag defaults to false. It is applied before the listener is attached, so
        // this initial setChecked does not rewrite the preference or show a toast.
        boolean isAutoEnabled = prefs.getBoolean("auto_reminder_enabled", false);
        swAutoReminder.setChecked(isAutoEnabled);

        swAutoReminder.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // apply() writes asynchronously, and each toggle overwrites the flag, so the last
            // position wins.
            prefs.edit().putBoolean("auto_reminder_enabled", isChecked).apply();
            String msg = isChecked ? "یادآوری خودکار فعال شد" : "یادآوری خودکار غیرفعال شد";
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        });

        btnAutoSettings.setOnClickListener(v -> showAutoSettingsDialog());
        btnSendSingle.setOnClickListener(v -> { dialog.dismiss(); showSendSingleDialog(); });
        btnSendGroup.setOnClickListener(v -> { dialog.dismiss(); showSendGroupDialog(); });
        btnNearbyPeople.setOnClickListener(v -> { dialog.dismiss(); showNearbyPeopleDialog(); });
        btnInstallmentReminder.setOnClickListener(v -> { dialog.dismiss(); showInstallmentReminderDialog(); });
        btnQueueReminder.setOnClickListener(v -> { dialog.dismiss(); showQueueDialog(); });
        btnRaffleSms.setOnClickListener(v -> { dialog.dismiss(); showRaffleDialog(); });
        btnCreditInfo.setOnClickListener(v -> showCreditInfo());
        btnSmsHistory.setOnClickListener(v -> showHistoryDialog());
        btnContacts.setOnClickListener(v -> pickContact());
        btnClose.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Edits the days_before setting in a one-field dialog prefilled with the stored value, default
     * 3.
     */
    private void showAutoSettingsDialog() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 30, 40, 30);

        EditText edtDaysBefore = new EditText(context);
        edtDaysBefore.setHint("چند روز قبل یادآوری شود");
        edtDaysBefore.setInputType(InputType.TYPE_CLASS_NUMBER);
        edtDaysBefore.setText(String.valueOf(prefs.getInt("days_before", 3)));
        layout.addView(edtDaysBefore);

        new AlertDialog.Builder(context)
            .setTitle("تنظیمات اتوماسیون")
            .setView(layout)
            .setPositiveButton("ذخیره", (d, w) -> {
                int days;
                try {
                    days = Integer.parseInt(edtDaysBefore.getText().toString());
                } catch (NumberFormatException e) {
                    // Empty or out-of-range input: keep the previous setting
                    return;
                }
                // The number-only input type blocks a minus sign, so values stored here are zero
                // or positive, for example "0" is saved as 0.
                prefs.edit().putInt("days_before", days).apply();
                Toast.makeText(context, "تنظیمات ذخیره شد", Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("انصراف", null)
            .show();
    }

    private void showNearbyPeopleDialog() {
        // Refreshes the cached fix first so the text below reflects the latest fix available at
        // open time.
        getLastLocation();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 30, 40, 30);

        String locationText = "موقعیت فعلی:\nعرض: " + currentLatitude + "\nطول: " + currentLongitude;
        // Example: with no permission or no cached fix both values are 0.0, so the placeholder
        // text replaces the coordinates; a real fix at exactly 0,0 would show the same
        // placeholder.
        if (currentLatitude == 0.0 && currentLongitude == 0.0) {
            locationText = "موقعیت فعلی: در حال دریافت...";
        }

        TextView tvLocation = new TextView(context);
        tvLocation.setText(locationText);
        tvLocation.setTextSize(12);
        tvLocation.setTextColor(android.graphics.Color.WHITE);
        tvLocation.setBackgroundColor(android.graphics.Color.parseColor("#0D1117"));
        tvLocation.setPadding(12, 12, 12, 12);
        layout.addView(tvLocation);

        EditText edtRadius = new EditText(context);
        edtRadius.setHint("شعاع جستجو (متر)");
        edtRadius.setInputType(InputType.TYPE_CLASS_NUMBER);
        edtRadius.setText("500");
        layout.addView(edtRadius);

        EditText edtMessage = new EditText(context);
        edtMessage.setHint("متن پیامک به افراد نزدیک");
        edtMessage.setMinLines(3);
        layout.addView(edtMessage);

        new AlertDialog.Builder(context)
            .setTitle("ارسال به افراد نزدیک")
            .setView(layout)
            .setPositiveButton("ارسال", (d, w) -> {
                String message = edtMessage.getText().toString().trim();
                // The message is trimmed first, so whitespace-only text counts as empty and
                // nothing is charged.
                if (!message.isEmpty()) {
                    sendAreaSms(message);
                } else {
                    Toast.makeText(context, "لطفاً متن پیامک را وارد کنید", Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton("انصراف", null)
            .show();
    }

    /**
     * Uses the same counter as single sends and records a fixed area label in place of a phone
     * number. Example: counter 5 becomes 4 and the toast shows 4. At 0 nothing is written to the
     * counter or the history.
     */
    private void sendAreaSms(String message) {
        // A missing key reads as 5, which gives a fresh install five free messages.
        int freeSms = prefs.getInt("free_sms_remaining", 5);
        if (freeSms > 0) {
            prefs.edit().putInt("free_sms_remaining", freeSms - 1).apply();
            saveToHistory("منطقه: اطراف مغازه", message);
            Toast.makeText(context, "✅ پیامک منطقه‌ای با " + (freeSms - 1) + " پیامک رایگان باقی‌مانده ارسال شد", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "❌ اعتبار کافی نیست. لطفاً شارژ کنید.", Toast.LENGTH_LONG).show();
        }
    }

    private void showSendSingleDialog() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 30, 40, 30);

        EditText edtPhone = new EditText(context);
        edtPhone.setHint("شماره همراه (مثال: 09123456789)");
        edtPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(edtPhone);

        EditText edtMessage = new EditText(context);
        edtMessage.setHint("متن پیامک");
        edtMessage.setMinLines(3);
        layout.addView(edtMessage);

        new AlertDialog.Builder(context)
            .setTitle("ارسال پیامک تکی")
            .setView(layout)
            .setPositiveButton("ارسال", (d, w) -> {
                String phone = edtPhone.getText().toString().trim();
                String message = edtMessage.getText().toString().trim();
                if (!phone.isEmpty() && !message.isEmpty()) {
                    sendSingleSms(phone, message);
                } else {
                    Toast.makeText(context, "لطفاً شماره و متن را وارد کنید", Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton("انصراف", null)
            .show();
    }

    // Consumes one local free-SMS credit and records the message in the history
    private void sendSingleSms(String phone, String message) {
        // Example: with 1 left, 0 is stored, the entry is saved and the toast shows 0; the next
        // call sees 0 and only shows the no-credit toast. Empty checks are left to the callers:
        // the single and group dialogs check their fields, and the template dialogs pass their
        // fields as typed.
        int freeSms = prefs.getInt("free_sms_remaining", 5);
        if (freeSms > 0) {
            prefs.edit().putInt("free_sms_remaining", freeSms - 1).apply();
            saveToHistory(phone, message);
            Toast.makeText(context, "✅ پیامک با " + (freeSms - 1) + " پیامک رایگان باقی‌مانده ارسال شد", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "❌ اعتبار کافی نیست. لطفاً شارژ کنید.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Collects comma-separated numbers and one message for a staggered series of single sends.
     */
    private void showSendGroupDialog() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 30, 40, 30);

        EditText edtNumbers = new EditText(context);
        edtNumbers.setHint("شماره‌ها (با کاما جدا کنید)\nمثال: 09123456789,09129876543");
        edtNumbers.setMinLines(3);
        layout.addView(edtNumbers);

        EditText edtMessage = new EditText(context);
        edtMessage.setHint("متن پیامک");
        edtMessage.setMinLines(3);
        layout.addView(edtMessage);

        new AlertDialog.Builder(context)
            .setTitle("ارسال پیامک گروهی")
            .setView(layout)
            .setPositiveButton("ارسال", (d, w) -> {
                String numbersStr = edtNumbers.getText().toString().trim();
                String message = edtMessage.getText().toString().trim();
                if (!numbersStr.isEmpty() && !message.isEmpty()) {
                    // Each comma-separated entry goes through sendSingleSms separately. Each entry
                    // takes one credit until the counter reaches zero, and later entries then only
                    // show the no-credit toast. The toast below counts every split entry,
                    // including ones that got no credit.
                    String[] numbers = numbersStr.split(",");
                    long delay = 0;
                    for (String num : numbers) {
                        // Posted 500 ms apart on the main handler, so the click handler never waits.
                        handler.postDelayed(() -> sendSingleSms(num.trim(), message), delay);
                        // Example: three numbers are scheduled at 0, 500 and 1000 ms after the
                        // click.
                        delay += 500;
                    }
                    Toast.makeText(context, "✅ ارسال به " + numbers.length + " نفر شروع شد", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "لطفاً شماره‌ها و متن را وارد کنید", Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton("انصراف", null)
            .show();
    }

    /**
     * Builds a fixed reminder text from phone, name, amount and due date and sends it through
     * sendSingleSms.
     */
    private void showInstallmentReminderDialog() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 30, 40, 30);

        EditText edtPhone = new EditText(context);
        edtPhone.setHint("شماره همراه مخاطب");
        edtPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(edtPhone);

        EditText edtName = new EditText(context);
        edtName.setHint("نام مخاطب");
        layout.addView(edtName);

        EditText edtAmount = new EditText(context);
        edtAmount.setHint("مبلغ قسط (تومان)");
        edtAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(edtAmount);

        EditText edtDueDate = new EditText(context);
        edtDueDate.setHint("تاریخ سررسید");
        layout.addView(edtDueDate);

        new AlertDialog.Builder(context)
            .setTitle("یادآوری اقساط")
            .setView(layout)
            .setPositiveButton("ارسال", (d, w) -> {
                String phone = edtPhone.getText().toString().trim();
                String name = edtName.getText().toString().trim();
                String amount = edtAmount.getText().toString().trim();
                String dueDate = edtDueDate.getText().toString().trim();
                // An empty name is replaced by a generic customer word, and amount and due date
                // are inserted as typed. For example, amount "250000" shows as "250000" followed
                // by the currency word.
                String message = "یادآوری قسط\n\nمخاطب: " + (name.isEmpty() ? "مشتری" : name) + "\nمبلغ: " + amount + " تومان\nسررسید: " + dueDate + "\n\nلطفاً نسبت به پرداخت اقدام فرمایید.\n\nدودوتا | مدیریت هوشمند";
                sendSingleSms(phone, message);
            })
            .setNegativeButton("انصراف", null)
            .show();
    }

    /**
     * Builds a queue notice from a queue number and an estimated wait in minutes and sends it
     * through sendSingleSms.
     */
    private void showQueueDialog() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 30, 40, 30);

        EditText edtPhone = new EditText(context);
        edtPhone.setHint("شماره همراه");
        edtPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(edtPhone);

        EditText edtQueueNumber = new EditText(context);
        edtQueueNumber.setHint("شماره نوبت");
        edtQueueNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(edtQueueNumber);

        EditText edtWaitTime = new EditText(context);
        edtWaitTime.setHint("زمان تقریبی انتظار (دقیقه)");
        edtWaitTime.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(edtWaitTime);

        new AlertDialog.Builder(context)
            .setTitle("اطلاع‌رسانی نوبت")
            .setView(layout)
            .setPositiveButton("ارسال", (d, w) -> {
                String phone = edtPhone.getText().toString().trim();
                String queueNumber = edtQueueNumber.getText().toString().trim();
                String waitTime = edtWaitTime.getText().toString().trim();
                String message = "سیستم نوبت‌دهی\n\nشماره نوبت شما: " + queueNumber + "\nزمان تقریبی انتظار: " + waitTime + " دقیقه\n\nلطفاً جهت دریافت خدمات مراجعه فرمایید.\n\nدودوتا | مدیریت هوشمند";
                sendSingleSms(phone, message);
            })
            .setNegativeButton("انصراف", null)
            .show();
    }

    /**
     * Builds a winner notice from phone, winner name and prize and sends it through sendSingleSms.
     */
    private void showRaffleDialog() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 30, 40, 30);

        EditText edtPhone = new EditText(context);
        edtPhone.setHint("شماره همراه برنده");
        edtPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(edtPhone);

        EditText edtWinnerName = new EditText(context);
        edtWinnerName.setHint("نام برنده");
        layout.addView(edtWinnerName);

        EditText edtPrize = new EditText(context);
        edtPrize.setHint("جایزه");
        layout.addView(edtPrize);

        new AlertDialog.Builder(context)
            .setTitle("اطلاع‌رسانی برنده قرعه‌کشی")
            .setView(layout)
            .setPositiveButton("ارسال", (d, w) -> {
                String phone = edtPhone.getText().toString().trim();
                String winnerName = edtWinnerName.getText().toString().trim();
                String prize = edtPrize.getText().toString().trim();
                // With an empty name both the space and the name are left out, so the greeting
                // runs straight into the exclamation mark.
                String message = "تبریک" + (winnerName.isEmpty() ? "" : " " + winnerName) + "!\n\nشما برنده " + prize + " در قرعه‌کشی دودوتا شده‌اید.\nبرای دریافت جایزه با ما تماس بگیرید.\n\nدودوتا | مدیریت هوشمند";
                sendSingleSms(phone, message);
            })
            .setNegativeButton("انصراف", null)
            .show();
    }

    /**
     * Shows the live counter with the same default of 5; the per-message prices in the text are
     * fixed strings and are not computed from anything.
     */
    private void showCreditInfo() {
        int freeSms = prefs.getInt("free_sms_remaining", 5);
        new AlertDialog.Builder(context)
            .setTitle("اطلاعات اعتبار")
            .setMessage("پیامک رایگان باقی‌مانده: " + freeSms + " عدد\n\nهزینه هر پیامک: 126 تومان\n5 پیامک رایگان برای هر کاربر جدید\nارسال منطقه‌ای: 176 تومان")
            .setPositiveButton("باشه", null)
            .show();
    }

    private void showHistoryDialog() {
        // The placeholder is shown only when no history key exists yet.
        String history = prefs.getString("sms_history", "هیچ پیامکی ارسال نشده است");
        ScrollView scrollView = new ScrollView(context);
        scrollView.setPadding(16, 16, 16, 16);

        TextView tvHistory = new TextView(context);
        tvHistory.setText(history);
        tvHistory.setTextSize(12);
        tvHistory.setTextColor(android.graphics.Color.WHITE);
        tvHistory.setBackgroundColor(android.graphics.Color.parseColor("#0D1117"));
        tvHistory.setPadding(16, 16, 16, 16);
        scrollView.addView(tvHistory);

        new AlertDialog.Builder(context)
            .setTitle("تاریخچه پیامک‌ها")
            .setView(scrollView)
            .setPositiveButton("بستن", null)
            .setNegativeButton("پاک کردن تاریخچه", (d, w) -> {
                // Clearing stores the placeholder text itself rather than removing the key, so
                // later entries from saveToHistory are prepended above that text.
                prefs.edit().putString("sms_history", "هیچ پیامکی ارسال نشده است").apply();
                Toast.makeText(context, "تاریخچه پاک شد", Toast.LENGTH_SHORT).show();
            })
            .show();
    }

    /**
     * On Android 6.0+ without contact permission, this requests it with code 1002 and returns
     * without opening the picker; the picker opens on a later tap once permission is granted.
     */
    private void pickContact() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((MainActivity) context, new String[]{Manifest.permission.READ_CONTACTS}, 1002);
                return;
            }
        }

        // The pick result goes to MainActivity under REQUEST_CONTACT_PICK; onContactPicked takes
        // the contact Uri that such a pick returns.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        ((MainActivity) context).startActivityForResult(intent, MainActivity.REQUEST_CONTACT_PICK);
    }

    /**
     * Reads the contact's ID and display name, looks up phone rows by that ID, and uses only the
     * first number found. Any exception in this block ends in the error toast instead of reaching
     * the caller.
     */
    public void onContactPicked(Uri contactUri) {
        // try-with-resources closes the contact cursor on every exit, including the exception
        // path.
        try (Cursor cursor = context.getContentResolver().query(contactUri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                Cursor phoneCursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{id}, null
                );

                if (phoneCursor != null && phoneCursor.moveToFirst()) {
                    String phone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Normalizes to a 98-prefixed digit string. Example: "0912 345-6789" becomes
                    // "09123456789", then "9123456789", then "989123456789"; "+98 912 345 6789"
                    // becomes "989123456789" and keeps its prefix; input with no digits becomes
                    // "98".
                    phone = phone.replaceAll("[^0-9]", "");
                    if (phone.startsWith("0")) phone = phone.substring(1);
                    if (!phone.startsWith("98")) phone = "98" + phone;

                    // A final copy is needed because phone is reassigned above and the lambda
                    // below must capture an effectively final variable.
                    String finalPhone = phone;
                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setPadding(40, 30, 40, 30);

                    EditText edtMessage = new EditText(context);
                    edtMessage.setHint("متن پیامک");
                    edtMessage.setMinLines(3);
                    layout.addView(edtMessage);

                    new AlertDialog.Builder(context)
                        .setTitle("ارسال به " + name)
                        .setMessage("شماره: " + finalPhone)
                        .setView(layout)
                        .setPositiveButton("ارسال", (d, w) -> {
                            String message = edtMessage.getText().toString().trim();
                            sendSingleSms(finalPhone, message);
                        })
                        .setNegativeButton("انصراف", null)
                        .show();
                }
                // The phone cursor is closed after the dialog is shown, or when it has no row. The
                // dialog holds only plain strings copied from it.
                if (phoneCursor != null) phoneCursor.close();
            }
        } catch (Exception e) {
            Toast.makeText(context, "خطا در خواندن مخاطب", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prepends a timestamped entry with a dashed separator so the newest entry is first, then caps
     * the whole text at 5000 characters by cutting the tail.
     */
    private void saveToHistory(String phone, String message) {
        // The empty default means the first entry is stored alone, without any placeholder text
        // after it.
        String existing = prefs.getString("sms_history", "");
        // Formatted with the default locale in the device's current time zone at call time.
        String date = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new java.util.Date());
        String newEntry = "[" + date + "] به " + phone + "\n" + message + "\n----------------------------------------\n";
        String newHistory = newEntry + existing;
        // Example: 4900 stored characters plus a 200-character entry give 5100, so the last 100
        // characters are dropped. The oldest entries are lost first, and the last kept entry may
        // be cut mid-text.
        if (newHistory.length() > 5000) newHistory = newHistory.substring(0, 5000);
        prefs.edit().putString("sms_history", newHistory).apply();
    }
}
