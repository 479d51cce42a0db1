/*
 * Drives the main activity through its user-facing jobs under Robolectric, with a USB printer
 * shadow attached, and checks the ESC/POS bytes the printer receives along with dialogs, toasts,
 * started intents and values saved in shared preferences. Each test begins from an activity
 * freshly launched in the setup method. The static helpers run the main looper after clicks, so
 * posted work and dialogs settle before assertions. The dialog helpers find buttons and text
 * fields by walking the window's view tree in layout order. The byte constants let assertions
 * check a job's start, its raster image blocks and its closing cut, and AppRulesTest reuses the
 * helpers statically.
 */
package com.xc.payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers the printer shadow and both PDF renderer shadows for every test here, and turns on
 * native graphics so bitmaps are really encoded and decoded and raster rows carry real pixel
 * values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPrinter.Shadow.class, PdfRendererStandIn.class, PdfRendererStandIn.Page.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppJobsTest {
    // ESC @, the printer initialise command; every complete job checked here is expected to begin
    // with these two bytes.
    static final byte[] INIT = {0x1B, 0x40};
    // ESC d 1 feeds one line, then GS V 0 cuts the paper; a finished job is expected to end with
    // these six bytes.
    static final byte[] CUT = {0x1B, 0x64, 0x01, 0x1D, 0x56, 0x00};
    /** GS v 0 for a 384-dot (48-byte) row. */
    static final byte[] RASTER_58MM = {0x1D, 0x76, 0x30, 0x00, 0x30, 0x00};

    // Launched before each test; some tests replace it or start further instances alongside it.
    MainActivity activity;

    @Before
    public void launch() {
        // With a null intent Robolectric supplies a default one, so nothing is shared into the
        // activity.
        activity = start(null);
    }

    // Attaches the printer shadow before building, so it is in place before the activity's
    // lifecycle runs; setup() runs create, start and resume and makes the window visible before
    // the instance is returned.
    static MainActivity start(Intent intent) {
        UsbPrinter.attach(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void idle() {
        // Runs every task queued on the main looper, including posted dialog shows, toasts and UI
        // updates that background work has already posted back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Idles first because dialogs shown through posted work only appear once the looper runs;
    // returns null if no dialog has been shown in this test.
    static Dialog latest() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    // Depth-first, pre-order walk that adds the root and then each child subtree in child-index
    // order, so the list follows layout order; fill and the index-based lookups in the tests
    // depend on that order.
    static List<View> views(View root, Class<?> type, List<View> out) {
        if (type.isInstance(root)) out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, out);
        return out;
    }

    /** Types the values into the dialog's text fields, in order. */
    static Dialog fill(Dialog dialog, String... values) {
        // Field i receives values[i]; passing more values than the dialog has text fields throws
        // IndexOutOfBoundsException, and fewer leaves the remaining fields untouched.
        List<View> edits = views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        for (int i = 0; i < values.length; i++) ((EditText) edits.get(i)).setText(values[i]);
        return dialog;
    }

    static void press(Dialog dialog, int which) {
        // Handles both AppCompat and framework alert dialogs; any other Dialog subclass fails the
        // cast. which is a DialogInterface BUTTON_ constant.
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which);
        // An alert dialog hides a button that was given no text, so this fails early instead of
        // clicking a button the user could not see.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Idles so the click's dismiss and any follow-up dialog or toast are processed before the
        // caller looks at them.
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    // Reads the newest dialog's receipt view; if that dialog lacks the view, getText throws
    // NullPointerException, so call it only right after a receipt or report dialog opens.
    static String receipt() {
        return ((TextView) latest().findViewById(R.id.tv_receipt_content)).getText().toString();
    }

    static SharedPreferences prefs() {
        // Same preference file the app writes its settings and records to, so tests can read
        // results and seed data directly.
        return RuntimeEnvironment.getApplication().getSharedPreferences("printer_prefs", Context.MODE_PRIVATE);
    }

    static boolean contains(byte[] data, byte[] part) {
        // Slides a window over every offset from 0 to data.length - part.length; returns false at
        // once when part is longer than data, and true for an empty part.
        for (int i = 0; i + part.length <= data.length; i++) if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return true;
        return false;
    }

    static File png() throws Exception {
        // Fixed name in the cache directory, so a second call overwrites the first file.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(f)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return f;
    }

    static File pdf(int pages) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "doc.pdf");
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        // One page object per page, numbered from 3, each naming object 2 as parent with a 200 by
        // 100 point media box; pdf(2) writes objects 3 and 4.
        for (int i = 0; i < pages; i++) sb.append(i + 3).append(" 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\n");
        // Encoded with the platform default charset; the content is plain ASCII, so the bytes come
        // out the same under any common default.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(sb.append("%%EOF\n").toString().getBytes()); }
        return f;
    }

    @Test
    public void printerSettingsSaveResetAndReload() {
        ((RadioGroup) activity.findViewById(R.id.rg_paper_size)).check(R.id.rb_112mm);
        ((RadioGroup) activity.findViewById(R.id.rg_feed_lines)).check(R.id.rb_feed_2);
        ((RadioGroup) activity.findViewById(R.id.rg_spacing_mode)).check(R.id.rb_spacing_spacious);
        ((CompoundButton) activity.findViewById(R.id.sw_cut_paper)).setChecked(false);
        // Saving writes the checked radio buttons and the switch into printer_prefs as the numbers
        // asserted below.
        click(activity, R.id.btn_save_settings);
        assertEquals("تنظیمات ذخیره شد", ShadowToast.getTextOfLatestToast());
        // The 112 mm choice is saved as 8, while the reset later stores 5.
        assertEquals(8, prefs().getInt("papersize", 0));
        assertEquals(2, prefs().getInt("feedlines", 0));
        assertEquals(2, prefs().getInt("spacing_mode", 0));
        assertFalse(prefs().getBoolean("cutpaper", true));
        // A second activity reads the saved values back into its radio group.
        MainActivity reloaded = start(null);
        assertEquals(R.id.rb_112mm, ((RadioGroup) reloaded.findViewById(R.id.rg_paper_size)).getCheckedRadioButtonId());
        // Resetting writes the defaults back, including quality and gray level keys this test
        // never set.
        click(reloaded, R.id.btn_reset_settings);
        assertEquals(5, prefs().getInt("papersize", 0));
        assertEquals(90, prefs().getInt("quality", 0));
        assertEquals(2200, prefs().getInt("graylevel", 0));
    }

    @Test
    public void testPrintAndLogoReachPrinterAsEscPos() throws Exception {
        click(activity, R.id.btn_test_print);
        UsbPrinter.awaitLog(activity, "چاپ انجام شد");
        byte[] job = UsbPrinter.received();
        // Kept so the concurrent run at the end can be checked against the sum of both jobs'
        // separate sizes.
        int both = job.length;
        assertArrayEquals(INIT, Arrays.copyOf(job, 2));
        assertTrue(contains(job, RASTER_58MM));
        assertArrayEquals(CUT, Arrays.copyOfRange(job, job.length - 6, job.length));

        // Re-attaching before the logo job makes received() report that job alone, which is why
        // the header can be found at a fixed offset.
        UsbPrinter.attach(activity);
        click(activity, R.id.btn_test_logo);
        UsbPrinter.awaitLog(activity, "چاپ تصویر با موفقیت انجام شد");
        job = UsbPrinter.received();
        // The raster header sits right after INIT at offset 2, so nothing precedes the image;
        // bytes 8 and 9 carry the row count and pixel data starts at index 10.
        assertArrayEquals(RASTER_58MM, Arrays.copyOfRange(job, 2, 8));
        assertArrayEquals(CUT, Arrays.copyOfRange(job, job.length - 6, job.length));
        // 384 rows of 48 bytes after INIT and the 8-byte header: a black middle, white corners
        assertEquals((byte) 0xFF, job[10 + 192 * 48 + 24]);
        // Row 192, byte 24 covers dots 192 to 199 of a middle row and is all black; index 10 is
        // the first eight dots of row 0 and 10 + 383 * 48 + 47 the last eight dots of row 383,
        // both white.
        assertEquals(0, job[10]);
        assertEquals(0, job[10 + 383 * 48 + 47]);

        // started together, the two jobs reach the printer whole, one after the other
        both += job.length;
        // Empties the received bytes again so the final length counts only the two jobs started
        // together.
        UsbPrinter.attach(activity);
        // Clearing the log means the awaited success texts below can only come from this run.
        click(activity, R.id.btn_clear_log);
        click(activity, R.id.btn_test_print);
        click(activity, R.id.btn_test_logo);
        UsbPrinter.awaitLog(activity, "چاپ انجام شد");
        UsbPrinter.awaitLog(activity, "چاپ تصویر با موفقیت انجام شد");
        // An equal length shows neither job was dropped, cut short or sent twice when both ran at
        // once.
        assertEquals(both, UsbPrinter.received().length);
    }

    @Test
    public void galleryImagePrintsAfterPermission() throws Exception {
        // A launcher intent makes this an ordinary start, unlike the share and view intents that
        // print and then finish the activity.
        activity = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        click(activity, R.id.btn_print_gallery);
        // The first press asks for the media image permission instead of opening the picker.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_MEDIA_IMAGES));
        shadowOf(activity).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // With the permission granted, the same button now starts an ACTION_PICK request.
        click(activity, R.id.btn_print_gallery);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers a file URI for the black PNG as if the user had picked it, which starts the
        // print.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        UsbPrinter.awaitLog(activity, "چاپ تصویر با موفقیت انجام شد");
        assertTrue(contains(UsbPrinter.received(), RASTER_58MM));
        // A gallery print leaves the activity open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pdfPickedPrintsEveryPage() throws Exception {
        click(activity, R.id.btn_print_pdf);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", pick.getType());
        // The picked file has two page objects.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf(2))));
        UsbPrinter.awaitLog(activity, "چاپ PDF با موفقیت انجام شد");
        byte[] job = UsbPrinter.received();
        int headers = 0;
        // Counting headers shows one raster block per page; only one cut is checked, at the very
        // end of the job.
        for (int i = 0; i + 6 <= job.length; i++) if (Arrays.equals(Arrays.copyOfRange(job, i, i + 6), RASTER_58MM)) headers++;
        assertEquals(2, headers);
        assertArrayEquals(CUT, Arrays.copyOfRange(job, job.length - 6, job.length));
    }

    @Test
    public void externalIntentsPrintAndClose() throws Exception {
        // Registers TestProvider under the authority the content URIs below use, so the activity
        // can open them through its content resolver.
        Robolectric.setupContentProvider(TestProvider.class, "com.xc.payment.test");
        // Creates the cache files named by the URIs below; the returned File objects are not
        // needed.
        png();
        pdf(1);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.xc.payment.test/photo.png"));
        // No click follows: the share intent alone starts the print.
        MainActivity shared = start(send);
        UsbPrinter.awaitLog(shared, "چاپ تصویر با موفقیت انجام شد");
        assertTrue(contains(UsbPrinter.received(), RASTER_58MM));
        assertTrue(shared.isFinishing());

        Intent sendPdf = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.xc.payment.test/doc.pdf"));
        MainActivity sharedPdf = start(sendPdf);
        UsbPrinter.awaitLog(sharedPdf, "چاپ PDF با موفقیت انجام شد");
        assertTrue(contains(UsbPrinter.received(), RASTER_58MM));

        // ACTION_VIEW carries the PDF URI as the intent data rather than as an EXTRA_STREAM extra.
        MainActivity viewed = start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.xc.payment.test/doc.pdf")));
        UsbPrinter.awaitLog(viewed, "چاپ PDF با موفقیت انجام شد");
        assertTrue(contains(UsbPrinter.received(), RASTER_58MM));
        assertTrue(viewed.isFinishing());
    }

    @Test
    public void logCopyAndClear() {
        // Taken before clearing, so the same view's text is read afterwards.
        TextView log = activity.findViewById(R.id.tv_debug_log);
        click(activity, R.id.btn_copy_log);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text includes the license status text that tv_license_status shows at
        // start-up.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("نسخه دمو"));
        click(activity, R.id.btn_clear_log);
        // Clearing leaves the log's fixed header line rather than an empty view.
        assertEquals("دودوتا - سیستم مدیریت حرفه ای", log.getText().toString());
    }

    @Test
    public void businessCardReceiptThenSms() {
        click(activity, R.id.btn_business_card);
        // The fourth field becomes the smsto: recipient, and the first field appears in the
        // message body.
        press(fill(latest(), "Kaveh Shop", "02188776655", "Tehran", "09121112233"), DialogInterface.BUTTON_POSITIVE);
        // Accepting opens the card receipt and then an SMS prompt, which is the newest dialog.
        Dialog sms = latest();
        press(sms, DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:09121112233", intent.getDataString());
        assertTrue(intent.getStringExtra("sms_body").contains("Kaveh Shop"));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The SMS prompt is last in the shown list, so the card receipt is the one just before it.
        TextView card = shown.get(shown.size() - 2).findViewById(R.id.tv_receipt_content);
        assertTrue(card.getText().toString().contains("02188776655"));
    }

    @Test
    public void raffleTicketNewCodeAndDrawAmongN() {
        click(activity, R.id.btn_raffle);
        Dialog dialog = latest();
        // The third text field holds the generated ticket code.
        EditText code = (EditText) views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(2);
        String first = code.getText().toString();
        // The neutral button replaces the code in the same field rather than closing the flow.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertNotEquals(first, code.getText().toString());
        assertEquals(6, code.getText().length());

        click(activity, R.id.btn_raffle);
        // A typed code replaces the generated one, and the receipt shows the typed value.
        press(fill(latest(), "Yalda", "TV", "123456"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(receipt().contains("کد شانس شما: 123456"));

        // Empty and zero participant counts are both rejected with the same toast.
        for (String bad : new String[]{"", "0"}) {
            click(activity, R.id.btn_raffle);
            // The negative button leads to a one-field dialog for drawing among a number of
            // participants.
            press(latest(), DialogInterface.BUTTON_NEGATIVE);
            press(fill(latest(), bad), DialogInterface.BUTTON_POSITIVE);
            assertEquals("مقدار نامعتبر", ShadowToast.getTextOfLatestToast());
        }
        click(activity, R.id.btn_raffle);
        press(latest(), DialogInterface.BUTTON_NEGATIVE);
        press(fill(latest(), "3"), DialogInterface.BUTTON_POSITIVE);
        String result = receipt();
        assertTrue(result.contains("شرکت کنندگان: 3"));
        // (?s) lets .* span lines, so the winner line can sit anywhere in the receipt; the winner
        // must be 1, 2 or 3.
        assertTrue(result.matches("(?s).*برنده شماره: [123]\n.*"));
    }

    @Test
    public void familyAndInstalmentRaffles() {
        click(activity, R.id.btn_family_raffle);
        // Spaces around names and the trailing comma are dropped, leaving three entrants.
        press(fill(latest(), "Ali, Maryam ,Reza,"), DialogInterface.BUTTON_POSITIVE);
        String family = receipt();
        assertTrue(family.contains("شرکت کنندگان: 3"));
        assertTrue(family.contains("Ali") || family.contains("Maryam") || family.contains("Reza"));

        click(activity, R.id.btn_installment_raffle);
        // With no instalment customers saved, the draw stops at a toast.
        assertEquals("هیچ مشتری اقساطی برای قرعه کشی وجود ندارد", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.btn_installment);
        // One saved instalment customer is enough for the draw to name them.
        press(fill(latest(), "Sara", "900000", "3", "100000"), DialogInterface.BUTTON_POSITIVE);
        click(activity, R.id.btn_installment_raffle);
        assertTrue(receipt().contains("Sara"));
    }

    @Test
    public void queueScreenMovesPrintsResetsAndAnnounces() throws Exception {
        click(activity, R.id.btn_queue_system);
        Dialog queue = latest();
        TextView number = queue.findViewById(R.id.tv_queue_number);
        EditText estimate = queue.findViewById(R.id.edt_estimate);
        // A fresh day starts the queue at 1.
        assertEquals("1", number.getText().toString());
        queue.findViewById(R.id.btn_next_queue).performClick();
        queue.findViewById(R.id.btn_next_queue).performClick();
        // Next, next, previous moves 1 to 2, to 3, and back to 2.
        queue.findViewById(R.id.btn_prev_queue).performClick();
        assertEquals("2", number.getText().toString());
        // The estimate field starts at 5: one plus gives 6, and two minuses then give 4.
        queue.findViewById(R.id.btn_plus).performClick();
        assertEquals("6", estimate.getText().toString());
        queue.findViewById(R.id.btn_minus).performClick();
        queue.findViewById(R.id.btn_minus).performClick();
        assertEquals("4", estimate.getText().toString());

        ((EditText) queue.findViewById(R.id.edt_prefix)).setText("A");
        // Printing issues the current number 2 as a ticket, then advances to 3, shown with the
        // prefix as A-3.
        queue.findViewById(R.id.btn_print_ticket).performClick();
        UsbPrinter.awaitLog(activity, "چاپ انجام شد");
        assertTrue(contains(UsbPrinter.received(), RASTER_58MM));
        assertEquals("A-3", number.getText().toString());
        LinearLayout items = queue.findViewById(R.id.ll_queue_items);
        assertEquals(1, items.getChildCount());
        // The history row's second child shows the issue time as two-digit hours and minutes.
        assertTrue(((TextView) ((ViewGroup) items.getChildAt(0)).getChildAt(1)).getText().toString().matches("\\d\\d:\\d\\d"));
        // Saved history starts with the printed number 2, and the estimate in force at print time
        // is saved too.
        assertTrue(prefs().getString("queue_history_data", "").startsWith("2,"));
        assertEquals(4, prefs().getInt("queue_estimate", 0));

        // Announce and repeat both act on the current number 3; only the log text is checked.
        queue.findViewById(R.id.btn_announce_queue).performClick();
        queue.findViewById(R.id.btn_repeat_queue).performClick();
        idle();
        assertTrue(((TextView) activity.findViewById(R.id.tv_debug_log)).getText().toString().contains("پخش صدا برای شماره: 3"));

        queue.findViewById(R.id.btn_reset_queue).performClick();
        // 50 lies inside the accepted range, so the reset applies, keeps the prefix and clears the
        // history rows.
        press(fill(latest(), "50"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("A-50", number.getText().toString());
        assertEquals(0, items.getChildCount());
        assertEquals(50, prefs().getInt("queue_number", 0));

        // With the estimate field blank, a plus and a minus still leave the saved estimate at 4
        // after the next ticket.
        estimate.setText("");
        queue.findViewById(R.id.btn_plus).performClick();
        queue.findViewById(R.id.btn_minus).performClick();
        // Cleared so the awaited log text must come from this second ticket.
        click(activity, R.id.btn_clear_log);
        queue.findViewById(R.id.btn_print_ticket).performClick();
        UsbPrinter.awaitLog(activity, "چاپ انجام شد");
        // Printing from 50 moves the number on to 51.
        assertEquals("A-51", number.getText().toString());
        assertEquals(4, prefs().getInt("queue_estimate", 0));
        queue.findViewById(R.id.btn_close_queue).performClick();
        assertFalse(queue.isShowing());
    }

    @Test
    public void activationRefusesAWrongCode() {
        // A wrong code leaves the demo status in place and stores no activation key.
        click(activity, R.id.btn_activate_software);
        press(fill(latest(), "123"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("کد نامعتبر است", ShadowToast.getTextOfLatestToast());
        assertEquals("نسخه دمو", ((TextView) activity.findViewById(R.id.tv_license_status)).getText().toString());
        assertEquals("", prefs().getString("activation_key", ""));
    }

    @Test
    public void instalmentSaleListDetailsAndPayment() {
        click(activity, R.id.btn_installment);
        // With 1,200,000 as the total, 3 instalments and 300,000 in the last field, the first
        // instalment is saved as 300,000.
        press(fill(latest(), "Sara", "1200000", "3", "300000"), DialogInterface.BUTTON_POSITIVE);
        String schedule = receipt();
        assertTrue(schedule.contains("300,000"));
        // Due dates are Persian yyyy/MM/dd; the pattern only matches years 1400 to 1499.
        assertTrue(schedule.matches("(?s).*سررسید: 14\\d\\d/\\d\\d/\\d\\d\n.*"));
        // Record layout: name, total, count and the fourth amount joined by ;; then instalments,
        // each as number, amount, due date, paid flag, penalty and payment time, separated by ##
        // with each record ended by ||.
        assertTrue(prefs().getString("installment_data", "").startsWith("Sara;;1200000.0;;3;;300000.0;;1,300000.0,"));
        // Dismissed so the list dialog opened next is the newest one.
        latest().dismiss();

        click(activity, R.id.btn_installment_list);
        // Customer buttons in layout order; the only customer comes first, and in the details
        // dialog the first button is instalment 1.
        List<View> customers = views(latest().getWindow().getDecorView(), Button.class, new ArrayList<>());
        ((Button) customers.get(0)).performClick();
        Dialog details = latest();
        List<View> instalments = views(details.getWindow().getDecorView(), Button.class, new ArrayList<>());
        assertTrue(((Button) instalments.get(0)).getText().toString().contains("پرداخت نشده"));
        // Clicking an unpaid instalment asks for confirmation, and the positive button records the
        // payment.
        instalments.get(0).performClick();
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("پرداخت با موفقیت ثبت شد", ShadowToast.getTextOfLatestToast());
        assertTrue(receipt().matches("(?s).*تاریخ پرداخت: 14\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*"));
        assertTrue(prefs().getString("installment_data", "").contains(",300000.0,") );
        // Instalment 1 now has paid flag 1, penalty 0.0 and a payment timestamp starting with the
        // Persian year.
        assertTrue(prefs().getString("installment_data", "").matches(".*;;1,300000.0,14\\d\\d/\\d\\d/\\d\\d,1,0.0,14.*"));
    }

    @Test
    public void buildingChargeAndTheThreeReports() {
        click(activity, R.id.btn_building_charge);
        // Saved as name;;amount;;Persian date, so the stored value starts with the unit name and
        // the charge.
        press(fill(latest(), "Unit 4", "250000"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(receipt().contains("Unit 4"));
        assertTrue(prefs().getString("building_charge_data", "").startsWith("Unit 4;;250000.0;;14"));

        click(activity, R.id.btn_show_charge_report);
        assertTrue(receipt().contains("مجموع کل: 250,000"));

        click(activity, R.id.btn_show_summary);
        // The summary asks for a date range first; accepting it without typing still includes this
        // charge.
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(receipt().contains("جمع شارژها: 250,000"));

        // Two instalment customers, so the name filter below has one to exclude.
        click(activity, R.id.btn_installment);
        press(fill(latest(), "Sara", "900000", "3", "0"), DialogInterface.BUTTON_POSITIVE);
        click(activity, R.id.btn_installment);
        press(fill(latest(), "Omid", "600000", "2", "0"), DialogInterface.BUTTON_POSITIVE);
        click(activity, R.id.btn_show_installment_report);
        // Filtering by one name keeps only that customer's rows.
        press(fill(latest(), "Omid"), DialogInterface.BUTTON_POSITIVE);
        String report = receipt();
        assertTrue(report.contains("Omid"));
        assertFalse(report.contains("Sara"));
    }

    @Test
    public void interestRateAndResetAllData() {
        click(activity, R.id.btn_interest_settings);
        press(fill(latest(), "3.5"), DialogInterface.BUTTON_POSITIVE);
        // The rate is stored as a float.
        assertEquals(3.5f, prefs().getFloat("interest_rate", 0), 0f);
        click(activity, R.id.btn_building_charge);
        // A charge record, so the reset has data to remove.
        press(fill(latest(), "Unit 1", "1000"), DialogInterface.BUTTON_POSITIVE);

        click(activity, R.id.btn_reset_all_data);
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("تمام داده ها حذف شدند", ShadowToast.getTextOfLatestToast());
        // Reset restores the rate to 2.0.
        assertEquals(2.0f, prefs().getFloat("interest_rate", 0), 0f);
        // The fallback x shows the key is rewritten as an empty string rather than removed.
        assertEquals("", prefs().getString("building_charge_data", "x"));
        click(activity, R.id.btn_show_charge_report);
        assertEquals("هیچ شارژی ثبت نشده است", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testPaymentOpensTheLink() {
        click(activity, R.id.btn_test_payment);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void receiptDialogPrintsSharesAndCloses() throws Exception {
        click(activity, R.id.btn_building_charge);
        press(fill(latest(), "Unit 9", "5000"), DialogInterface.BUTTON_POSITIVE);
        // The newest dialog after saving a charge is its receipt.
        Dialog receipt = latest();
        receipt.findViewById(R.id.btn_share_receipt).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and that intent's text carries the
        // receipt.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Unit 9"));
        // Printing the receipt also dismisses its dialog.
        receipt.findViewById(R.id.btn_print_receipt).performClick();
        UsbPrinter.awaitLog(activity, "چاپ انجام شد");
        assertTrue(contains(UsbPrinter.received(), RASTER_58MM));
        assertFalse(receipt.isShowing());

        click(activity, R.id.btn_show_charge_report);
        Dialog report = latest();
        // Report dialogs reuse the receipt layout, so the same close button dismisses them.
        report.findViewById(R.id.btn_close_receipt).performClick();
        assertFalse(report.isShowing());
    }
}
