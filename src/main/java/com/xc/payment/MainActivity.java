/*
 * Drives a USB receipt printer from one Android activity and hosts several small shop tools around
 * it: installment sales, building charges, a queue ticket counter with spoken numbers, raffles,
 * business cards, and image and PDF printing. Most tools build a plain-text receipt, show it in a
 * dialog, and pass it to printCustomText when the user taps print; Persian text is turned into a
 * bitmap and sent as ESC/POS raster data, and images and PDF pages are scaled to the paper width
 * and sent the same way. Every print job runs on a single-thread executor that opens the USB
 * connection, writes through the shared usbConn and usbEp fields, and closes it again. Customer,
 * charge, queue, license and printer state live in fields, are loaded from one SharedPreferences
 * file in onCreate, and are written back as delimited strings after each change. Dates are shown
 * in the Persian calendar through conversion routines that work on day counts.
 */
package com.xc.payment;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfRenderer;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is both the screen and the listener for its four seek bars. Business records are
 * kept in memory lists, and the whole serialised form is rewritten to preferences after each
 * change, so the reports always read the lists.
 */
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    // ========== کدهای مجوز ==========
    private static final int PRINT_WIDTH = 570;
    /**
     * These request codes let onRequestPermissionsResult and onActivityResult tell the permission
     * prompts and document pickers apart; REQUEST_GALLERY and REQUEST_PDF come back through
     * onActivityResult carrying the picked URI.
     */
    private static final int REQUEST_PERMISSION = 100;
    private static final int REQUEST_GALLERY = 1001;
    private static final int REQUEST_STORAGE_PERMISSION = 101;
    private static final int REQUEST_PDF = 1002;
    /**
     * Package-visible, unlike the other codes; onActivityResult forwards a result with this code
     * and a data URI to SmsHelper.onContactPicked.
     */
    static final int REQUEST_CONTACT_PICK = 1003;

    // ========== متغیرهای UI ==========
    private TextView tvDebugLog, tvPrinterInfo, tvVersion;
    private Button btnTestPrint, btnPrintGallery, btnCopyLog, btnClearLog;
    private Button btnSaveSettings, btnResetSettings, btnTestLogo, btnTestPayment, btnPrintPdf;
    private Button btnBusinessCard, btnRaffle, btnQueueSystem, btnActivateSoftware;
    private Button btnInstallment, btnInstallmentList, btnBuildingCharge, btnFamilyRaffle;
    private Button btnInstallmentRaffle, btnShowSummary, btnShowInstallmentReport, btnShowChargeReport;
    private RadioGroup rgPaperSize, rgFeedLines, rgSpacingMode;
    private Switch swCutPaper, swLandscape;
    private SeekBar sbQuality, sbGray, sbSpeed, sbFontSize;
    private TextView tvQualityValue, tvGrayValue, tvSpeedValue, tvFontSizeValue, tvLicenseStatus;
    private ImageView logo;
    private Button btnSmsCenter;
    private Button btnInterestSettings, btnResetAllData;

    // ========== متغیرهای سیستم ==========
    private UsbEndpoint usbEp;
    /**
     * Set by connectUsb and cleared by disconnectUsb. sendUsb writes only while both this field
     * and usbEp are non-null, so each print job calls connectUsb before it sends anything.
     */
    private UsbDeviceConnection usbConn;
    /** Runs one print job at a time, since the jobs share usbConn and usbEp. */
    private final ExecutorService printExecutor = Executors.newSingleThreadExecutor();
    /**
     * A single preferences file holds the printer settings, license key, queue state, interest
     * rate, and the installment and charge records. It is assigned in onCreate before any load
     * method runs, and resetAllData clears all of it at once.
     */
    private SharedPreferences prefs;
    /**
     * Bound to the main looper, so posted work runs on the UI thread; playSoundSequence chains
     * clips through it, and speakQueueNumber schedules the repeat with postDelayed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Groups whole numbers in threes using the default locale's grouping separator and shows no
     * decimals; with a comma separator, formatMoney turns 1234567.6 into 1,234,568.
     */
    private DecimalFormat df = new DecimalFormat("###,###,###,###");

    // ========== تنظیمات چاپگر ==========
    private int paperW = 384;
    /**
     * Paper width in millimetres; createPersianTextBitmap uses it to pick the base font size, and
     * doTestPrint shows it on the test page.
     */
    private int paperWmm = 58;
    /**
     * When false, print jobs end without the trailing feed-and-cut command, so feedLines is not
     * sent either.
     */
    private boolean cutEn = true;
    /**
     * Decides whether printCustomText appends DEMO_FOOTER and which label updateLicenseUI shows.
     * It is set from the stored key at start-up and by the activation dialog.
     */
    private boolean isActivated = false;
    /**
     * Line count for the ESC d feed sent just before the cut, 0 to 3 from the radio group.
     */
    private int feedLines = 1;
    /**
     * 0, 1 or 2; each step adds 4 pixels to the line height in createPersianTextBitmap.
     */
    private int spacingMode = 0;
    /**
     * Font seek bar progress minus 2. Each unit adds 4 pixels to the base font size, so progress 0
     * gives an offset of -2 and shrinks the font by 8 pixels.
     */
    private int fontSizeOffset = 0;
    /**
     * Holds the last logo that doLogoPrint decoded.
     */
    private Bitmap bitmap = null;
    /**
     * Produces the six-digit raffle codes in showRaffleDialog; the draw methods create their own
     * new Random each time.
     */
    private Random random = new SecureRandom();

    // ========== سیستم نوبت دهی ==========
    private int queueNumber = 1;
    /**
     * Minutes per waiting customer. It multiplies the active count to give the shown wait, and it
     * is also the age window after which an issued ticket stops counting as active.
     */
    private int estimatedMinutes = 5;
    /**
     * When non-empty, ticket numbers are displayed and printed as prefix, hyphen, number.
     */
    private String queuePrefix = "";
    private String queueCustomText = "";
    /**
     * Issued tickets in issue order, persisted as number,time,completed triples joined by
     * semicolons.
     */
    private List<QueueTicket> queueHistory = new ArrayList<>();

    // ========== متغیرهای پخش صدا ==========
    private MediaPlayer mediaPlayer;
    /**
     * True while a clip sequence is in progress, so playNumberSound knows it must stop the running
     * player before starting another sequence.
     */
    private boolean isPlaying = false;

    // ========== متغیرهای قسطی ==========
    private List<InstallmentCustomer> installmentCustomers = new ArrayList<>();
    /**
     * Newest charge first, because showBuildingChargeDialog inserts at index 0 and the save and
     * load keep that order.
     */
    private List<BuildingCharge> buildingCharges = new ArrayList<>();
    /**
     * Monthly late-payment rate in percent: 2.0 means 2% of the installment amount for each full
     * 30 days late.
     */
    private double interestRate = 2.0;

    // ========== متغیرهای تقویم شمسی ==========
    private int currentYear, currentMonth, currentDay;

    /**
     * Footer that printCustomText prints after the main content when the install is not activated
     * and the caller check fails; several ticket builders also append it to their text directly.
     */
    private final String DEMO_FOOTER = "";

    /**
     * Set by handleIntent for SEND and VIEW intents. A successful image or PDF job then finishes
     * the activity, and the job clears the flag afterwards.
     */
    private boolean isFromExternalIntent = false;

    private final String ACTIVATED_FOOTER = "";

    // ========== کلاس‌های داخلی ==========
    static class InstallmentCustomer implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * installmentCount keeps the number the user entered and is shown as the denominator in
         * the customer list; installments holds one entry per month with its own paid state.
         */
        String name; double totalAmount; int installmentCount; double prepayment; List<Installment> installments;
        InstallmentCustomer(String name, double totalAmount, int count, double prepayment) {
            this.name=name; this.totalAmount=totalAmount; this.installmentCount=count; this.prepayment=prepayment; this.installments=new ArrayList<>();
        }
    }

    /**
     * One monthly payment. amount is fixed when the schedule is built, penalty is recalculated
     * when the payment dialog opens, and paidDate holds the Persian date and time once paid and
     * stays empty before that.
     */
    static class Installment implements Serializable {
        private static final long serialVersionUID = 1L;
        int number; double amount; String dueDate; boolean paid; double penalty; String paidDate;
        Installment(int number, double amount, String dueDate) {
            this.number=number; this.amount=amount; this.dueDate=dueDate; this.paid=false; this.penalty=0; this.paidDate="";
        }
    }

    /**
     * A building charge record; date is a zero-padded Persian date from getCurrentPersianDate,
     * which isDateInRange compares as text.
     */
    static class BuildingCharge implements Serializable {
        private static final long serialVersionUID = 1L;
        String unit; double amount; String date;
        BuildingCharge(String unit, double amount, String date) {
            this.unit=unit; this.amount=amount; this.date=date;
        }
    }

    /**
     * An issued queue ticket. time is the issue instant in epoch milliseconds, compared with
     * estimatedMinutes to decide whether the ticket still counts as waiting.
     */
    static class QueueTicket implements Serializable {
        private static final long serialVersionUID = 1L;
        int number; long time; boolean completed;
        QueueTicket(int number, long time) { this.number=number; this.time=time; this.completed=false; }
    }

    // ========== توابع تقویم شمسی ==========
    private void setCurrentPersianDate() {
        // Reads today's Gregorian date from the default calendar and stores its Persian equivalent
        // in currentYear, currentMonth and currentDay, which the formatting methods read straight
        // after calling this.
        Calendar cal = Calendar.getInstance();
        int gYear = cal.get(Calendar.YEAR);
        // Calendar months are 0-based, while gregorianToPersian expects 1 to 12.
        int gMonth = cal.get(Calendar.MONTH) + 1;
        int gDay = cal.get(Calendar.DAY_OF_MONTH);
        int[] persian = gregorianToPersian(gYear, gMonth, gDay);
        currentYear = persian[0]; currentMonth = persian[1]; currentDay = persian[2];
    }

    /**
     * Counts days from a fixed Gregorian base year to the given date, shifts the count so that 0
     * is the first day of Persian year 1379, and then removes whole Persian years and months until
     * a day within a month is left.
     */
    private int[] gregorianToPersian(int gy, int gm, int gd) {
        int[] pDaysInMonth = {31,31,31,31,31,31,30,30,30,30,30,29};
        int gy2 = gy-1600, gm2=gm-1, gd2=gd-1;
        // Days in the whole years since the base year, with Gregorian leap corrections: +1 every 4
        // years, -1 every 100 and +1 every 400. Adding 3, 99 and 399 before dividing counts only
        // the leap years that have already ended, because the base year is divisible by 400.
        int gDayNo = gy2*365+(gy2+3)/4-(gy2+99)/100+(gy2+399)/400;
        for (int i=0;i<gm2;++i) {
            // February has 29 days in a Gregorian leap year; month indexes 3, 5, 8 and 10 have 30
            // days and the rest have 31.
            int g_days = (i==1 && (gy%4==0 && gy%100!=0 || gy%400==0)) ? 29 : (i==1?28:(i==3||i==5||i==8||i==10?30:31));
            gDayNo += g_days;
        }
        gDayNo += gd2;
        gDayNo -= 146176; // days from 1600/01/01 to 2000/03/20 (1379/01/01)
        int pYear=1378;
        int days;
        // Each pass moves pYear forward and stops once the remaining days fit inside that year.
        // For example, a count of 400 with a 366-day first year leaves 34 days into the next year,
        // and the month loop turns that into month 2, day 4.
        for (; gDayNo >= 0; gDayNo -= days) {
            pYear++;
            days = isPersianLeapYear(pYear)?366:365;
            if (gDayNo < days) break;
        }
        int pMonth;
        for (pMonth=0; pMonth<12; pMonth++) {
            int daysInMonth = pDaysInMonth[pMonth];
            // The table's 29 days for the last month become 30 in a Persian leap year.
            if(pMonth==11 && isPersianLeapYear(pYear)) daysInMonth=30;
            if(gDayNo<daysInMonth) break;
            gDayNo-=daysInMonth;
        }
        // The remainder is 0-based, so 1 is added to give the day of the month.
        int pDay = gDayNo+1;
        return new int[]{pYear, pMonth+1, pDay};
    }

    /**
     * Does the reverse walk. It counts days from the first day of Persian year 1379 up to the
     * given date, adds 19 so the count starts at the first day of Gregorian month index 2 of 2000,
     * and then subtracts Gregorian month lengths forward. Only months 1 to pm-1 are summed, so the
     * table's last entry never affects the result, and years before 1379 add nothing in the year
     * loop.
     */
    private int[] persianToGregorian(int py, int pm, int pd) {
        int[] pDaysInMonth = {31,31,31,31,31,31,30,30,30,30,30,29};
        int gDayNo = 0;
        for (int y=1379;y<py;++y) gDayNo += isPersianLeapYear(y)?366:365;
        for (int i=0;i<pm-1;++i) gDayNo += pDaysInMonth[i];
        gDayNo += pd-1+19; // 1379/01/01 is 2000/03/20
        int gy = 2000;
        int gm=2;
        int[] gDaysInMonth = {31,28,31,30,31,30,31,31,30,31,30,31};
        // Subtracts whole months until the remainder fits; gm wraps from index 11 back to 0 and
        // moves gy to the next year.
        while(gDayNo >= 0) {
            int daysInMonth = gDaysInMonth[gm];
            if(gm==1 && (gy%4==0 && gy%100!=0 || gy%400==0)) daysInMonth=29;
            if(gDayNo<daysInMonth) break;
            gDayNo-=daysInMonth;
            gm++;
            if(gm==12){gm=0;gy++;}
        }
        int gd = gDayNo+1;
        return new int[]{gy, gm+1, gd};
    }

    /**
     * Each one-year step raises the residue (8y+29) mod 33 by 8. Because 8 and 33 share no factor,
     * any 33 consecutive years give 33 different residues, so exactly 8 of them fall below 8 and
     * count as leap years.
     */
    private boolean isPersianLeapYear(int year) {
        return (year*8+29)%33 < 8; // the 33-year cycle's 8 leap years
    }

    /**
     * Refreshes the stored Persian date and then zero-pads it as yyyy/mm/dd; this padding is what
     * lets isDateInRange compare dates as plain strings.
     */
    private String getCurrentPersianDate() {
        setCurrentPersianDate();
        return String.format("%04d/%02d/%02d", currentYear, currentMonth, currentDay);
    }

    /**
     * Adds the 24-hour local time with seconds after a space; isDateInRange drops everything after
     * the first space, so only the date part is ever compared.
     */
    private String getCurrentPersianDateTime() {
        setCurrentPersianDate();
        Calendar cal = Calendar.getInstance();
        return String.format("%04d/%02d/%02d %02d:%02d:%02d",
                currentYear, currentMonth, currentDay,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND));
    }

    /**
     * Math.round rounds halves up to a whole number before grouping, so 2499.5 is shown as 2,500.
     */
    private String formatMoney(double amount) {
        return df.format(Math.round(amount));
    }

    /**
     * Gives the same output as formatMoney; it is used here for plain counts such as the number of
     * customers.
     */
    private String formatMoneySimple(double amount) {
        return df.format(Math.round(amount));
    }

    // ========== تابع انتخاب تاریخ شمسی ==========
    private void showPersianDatePicker(EditText editText) {
        // Builds three wheel pickers in code and, on confirm, writes the chosen date into the
        // given field as zero-padded yyyy/mm/dd.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("انتخاب تاریخ شمسی");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(40, 30, 40, 30);
        layout.setGravity(Gravity.CENTER);

        String[] years = new String[100];
        String[] months = {"", "", "", "",
                "", "", "",
                "", "", "", "", ""};
        String[] days = new String[31];

        // The year wheel covers 1390 to 1489; index i shows 1390 + i.
        for (int i = 0; i < 100; i++) years[i] = String.valueOf(1390 + i);
        for (int i = 0; i < 31; i++) days[i] = String.valueOf(i + 1);

        NumberPicker yearPicker = new NumberPicker(this);
        yearPicker.setMinValue(0); yearPicker.setMaxValue(99);
        // Index 10 preselects year 1400.
        yearPicker.setDisplayedValues(years); yearPicker.setValue(10);

        NumberPicker monthPicker = new NumberPicker(this);
        monthPicker.setMinValue(0); monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(months);

        NumberPicker dayPicker = new NumberPicker(this);
        dayPicker.setMinValue(0); dayPicker.setMaxValue(30);
        dayPicker.setDisplayedValues(days);

        layout.addView(yearPicker); layout.addView(monthPicker); layout.addView(dayPicker);

        builder.setView(layout);
        builder.setPositiveButton("باشه", (dialog, which) -> {
            // Picker indexes are 0-based, so index 0 on the month and day wheels maps to 1.
            int year = 1390 + yearPicker.getValue();
            int month = monthPicker.getValue() + 1;
            int day = dayPicker.getValue() + 1;
            String date = String.format("%04d/%02d/%02d", year, month, day);
            editText.setText(date);
        });
        builder.setNegativeButton("", null);
        builder.show();
    }

    // ========== تابع کمکی برای نمایش رسید ==========
    private void showReceiptDialog(String title, String content) {
        // Displays a text receipt in the dialog_receipt layout. The print button sends the same
        // text plus the footer to printCustomText, and the share button sends it as plain text
        // through the system chooser.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_receipt);
        if (dialog.getWindow() != null) {
            // Full screen width, with the height sized to the content.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
        }

        TextView tvTitle = dialog.findViewById(R.id.tv_receipt_title);
        TextView tvContent = dialog.findViewById(R.id.tv_receipt_content);
        Button btnPrint = dialog.findViewById(R.id.btn_print_receipt);
        Button btnShare = dialog.findViewById(R.id.btn_share_receipt);
        Button btnClose = dialog.findViewById(R.id.btn_close_receipt);

        tvTitle.setText(title);
        String footer = isActivated ? "" : "";
        tvContent.setText(content + "\n" + footer);
        // Lets long reports scroll inside the text view instead of being cut off.
        tvContent.setMovementMethod(new ScrollingMovementMethod());

        btnPrint.setOnClickListener(v -> {
            // printCustomText only queues the job on printExecutor, so the dialog closes at once
            // and the toast means the text was queued, not that it was printed.
            printCustomText(content + "\n" + footer);
            dialog.dismiss();
            Toast.makeText(MainActivity.this, "در حال ارسال به پرینتر...", Toast.LENGTH_SHORT).show();
        });

        btnShare.setOnClickListener(v -> {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, content + "\n" + footer);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            startActivity(Intent.createChooser(shareIntent, "اشتراک گذاری رسید"));
        });

        btnClose.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    // ========== فیلترهای تاریخ ==========
    private boolean isDateInRange(String date, String startDate, String endDate) {
        // Returns false when the date is missing and true when both bounds are empty; otherwise it
        // compares the part before the first space against both bounds, which are inclusive. Any
        // exception during the check counts as in range.
        try {
            if (date == null || date.isEmpty()) return false;
            if (startDate.isEmpty() && endDate.isEmpty()) return true;
            // Removes the time that getCurrentPersianDateTime adds to paidDate values.
            String cleanDate = date.split(" ")[0];
            // Plain string comparison matches date order only because every date is zero-padded
            // yyyy/mm/dd: month 09 sorts before 10, while an unpadded 9 would sort after 10. The
            // picker writes padded values, but a typed bound has to follow the same layout.
            if (!startDate.isEmpty() && cleanDate.compareTo(startDate) < 0) return false;
            if (!endDate.isEmpty() && cleanDate.compareTo(endDate) > 0) return false;
            return true;
        } catch (Exception e) { return true; }
    }

    /**
     * Collects optional start and end bounds. Tapping either field opens the Persian picker, and
     * the fields also accept typed text.
     */
    private void showFinancialSummaryWithFilter() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 30, 40, 30);

        EditText edtStartDate = new EditText(this);
        edtStartDate.setHint("تاریخ شروع (مثال: ۱۴۰۰/۰۱/۰۱)");
        edtStartDate.setOnClickListener(v -> showPersianDatePicker(edtStartDate));
        layout.addView(edtStartDate);

        EditText edtEndDate = new EditText(this);
        edtEndDate.setHint("تاریخ پایان (مثال: ۱۴۰۰/۱۲/۲۹)");
        edtEndDate.setOnClickListener(v -> showPersianDatePicker(edtEndDate));
        layout.addView(edtEndDate);

        new AlertDialog.Builder(this)
                .setTitle("فیلتر گزارش مالی")
                .setView(layout)
                .setPositiveButton("نمایش گزارش", (d, w) -> {
                    // An empty bound leaves that side open; see isDateInRange.
                    String startDate = edtStartDate.getText().toString().trim();
                    String endDate = edtEndDate.getText().toString().trim();
                    showFinancialReport(startDate, endDate);
                })
                .setNegativeButton("", null)
                .show();
    }

    /**
     * Totals all customers and charges. The date filter applies only to paid installments, judged
     * by paidDate, and to charges, judged by their date; totalAmount and prepayment are summed for
     * every customer whatever the range.
     */
    private void showFinancialReport(String startDate, String endDate) {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append("           گزارش جامع مالی\n");
        sb.append("");
        sb.append("تاریخ گزارش: ").append(getCurrentPersianDate()).append("\n");
        if (!startDate.isEmpty() || !endDate.isEmpty()) {
            sb.append("بازه فیلتر: ");
            sb.append(startDate.isEmpty() ? "" : startDate);
            sb.append("");
            sb.append(endDate.isEmpty() ? "" : endDate).append("\n");
        }
        sb.append("");

        double totalInstallments = 0, totalPaid = 0, totalPenalty = 0, totalCharges = 0;

        for (InstallmentCustomer customer : installmentCustomers) {
            totalInstallments += customer.totalAmount;
            totalPaid += customer.prepayment;
            for (Installment inst : customer.installments) {
                if (inst.paid) {
                    if (isDateInRange(inst.paidDate, startDate, endDate)) {
                        // For example, one customer with totalAmount 1,000,000, prepayment 100,000
                        // and one paid installment of 300,000 inside the range with a 6,000
                        // penalty gives totalPaid 406,000 and totalPenalty 6,000. The penalty is
                        // counted inside totalPaid as well as on its own.
                        totalPaid += (inst.amount + inst.penalty);
                        totalPenalty += inst.penalty;
                    }
                }
            }
        }

        for (BuildingCharge charge : buildingCharges) {
            if (isDateInRange(charge.date, startDate, endDate)) {
                totalCharges += charge.amount;
            }
        }

        // Income is payments plus charges; totalInstallments is the contract value rather than
        // money received, so it is left out.
        double totalIncome = totalPaid + totalCharges;

        sb.append("\nفروش اقساطی:\n");
        sb.append("  جمع کل اقساط: ").append(formatMoney(totalInstallments)).append("");
        sb.append("  دریافتی اقساط: ").append(formatMoney(totalPaid)).append("");
        sb.append("  جرایم دیرکرد: ").append(formatMoney(totalPenalty)).append("");
        sb.append("\nشارژ ساختمان:\n");
        sb.append("  جمع شارژها: ").append(formatMoney(totalCharges)).append("");
        sb.append("");
        sb.append("  کل دریافتی: ").append(formatMoney(totalIncome)).append("");
        // formatMoneySimple groups the count as well, so 1200 customers is shown as 1,200.
        sb.append("  تعداد مشتریان: ").append(formatMoneySimple(installmentCustomers.size())).append("");
        sb.append("");

        showReceiptDialog("گزارش جامع مالی", sb.toString());
    }

    /**
     * With no customers it stops at a toast; otherwise it offers an optional name filter before
     * opening the report.
     */
    private void showInstallmentReportWithFilter() {
        if (installmentCustomers.isEmpty()) {
            Toast.makeText(this, "هیچ مشتری اقساطی ثبت نشده است", Toast.LENGTH_SHORT).show();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 30, 40, 30);

        EditText edtCustomerFilter = new EditText(this);
        edtCustomerFilter.setHint("نام مشتری (اختیاری)");
        layout.addView(edtCustomerFilter);

        new AlertDialog.Builder(this)
                .setTitle("فیلتر گزارش اقساط")
                .setView(layout)
                .setPositiveButton("نمایش گزارش", (d, w) -> {
                    String customerName = edtCustomerFilter.getText().toString().trim();
                    showInstallmentReport(customerName);
                })
                .setNegativeButton("", null)
                .show();
    }

    /**
     * Lists every installment of each matching customer. A customer matches when the filter is
     * empty or appears anywhere in the name; String.contains is case-sensitive.
     */
    private void showInstallmentReport(String customerName) {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append("           گزارش کامل اقساط\n");
        sb.append("");
        sb.append("تاریخ گزارش: ").append(getCurrentPersianDate()).append("\n");
        if (!customerName.isEmpty()) sb.append("فیلتر نام: ").append(customerName).append("\n");
        sb.append("");

        boolean hasData = false;
        double grandTotal = 0, grandPaid = 0;

        for (InstallmentCustomer customer : installmentCustomers) {
            if (customerName.isEmpty() || customer.name.contains(customerName)) {
                hasData = true;
                sb.append("").append(customer.name).append("\n");
                sb.append("");
                for (Installment inst : customer.installments) {
                    // grandTotal sums installment amounts only, so unlike the financial report it
                    // leaves out prepayments; grandPaid adds the penalties of paid installments.
                    grandTotal += inst.amount;
                    if (inst.paid) grandPaid += inst.amount + inst.penalty;
                    String status = inst.paid ? "پرداخت شده" : "پرداخت نشده";
                    sb.append("").append(inst.number).append(": ");
                    sb.append(formatMoney(inst.amount)).append("");
                    sb.append(status).append("]\n");
                    sb.append("  سررسید: ").append(inst.dueDate).append("\n");
                    // The paid date line appears only for installments that are paid and have a
                    // recorded date.
                    if (inst.paid && !inst.paidDate.isEmpty()) {
                        sb.append("  پرداخت: ").append(inst.paidDate).append("\n");
                    }
                    if (inst.penalty > 0) {
                        sb.append("").append(formatMoney(inst.penalty)).append("");
                    }
                }
                sb.append("");
            }
        }

        // hasData stays false when no customer name matched the filter.
        if (!hasData) {
            sb.append("\nهیچ داده‌ای یافت نشد\n");
        } else {
            sb.append("\nجمع کل اقساط: ").append(formatMoney(grandTotal)).append("");
            sb.append("جمع پرداختی: ").append(formatMoney(grandPaid)).append("");
        }
        sb.append("");

        showReceiptDialog("گزارش اقساط", sb.toString());
    }

    /**
     * Takes no filter. It lists every charge in list order, which is newest first, numbers them
     * from 1, and ends with the grand total.
     */
    private void showBuildingChargeListWithFilter() {
        if (buildingCharges.isEmpty()) {
            Toast.makeText(this, "هیچ شارژی ثبت نشده است", Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append("        گزارش شارژ ساختمان\n");
        sb.append("");
        sb.append("تاریخ گزارش: ").append(getCurrentPersianDate()).append("\n");
        sb.append("");
        double total = 0;
        int i = 1;
        for (BuildingCharge charge : buildingCharges) {
            sb.append(i++).append(". ");
            sb.append(charge.date).append(" - ");
            sb.append(charge.unit).append(": ");
            sb.append(formatMoney(charge.amount)).append("");
            total += charge.amount;
        }
        sb.append("");
        sb.append("مجموع کل: ").append(formatMoney(total)).append("");
        sb.append("");
        showReceiptDialog("گزارش شارژ ساختمان", sb.toString());
    }

    // ========== متدهای اصلی اکتیویتی ==========
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Stores the Persian date before any report or log line needs it.
        setCurrentPersianDate();
        // Views must be bound before loadAllSettings and loadLicenseStatus touch the radio groups,
        // seek bars and license label.
        findViews();
        // prefs has to exist before any of the load calls that follow.
        prefs = getSharedPreferences("printer_prefs", MODE_PRIVATE);
        // Restores the widget states and derives paperW, feedLines and spacingMode through
        // applyPrinterSet. It sets the font seek bar before setupSeekBars attaches the listener,
        // which is why it also assigns fontSizeOffset directly.
        loadAllSettings();
        loadLicenseStatus();
        loadQueueState();
        loadInstallmentData();
        loadBuildingChargeData();
        loadInterestRate();
        setupButtons();
        setupSeekBars();
        tvVersion.setText("دودوتا v9.0 | مدیریت هوشمند کسب و کار");
        addLogMsg("دودوتا - سیستم مدیریت حرفه ای");
        if (!isActivated) addLogMsg("نسخه دمو - با تبلیغات دودوتا");
        else addLogMsg("نسخه پریمیوم فعال - بدون تبلیغات");
        checkPermissions();
        // The USB scan runs on a background thread and posts its label back with runOnUiThread.
        new Thread(this::checkUsbConnection).start();
        // Handled last so that a shared image or PDF prints with the settings just loaded;
        // onNewIntent handles intents that arrive while the activity already exists.
        handleIntent(getIntent());
    }

    /**
     * Binds every widget from activity_main; findViewById returns null for ids missing from the
     * layout, and setupButtons checks for that on the two optional buttons.
     */
    private void findViews() {
        tvDebugLog = findViewById(R.id.tv_debug_log);
        tvPrinterInfo = findViewById(R.id.tv_printer_info);
        tvVersion = findViewById(R.id.tv_version);
        tvQualityValue = findViewById(R.id.tv_quality_value);
        tvGrayValue = findViewById(R.id.tv_gray_value);
        tvSpeedValue = findViewById(R.id.tv_speed_value);
        tvFontSizeValue = findViewById(R.id.tv_font_size_value);
        tvLicenseStatus = findViewById(R.id.tv_license_status);
        rgPaperSize = findViewById(R.id.rg_paper_size);
        rgFeedLines = findViewById(R.id.rg_feed_lines);
        rgSpacingMode = findViewById(R.id.rg_spacing_mode);
        swCutPaper = findViewById(R.id.sw_cut_paper);
        swLandscape = findViewById(R.id.sw_landscape);
        sbQuality = findViewById(R.id.sb_quality);
        sbGray = findViewById(R.id.sb_gray);
        sbSpeed = findViewById(R.id.sb_speed);
        sbFontSize = findViewById(R.id.sb_font_size);
        btnSmsCenter = findViewById(R.id.btn_sms_center);
        btnTestPrint = findViewById(R.id.btn_test_print);
        btnTestLogo = findViewById(R.id.btn_test_logo);
        btnTestPayment = findViewById(R.id.btn_test_payment);
        btnPrintGallery = findViewById(R.id.btn_print_gallery);
        btnPrintPdf = findViewById(R.id.btn_print_pdf);
        btnCopyLog = findViewById(R.id.btn_copy_log);
        btnClearLog = findViewById(R.id.btn_clear_log);
        btnSaveSettings = findViewById(R.id.btn_save_settings);
        btnResetSettings = findViewById(R.id.btn_reset_settings);
        btnBusinessCard = findViewById(R.id.btn_business_card);
        btnRaffle = findViewById(R.id.btn_raffle);
        btnQueueSystem = findViewById(R.id.btn_queue_system);
        btnActivateSoftware = findViewById(R.id.btn_activate_software);
        btnInstallment = findViewById(R.id.btn_installment);
        btnInstallmentList = findViewById(R.id.btn_installment_list);
        btnBuildingCharge = findViewById(R.id.btn_building_charge);
        btnFamilyRaffle = findViewById(R.id.btn_family_raffle);
        btnInstallmentRaffle = findViewById(R.id.btn_installment_raffle);
        btnShowSummary = findViewById(R.id.btn_show_summary);
        btnShowInstallmentReport = findViewById(R.id.btn_show_installment_report);
        btnShowChargeReport = findViewById(R.id.btn_show_charge_report);
        btnInterestSettings = findViewById(R.id.btn_interest_settings);
        btnResetAllData = findViewById(R.id.btn_reset_all_data);
        logo = findViewById(R.id.logo);
    }

    /**
     * Connects each button to its flow; the two null checks let the layout leave out the
     * installment raffle and reset-all buttons.
     */
    private void setupButtons() {
        btnSmsCenter.setOnClickListener(v -> {
            // A new SmsHelper is created on every tap and given this activity.
            SmsHelper smsHelper = new SmsHelper(this);
            smsHelper.showSmsDialog();
        });
        btnTestPrint.setOnClickListener(v -> doTestPrint());
        btnTestLogo.setOnClickListener(v -> doLogoPrint());
        btnTestPayment.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(""))));
        btnPrintGallery.setOnClickListener(v -> openImagePicker());
        btnPrintPdf.setOnClickListener(v -> openPdfPicker());
        btnCopyLog.setOnClickListener(v -> copyLog());
        btnClearLog.setOnClickListener(v -> clearLog());
        btnSaveSettings.setOnClickListener(v -> saveSettings());
        btnResetSettings.setOnClickListener(v -> resetSettings());
        btnBusinessCard.setOnClickListener(v -> showBusinessCardDialog());
        btnRaffle.setOnClickListener(v -> showRaffleDialog());
        btnQueueSystem.setOnClickListener(v -> showQueueDialogFullScreen());
        btnActivateSoftware.setOnClickListener(v -> showActivationDialog());
        btnInstallment.setOnClickListener(v -> showInstallmentDialog());
        btnInstallmentList.setOnClickListener(v -> showInstallmentList());
        btnBuildingCharge.setOnClickListener(v -> showBuildingChargeDialog());
        btnFamilyRaffle.setOnClickListener(v -> showFamilyLoanRaffle());
        if (btnInstallmentRaffle != null) btnInstallmentRaffle.setOnClickListener(v -> showInstallmentRaffle());
        btnShowSummary.setOnClickListener(v -> showFinancialSummaryWithFilter());
        btnShowInstallmentReport.setOnClickListener(v -> showInstallmentReportWithFilter());
        btnShowChargeReport.setOnClickListener(v -> showBuildingChargeListWithFilter());
        btnInterestSettings.setOnClickListener(v -> showInterestSettingsDialog());
        if (btnResetAllData != null) btnResetAllData.setOnClickListener(v -> showResetAllDataDialog());
    }

    // ========== فعالسازی ==========
    private void loadLicenseStatus() {
        // A stored key counts only if validateActivationCode accepts it at load time; an empty key
        // skips validation and leaves the demo state.
        String savedKey = prefs.getString("activation_key", "");
        isActivated = !savedKey.isEmpty() && validateActivationCode(savedKey);
        updateLicenseUI();
    }

    /**
     * Shows a green label when activated and a red one in demo mode; every change to isActivated
     * in this class is followed by a call here.
     */
    private void updateLicenseUI() {
        if (isActivated) {
            tvLicenseStatus.setText("نسخه پریمیوم");
            tvLicenseStatus.setTextColor(Color.parseColor("#2E7D32"));
        } else {
            tvLicenseStatus.setText("نسخه دمو");
            tvLicenseStatus.setTextColor(Color.parseColor("#C62828"));
        }
    }

    /**
     * The field accepts digits only. On success the code is stored under activation_key and the
     * flag and label update immediately; on failure only a toast is shown.
     */
    private void showActivationDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 30, 50, 30);
        TextView titleView = new TextView(this);
        titleView.setText("فعال سازی نسخه پریمیوم");
        titleView.setTextSize(18);
        titleView.setTextColor(0xFF2C3E50);
        titleView.setGravity(Gravity.CENTER);
        layout.addView(titleView);
        EditText edtActivationCode = new EditText(this);
        edtActivationCode.setHint("کد فعال سازی را وارد کنید");
        edtActivationCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        edtActivationCode.setPadding(25, 20, 25, 20);
        layout.addView(edtActivationCode);
        TextView hintView = new TextView(this);
        hintView.setText("");
        hintView.setTextSize(11);
        hintView.setTextColor(0xFF7F8C8D);
        layout.addView(hintView);
        new AlertDialog.Builder(this)
                .setView(layout)
                .setPositiveButton("فعال سازی", (dialog, which) -> {
                    String code = edtActivationCode.getText().toString().trim();
                    if (validateActivationCode(code)) {
                        prefs.edit().putString("activation_key", code).apply();
                        isActivated = true;
                        updateLicenseUI();
                        Toast.makeText(this, "نسخه پریمیوم فعال شد", Toast.LENGTH_LONG).show();
                        addLogMsg("نسخه پریمیوم فعال شد - تبلیغات حذف شد");
                    } else Toast.makeText(this, "کد نامعتبر است", Toast.LENGTH_LONG).show();
                })
                .setNegativeButton("", null)
                .show();
    }

    /**
     * Recomputes the expected code from the current local date and hour. Year, month and day are
     * packed into one decimal number with the year in the top digits, twice the hour is added, and
     * the sum is integer-divided by 4. The input must equal that value's decimal text exactly, so
     * the accepted value depends on the date and hour of each check.
     */
    private boolean validateActivationCode(String code) {
        try {
            Calendar cal = Calendar.getInstance();
            int dateValue = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            long calculated = (dateValue + hour * 2) / 4;
            return code.equals(String.valueOf(calculated));
        } catch (Exception e) { return false; }
    }

    // ========== سیستم نوبت دهی ==========
    private void loadQueueState() {
        // The stored day key is the Gregorian yyyy-MM-dd string from the last save. A different
        // day resets the number to 1, clears the history and estimate, and calls saveQueueFull,
        // which stamps today's key so later loads the same day take the restore branch.
        String lastDate = prefs.getString("queue_date", "");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        if (!lastDate.equals(today)) {
            queueNumber = 1;
            queueHistory.clear();
            estimatedMinutes = 5;
            saveQueueFull();
        } else {
            queueNumber = prefs.getInt("queue_number", 1);
            estimatedMinutes = prefs.getInt("queue_estimate", 5);
            queuePrefix = prefs.getString("queue_prefix", "");
            queueCustomText = prefs.getString("queue_custom_text", "");
            String historyStr = prefs.getString("queue_history_data", "");
            queueHistory.clear();
            if (!historyStr.isEmpty()) {
                // History entries are number,time,completed separated by semicolons. Entries with
                // fewer than three fields or with numbers that fail to parse are skipped one at a
                // time without stopping the load.
                for (String s : historyStr.split(";")) {
                    String[] parts = s.split(",");
                    if (parts.length >= 3) {
                        try {
                            QueueTicket qt = new QueueTicket(Integer.parseInt(parts[0]), Long.parseLong(parts[1]));
                            qt.completed = parts[2].equals("1");
                            queueHistory.add(qt);
                        } catch (Exception ignored) { }
                    }
                }
            }
        }
    }

    /**
     * Writes the whole queue state under today's day key; apply() commits asynchronously, so the
     * method returns before the write reaches storage.
     */
    private void saveQueueFull() {
        StringBuilder historyStr = new StringBuilder();
        for (QueueTicket qt : queueHistory) {
            // Semicolons go only between entries, matching the split in loadQueueState.
            if (historyStr.length() > 0) historyStr.append(";");
            historyStr.append(qt.number).append(",").append(qt.time).append(",").append(qt.completed ? "1" : "0");
        }
        prefs.edit()
                .putString("queue_date", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()))
                .putInt("queue_number", queueNumber)
                .putInt("queue_estimate", estimatedMinutes)
                .putString("queue_prefix", queuePrefix)
                .putString("queue_custom_text", queueCustomText)
                .putString("queue_history_data", historyStr.toString())
                .apply();
    }

    /**
     * Full-screen and non-cancelable, so the back key does not close it and only the close button
     * does. Every button changes the activity's queue fields directly and refreshes the screen
     * through the shared updateUI runnable.
     */
    private void showQueueDialogFullScreen() {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_queue);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1A237E")));
        }
        TextView tvQueueNumber = dialog.findViewById(R.id.tv_queue_number);
        TextView tvActiveQueue = dialog.findViewById(R.id.tv_active_queue);
        TextView tvWaitTime = dialog.findViewById(R.id.tv_wait_time);
        LinearLayout llQueueItems = dialog.findViewById(R.id.ll_queue_items);
        EditText edtEstimate = dialog.findViewById(R.id.edt_estimate);
        EditText edtCustomText = dialog.findViewById(R.id.edt_custom_text);
        EditText edtPrefix = dialog.findViewById(R.id.edt_prefix);
        Button btnPrint = dialog.findViewById(R.id.btn_print_ticket);
        Button btnReset = dialog.findViewById(R.id.btn_reset_queue);
        Button btnClose = dialog.findViewById(R.id.btn_close_queue);
        Button btnAnnounce = dialog.findViewById(R.id.btn_announce_queue);
        Button btnRepeat = dialog.findViewById(R.id.btn_repeat_queue);
        Button btnMinus = dialog.findViewById(R.id.btn_minus);
        Button btnPlus = dialog.findViewById(R.id.btn_plus);
        Button btnPrev = dialog.findViewById(R.id.btn_prev_queue);
        Button btnNext = dialog.findViewById(R.id.btn_next_queue);

        edtEstimate.setText(String.valueOf(estimatedMinutes));
        edtCustomText.setText(queueCustomText);
        edtPrefix.setText(queuePrefix);

        Runnable updateUI = () -> {
            int activeCount = getActiveQueueCount();
            // The wait is minutes per ticket times the active count; 5 minutes with 3 active
            // tickets shows 15.
            int waitMinutes = estimatedMinutes * activeCount;
            String prefix = queuePrefix.isEmpty() ? "" : queuePrefix + "-";
            tvQueueNumber.setText(prefix + queueNumber);
            tvActiveQueue.setText(String.valueOf(activeCount));
            tvWaitTime.setText(String.valueOf(waitMinutes));
            updateQueueList(llQueueItems);
        };
        updateUI.run();

        // The plus and minus buttons step the field within 1 to 60; the field's value reaches
        // estimatedMinutes only when a ticket is printed.
        btnMinus.setOnClickListener(v -> {
            try {
                int val = Integer.parseInt(edtEstimate.getText().toString());
                if (val > 1) edtEstimate.setText(String.valueOf(val - 1));
            } catch (NumberFormatException ignored) { }
        });
        btnPlus.setOnClickListener(v -> {
            try {
                int val = Integer.parseInt(edtEstimate.getText().toString());
                if (val < 60) edtEstimate.setText(String.valueOf(val + 1));
            } catch (NumberFormatException ignored) { }
        });

        // Prev stops at 1. Neither prev nor next saves, so the current position is stored at the
        // next print or reset.
        btnPrev.setOnClickListener(v -> {
            if (queueNumber > 1) queueNumber--;
            updateUI.run();
        });
        btnNext.setOnClickListener(v -> {
            queueNumber++;
            updateUI.run();
        });

        btnAnnounce.setOnClickListener(v -> speakQueueNumber(queueNumber, false));
        if (btnRepeat != null) btnRepeat.setOnClickListener(v -> speakQueueNumber(queueNumber, true));

        // The ticket is recorded under the current number and saved before printing; then the
        // number advances and is saved again. printQueueTicket reads queueNumber before the
        // increment, and getActiveQueueCount skips that number, so the new ticket is not counted
        // in its own wait.
        btnPrint.setOnClickListener(v -> {
            try { estimatedMinutes = Integer.parseInt(edtEstimate.getText().toString()); } catch (NumberFormatException ignored) { }
            queuePrefix = edtPrefix.getText().toString().trim();
            queueCustomText = edtCustomText.getText().toString().trim();
            queueHistory.add(new QueueTicket(queueNumber, System.currentTimeMillis()));
            saveQueueFull();
            printQueueTicket();
            queueNumber++;
            saveQueueFull();
            updateUI.run();
        });

        // Accepts start numbers from 2 to 999 only. A valid value clears the history, becomes the
        // next number, and is saved at once.
        btnReset.setOnClickListener(v -> {
            LinearLayout resetLayout = new LinearLayout(this);
            resetLayout.setOrientation(LinearLayout.VERTICAL);
            resetLayout.setPadding(40, 30, 40, 30);
            EditText edtStartNumber = new EditText(this);
            edtStartNumber.setHint("شماره شروع (۲ تا ۹۹۹)");
            edtStartNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
            edtStartNumber.setText(String.valueOf(queueNumber));
            resetLayout.addView(edtStartNumber);
            new AlertDialog.Builder(this)
                    .setTitle("ریست سیستم نوبت دهی")
                    .setMessage("شماره شروع جدید را وارد کنید (از ۲ تا ۹۹۹):")
                    .setView(resetLayout)
                    .setPositiveButton("باشه", (d, which) -> {
                        String input = edtStartNumber.getText().toString().trim();
                        if (input.isEmpty()) { Toast.makeText(this, "لطفاً شماره را وارد کنید", Toast.LENGTH_SHORT).show(); return; }
                        try {
                            int newStartNumber = Integer.parseInt(input);
                            if (newStartNumber < 2) { Toast.makeText(this, "شماره شروع نمی‌تواند کمتر از ۲ باشد!", Toast.LENGTH_SHORT).show(); return; }
                            if (newStartNumber > 999) { Toast.makeText(this, "شماره شروع نمی‌تواند بیشتر از ۹۹۹ باشد!", Toast.LENGTH_SHORT).show(); return; }
                            queueNumber = newStartNumber;
                            queueHistory.clear();
                            saveQueueFull();
                            updateUI.run();
                            Toast.makeText(this, "سیستم نوبت ریست شد. شماره شروع: " + queueNumber, Toast.LENGTH_LONG).show();
                        } catch (NumberFormatException e) { Toast.makeText(this, "شماره نامعتبر", Toast.LENGTH_SHORT).show(); }
                    })
                    .setNegativeButton("", null).show();
        });
        btnClose.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Counts tickets that are not completed, were issued less than estimatedMinutes ago, and do
     * not carry the current queueNumber; with an estimate of 5 the window is 300,000 ms. The 1000L
     * moves the multiplication into long arithmetic.
     */
    private int getActiveQueueCount() {
        long now = System.currentTimeMillis();
        int count = 0;
        for (QueueTicket qt : queueHistory) {
            if (!qt.completed && (now - qt.time) < (estimatedMinutes * 60 * 1000L) && qt.number != queueNumber) count++;
        }
        return count;
    }

    /**
     * Rebuilds the list view from scratch and shows at most the last 20 tickets; row shading
     * alternates by index in the full history.
     */
    private void updateQueueList(LinearLayout container) {
        if (container == null) return;
        container.removeAllViews();
        long now = System.currentTimeMillis();
        int start = Math.max(0, queueHistory.size() - 20);
        for (int i = start; i < queueHistory.size(); i++) {
            QueueTicket qt = queueHistory.get(i);
            boolean isActive = !qt.completed && (now - qt.time) < (estimatedMinutes * 60 * 1000L);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(8, 10, 8, 10);
            row.setBackgroundColor(i % 2 == 0 ? Color.parseColor("#E8EAF6") : Color.WHITE);
            TextView tvNum = new TextView(this);
            tvNum.setText((queuePrefix.isEmpty() ? "" : queuePrefix + "-") + qt.number);
            tvNum.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tvNum.setGravity(Gravity.CENTER);
            TextView tvTime = new TextView(this);
            tvTime.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(qt.time)));
            tvTime.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
            tvTime.setGravity(Gravity.CENTER);
            TextView tvStatus = new TextView(this);
            // Status order: waiting first, then done, otherwise the neutral style.
            if (isActive && qt.number != queueNumber) { tvStatus.setText("در انتظار"); tvStatus.setTextColor(Color.parseColor("#E65100")); }
            else if (qt.completed) { tvStatus.setText("انجام شد"); tvStatus.setTextColor(Color.parseColor("#2E7D32")); }
            else { tvStatus.setText(""); tvStatus.setTextColor(Color.parseColor("#616161")); }
            tvStatus.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tvStatus.setGravity(Gravity.CENTER);
            row.addView(tvNum); row.addView(tvTime); row.addView(tvStatus);
            container.addView(row);
        }
    }

    // ========== پخش صدای اعداد ==========
    private void playNumberSound(int number) {
        // Stops and releases a player that is still sounding, so two sequences never play over
        // each other.
        if (isPlaying) { if (mediaPlayer != null && mediaPlayer.isPlaying()) { mediaPlayer.stop(); mediaPlayer.release(); } isPlaying = false; }
        try {
            List<Integer> soundFiles = buildSoundFiles(number);
            if (soundFiles.isEmpty()) return;
            playSoundSequence(soundFiles, 0);
        } catch (Exception e) { addLogMsg("خطا در پخش صدا: " + e.getMessage()); }
    }

    /**
     * Always starts with the shomare clip, then builds the number from digit, teen, tens and
     * hundreds clips, using the underscore-suffixed clips when a lower part follows. 125 gives
     * shomare, number_100_, number_20_, number_5; 40 gives shomare, number_40; 15 gives shomare,
     * number_15. Values of 1000 or more get only the first clip, and a negative value falls into
     * the digit branch, whose default is number_0.
     */
    private List<Integer> buildSoundFiles(int number) {
        List<Integer> files = new ArrayList<>();
        files.add(R.raw.shomare);
        if (number == 0) { files.add(getNumberResource(0)); return files; }
        if (number < 10) files.add(getNumberResource(number));
        else if (number < 20) files.add(getTeenResource(number));
        else if (number < 100) {
            int tens = number / 10; int units = number % 10;
            if (units == 0) files.add(getTensResource(tens * 10));
            else { files.add(getTensWithAndResource(tens * 10)); files.add(getNumberResource(units)); }
        } else if (number < 1000) {
            int hundreds = number / 100; int remainder = number % 100;
            if (remainder == 0) files.add(getHundredsResource(hundreds * 100));
            else {
                files.add(getHundredsWithAndResource(hundreds * 100));
                if (remainder < 10) files.add(getNumberResource(remainder));
                else if (remainder < 20) files.add(getTeenResource(remainder));
                else {
                    int tens2 = remainder / 10; int units2 = remainder % 10;
                    if (units2 == 0) files.add(getTensResource(tens2 * 10));
                    else { files.add(getTensWithAndResource(tens2 * 10)); files.add(getNumberResource(units2)); }
                }
            }
        }
        return files;
    }

    /**
     * Digit clips for 0 to 9; any other value falls back to number_0.
     */
    private int getNumberResource(int number) {
        switch(number) {
            case 0: return R.raw.number_0; case 1: return R.raw.number_1; case 2: return R.raw.number_2;
            case 3: return R.raw.number_3; case 4: return R.raw.number_4; case 5: return R.raw.number_5;
            case 6: return R.raw.number_6; case 7: return R.raw.number_7; case 8: return R.raw.number_8;
            case 9: return R.raw.number_9; default: return R.raw.number_0;
        }
    }

    /**
     * Clips for 10 to 19; any other value falls back to number_10.
     */
    private int getTeenResource(int number) {
        switch(number) {
            case 10: return R.raw.number_10; case 11: return R.raw.number_11; case 12: return R.raw.number_12;
            case 13: return R.raw.number_13; case 14: return R.raw.number_14; case 15: return R.raw.number_15;
            case 16: return R.raw.number_16; case 17: return R.raw.number_17; case 18: return R.raw.number_18;
            case 19: return R.raw.number_19; default: return R.raw.number_10;
        }
    }

    /**
     * Clips for the round tens from 20 to 90; any other value falls back to number_20.
     */
    private int getTensResource(int tens) {
        switch(tens) {
            case 20: return R.raw.number_20; case 30: return R.raw.number_30; case 40: return R.raw.number_40;
            case 50: return R.raw.number_50; case 60: return R.raw.number_60; case 70: return R.raw.number_70;
            case 80: return R.raw.number_80; case 90: return R.raw.number_90; default: return R.raw.number_20;
        }
    }

    /**
     * The tens clip used when a units word follows; an unknown value uses the plain tens clip.
     */
    private int getTensWithAndResource(int tens) {
        switch(tens) {
            case 20: return R.raw.number_20_; case 30: return R.raw.number_30_; case 40: return R.raw.number_40_;
            case 50: return R.raw.number_50_; case 60: return R.raw.number_60_; case 70: return R.raw.number_70_;
            case 80: return R.raw.number_80_; case 90: return R.raw.number_90_; default: return getTensResource(tens);
        }
    }

    /**
     * Clips for the round hundreds from 100 to 900; any other value falls back to number_100.
     */
    private int getHundredsResource(int hundreds) {
        switch(hundreds) {
            case 100: return R.raw.number_100; case 200: return R.raw.number_200; case 300: return R.raw.number_300;
            case 400: return R.raw.number_400; case 500: return R.raw.number_500; case 600: return R.raw.number_600;
            case 700: return R.raw.number_700; case 800: return R.raw.number_800; case 900: return R.raw.number_900;
            default: return R.raw.number_100;
        }
    }

    /**
     * The hundreds clip used when a lower part follows; an unknown value uses the plain hundreds
     * clip.
     */
    private int getHundredsWithAndResource(int hundreds) {
        switch(hundreds) {
            case 100: return R.raw.number_100_; case 200: return R.raw.number_200_; case 300: return R.raw.number_300_;
            case 400: return R.raw.number_400_; case 500: return R.raw.number_500_; case 600: return R.raw.number_600_;
            case 700: return R.raw.number_700_; case 800: return R.raw.number_800_; case 900: return R.raw.number_900_;
            default: return getHundredsResource(hundreds);
        }
    }

    /**
     * Plays one clip per call and starts the next from its completion listener, so clips play
     * strictly one after another. A clip that cannot be created, or that throws, is skipped by
     * moving on to the next index; passing the last index clears isPlaying.
     */
    private void playSoundSequence(final List<Integer> soundFiles, final int index) {
        if (index >= soundFiles.size()) { isPlaying = false; return; }
        isPlaying = true;
        if (mediaPlayer != null) mediaPlayer.release();
        try {
            mediaPlayer = MediaPlayer.create(this, soundFiles.get(index));
            if (mediaPlayer == null) { playSoundSequence(soundFiles, index + 1); return; }
            mediaPlayer.setOnCompletionListener(mp -> {
                mp.release();
                // Posted instead of called directly, so the completion callback returns before the
                // next player is created.
                handler.post(() -> playSoundSequence(soundFiles, index + 1));
            });
            mediaPlayer.start();
        } catch (Exception e) { playSoundSequence(soundFiles, index + 1); }
    }

    /**
     * The repeat runs 2000 ms later. Because playNumberSound stops any sequence still sounding, a
     * first announcement longer than that is cut short by the repeat.
     */
    private void speakQueueNumber(int number, boolean repeat) {
        addLogMsg("پخش صدا برای شماره: " + number);
        playNumberSound(number);
        if (repeat) handler.postDelayed(() -> playNumberSound(number), 2000);
    }

    /**
     * Formats the ticket and hands it to printCustomText, which turns it into a bitmap because it
     * contains Persian. The wait lines appear only when waitMinutes is above zero, that is when at
     * least one other ticket is active.
     */
    private void printQueueTicket() {
        String dateStr = getCurrentPersianDate();
        String timeStr = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        int activeCount = getActiveQueueCount();
        int waitMinutes = estimatedMinutes * activeCount;
        String displayNumber = queuePrefix.isEmpty() ? String.valueOf(queueNumber) : queuePrefix + "-" + queueNumber;
        StringBuilder ticket = new StringBuilder();
        ticket.append("");
        ticket.append("              سیستم نوبت دهی\n");
        ticket.append("");
        ticket.append("          شماره نوبت شما:\n");
        ticket.append("").append(displayNumber).append(" ]\n\n");
        ticket.append("");
        ticket.append("").append(dateStr).append("\n");
        ticket.append("").append(timeStr).append("\n");
        if (waitMinutes > 0) {
            ticket.append("").append(activeCount).append("");
            ticket.append("زمان انتظار: حدود ").append(waitMinutes).append("");
        }
        if (!queueCustomText.isEmpty()) ticket.append("\n").append(queueCustomText).append("\n");
        ticket.append(DEMO_FOOTER);
        printCustomText(ticket.toString());
        addLogMsg("چاپ نوبت " + displayNumber);
    }

    // ========== سیستم فروش اقساطی ==========
    private void loadInstallmentData() {
        // Reads the layout that saveInstallmentData writes: customers separated by ||, customer
        // fields by ;;, installments by ##, and installment fields by commas (number, amount, due
        // date, paid flag, penalty, paid date). Customers with fewer than five fields and
        // installments with fewer than four are skipped. A number that fails to parse ends the
        // whole load, keeping the customers already added.
        String data = prefs.getString("installment_data", "");
        if (!data.isEmpty()) {
            try {
                String[] customers = data.split("\\|\\|");
                for (String custData : customers) {
                    String[] parts = custData.split(";;");
                    if (parts.length >= 5) {
                        InstallmentCustomer ic = new InstallmentCustomer(parts[0], Double.parseDouble(parts[1]), Integer.parseInt(parts[2]), Double.parseDouble(parts[3]));
                        String[] installments = parts[4].split("##");
                        for (String instStr : installments) {
                            String[] ip = instStr.split(",");
                            if (ip.length >= 4) {
                                Installment in = new Installment(Integer.parseInt(ip[0]), Double.parseDouble(ip[1]), ip[2]);
                                in.paid = ip[3].equals("1");
                                // Penalty and paid date are optional so shorter records still
                                // load. An unpaid record ends in an empty paid date, which split
                                // drops as a trailing empty field, leaving five fields and the
                                // constructor's empty default.
                                if (ip.length >= 5) in.penalty = Double.parseDouble(ip[4]);
                                if (ip.length >= 6) in.paidDate = ip[5];
                                ic.installments.add(in);
                            }
                        }
                        installmentCustomers.add(ic);
                    }
                }
            } catch (Exception e) { addLogMsg("خطا در بارگذاری اقساط: " + e.getMessage()); }
        }
    }

    /**
     * Rewrites the whole list every time. Doubles are written with Double.toString, which
     * Double.parseDouble reads back the same way in any locale.
     */
    private void saveInstallmentData() {
        StringBuilder sb = new StringBuilder();
        for (InstallmentCustomer ic : installmentCustomers) {
            sb.append(ic.name).append(";;").append(ic.totalAmount).append(";;").append(ic.installmentCount).append(";;").append(ic.prepayment).append(";;");
            for (int i = 0; i < ic.installments.size(); i++) {
                if (i > 0) sb.append("##");
                Installment in = ic.installments.get(i);
                sb.append(in.number).append(",").append(in.amount).append(",").append(in.dueDate).append(",").append(in.paid ? "1" : "0").append(",").append(in.penalty).append(",").append(in.paidDate);
            }
            // Every customer ends with ||; split drops the trailing empty piece on load.
            sb.append("||");
        }
        prefs.edit().putString("installment_data", sb.toString()).apply();
    }

    /**
     * The rate is stored as a float, so a value such as 2.3 reads back as the float nearest to it,
     * widened to double.
     */
    private void loadInterestRate() { interestRate = prefs.getFloat("interest_rate", 2.0f); }
    private void saveInterestRate() { prefs.edit().putFloat("interest_rate", (float)interestRate).apply(); }

    /**
     * Expects a dot as the decimal separator; any text that parseDouble rejects shows a toast and
     * leaves the rate unchanged.
     */
    private void showInterestSettingsDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 30, 40, 30);
        TextView title = new TextView(this);
        title.setText("تنظیم درصد بهره ماهانه");
        title.setTextSize(16);
        title.setTextColor(0xFF2C3E50);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);
        EditText edtInterest = new EditText(this);
        edtInterest.setHint("درصد بهره (مثال: ۲.۵)");
        edtInterest.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edtInterest.setText(String.valueOf(interestRate));
        layout.addView(edtInterest);
        new AlertDialog.Builder(this).setTitle("تنظیمات بهره").setView(layout).setPositiveButton("ذخیره", (d, w) -> {
            try { interestRate = Double.parseDouble(edtInterest.getText().toString()); saveInterestRate(); Toast.makeText(this, "بهره ماهانه " + interestRate + "% تنظیم شد", Toast.LENGTH_SHORT).show(); }
            catch (Exception e) { Toast.makeText(this, "مقدار نامعتبر", Toast.LENGTH_SHORT).show(); }
        }).setNegativeButton("", null).show();
    }

    /**
     * Total and count are required, and prepayment defaults to 0. What remains after prepayment is
     * split evenly: a total of 1,000,000, prepayment 100,000 and 3 installments give 300,000 each.
     * A total or count of zero or less is rejected.
     */
    private void showInstallmentDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 30, 40, 30);
        EditText edtName = new EditText(this);
        edtName.setHint("نام مشتری");
        layout.addView(edtName);
        EditText edtTotal = new EditText(this);
        edtTotal.setHint("مبلغ کل (تومان)");
        edtTotal.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(edtTotal);
        EditText edtCount = new EditText(this);
        edtCount.setHint("تعداد اقساط");
        edtCount.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(edtCount);
        EditText edtPrepay = new EditText(this);
        edtPrepay.setHint("پیش دریافت (تومان)");
        edtPrepay.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(edtPrepay);
        new AlertDialog.Builder(this).setTitle("فروش اقساطی").setView(layout).setPositiveButton("ثبت و چاپ", (d, w) -> {
            String name = edtName.getText().toString().trim();
            String totalStr = edtTotal.getText().toString().trim();
            String countStr = edtCount.getText().toString().trim();
            String prepayStr = edtPrepay.getText().toString().trim();
            if (totalStr.isEmpty() || countStr.isEmpty()) { Toast.makeText(this, "لطفاً همه فیلدها را پر کنید", Toast.LENGTH_SHORT).show(); return; }
            if (prepayStr.isEmpty()) prepayStr = "0";
            try {
                if (name.isEmpty()) name = "";
                double total = Double.parseDouble(totalStr);
                int count = Integer.parseInt(countStr);
                double prepay = Double.parseDouble(prepayStr);
                if (total <= 0 || count <= 0) { Toast.makeText(this, "مقادیر باید بزرگتر از صفر باشند", Toast.LENGTH_SHORT).show(); return; }
                double remaining = total - prepay;
                double perInstallment = remaining / count;
                InstallmentCustomer customer = new InstallmentCustomer(name, total, count, prepay);
                Calendar cal = Calendar.getInstance();
                for (int i = 1; i <= count; i++) {
                    // The same Calendar moves forward one month per installment, so installment i
                    // falls due i months from today. Calendar.add clamps the day to a shorter
                    // month, and that clamped day carries into the months after it.
                    cal.add(Calendar.MONTH, 1);
                    int[] persianDate = gregorianToPersian(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                    String dueDate = String.format("%04d/%02d/%02d", persianDate[0], persianDate[1], persianDate[2]);
                    customer.installments.add(new Installment(i, perInstallment, dueDate));
                }
                installmentCustomers.add(customer);
                // Saved before the schedule dialog opens, so the sale is recorded even if that
                // dialog is closed without printing.
                saveInstallmentData();
                printInstallmentSchedule(customer);
                Toast.makeText(this, "فروش اقساطی با موفقیت ثبت شد", Toast.LENGTH_LONG).show();
            } catch (NumberFormatException e) { Toast.makeText(this, "مقادیر وارد شده نامعتبر است", Toast.LENGTH_SHORT).show(); }
        }).setNegativeButton("", null).show();
    }

    /**
     * Takes the first installment's amount as the per-installment figure; this needs at least one
     * installment, which the count check in showInstallmentDialog guarantees.
     */
    private void printInstallmentSchedule(InstallmentCustomer customer) {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append("            برنامه اقساط\n");
        sb.append("");
        sb.append("").append(customer.name).append("\n");
        sb.append("مبلغ کل: ").append(formatMoney(customer.totalAmount)).append("");
        sb.append("پیش دریافت: ").append(formatMoney(customer.prepayment)).append("");
        sb.append("").append(formatMoney(customer.installments.get(0).amount)).append("");
        sb.append("");
        for (Installment inst : customer.installments) {
            sb.append("").append(inst.number).append(": ");
            sb.append(formatMoney(inst.amount)).append("");
            sb.append("سررسید: ").append(inst.dueDate).append("\n");
            sb.append("");
        }
        sb.append(DEMO_FOOTER);
        showReceiptDialog("برنامه اقساط - " + customer.name, sb.toString());
    }

    /**
     * Shows one button per customer with the paid count over installmentCount; each button opens
     * that customer's details by list index.
     */
    private void showInstallmentList() {
        if (installmentCustomers.isEmpty()) { Toast.makeText(this, "هیچ مشتری اقساطی ثبت نشده", Toast.LENGTH_SHORT).show(); return; }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < installmentCustomers.size(); i++) {
            InstallmentCustomer customer = installmentCustomers.get(i);
            int paidCount = 0;
            for (Installment inst : customer.installments) if (inst.paid) paidCount++;
            // Copied into an effectively final local so the click lambda can capture it.
            int index = i;
            Button btn = new Button(this);
            btn.setText(customer.name + " - " + paidCount + "/" + customer.installmentCount + " پرداخت شده");
            btn.setBackgroundColor(Color.parseColor("#1565C0"));
            btn.setTextColor(Color.WHITE);
            btn.setOnClickListener(v -> showInstallmentDetails(index));
            content.addView(btn);
        }
        scroll.addView(content);
        layout.addView(scroll);
        new AlertDialog.Builder(this).setTitle("لیست مشتریان").setView(layout).setPositiveButton("", null).show();
    }

    /**
     * Only unpaid installments get a click handler, so a paid one cannot be paid again from this
     * list.
     */
    private void showInstallmentDetails(int customerIndex) {
        InstallmentCustomer customer = installmentCustomers.get(customerIndex);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView info = new TextView(this);
        info.setText("مبلغ کل: " + formatMoney(customer.totalAmount) + " تومان\nپرداخت شده: " + formatMoney(getPaidAmount(customer)) + "");
        content.addView(info);
        for (int i = 0; i < customer.installments.size(); i++) {
            Installment inst = customer.installments.get(i);
            int instIndex = i;
            Button btn = new Button(this);
            String status = inst.paid ? "پرداخت شده" : "پرداخت نشده";
            btn.setText("" + inst.number + ": " + formatMoney(inst.amount) + "" + inst.dueDate + "\n" + status);
            if (!inst.paid) btn.setOnClickListener(v -> showPaymentDialog(customerIndex, instIndex));
            content.addView(btn);
        }
        scroll.addView(content);
        layout.addView(scroll);
        new AlertDialog.Builder(this).setTitle("جزئیات - " + customer.name).setView(layout).setPositiveButton("", null).show();
    }

    /**
     * Prepayment plus every paid installment together with its penalty; penalties on unpaid
     * installments are not counted.
     */
    private double getPaidAmount(InstallmentCustomer customer) {
        double paid = customer.prepayment;
        for (Installment inst : customer.installments) if (inst.paid) paid += inst.amount + inst.penalty;
        return paid;
    }

    /**
     * Before showing the amount, converts the due date back to Gregorian and charges interestRate
     * percent of the installment for each full 30 days late. For example, 300,000 at 2% and 65
     * days late is 2 months, giving 12,000. Less than 30 days late leaves the penalty as it was.
     */
    private void showPaymentDialog(int customerIndex, int installmentIndex) {
        InstallmentCustomer customer = installmentCustomers.get(customerIndex);
        Installment inst = customer.installments.get(installmentIndex);
        try {
            String[] dateParts = inst.dueDate.split("/");
            if (dateParts.length == 3) {
                int[] gregorian = persianToGregorian(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]), Integer.parseInt(dateParts[2]));
                Calendar dueCal = Calendar.getInstance();
                // Only the date fields are set, so dueCal keeps the current time of day, and
                // lateness is measured from that time on the due day.
                dueCal.set(gregorian[0], gregorian[1] - 1, gregorian[2]);
                Date today = new Date();
                Date dueDate = dueCal.getTime();
                if (today.after(dueDate)) {
                    long monthsLate = (today.getTime() - dueDate.getTime()) / (1000L * 60 * 60 * 24) / 30;
                    // The penalty is written to the installment object as soon as the dialog
                    // opens; it reaches storage with the next saveInstallmentData call.
                    if (monthsLate > 0) inst.penalty = inst.amount * interestRate / 100 * monthsLate;
                }
            }
        } catch (Exception e) { addLogMsg("خطا در محاسبه جریمه: " + e.getMessage()); }
        // total is fixed here and reused by the confirm handler for the receipt.
        double total = inst.amount + inst.penalty;
        new AlertDialog.Builder(this).setTitle("پرداخت قسط " + inst.number)
                .setMessage("مبلغ قسط: " + formatMoney(inst.amount) + "" + (inst.penalty > 0 ? "جریمه دیرکرد: " + formatMoney(inst.penalty) + "" : "") + "جمع قابل پرداخت: " + formatMoney(total) + "")
                .setPositiveButton("ثبت و چاپ", (d, w) -> {
                    // The paid date carries the Persian date and time; isDateInRange later trims
                    // it to the date.
                    inst.paid = true;
                    inst.paidDate = getCurrentPersianDateTime();
                    saveInstallmentData();
                    printPaymentReceipt(customer, inst, total);
                    Toast.makeText(this, "پرداخت با موفقیت ثبت شد", Toast.LENGTH_LONG).show();
                }).setNegativeButton("", null).show();
    }

    /**
     * Builds the payment receipt text and shows it in the receipt dialog, where the print button
     * sends it to the printer.
     */
    private void printPaymentReceipt(InstallmentCustomer customer, Installment inst, double total) {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append("              رسید پرداخت\n");
        sb.append("");
        sb.append("").append(customer.name).append("\n");
        sb.append("").append(inst.number).append("\n");
        sb.append("");
        sb.append("مبلغ قسط: ").append(formatMoney(inst.amount)).append("");
        if (inst.penalty > 0) sb.append("").append(formatMoney(inst.penalty)).append("");
        sb.append("جمع پرداختی: ").append(formatMoney(total)).append("");
        sb.append("تاریخ پرداخت: ").append(inst.paidDate).append("\n");
        sb.append("");
        showReceiptDialog("رسید پرداخت - قسط " + inst.number, sb.toString());
    }

    // ========== سیستم مدیریت ساختمان ==========
    private void loadBuildingChargeData() {
        // Reads the layout from saveBuildingChargeData: records separated by ||, fields by ;;
        // (unit, amount, date). Records are added in stored order, so the newest-first order
        // survives a restart; a parse error quietly ends the load with the records read so far.
        String data = prefs.getString("building_charge_data", "");
        if (!data.isEmpty()) {
            try {
                String[] charges = data.split("\\|\\|");
                for (String chargeStr : charges) {
                    String[] parts = chargeStr.split(";;");
                    if (parts.length >= 3) {
                        buildingCharges.add(new BuildingCharge(parts[0], Double.parseDouble(parts[1]), parts[2]));
                    }
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Rewrites every charge in list order, each ending with ||.
     */
    private void saveBuildingChargeData() {
        StringBuilder sb = new StringBuilder();
        for (BuildingCharge bc : buildingCharges) {
            sb.append(bc.unit).append(";;").append(bc.amount).append(";;").append(bc.date).append("||");
        }
        prefs.edit().putString("building_charge_data", sb.toString()).apply();
    }

    /**
     * An empty unit name gets a default label; the amount is required and must parse as a number.
     */
    private void showBuildingChargeDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 30, 40, 30);
        EditText edtUnit = new EditText(this);
        edtUnit.setHint("نام واحد (مثال: واحد ۱, طبقه دوم)");
        layout.addView(edtUnit);
        EditText edtAmount = new EditText(this);
        edtAmount.setHint("مبلغ (تومان)");
        edtAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(edtAmount);
        new AlertDialog.Builder(this).setTitle("ثبت شارژ ساختمان").setView(layout).setPositiveButton("ذخیره", (d, w) -> {
            String unit = edtUnit.getText().toString().trim();
            String amountStr = edtAmount.getText().toString().trim();
            if (unit.isEmpty()) unit = "واحد نامشخص";
            if (amountStr.isEmpty()) { Toast.makeText(this, "لطفاً مبلغ را وارد کنید", Toast.LENGTH_SHORT).show(); return; }
            try {
                double amount = Double.parseDouble(amountStr);
                String date = getCurrentPersianDate();
                BuildingCharge charge = new BuildingCharge(unit, amount, date);
                // Inserted at the front to keep the list newest first.
                buildingCharges.add(0, charge);
                saveBuildingChargeData();
                printBuildingChargeReceipt(unit, amount, date);
                Toast.makeText(this, "شارژ با موفقیت ثبت شد", Toast.LENGTH_SHORT).show();
            } catch (NumberFormatException e) { Toast.makeText(this, "مبلغ وارد شده نامعتبر است", Toast.LENGTH_SHORT).show(); }
        }).setNegativeButton("", null).show();
    }

    /**
     * Builds the charge receipt and shows it in the receipt dialog; printing happens from that
     * dialog's button.
     */
    private void printBuildingChargeReceipt(String unit, double amount, String date) {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append("              رسید شارژ\n");
        sb.append("");
        sb.append("").append(unit).append("\n");
        sb.append("").append(formatMoney(amount)).append("");
        sb.append("").append(date).append("\n");
        sb.append("");
        showReceiptDialog("رسید شارژ ساختمان", sb.toString());
    }

    // ========== قرعه کشی وام خانوادگی ==========
    private void showFamilyLoanRaffle() {
        // Names are split on ASCII commas and trimmed, and blank entries are dropped, so "a,,b"
        // has two entrants. With no names left, a toast is shown and nothing is drawn.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 30, 40, 30);
        EditText edtNames = new EditText(this);
        edtNames.setHint("اسامی را با کاما وارد کنید\nمثال: علی, مریم, رضا, سارا");
        edtNames.setMinLines(3);
        layout.addView(edtNames);
        new AlertDialog.Builder(this)
                .setTitle("قرعه کشی وام خانواده")
                .setView(layout)
                .setPositiveButton("انتخاب برنده", (d, w) -> {
                    String[] names = edtNames.getText().toString().trim().split(",");
                    List<String> nameList = new ArrayList<>();
                    for (String name : names) { if (!name.trim().isEmpty()) nameList.add(name.trim()); }
                    if (nameList.isEmpty()) { Toast.makeText(this, "لطفاً اسامی معتبر وارد کنید", Toast.LENGTH_SHORT).show(); return; }
                    // nextInt(size) picks each entrant with equal chance.
                    String winner = nameList.get(new Random().nextInt(nameList.size()));
                    printFamilyLoanWinner(winner, nameList.size());
                })
                .setNegativeButton("", null).show();
    }

    /**
     * Shows the result in the receipt dialog and also shows the winner's name in a toast.
     */
    private void printFamilyLoanWinner(String winner, int totalCount) {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append("        قرعه کشی وام خانواده\n");
        sb.append("");
        sb.append("").append(getCurrentPersianDate()).append("\n");
        sb.append("شرکت کنندگان: ").append(totalCount).append("");
        sb.append("");
        sb.append("").append(winner).append("\n\n");
        sb.append("");
        showReceiptDialog("نتیجه قرعه کشی", sb.toString());
        Toast.makeText(this, "" + winner, Toast.LENGTH_LONG).show();
    }

    // ========== قرعه کشی حرفه ای ==========
    private void showRaffleDialog() {
        // The dialog has three actions: the positive button prints a ticket with the code, the
        // neutral button generates a new code, and the negative button opens a draw among N people
        // with the same title and prize.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 30, 40, 30);
        EditText edtTitle = new EditText(this);
        edtTitle.setHint("عنوان قرعه کشی");
        layout.addView(edtTitle);
        EditText edtPrize = new EditText(this);
        edtPrize.setHint("شرح جایزه");
        layout.addView(edtPrize);
        EditText edtCode = new EditText(this);
        edtCode.setHint("کد شانس");
        // nextInt(900000) gives 0 to 899999, and adding 100000 makes the code always six digits,
        // from 100000 to 999999.
        edtCode.setText(String.valueOf(random.nextInt(900000) + 100000));
        layout.addView(edtCode);
        new AlertDialog.Builder(this).setTitle("قرعه کشی حرفه ای").setView(layout)
                .setPositiveButton("چاپ بلیت", (d, w) -> printRaffleTicket(edtTitle.getText().toString(), edtPrize.getText().toString(), edtCode.getText().toString()))
                .setNeutralButton("کد جدید", (d, w) -> edtCode.setText(String.valueOf(random.nextInt(900000) + 100000)))
                .setNegativeButton("قرعه کشی N نفر", (d, w) -> showRandomDrawDialog(edtTitle.getText().toString(), edtPrize.getText().toString()))
                .show();
    }

    /**
     * Uses default title and prize text when those fields are empty; the code is printed exactly
     * as typed.
     */
    private void printRaffleTicket(String title, String prize, String code) {
        String s = title.isEmpty() ? "قرعه کشی ویژه" : title;
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append("              ").append(s).append("\n");
        sb.append("");
        sb.append("").append(prize.isEmpty() ? "جوایز نقدی" : prize).append("\n");
        sb.append("");
        sb.append("          کد شانس شما: ").append(code).append("\n");
        sb.append("");
        showReceiptDialog("بلیت قرعه کشی", sb.toString());
    }

    /**
     * The count must parse and be above zero, otherwise a toast is shown and nothing is drawn.
     */
    private void showRandomDrawDialog(String title, String prize) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 30, 40, 30);
        EditText edtCount = new EditText(this);
        edtCount.setHint("تعداد شرکت کنندگان");
        edtCount.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(edtCount);
        new AlertDialog.Builder(this).setTitle("قرعه کشی بین N نفر").setView(layout)
                .setPositiveButton("شروع قرعه کشی", (d, w) -> {
                    int count = 0;
                    try { count = Integer.parseInt(edtCount.getText().toString()); } catch (NumberFormatException ignored) { }
                    if (count <= 0) { Toast.makeText(this, "مقدار نامعتبر", Toast.LENGTH_SHORT).show(); return; }
                    // A count of 50 gives nextInt(50), from 0 to 49, which the +1 shifts to ticket
                    // numbers 1 to 50.
                    int winner = new Random().nextInt(count) + 1;
                    printRandomDrawResult(title, prize, count, winner);
                }).setNegativeButton("", null).show();
    }

    private void printRandomDrawResult(String title, String prize, int totalCount, int winnerNumber) {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append("            نتیجه قرعه کشی\n");
        sb.append("");
        sb.append("").append(title.isEmpty() ? "قرعه کشی ویژه" : title).append("\n");
        sb.append("").append(prize.isEmpty() ? "جوایز نقدی" : prize).append("\n");
        sb.append("شرکت کنندگان: ").append(totalCount).append("");
        sb.append("");
        sb.append("        برنده شماره: ").append(winnerNumber).append("\n");
        sb.append("");
        showReceiptDialog("نتیجه قرعه کشی", sb.toString());
    }

    /**
     * Customers qualify if they have at least one paid installment or a positive prepayment. One
     * of them is chosen with equal chance and shown with the total paid from getPaidAmount.
     */
    private void showInstallmentRaffle() {
        if (installmentCustomers.isEmpty()) { Toast.makeText(this, "هیچ مشتری اقساطی برای قرعه کشی وجود ندارد", Toast.LENGTH_SHORT).show(); return; }
        List<InstallmentCustomer> qualifiedCustomers = new ArrayList<>();
        for (InstallmentCustomer customer : installmentCustomers) {
            boolean hasPaid = false;
            for (Installment inst : customer.installments) if (inst.paid) { hasPaid = true; break; }
            if (hasPaid || customer.prepayment > 0) qualifiedCustomers.add(customer);
        }
        if (qualifiedCustomers.isEmpty()) { Toast.makeText(this, "هیچ مشتری واجد شرایط برای قرعه کشی وجود ندارد", Toast.LENGTH_SHORT).show(); return; }
        int winnerIndex = new Random().nextInt(qualifiedCustomers.size());
        InstallmentCustomer winner = qualifiedCustomers.get(winnerIndex);
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append("      قرعه کشی مشتریان اقساطی\n");
        sb.append("");
        sb.append("").append(getCurrentPersianDate()).append("\n");
        sb.append("شرکت کنندگان: ").append(qualifiedCustomers.size()).append("");
        sb.append("");
        sb.append("").append(winner.name).append("\n\n");
        sb.append("");
        sb.append("جمع پرداختی: ").append(formatMoney(getPaidAmount(winner))).append("");
        sb.append("");
        showReceiptDialog("قرعه کشی اقساط", sb.toString());
        Toast.makeText(this, "" + winner.name, Toast.LENGTH_LONG).show();
    }

    // ========== کارت ویزیت ==========
    private void showBusinessCardDialog() {
        // Builds the card text from the four fields and shows it in the receipt dialog; when the
        // mobile field is filled, it then offers to send the card details as a text message.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 30, 40, 30);
        EditText edtName = new EditText(this);
        edtName.setHint("نام کسب و کار");
        layout.addView(edtName);
        EditText edtPhone = new EditText(this);
        edtPhone.setHint("شماره تماس");
        edtPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(edtPhone);
        EditText edtAddress = new EditText(this);
        edtAddress.setHint("");
        edtAddress.setMinLines(2);
        layout.addView(edtAddress);
        EditText edtSms = new EditText(this);
        edtSms.setHint("شماره همراه برای پیامک (اختیاری)");
        edtSms.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(edtSms);
        new AlertDialog.Builder(this)
                .setTitle("کارت ویزیت حرفه ای")
                .setView(layout).setPositiveButton("چاپ کارت ویزیت", (d, w) -> {
                    StringBuilder sb = new StringBuilder();
                    sb.append("");
                    sb.append("        ").append(edtName.getText()).append("\n");
                    sb.append("");
                    sb.append("").append(edtPhone.getText()).append("\n");
                    sb.append("").append(edtSms.getText()).append("\n");
                    sb.append("").append(edtAddress.getText()).append("\n");
                    sb.append(DEMO_FOOTER);
                    showReceiptDialog("کارت ویزیت", sb.toString());
                    String phone = edtSms.getText().toString().trim();
                    if (!phone.isEmpty()) showSmsDialog(phone, "کارت ویزیت شما:\n" + edtName.getText() + "\n" + edtPhone.getText() + "\n" + edtAddress.getText());
                }).setNegativeButton("", null).show();
    }

    private void showSmsDialog(String phoneNumber, String message) {
        new AlertDialog.Builder(this).setTitle("ارسال پیامک")
                .setMessage("ارسال به شماره:\n" + phoneNumber + "" + message)
                .setPositiveButton("ارسال", (d, w) -> sendSms(phoneNumber, message))
                .setNegativeButton("", null).show();
    }

    /**
     * Opens the default messaging app through an smsto: URI with the text in sms_body; the user
     * still sends the message there. If no app can handle the intent, the exception becomes a
     * toast and a log line.
     */
    private void sendSms(String phoneNumber, String message) {
        try {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setData(Uri.parse("smsto:" + phoneNumber));
            smsIntent.putExtra("sms_body", message);
            startActivity(smsIntent);
            addLogMsg("ارسال پیامک به " + phoneNumber);
        } catch (Exception e) { Toast.makeText(this, "خطا در ارسال پیامک", Toast.LENGTH_SHORT).show(); addLogMsg("خطا در ارسال پیامک: " + e.getMessage()); }
    }

    // ========== ریست کل داده‌ها ==========
    private void showResetAllDataDialog() {
        // Asks for confirmation before resetAllData runs.
        new AlertDialog.Builder(this)
                .setTitle("ریست کل داده ها")
                .setMessage("")
                .setPositiveButton("حذف همه", (dialog, which) -> resetAllData())
                .setNegativeButton("", null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Clears every preference, including the license key and printer settings, then resets the
     * in-memory records, queue, rate and license flag, and writes their empty or default forms
     * back.
     */
    private void resetAllData() {
        prefs.edit().clear().apply();
        installmentCustomers.clear();
        buildingCharges.clear();
        queueHistory.clear();
        queueNumber = 1; estimatedMinutes = 5; queuePrefix = ""; queueCustomText = "";
        interestRate = 2.0; isActivated = false;
        // saveQueueFull stamps today's day key, so the next load keeps the reset queue instead of
        // treating it as a new day.
        saveInstallmentData(); saveBuildingChargeData(); saveQueueFull(); saveInterestRate();
        updateLicenseUI();
        addLogMsg("تمام داده ها با موفقیت ریست شدند");
        Toast.makeText(this, "تمام داده ها حذف شدند", Toast.LENGTH_LONG).show();
    }

    // ========== چاپ متن فارسی ==========
    private boolean containsPersian(String text) {
        // Looks for any character in U+0600 to U+06FF, the Unicode Arabic block, which also holds
        // the Persian letters and extended Persian digits; a single such character sends the whole
        // text down the bitmap path.
        for (char c : text.toCharArray()) {
            if (c >= 0x0600 && c <= 0x06FF) return true;
        }
        return false;
    }

    /**
     * Makes two passes over the same lines: the first estimates the bitmap height, the second
     * draws each line centred and wraps long lines with splitTextToFit. For 80 mm paper with
     * offset 1 and spacing mode 2, the font is 26+4 = 30 px, the line height 30+12+8 = 50 px, the
     * margin (int)(576 × 0.04) = 23 px, and the usable width 530 px.
     */
    private Bitmap createPersianTextBitmap(String text, int paperWidth) {
        int baseFontSize = paperWmm == 112 ? 28 : (paperWmm == 80 ? 26 : 24);
        baseFontSize += (fontSizeOffset * 4);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(baseFontSize);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setFakeBoldText(true);
        int margin = (int)(paperWidth * 0.04);
        int lineHeight = baseFontSize + 12 + (spacingMode * 4);
        int usableWidth = paperWidth - (margin * 2);
        String[] lines = text.split("\n");
        // The top margin plus 20 px of slack before the first line.
        int totalHeight = margin + 20;
        for (String line : lines) {
            // Blank lines take half a line height.
            if (line.trim().isEmpty()) totalHeight += lineHeight / 2;
            else if (line.trim().matches("")) totalHeight += lineHeight / 3;
            else {
                float textWidth = paint.measureText(line);
                // The estimate assumes each wrapped row fills the usable width, so 1,200 px of
                // text on 530 px counts as 3 rows.
                int lineCount = Math.max(1, (int) Math.ceil(textWidth / usableWidth));
                totalHeight += lineCount * lineHeight;
            }
        }
        totalHeight += margin;
        // The bitmap is exactly paperWidth wide, so printBitmapDirect sends rows that match the
        // printer's raster width.
        Bitmap bitmap = Bitmap.createBitmap(paperWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // y is a text baseline; starting it at 0.85 of a line height leaves room above for the
        // first line's glyphs.
        float y = margin + (lineHeight * 0.85f);
        for (String line : lines) {
            if (line.trim().isEmpty()) y += lineHeight / 2;
            else if (line.trim().matches("")) {
                Paint linePaint = new Paint();
                linePaint.setColor(Color.BLACK);
                linePaint.setStrokeWidth(3);
                canvas.drawLine(margin, y - (lineHeight * 0.3f), paperWidth - margin, y - (lineHeight * 0.3f), linePaint);
                y += lineHeight * 0.3f;
            } else {
                String[] subLines = splitTextToFit(line, paint, usableWidth);
                for (String subLine : subLines) {
                    // Each row is centred on the full paper width, not just the usable width.
                    float x = (paperWidth - paint.measureText(subLine)) / 2;
                    canvas.drawText(subLine, x, y, paint);
                    y += lineHeight;
                }
            }
        }
        return bitmap;
    }

    /**
     * Wraps greedily, one character at a time: a row grows while the measured text still fits, and
     * the character that would overflow starts the next row, so words can be split. Each test
     * measures the whole row again, so the cost grows with the square of the line length. Text
     * that already fits comes back as a single row.
     */
    private String[] splitTextToFit(String text, Paint paint, int maxWidth) {
        if (paint.measureText(text) <= maxWidth) return new String[]{text};
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (paint.measureText(current.toString() + c) <= maxWidth) current.append(c);
            else { lines.add(current.toString()); current = new StringBuilder(String.valueOf(c)); }
        }
        if (current.length() > 0) lines.add(current.toString());
        return lines.toArray(new String[0]);
    }

    // ========== چاپ تصویر ==========
    private boolean printBitmapDirect(Bitmap bitmap) {
        // Converts the bitmap to one bit per pixel and sends it with the ESC/POS GS v 0 raster
        // command: an 8-byte header holding the width in bytes and the height in rows, each as a
        // low byte then a high byte, followed by the rows from top to bottom.
        if (bitmap == null) return false;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Rows are padded to whole bytes: 384 px gives 48 bytes and 570 px gives 72.
            int bytesPerRow = (width + 7) / 8;
            int quality = sbQuality.getProgress();
            // Higher quality lowers the threshold, so fewer pixels print black: quality 90 gives
            // 255 - 180 = 75, and only pixels darker than 75 become dots.
            int threshold = 255 - (quality * 200 / 100);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                for (int xb = 0; xb < bytesPerRow; xb++) {
                    int bite = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = xb * 8 + bit;
                        if (x < width) {
                            int pixel = bitmap.getPixel(x, y);
                            // Luminance comes from the RGB bytes with weights 0.299, 0.587 and
                            // 0.114. Alpha is ignored, so a fully transparent pixel whose colour
                            // bytes are zero counts as black.
                            int gray = (int)(((pixel >> 16) & 0xFF) * 0.299 + ((pixel >> 8) & 0xFF) * 0.587 + (pixel & 0xFF) * 0.114);
                            // The leftmost pixel of each group of eight goes into the high bit.
                            if (gray < threshold) bite |= (0x80 >> bit);
                        }
                    }
                    baos.write(bite);
                }
            }
            byte[] header = {0x1D, 0x76, 0x30, 0x00, (byte) bytesPerRow, (byte) (bytesPerRow >> 8), (byte) height, (byte) (height >> 8)};
            // The header and the pixel data go as two separate bulk transfers, and a failed header
            // skips the data.
            if (!sendUsb(header)) return false;
            return sendUsb(baos.toByteArray());
        } catch (Exception e) { addLogMsg("خطا در چاپ بیت مپ: " + e.getMessage()); return false; }
    }

    /**
     * Replaces the stored intent so that getIntent, which checkIfFromDo2taPackage reads, returns
     * the latest one, then handles it like a fresh launch.
     */
    @Override
    protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleIntent(intent); }

    /**
     * Decodes the image at full resolution as ARGB_8888, and printHighQualityImage scales it
     * afterwards. It returns null when the stream cannot be opened or decoding fails, logging any
     * exception.
     */
    private Bitmap imageUriToBitmap(Uri uri) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            if (inputStream == null) return null;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
            inputStream.close();
            return bitmap;
        } catch (Exception e) { addLogMsg("خطا در بارگذاری تصویر: " + e.getMessage()); return null; }
    }

    /**
     * Renders every page into a bitmap paperW wide, with the height scaled to the page's aspect
     * ratio and capped at 2500 rows, plus 4 spare rows. A 612×792 page on 384-dot paper gives 384
     * × (496 + 4). Any failure returns null, and the finally block closes the renderer and the
     * file descriptor in either case.
     */
    private Bitmap[] pdfToBitmaps(Uri uri) {
        ParcelFileDescriptor pfd = null;
        PdfRenderer renderer = null;
        try {
            pfd = getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) return null;
            renderer = new PdfRenderer(pfd);
            int pageCount = renderer.getPageCount();
            Bitmap[] bitmaps = new Bitmap[pageCount];
            for (int i = 0; i < pageCount; i++) {
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next is opened.
                PdfRenderer.Page page = renderer.openPage(i);
                int width = paperW;
                int height = (int)((float) page.getHeight() * width / page.getWidth());
                if (height > 2500) height = 2500;
                Bitmap bitmap = Bitmap.createBitmap(width, height + 4, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint whiteBg = new Paint();
                whiteBg.setColor(Color.WHITE); whiteBg.setStyle(Paint.Style.FILL);
                // A new ARGB_8888 bitmap starts fully transparent with zero colour bytes, which
                // printBitmapDirect would read as black; filling it white first keeps unprinted
                // areas blank.
                canvas.drawRect(0, 0, width, height + 4, whiteBg);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                bitmaps[i] = bitmap;
                page.close();
                addLogMsg("رندر صفحه " + (i + 1) + "" + pageCount + " PDF");
            }
            return bitmaps;
        } catch (Exception e) { addLogMsg("خطا در رندر PDF: " + e.getMessage()); return null; }
        finally { try { if (renderer != null) renderer.close(); if (pfd != null) pfd.close(); } catch (Exception e) { } }
    }

    /**
     * A missing bitmap only shows a toast. Otherwise a job on printExecutor connects, sends ESC @
     * to reset the printer, scales the image to paperW with the height capped at 2000 rows, prints
     * it, and sends feed and cut only when cutEn is set.
     */
    private void printHighQualityImage(Bitmap bitmap) {
        if (bitmap == null) { runOnUiThread(() -> Toast.makeText(this, "خطا: تصویر بارگذاری نشد", Toast.LENGTH_SHORT).show()); return; }
        printExecutor.execute(() -> {
            try {
                if (!connectUsb()) { runOnUiThread(() -> Toast.makeText(this, "پرینتر متصل نیست!", Toast.LENGTH_SHORT).show()); return; }
                sendUsb(new byte[]{0x1B, 0x40});
                int width = paperW;
                // For example, a 1080×1920 image on 384 dots gives 1920 × 384 / 1080 = 682 rows
                // after the int cast.
                int height = (int)((float) bitmap.getHeight() * width / bitmap.getWidth());
                if (height > 2000) height = 2000;
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                printBitmapDirect(scaledBitmap);
                scaledBitmap.recycle();
                // ESC d n feeds feedLines lines, then GS V 0 cuts the paper.
                if (cutEn) sendUsb(new byte[]{0x1B, 0x64, (byte) feedLines, 0x1D, 0x56, 0x00});
                disconnectUsb();
                // Log, toast and finish() run back on the main thread.
                runOnUiThread(() -> {
                    addLogMsg("چاپ تصویر با موفقیت انجام شد");
                    Toast.makeText(this, "تصویر با موفقیت چاپ شد", Toast.LENGTH_SHORT).show();
                    // When the app was opened only to print a shared file, it closes after a
                    // successful job.
                    if (isFromExternalIntent) { addLogMsg("برنامه از طریق Intent باز شده بود - بسته می‌شود"); finish(); }
                    isFromExternalIntent = false;
                });
            } catch (Exception e) { addLogMsg("خطا در چاپ تصویر: " + e.getMessage());
                runOnUiThread(() -> Toast.makeText(this, "خطا در چاپ تصویر", Toast.LENGTH_SHORT).show());
                disconnectUsb(); }
        });
    }

    /**
     * Connects before rendering, so a missing printer is reported before any page is rendered.
     * Pages print in order and each bitmap is recycled after sending; between pages a line feed
     * and a 200 ms pause separate them.
     */
    private void printPdfDocument(Uri uri) {
        printExecutor.execute(() -> {
            try {
                if (!connectUsb()) { runOnUiThread(() -> Toast.makeText(this, "پرینتر متصل نیست!", Toast.LENGTH_SHORT).show()); return; }
                Bitmap[] bitmaps = pdfToBitmaps(uri);
                if (bitmaps == null || bitmaps.length == 0) { runOnUiThread(() -> Toast.makeText(this, "خطا در رندر PDF", Toast.LENGTH_SHORT).show()); return; }
                sendUsb(new byte[]{0x1B, 0x40});
                for (int i = 0; i < bitmaps.length; i++) {
                    printBitmapDirect(bitmaps[i]);
                    bitmaps[i].recycle();
                    if (i < bitmaps.length - 1) { sendUsb(new byte[]{0x0A}); Thread.sleep(200); }
                }
                if (cutEn) sendUsb(new byte[]{0x1B, 0x64, (byte) feedLines, 0x1D, 0x56, 0x00});
                disconnectUsb();
                runOnUiThread(() -> {
                    addLogMsg("چاپ PDF با موفقیت انجام شد - تعداد صفحات: " + bitmaps.length);
                    Toast.makeText(this, "PDF با موفقیت چاپ شد (" + bitmaps.length + "", Toast.LENGTH_LONG).show();
                    if (isFromExternalIntent) { addLogMsg("برنامه از طریق Intent باز شده بود - بسته می‌شود"); finish(); }
                    isFromExternalIntent = false;
                });
            } catch (Exception e) { addLogMsg("خطا در چاپ PDF: " + e.getMessage());
                runOnUiThread(() -> Toast.makeText(this, "خطا در چاپ PDF", Toast.LENGTH_LONG).show());
                disconnectUsb(); }
        });
    }

    /**
     * Text containing Persian is turned into a bitmap and printed as an image; any other text is
     * sent as raw UTF-8 bytes for the printer's own font. After the body, the footer is added
     * unless the install is activated or checkIfFromDo2taPackage matches, and feed and cut follow
     * only when cutEn is set.
     */
    private void printCustomText(String text) {
        printExecutor.execute(() -> {
            try {
                if (!connectUsb()) { runOnUiThread(() -> Toast.makeText(this, "پرینتر متصل نیست!", Toast.LENGTH_LONG).show()); return; }
                // ESC @ resets the printer before each job, and a 100 ms pause follows before any
                // content is sent.
                sendUsb(new byte[]{0x1B, 0x40});
                Thread.sleep(100);
                if (containsPersian(text)) {
                    Bitmap textBitmap = createPersianTextBitmap(text, paperW);
                    if (textBitmap != null) { printBitmapDirect(textBitmap); textBitmap.recycle(); }
                } else sendUsb(text.getBytes("UTF-8"));

                // تشخیص درخواست از پکیج دودوتا
                boolean isFromDo2taPackage = checkIfFromDo2taPackage();

                if (!isActivated && !isFromDo2taPackage) {
                    Thread.sleep(200);
                    if (containsPersian(DEMO_FOOTER)) {
                        Bitmap descBitmap = createPersianTextBitmap(DEMO_FOOTER, paperW);
                        if (descBitmap != null) { printBitmapDirect(descBitmap); descBitmap.recycle(); }
                    } else sendUsb(DEMO_FOOTER.getBytes("UTF-8"));
                }
                if (cutEn) sendUsb(new byte[]{0x1B, 0x64, (byte) feedLines, 0x1D, 0x56, 0x00});
                disconnectUsb();
                runOnUiThread(() -> addLogMsg("چاپ انجام شد"));
            } catch (Exception e) { runOnUiThread(() -> addLogMsg("" + e.getMessage())); disconnectUsb(); }
        });
    }
    /**
     * Checks the caller of the current intent in two ways: getCallingPackage, which returns a
     * package only when the activity was started for a result, and the package of the intent's
     * explicit component. Each match is logged.
     */
    private boolean checkIfFromDo2taPackage() {
        Intent intent = getIntent();

        // روش ۱: بررسی calling package
        if (intent != null) {
            String sourcePackage = getCallingPackage();
            if (sourcePackage != null && sourcePackage.equals("")) {
                addLogMsg("تشخیص داده شد: درخواست از پکیج دودوتا است");
                return true;
            }

            // روش ۲: بررسی مستقیم component از Intent
            if (intent.getComponent() != null) {
                String pkgName = intent.getComponent().getPackageName();
                if (pkgName != null && pkgName.equals("")) {
                    addLogMsg("تشخیص داده شد: درخواست از پکیج دودوتا است (Component)");
                    return true;
                }
            }

        }

        return false;
    }
    // ========== USB Connection ==========
    private boolean connectUsb() {
        // Uses the first attached device whose product name contains "printer" in any letter case;
        // if that device has no USB permission, the method returns false at once instead of trying
        // other devices. For a permitted device it claims interfaces with force set to true, which
        // detaches any kernel driver, until one offers a bulk OUT endpoint; the connection and
        // endpoint then stay in the fields for sendUsb.
        UsbManager mgr = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (mgr == null) return false;
        for (UsbDevice device : mgr.getDeviceList().values()) {
            if (device.getProductName() != null && device.getProductName().toLowerCase().contains("printer")) {
                if (!mgr.hasPermission(device)) return false;
                usbConn = mgr.openDevice(device);
                // A device that cannot be opened is skipped and the search goes on.
                if (usbConn == null) continue;
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface intf = device.getInterface(i);
                    if (usbConn.claimInterface(intf, true)) {
                        for (int j = 0; j < intf.getEndpointCount(); j++) {
                            UsbEndpoint ep = intf.getEndpoint(j);
                            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                usbEp = ep;
                                return true;
                            }
                        }
                    }
                }
                // This device had no bulk OUT endpoint, so it is closed and the search continues
                // with the next device.
                disconnectUsb();
            }
        }
        return false;
    }

    /**
     * Closing the connection also releases its claimed interfaces. The fields are set to null so
     * that sendUsb returns false until connectUsb runs again.
     */
    private void disconnectUsb() {
        try { if (usbConn != null) usbConn.close(); } catch (Exception e) { }
        usbConn = null; usbEp = null;
    }

    /**
     * Sends one bulk transfer with a 5-second timeout. It succeeds only if every byte was
     * accepted; a missing connection or any exception returns false.
     */
    private boolean sendUsb(byte[] data) {
        try {
            if (usbConn != null && usbEp != null) {
                int sent = usbConn.bulkTransfer(usbEp, data, data.length, 5000);
                return sent == data.length;
            }
        } catch (Exception e) { }
        return false;
    }

    // ========== Image & PDF ==========
    private void openImagePicker() {
        // Android 13 and later need READ_MEDIA_IMAGES, older versions READ_EXTERNAL_STORAGE. If
        // the permission is missing, it is requested and onRequestPermissionsResult calls this
        // method again after a grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_STORAGE_PERMISSION);
                return;
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    private void openPdfPicker() {
        // ACTION_OPEN_DOCUMENT returns a document URI that can be read without a storage
        // permission, and CATEGORY_OPENABLE limits the choice to documents that can be opened as a
        // stream.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_PDF);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores cancelled results and results without data. Image results are decoded here on
        // the main thread and then queued for printing; PDF results go straight to the print job,
        // which renders them on the executor.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_GALLERY && data.getData() != null) {
                Uri imageUri = data.getData();
                Bitmap imageBitmap = imageUriToBitmap(imageUri);
                if (imageBitmap != null) { Toast.makeText(this, "تصویر انتخاب شد، در حال چاپ...", Toast.LENGTH_SHORT).show(); printHighQualityImage(imageBitmap); }
                else Toast.makeText(this, "خطا در بارگذاری تصویر", Toast.LENGTH_SHORT).show();
            } else if (requestCode == REQUEST_PDF && data.getData() != null) {
                Uri pdfUri = data.getData();
                String fileName = getFileName(pdfUri);
                addLogMsg("فایل PDF انتخاب شد: " + fileName);
                Toast.makeText(this, "در حال آماده سازی PDF برای چاپ...", Toast.LENGTH_LONG).show();
                printPdfDocument(pdfUri);
            } else if (requestCode == REQUEST_CONTACT_PICK && data.getData() != null) {
                new SmsHelper(this).onContactPicked(data.getData());
            }
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME for content URIs and otherwise uses the last segment of
     * the path.
     */
    private String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try { if (cursor != null && cursor.moveToFirst()) { int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (nameIndex != -1) result = cursor.getString(nameIndex); } }
            finally { if (cursor != null) cursor.close(); }
        }
        if (result == null) { result = uri.getPath(); int cut = result.lastIndexOf('/'); if (cut != -1) result = result.substring(cut + 1); }
        return result;
    }

    /**
     * SEND with an image or PDF stream, or VIEW with a PDF data URI, starts a print. The flag is
     * set first so that a successful job finishes the activity; other actions return after
     * logging.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        addLogMsg("Intent received - Action: " + intent.getAction());
        // True for any SEND or VIEW action, even when the type that follows does not lead to a
        // print.
        isFromExternalIntent = Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_VIEW.equals(intent.getAction());
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null) {
            if (intent.getType().startsWith("image/")) {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    addLogMsg("Image received from intent");
                    Bitmap imageBitmap = imageUriToBitmap(imageUri);
                    if (imageBitmap != null) printHighQualityImage(imageBitmap);
                }
            } else if (intent.getType().equals("application/pdf")) {
                Uri pdfUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (pdfUri != null) { addLogMsg("PDF received from intent"); printPdfDocument(pdfUri); }
            }
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                // VIEW decides by the content resolver's type for the URI, not by the type
                // declared on the intent.
                String type = getContentResolver().getType(uri);
                addLogMsg("View intent - Type: " + type);
                if (type != null && type.equals("application/pdf")) printPdfDocument(uri);
            }
        }
    }

    // ========== چاپ پشتیبانی شده ==========
    private void doTestPrint() {
        // Prints the date and time, paper width and quality through printCustomText, which turns
        // it into a bitmap because it contains Persian.
        String date = getCurrentPersianDateTime();
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append("           تست پرینتر - دودوتا\n");
        sb.append("");
        sb.append("").append(date).append("\n");
        sb.append("عرض کاغذ: ").append(paperWmm).append(" میلی متر\n");
        sb.append("کیفیت چاپ: ").append(sbQuality.getProgress()).append("%\n");
        sb.append(DEMO_FOOTER);
        printCustomText(sb.toString());
        addLogMsg("تست پرینتر انجام شد");
    }

    private void doLogoPrint() {
        // Decodes the drawable on every tap and keeps it in the bitmap field;
        // printHighQualityImage scales it to the paper.
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tirozh);
        if (bitmap != null) printHighQualityImage(bitmap);
        else { addLogMsg("فایل لوگو پیدا نشد"); Toast.makeText(this, "فایل لوگو پیدا نشد", Toast.LENGTH_SHORT).show(); }
    }

    // ========== SeekBars ==========
    private void setupSeekBars() {
        // The listener is attached before the stored values are restored, so restored progress can
        // reach onProgressChanged and update the labels; font progress is the stored offset plus
        // 2.
        sbQuality.setOnSeekBarChangeListener(this);
        sbGray.setOnSeekBarChangeListener(this);
        sbSpeed.setOnSeekBarChangeListener(this);
        sbFontSize.setOnSeekBarChangeListener(this);
        sbQuality.setProgress(prefs.getInt("quality", 90));
        // Gray and speed are stored and labelled in this class, but not used when printing.
        sbGray.setProgress(prefs.getInt("graylevel", 2200));
        sbSpeed.setProgress(prefs.getInt("speedlevel", 10));
        sbFontSize.setProgress(prefs.getInt("fontsize_offset", 0) + 2);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Quality and font size take effect on the next print even without saving:
        // printBitmapDirect reads sbQuality directly, and fontSizeOffset is updated here. Gray and
        // speed only change their labels.
        if (seekBar == sbQuality) tvQualityValue.setText("" + progress + "%");
        else if (seekBar == sbGray) tvGrayValue.setText("" + progress);
        else if (seekBar == sbSpeed) tvSpeedValue.setText("" + (progress <= 5 ? "" : progress <= 15 ? "" : ""));
        else if (seekBar == sbFontSize) { fontSizeOffset = progress - 2; tvFontSizeValue.setText("سایز فونت: " + (fontSizeOffset < 0 ? "" : fontSizeOffset > 0 ? "" : "")); }
    }

    /**
     * Only progress changes matter here; touch start and stop do nothing.
     */
    @Override public void onStartTrackingTouch(SeekBar seekBar) { }
    @Override public void onStopTrackingTouch(SeekBar seekBar) { }

    // ========== Settings ==========
    private void loadAllSettings() {
        // Paper codes 5, 7 and any other value map to 58, 80 and 112 mm, while saveSettings writes
        // 5, 7 and 8. The feed and spacing radios are restored from their stored numbers, and
        // applyPrinterSet then derives the working fields from the radios, so widgets and fields
        // agree.
        int sz = prefs.getInt("papersize", 5);
        if (sz == 5) rgPaperSize.check(R.id.rb_58mm);
        else if (sz == 7) rgPaperSize.check(R.id.rb_80mm);
        else rgPaperSize.check(R.id.rb_112mm);
        swCutPaper.setChecked(prefs.getBoolean("cutpaper", true));
        swLandscape.setChecked(prefs.getBoolean("landscape", false));
        int feed = prefs.getInt("feedlines", 1);
        if (feed == 0) rgFeedLines.check(R.id.rb_feed_0);
        else if (feed == 2) rgFeedLines.check(R.id.rb_feed_2);
        else if (feed == 3) rgFeedLines.check(R.id.rb_feed_3);
        else rgFeedLines.check(R.id.rb_feed_1);
        spacingMode = prefs.getInt("spacing_mode", 0);
        if (spacingMode == 0) rgSpacingMode.check(R.id.rb_spacing_compact);
        else if (spacingMode == 1) rgSpacingMode.check(R.id.rb_spacing_normal);
        else rgSpacingMode.check(R.id.rb_spacing_spacious);
        // Assigned directly because the seek bar listener is not attached yet at this point.
        fontSizeOffset = prefs.getInt("fontsize_offset", 0);
        sbFontSize.setProgress(fontSizeOffset + 2);
        applyPrinterSet();
    }

    /**
     * Maps the widgets back to stored codes, writes them in one batch, then applies them to the
     * working fields.
     */
    private void saveSettings() {
        int sz = 5; if (rgPaperSize.getCheckedRadioButtonId() == R.id.rb_80mm) sz = 7; else if (rgPaperSize.getCheckedRadioButtonId() == R.id.rb_112mm) sz = 8;
        int feed = 1; if (rgFeedLines.getCheckedRadioButtonId() == R.id.rb_feed_0) feed = 0; else if (rgFeedLines.getCheckedRadioButtonId() == R.id.rb_feed_2) feed = 2; else if (rgFeedLines.getCheckedRadioButtonId() == R.id.rb_feed_3) feed = 3;
        int sp = 0; if (rgSpacingMode.getCheckedRadioButtonId() == R.id.rb_spacing_normal) sp = 1; else if (rgSpacingMode.getCheckedRadioButtonId() == R.id.rb_spacing_spacious) sp = 2;
        prefs.edit().putInt("papersize", sz).putBoolean("cutpaper", swCutPaper.isChecked()).putBoolean("landscape", swLandscape.isChecked()).putInt("feedlines", feed).putInt("spacing_mode", sp).putInt("fontsize_offset", fontSizeOffset).putInt("quality", sbQuality.getProgress()).putInt("graylevel", sbGray.getProgress()).putInt("speedlevel", sbSpeed.getProgress()).apply();
        applyPrinterSet();
        Toast.makeText(this, "تنظیمات ذخیره شد", Toast.LENGTH_SHORT).show();
    }

    /**
     * Puts every widget back to its default, then saves through saveSettings, which also applies
     * the values.
     */
    private void resetSettings() {
        rgPaperSize.check(R.id.rb_58mm); swCutPaper.setChecked(true); swLandscape.setChecked(false);
        rgFeedLines.check(R.id.rb_feed_1); rgSpacingMode.check(R.id.rb_spacing_compact); fontSizeOffset = 0;
        sbQuality.setProgress(90); sbGray.setProgress(2200); sbSpeed.setProgress(10); sbFontSize.setProgress(2);
        saveSettings();
    }

    /**
     * Raster widths are 384, 576 and 832 dots for 58, 80 and 112 mm. An unknown or unchecked
     * choice falls back to 58 mm, feed 1 and compact spacing.
     */
    private void applyPrinterSet() {
        if (rgPaperSize.getCheckedRadioButtonId() == R.id.rb_80mm) { paperW = 576; paperWmm = 80; }
        else if (rgPaperSize.getCheckedRadioButtonId() == R.id.rb_112mm) { paperW = 832; paperWmm = 112; }
        else { paperW = 384; paperWmm = 58; }
        cutEn = swCutPaper.isChecked();
        if (rgFeedLines.getCheckedRadioButtonId() == R.id.rb_feed_0) feedLines = 0; else if (rgFeedLines.getCheckedRadioButtonId() == R.id.rb_feed_2) feedLines = 2; else if (rgFeedLines.getCheckedRadioButtonId() == R.id.rb_feed_3) feedLines = 3; else feedLines = 1;
        if (rgSpacingMode.getCheckedRadioButtonId() == R.id.rb_spacing_normal) spacingMode = 1; else if (rgSpacingMode.getCheckedRadioButtonId() == R.id.rb_spacing_spacious) spacingMode = 2; else spacingMode = 0;
    }

    /**
     * Requests the storage permission at start-up; below Android 6 the request is skipped because
     * permissions are granted at install time there.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        }
    }

    /**
     * Reports the printer as connected whenever any USB device is attached, without the
     * product-name test that connectUsb applies. It runs on a background thread, so the label is
     * set through runOnUiThread.
     */
    private void checkUsbConnection() {
        UsbManager mgr = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (mgr != null && !mgr.getDeviceList().isEmpty()) runOnUiThread(() -> tvPrinterInfo.setText("پرینتر متصل است"));
        else runOnUiThread(() -> tvPrinterInfo.setText("پرینتر متصل نیست"));
    }

    /**
     * Can be called from any thread. The newest entry goes on top, the placeholder text that
     * clearLog sets is replaced by the first real entry, and beyond 5000 characters the oldest
     * text at the end is cut off.
     */
    private void addLogMsg(String msg) {
        runOnUiThread(() -> {
            String current = tvDebugLog.getText().toString();
            String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
            String newLog = "[" + time + "] " + msg + "\n" + (current.equals("دودوتا - سیستم مدیریت حرفه ای") ? "" : current);
            if (newLog.length() > 5000) newLog = newLog.substring(0, 5000);
            tvDebugLog.setText(newLog);
        });
    }

    /**
     * Copies the whole log as plain text under the label "log".
     */
    private void copyLog() { ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); if (cm != null) { cm.setPrimaryClip(ClipData.newPlainText("log", tvDebugLog.getText().toString())); Toast.makeText(this, "لاگ کپی شد", Toast.LENGTH_SHORT).show(); } }
    /**
     * Restores the placeholder that addLogMsg recognises and drops when the next entry arrives.
     */
    private void clearLog() { tvDebugLog.setText("دودوتا - سیستم مدیریت حرفه ای"); }

    /**
     * Checks USB again each time the screen returns, so the label follows devices attached or
     * removed in the meantime.
     */
    @Override protected void onResume() { super.onResume(); new Thread(this::checkUsbConnection).start(); }
    /**
     * Closes any open USB connection and frees the media player when the activity is destroyed.
     */
    @Override protected void onDestroy() { super.onDestroy(); disconnectUsb(); if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; } }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both request codes reopen the image picker after a grant; a denial or empty result does
        // nothing more.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { openImagePicker(); }
        else if (requestCode == REQUEST_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { openImagePicker(); }
    }
}
