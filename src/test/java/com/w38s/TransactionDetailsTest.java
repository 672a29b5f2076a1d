/*
 * Robolectric tests of the transaction details screen for transactions 101 to 105 of the signed-in
 * user. They cover what the screen shows and which buttons it offers, Bluetooth printer scanning
 * and receipt printing, paying and redirecting, the voucher and repeat order, and the item picker
 * sheet with its polling. A @Before method signs in and grants the Bluetooth scan and connect
 * permissions, so each test starts as the same user. open() builds the screen for an id and waits
 * until its loading view is gone, and step(), idle(), text() and layout() drive the main looper
 * and read view trees. Results are checked through the latest dialog, the latest toast, stored
 * preferences and started intents.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** J-F5: a transaction's details, printing (F5a), voucher (F5b), pay (F5c), redirect (F5d), repeat order (F5e), item pick (F5f). */
@RunWith(RobolectricTestRunner.class)
public class TransactionDetailsTest extends AppRun {
    private Intent home;

    @Before
    public void signInAsBudi() {
        // Signing in stores the session that the screen uses.
        home = signIn("budi", "rahasia1");
        // The permissions are granted up front, so the print test can scan and connect without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * The id extra selects the transaction. The screen counts as loaded when details_loading is
     * GONE, and open(102) shows this holds for a not-found answer too.
     */
    static TransactionDetailsActivity open(int id) {
        TransactionDetailsActivity a = Robolectric.buildActivity(TransactionDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TransactionDetailsActivity.class).putExtra("id", id)).setup().get();
        await(() -> a.findViewById(R.id.details_loading).getVisibility() == View.GONE);
        return a;
    }

    /** The text of the latest toast, plain or styled (ToastMaker). */
    static String toast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        // Returns null when no toast has been shown, unlike Screens.toast. When the toast's view
        // is not a TextView, the text Robolectric recorded for the latest toast is used.
        return t.getView() instanceof TextView ? ((TextView) t.getView()).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper's due tasks, at most 300 (the print form's fields keep posting layout work under Robolectric). */
    static void step() {
        // The loop stops at the first idle check or after 300 tasks, whichever comes first.
        for (int i = 0; i < 300 && !shadowOf(android.os.Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
    }

    static void idle() {
        // Unlike step(), this runs every task due on the main looper with no cap.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Joins the text of every TextView in the tree depth-first, one per line; a group holding "A"
     * and "B" gives "A\nB\n". Buttons and EditTexts are TextViews, so their text is included.
     */
    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static void layout(View v) {
        // Measures at exactly 1080 px wide and at most 4000 px tall, then lays the view out at the
        // measured height, so a RecyclerView creates its rows for text() and getChildAt().
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 1080, v.getMeasuredHeight());
    }

    @Test
    public void detailsShowWhatTheTransactionAllows() {
        TransactionDetailsActivity a = open(101);
        assertEquals(a.getString(R.string.transaction_details), a.getSupportActionBar().getTitle().toString());
        RecyclerView list = a.findViewById(R.id.details_list);
        layout(list);
        String shown = text(list);
        // Transaction 101 shows its invoice number, its price and a long number taken from the
        // transaction.
        assertTrue(shown, shown.contains("INV-0101") && shown.contains("Rp 10.500") && shown.contains("8123400011223344"));
        // For 101 only the voucher button shows, while pay and the item list stay GONE.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_voucher).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_pay).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_show_list).getVisibility());
        assertTrue(a.<TextView>findViewById(R.id.receipt_preview).getText().toString().contains("INV-0101"));

        // Another user's transaction is not found.
        ShadowDialog.reset();
        TransactionDetailsActivity other = open(102);
        // A transaction that could not be loaded leaves session null, and the screen shows the
        // server's not-found message in a dialog.
        assertEquals(null, other.session);
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Transaksi tidak ditemukan."));
    }

    @Test
    public void scanSavesPrinterAndPrintsReceipt() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The adapter is enabled but has no bonded devices, so the printer can only come from a
        // scan.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        TransactionDetailsActivity a = open(103);
        a.findViewById(R.id.btn_print).performClick();
        step();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Save stays disabled until a printer is connected.
        assertFalse(save.isEnabled());

        // Scan: the printer found is listed; connecting to it enables saving.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("RPP02N");
        Context app = RuntimeEnvironment.getApplication();
        // These broadcasts play the events discovery would send, so the dialog's receivers see one
        // scan that finds the printer.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        // The same device is reported twice, and the count of 1 below checks that it is listed
        // only once.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        step();
        AutoCompleteTextView devices = dialog.findViewById(R.id.print_device);
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("RPP02N", devices.getAdapter().getItem(0));
        devices.showDropDown();
        devices.performCompletion();
        // Position 0 is passed to the item click listener, which chooses the only device found.
        devices.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Connecting to the chosen device is what enables save.
        dialog.findViewById(R.id.print_connect).performClick();
        assertTrue(save.isEnabled());

        // Save: paid amount (digits only), mark paid and print, print settings stored.
        ((EditText) dialog.findViewById(R.id.print_amount)).setText("Rp 12.500");
        dialog.<android.widget.CheckBox>findViewById(R.id.print_mark_paid).setChecked(true);
        ((EditText) dialog.findViewById(R.id.print_header)).setText("TOKO BUDI");
        ((EditText) dialog.findViewById(R.id.print_footer)).setText("Terima kasih");
        // The sink is taken before save, so every byte the screen writes to the socket can be read
        // afterwards.
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(TransactionDetailsActivity.SPP_UUID)).getOutputStreamSink();
        save.performClick();
        // Saving closes the dialog and stores the header and the printer address. On transaction
        // 103 it stores the paid amount and the status lunas.
        assertFalse(dialog.isShowing());
        assertEquals("TOKO BUDI", a.appPrefs.getPreferences().getString("print_header", ""));
        assertEquals("00:11:22:33:44:55", a.appPrefs.getPreferences().getString("printer_address", ""));
        assertEquals(12500, a.appPrefs.getTransaction(103).getLong("paid_amount"));
        assertEquals("lunas", a.appPrefs.getTransaction(103).getString("paid_status"));

        // Printing completes after save returns, so the success toast is awaited.
        await(() -> toast() != null);
        assertEquals("Struk dicetak", toast());
        // available() gives the bytes written so far, and they are read into one array.
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        String receipt = new String(sent, StandardCharsets.US_ASCII);
        // The receipt starts with an escape character, "@" and the header line, and holds the
        // invoice number, the amount as plain digits and the footer.
        assertTrue(receipt, receipt.startsWith("\u001b@TOKO BUDI\n") && receipt.contains("INV-0103") && receipt.contains("12500")
                && receipt.contains("Terima kasih"));
    }

    @Test
    public void payOnceThenRedirectAFailedOne() {
        TransactionDetailsActivity a = open(104);
        // Transaction 104 is waiting for payment, so pay is offered.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_pay).getVisibility());
        a.findViewById(R.id.btn_pay).performClick();
        idle();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        // The pay form's positive button submits, and the form closes on success.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !form.isShowing());
        assertEquals("Pembayaran INV-0104 Rp 35.000 via Saldo berhasil.", toast());
        // payment_time is stored in epoch seconds, so a value within 60 s of now shows this
        // payment set it.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - a.appPrefs.getPreferences().getLong("payment_time", 0)) < 60);

        // Paying again is refused by the server: an alert, and the form stays open.
        assertEquals(View.GONE, open(104).findViewById(R.id.btn_pay).getVisibility());
        a.findViewById(R.id.btn_pay).performClick();
        idle();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's refusal appears in a new dialog while the pay form stays open.
        await(() -> text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("tidak menunggu pembayaran"));
        assertTrue(second.isShowing());

        // Redirect: the failed transaction goes back to the list.
        TransactionDetailsActivity failed = open(105);
        // Transaction 105 has failed. Redirect finishes the screen, shows the result as a toast
        // and opens the transactions list.
        failed.findViewById(R.id.btn_redirect).performClick();
        await(failed::isFinishing);
        assertEquals("Transaksi INV-0105 dialihkan dan diproses ulang.", toast());
        assertEquals(TransactionsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void voucherOpensAndRepeatsTheOrder() {
        TransactionDetailsActivity a = open(103);
        a.findViewById(R.id.btn_voucher).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog voucher = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pulsa 10.000", ((TextView) voucher.findViewById(R.id.voucher_name)).getText().toString());
        assertEquals("Rp 10.500", ((TextView) voucher.findViewById(R.id.voucher_price)).getText().toString());
        // The product's description, Pulsa reguler 10.000, must appear among the stored preference
        // values once the voucher is shown.
        assertTrue(a.appPrefs.getPreferences().getAll().toString().contains("Pulsa reguler 10.000"));

        // The positive button starts a repeat order: a bottom sheet filled in with the product and
        // the number from the transaction.
        voucher.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        BottomSheetDialog form = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pulsa 10.000", ((TextView) form.findViewById(R.id.order_title)).getText().toString());
        assertEquals("081299998888", ((TextView) form.findViewById(R.id.order_second_field)).getText().toString());
        form.findViewById(R.id.order_submit).performClick();
        // Submitting finishes this screen and starts another details screen.
        await(a::isFinishing);
        Intent next = nextStarted();
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The new screen gets a data extra instead of an id, and its session is built from that
        // data.
        assertNotNull(next.getStringExtra("data"));
        TransactionDetailsActivity made = Robolectric.buildActivity(TransactionDetailsActivity.class, next).setup().get();
        await(() -> made.session != null);
        assertEquals("Pulsa 10.000", made.session.data.optString("produk"));
    }

    /** Chooses row i of the item sheet (opened from the details) and confirms. */
    private static BottomSheetDialog pick(TransactionDetailsActivity a, int row) {
        // Opens the sheet and lays it out so its three rows exist. It then clicks the given row
        // and presses OK. A negative row skips the click, so OK is pressed with nothing chosen.
        a.findViewById(R.id.btn_show_list).performClick();
        idle();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        RecyclerView items = sheet.findViewById(R.id.recycler);
        layout(items);
        assertEquals(3, items.getChildCount());
        if (row >= 0) items.getChildAt(row).performClick();
        sheet.findViewById(R.id.b_ok).performClick();
        return sheet;
    }

    @Test
    public void pickedItemDecidesWhatOpens() {
        TransactionDetailsActivity a = open(104);
        // For 104 the list button carries the label PILIH PAKET.
        assertEquals("PILIH PAKET", ((TextView) a.findViewById(R.id.btn_show_list)).getText().toString());
        BottomSheetDialog sheet = pick(a, -1);
        // Confirming with no row chosen gives a toast and keeps the sheet open.
        assertEquals("Silakan pilih item terlebih dahulu!", toast());
        assertTrue(sheet.isShowing());
        sheet.dismiss();

        BottomSheetDialog empty = pick(a, 2);
        await(() -> !empty.isShowing());
        // Row 2 is out of stock, so the sheet closes and a stock toast appears.
        assertEquals("Stok 5GB 7 hari habis.", toast());

        BottomSheetDialog dear = pick(a, 1);
        await(() -> !dear.isShowing());
        // Row 1 starts a page whose url ends in /deposit.
        assertTrue(nextStarted().getStringExtra("url").endsWith("/deposit"));

        BottomSheetDialog ok = pick(a, 0);
        await(() -> !ok.isShowing());
        Intent next = nextStarted();
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        // Row 0 places an order and opens a new details screen whose id is greater than 105, the
        // highest fixed id used in these tests.
        assertTrue(next.getIntExtra("id", 0) > 105);
    }

    /** The item sheet with the given data, its first row chosen and confirmed. */
    private static app.dialog.ItemPickerSheet choose(TransactionDetailsActivity a, org.json.JSONObject data) throws Exception {
        // The sheet is built directly for transaction 104 from the given data. After the pick it
        // requests the url held in that data.
        app.dialog.ItemPickerSheet sheet = new app.dialog.ItemPickerSheet(a, 104, data).show();
        idle();
        RecyclerView items = ShadowDialog.getLatestDialog().findViewById(R.id.recycler);
        layout(items);
        items.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.b_ok).performClick();
        return sheet;
    }

    @Test
    public void aDismissedLoadingEndsThePollingAndDropsALaterFailure() throws Exception {
        TransactionDetailsActivity a = open(101);
        // The JSON uses single quotes and unquoted keys, which org.json's lenient parser accepts.
        org.json.JSONObject data = new org.json.JSONObject("{title: 'Pilih paket', items: [{id: '1', name: '1GB', description: '',"
                + " price: 'Rp 10.000'}], button: {order_negative: 'BATAL', order_positive: 'PILIH'}}");
        // The terms alone: success with no result of the pick, so the sheet asks again in 5 s.
        app.dialog.ItemPickerSheet polled = choose(a, data.put("url", "http://127.0.0.1:8738/api/v2/get?requests%5B0%5D=tos"));
        // The HTTP request runs outside the main looper, so the test sleeps in real time before
        // idling to deliver the answer.
        Thread.sleep(500);
        idle();
        // The loading is dismissed while a poll is pending. Six simulated seconds pass the 5 s
        // retry, and isLoading must then be false.
        polled.dismissLoading();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertFalse(polled.isLoading());

        // Nothing listens on port 1: the request fails after the loading was dismissed.
        app.dialog.ItemPickerSheet failed = choose(a, data.put("url", "http://127.0.0.1:1/"));
        // The loading is dismissed before the failing request returns. After the failure arrives,
        // the sheet must not show loading again.
        failed.dismissLoading();
        Thread.sleep(500);
        idle();
        assertFalse(failed.isLoading());
    }
}
