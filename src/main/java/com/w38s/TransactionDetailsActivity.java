/*
 * Loads one transaction by its "id" extra, merges in the paid amount and paid state kept on this
 * device, and builds the detail rows, status and action buttons from that merged JSON held in
 * session. Pay, redirect and voucher send API requests whose replies go to PaymentCallback,
 * RedirectCallback and VoucherCallback. createVoucherView builds the voucher dialog, whose button
 * leads to repeatOrder. Printing reads the paper size, header, footer, logo and printer address
 * from the shared preferences and turns the receipt text and optional logo into ESC/POS bytes.
 * BluetoothHelper then sends them over an RFCOMM socket on a worker thread. The actions read
 * session, which only showDetails sets.
 */
package com.w38s;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.AppPrefs;
import app.data.ProductItem;
import app.dialog.DialogHelper;
import app.dialog.ItemPickerSheet;
import app.dialog.ProductDialog;
import app.dialog.ThemedAlertBuilder;
import app.webbridge.ApiClient;
import app.webbridge.ToastMaker;
import app.widget.LoadingDialog;

/**
 * Details of one transaction (extra "id"), loaded from the server with requests[transaction][id].
 * Offers what the transaction allows: pay, pick an item, show the voucher (and order it again),
 * redirect, and print the receipt on a Bluetooth printer.
 */
public class TransactionDetailsActivity extends BaseActivity {
    /** Serial port profile, spoken by Bluetooth receipt printers. */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Request code for the Bluetooth permission prompt. onRequestPermissionsResult reopens the
     * print settings only for this code.
     */
    static final int REQUEST_BLUETOOTH = 31;

    /**
     * The transaction shown. It is null until showDetails has run and is replaced on each load.
     */
    Transaction session;
    DetailsAdapter listAdapter;
    BluetoothHelper bluetoothHelper;
    Button saveButton;
    /**
     * The printer the receipt goes to. It is the stored address when the print dialog opens, or
     * the device chosen with the connect button.
     */
    BluetoothDevice selectedDevice;
    /**
     * Rebound each time showPrintSettings inflates a new dialog.
     */
    ProgressBar scanProgress;
    Button connectButton;
    /**
     * 0 when the extra is missing. It is used for the request and as the fallback id in
     * showDetails.
     */
    int transactionId;
    TextView receiptPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.transaction_details);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        transactionId = getIntent().getIntExtra("id", 0);
        // "data" is the raw order response or the item name; a plain name is shown until the
        // details arrive.
        String data = getIntent().getStringExtra("data");
        // A JSON order response starts with "{" after trimming, so " {...}" is skipped while a
        // plain item name becomes the subtitle.
        if (data != null && !data.trim().startsWith("{")) toolbar.setSubtitle(data);

        bluetoothHelper = new BluetoothHelper(this);
        receiptPreview = findViewById(R.id.receipt_preview);
        RecyclerView list = findViewById(R.id.details_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        listAdapter = new DetailsAdapter();
        list.setAdapter(listAdapter);

        findViewById(R.id.btn_pay).setOnClickListener(v -> showPaymentForm());
        findViewById(R.id.btn_voucher).setOnClickListener(v -> loadVoucher());
        findViewById(R.id.btn_redirect).setOnClickListener(v -> redirectTransaction());
        findViewById(R.id.btn_print).setOnClickListener(v -> onPrintClick());

        loadDetails();
    }

    private void loadDetails() {
        // The spinner is hidden again in both callbacks before any alert.
        findViewById(R.id.details_loading).setVisibility(View.VISIBLE);
        Map<String, String> params = appPrefs.getParams();
        params.put("requests[transaction][id]", String.valueOf(transactionId));
        new ApiClient(this).post(appPrefs.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                findViewById(R.id.details_loading).setVisibility(View.GONE);
                try {
                    JSONObject root = new JSONObject(response);
                    // There are two success flags: one for the whole request and one inside
                    // "transaction". Only when both are true do the results reach showDetails, and
                    // a missing inner message falls back to the transaction_not_found text.
                    if (!root.getBoolean("success")) {
                        DialogHelper.showAlert(context, root.getString("message"), false);
                        return;
                    }
                    JSONObject details = root.getJSONObject("transaction");
                    if (!details.getBoolean("success")) {
                        DialogHelper.showAlert(context, details.optString("message", getString(R.string.transaction_not_found)), false);
                        return;
                    }
                    showDetails(details.getJSONObject("results"));
                } catch (JSONException e) {
                    DialogHelper.showAlert(context, Objects.toString(e.getMessage(), ""), false);
                }
            }

            @Override
            public void onFailure(String error) {
                findViewById(R.id.details_loading).setVisibility(View.GONE);
                DialogHelper.showAlert(context, error != null ? error : getString(R.string.connection_problem), false);
            }
        });
    }

    /**
     * Shows the transaction. What was recorded on this device (paid amount and state) is kept
     * over the server's copy.
     */
    void showDetails(JSONObject results) throws JSONException {
        // Looks up the copy saved on this device by the server's id, or by the intent's id when
        // the results carry none.
        JSONObject stored = appPrefs.getTransaction(results.optInt("id", transactionId));
        if (stored != null) {
            // Only these two keys override the server's values; every other field comes from the
            // fresh response.
            for (String key : new String[]{"paid_amount", "paid_status"}) {
                if (stored.has(key)) results.put(key, stored.get(key));
            }
        }
        session = new Transaction(appPrefs, results);
        // The merged object is saved back, so the next load sees the same local paid state.
        appPrefs.saveTransaction(session.getTransactionId(), results);
        listAdapter.setItem(results);

        TextView status = findViewById(R.id.details_status);
        String statusText = results.optString("status");
        // Capitalises the first letter, so "success" becomes "Success". An empty status leaves the
        // view blank.
        status.setText(statusText.isEmpty() ? "" : Character.toUpperCase(statusText.charAt(0)) + statusText.substring(1));
        String statusColor = results.optString("status_color");
        // A server colour string replaces the text colour. Without one, the layout's colour stays.
        if (!statusColor.isEmpty()) status.setTextColor(Color.parseColor(statusColor));

        // Each button appears only when the server allows the action. The voucher button needs a
        // voucher_id above 0, and optInt gives 0 when it is absent.
        findViewById(R.id.btn_pay).setVisibility(results.optBoolean("can_pay") ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_voucher).setVisibility(session.getVoucherId() > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_redirect).setVisibility(results.optBoolean("can_redirect") ? View.VISIBLE : View.GONE);

        MaterialButton showList = findViewById(R.id.btn_show_list);
        JSONObject picker = results.optJSONObject("item_picker");
        if (picker != null) {
            // A new sheet is built on every load, bound to this transaction's id and the server's
            // picker object.
            ItemPickerSheet sheet = new ItemPickerSheet(this, session.getTransactionId(), picker);
            showList.setText(sheet.getShowListLabel());
            showList.setOnClickListener(v -> showItemPicker(sheet));
            showList.setVisibility(View.VISIBLE);
        } else {
            showList.setVisibility(View.GONE);
        }

        findViewById(R.id.details_content).setVisibility(View.VISIBLE);
        // Updates the receipt preview now that session holds data.
        refreshPrintSettings();
    }

    private void showItemPicker(ItemPickerSheet sheet) {
        try {
            sheet.show();
        } catch (JSONException e) {
            DialogHelper.showAlert(context, Objects.toString(e.getMessage(), ""), false);
        }
    }

    // region Payment, redirect, voucher

    /**
     * The payment form: one of the transaction's payment methods. It stays open until the server
     * accepts the payment (PaymentCallback closes it).
     */
    void showPaymentForm() {
        // A missing list gives an empty dialog.
        JSONArray methods = session.data.optJSONArray("payment_methods");
        if (methods == null) methods = new JSONArray();
        String[] labels = new String[methods.length()];
        String[] values = new String[methods.length()];
        for (int i = 0; i < methods.length(); i++) {
            JSONObject method = methods.optJSONObject(i);
            // Entries may be objects with name and id, or plain strings used as both label and
            // value. For example, [{"id":"bank","name":"Bank"},"cash"] yields the labels Bank and
            // cash and the values bank and cash.
            labels[i] = method == null ? methods.optString(i) : method.optString("name");
            values[i] = method == null ? methods.optString(i) : method.optString("id");
        }
        // The chosen index lives in a one-element array so the lambdas can change it. It starts at
        // the first method, or at -1 when there is none, so Pay then does nothing.
        final int[] chosen = {labels.length > 0 ? 0 : -1};
        AlertDialog dialog = new ThemedAlertBuilder(this)
                .setTitle(R.string.payment_method)
                .setSingleChoiceItems(labels, chosen[0], (d, which) -> chosen[0] = which)
                .setPositiveButton(R.string.pay, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The Pay listener is set after the dialog is shown, replacing the default that would
        // dismiss it. The form therefore stays open while the request runs.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (chosen[0] < 0) return;
            LoadingDialog loadingDialog = showLoading();
            Map<String, String> params = appPrefs.getParams();
            params.put("id", String.valueOf(session.getTransactionId()));
            params.put("method", values[chosen[0]]);
            // PaymentCallback receives the form dialog so it can close it.
            new ApiClient(this).post(appPrefs.getApiUrl("transaction-pay"), params, new PaymentCallback(this, loadingDialog, dialog));
        }));
        dialog.show();
    }

    private void redirectTransaction() {
        LoadingDialog loadingDialog = showLoading();
        Map<String, String> params = appPrefs.getParams();
        params.put("id", String.valueOf(session.getTransactionId()));
        new ApiClient(this).post(appPrefs.getApiUrl("transaction-redirect"), params, new RedirectCallback(this, loadingDialog));
    }

    private void loadVoucher() {
        LoadingDialog loadingDialog = showLoading();
        Map<String, String> params = appPrefs.getParams();
        // Uses the same leading-comma id list as the product list: voucher 42 gives ",42".
        params.put("requests[vouchers_by_id][id]", "," + session.getVoucherId());
        new ApiClient(this).post(appPrefs.getApiUrl("get"), params, new VoucherCallback(this, loadingDialog));
    }

    /** The voucher of this transaction, with a button that orders it again. */
    Dialog createVoucherView(ProductItem voucher) {
        View view = View.inflate(this, R.layout.dialog_voucher, null);
        ((TextView) view.findViewById(R.id.voucher_name)).setText(voucher.getName());
        ((TextView) view.findViewById(R.id.voucher_price)).setText(voucher.getPrice());
        // A null description is treated as empty before the HTML is parsed.
        String description = voucher.getDescription() == null ? "" : voucher.getDescription();
        ((TextView) view.findViewById(R.id.voucher_description)).setText(Build.VERSION.SDK_INT >= 24
                ? Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(description));
        return new ThemedAlertBuilder(this)
                .setView(view)
                .setPositiveButton(R.string.repeat_order, (d, which) -> repeatOrder(voucher))
                .setNegativeButton(R.string.close, null)
                .create();
    }

    private void repeatOrder(ProductItem voucher) {
        ProductDialog dialog = new ProductDialog(this);
        dialog.setProduct(voucher);
        // The order form starts with this transaction's customer phone, so the repeat order
        // defaults to the same destination.
        dialog.setInitialInput(session.getCustomerPhone());
        dialog.setInitialOption(null);
        dialog.setCallback(new FormCallback(this));
        dialog.showDialog();
    }

    private LoadingDialog showLoading() {
        LoadingDialog loadingDialog = new LoadingDialog.ProgressDialogBuilder(this)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        return loadingDialog;
    }

    // endregion

    // region Printing

    private void onPrintClick() {
        // There is nothing to print before the details have loaded.
        if (session == null) return;
        // Without the print form, a known printer prints at once.
        if (!appPrefs.getPreferences().getBoolean("print_show_form", true) && findStoredPrinter() != null) {
            // print_show_form defaults to true. Printing skips the dialog only when the form is
            // turned off and a stored printer can be resolved.
            selectedDevice = findStoredPrinter();
            printReceipt(session.getPaidAmount());
        } else {
            showPrintSettings();
        }
    }

    private String[] bluetoothPermissions() {
        // API level 31 and later need the scan and connect permissions; earlier releases gate
        // Bluetooth discovery behind fine location.
        return Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private boolean hasBluetoothPermissions() {
        for (String permission : bluetoothPermissions()) {
            // A single missing permission makes the whole check false.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for this request reopens the dialog. A denial leaves the screen as it was.
        if (requestCode == REQUEST_BLUETOOTH && hasBluetoothPermissions()) showPrintSettings();
    }

    BluetoothDevice findStoredPrinter() {
        String address = appPrefs.getPreferences().getString("printer_address", "");
        BluetoothAdapter adapter = bluetoothHelper.getAdapter();
        // No stored address, no adapter or missing permissions all give null, which callers treat
        // as no known printer.
        if (address.isEmpty() || adapter == null || !hasBluetoothPermissions()) return null;
        // Builds a device object from the saved address without checking that the printer is
        // reachable.
        return adapter.getRemoteDevice(address);
    }

    /** The print settings dialog: printer, paid amount, paper size, header and footer. */
    void showPrintSettings() {
        BluetoothAdapter adapter = bluetoothHelper.getAdapter();
        if (adapter == null) {
            ToastMaker.make(this, getString(R.string.bluetooth_not_available), Toast.LENGTH_SHORT, ToastMaker.STYLE_ERROR).show();
            return;
        }
        // Without the permissions, it asks for them and returns. onRequestPermissionsResult calls
        // back here once they are granted.
        if (!hasBluetoothPermissions()) {
            ActivityCompat.requestPermissions(this, bluetoothPermissions(), REQUEST_BLUETOOTH);
            return;
        }

        View view = View.inflate(this, R.layout.dialog_print_settings, null);
        AutoCompleteTextView deviceSpinner = view.findViewById(R.id.print_device);
        AutoCompleteTextView sizeSpinner = view.findViewById(R.id.print_size);
        TextInputEditText amountInput = view.findViewById(R.id.print_amount);
        TextInputEditText headerInput = view.findViewById(R.id.print_header);
        TextInputEditText footerInput = view.findViewById(R.id.print_footer);
        MaterialCheckBox printCheckBox = view.findViewById(R.id.print_mark_paid);
        scanProgress = view.findViewById(R.id.print_scan_progress);
        connectButton = view.findViewById(R.id.print_connect);

        // Only paired devices are listed at first, and a device without a name shows its address.
        ArrayList<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
        ArrayList<String> deviceNames = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
        }
        deviceSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        selectedDevice = findStoredPrinter();
        if (selectedDevice != null) {
            // Shows the stored printer's label in the field. Passing false keeps the drop-down
            // list unfiltered.
            deviceSpinner.setText(selectedDevice.getName() != null ? selectedDevice.getName() : selectedDevice.getAddress(), false);
        }
        // The index picked in the drop-down, -1 until the user chooses. Typing in the field does
        // not change it.
        final int[] picked = {-1};
        deviceSpinner.setOnItemClickListener((parent, v, position, id) -> picked[0] = position);
        connectButton.setEnabled(!devices.isEmpty());
        // Connecting chooses the printer picked in the list; saving is possible from then on.
        connectButton.setOnClickListener(v -> {
            // A click without a valid pick is ignored.
            if (picked[0] < 0 || picked[0] >= devices.size()) return;
            selectedDevice = devices.get(picked[0]);
            // The address is stored at once, so later prints and findStoredPrinter use it even if
            // the dialog is then cancelled.
            appPrefs.getPreferences().edit().putString("printer_address", selectedDevice.getAddress()).apply();
            if (saveButton != null) saveButton.setEnabled(true);
        });

        long paid = session.getPaidAmount();
        // Prefills the recorded paid amount, or the price in "harga" when nothing has been paid
        // yet (0 or missing).
        amountInput.setText(String.valueOf(paid > 0 ? paid : session.data.optLong("harga")));
        String[] sizes = appPrefs.getPrintSizes();
        sizeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, sizes));
        // Uses the stored size, or else the first offered size.
        sizeSpinner.setText(appPrefs.getPreferences().getString("print_size", sizes[0]), false);
        headerInput.setText(appPrefs.getPreferences().getString("print_header", ""));
        footerInput.setText(appPrefs.getPreferences().getString("print_footer", ""));

        AlertDialog dialog = new ThemedAlertBuilder(this)
                .setTitle(R.string.printer_settings)
                .setView(view)
                .withNeutralButton(R.string.scan_devices, null)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // An OnShowListener that is handed every field and list of the form, together with the
        // dialog itself.
        dialog.setOnShowListener(new BluetoothPickerDialog(this, deviceNames, deviceSpinner, view, dialog, devices,
                amountInput, printCheckBox, sizeSpinner, headerInput, footerInput));
        dialog.setOnDismissListener(d -> {
            // A scan still running stops when the dialog closes.
            if (adapter.isDiscovering()) adapter.cancelDiscovery();
        });
        dialog.show();
    }

    /**
     * True when any device in the list has the given address. Each element is cast to
     * BluetoothDevice.
     */
    boolean isDeviceListed(ArrayList devices, String address) {
        for (Object device : devices) {
            if (((BluetoothDevice) device).getAddress().equals(address)) return true;
        }
        return false;
    }

    /** Records the paid state of the transaction on this device; "print" also prints the receipt. */
    void recordTransaction(long paidAmount, int transactionId, String status, String action) {
        // Results for another transaction, or any that arrive before the details loaded, are
        // ignored.
        if (session == null || session.getTransactionId() != transactionId) return;
        try {
            session.data.put("paid_status", status);
            session.data.put("paid_amount", paidAmount);
        } catch (JSONException ignored) {
        }
        // Saved to prefs, so a reload merges this paid state back in through showDetails.
        appPrefs.saveTransaction(transactionId, session.data);
        // The print form records before it stores the paper size, header and footer, so the
        // receipt is printed once the form's save has run.
        if ("print".equals(action)) new Handler(Looper.getMainLooper()).post(() -> printReceipt(paidAmount));
    }

    /** Shows the receipt as it will be printed with the current settings. */
    void refreshPrintSettings() {
        // Does nothing until session is set.
        if (session != null) receiptPreview.setText(buildReceipt(session.getPaidAmount()));
    }

    int receiptWidth() {
        // Paper whose size starts with "80" gets 48 columns. Anything else, with 58mm as the
        // default, gets 32.
        return appPrefs.getPreferences().getString("print_size", "58mm").startsWith("80") ? 48 : 32;
    }

    /**
     * Lays out the header, a dash line, one row per field, a paid row when the amount is above 0,
     * another dash line and the footer. Each part ends with a newline.
     */
    String buildReceipt(long paidAmount) {
        int width = receiptWidth();
        StringBuilder receipt = new StringBuilder();
        String header = appPrefs.getPreferences().getString("print_header", "");
        if (!header.isEmpty()) receipt.append(header).append('\n');
        char[] line = new char[width];
        Arrays.fill(line, '-');
        receipt.append(line).append('\n');
        for (String[] row : detailRows(session.data)) {
            receipt.append(receiptRow(row[0], row[1], width));
        }
        if (paidAmount > 0) {
            receipt.append(receiptRow(getString(R.string.paid_amount), String.valueOf(paidAmount), width));
        }
        receipt.append(line).append('\n');
        String footer = appPrefs.getPreferences().getString("print_footer", "");
        if (!footer.isEmpty()) receipt.append(footer).append('\n');
        return receipt.toString();
    }

    /** Label and value of each field the transaction has. */
    ArrayList<String[]> detailRows(JSONObject item) {
        // Pairs each server key with its label. The order here is the row order.
        String[][] fields = {{"invoice", getString(R.string.label_invoice)}, {"tanggal", getString(R.string.label_date)},
                {"produk", getString(R.string.label_product)}, {"sid", getString(R.string.label_destination)},
                {"customer_name", getString(R.string.label_customer)}, {"harga_str", getString(R.string.label_price)},
                {"sn", getString(R.string.label_sn)}, {"status", getString(R.string.label_status)}};
        ArrayList<String[]> rows = new ArrayList<>();
        for (String[] field : fields) {
            String value = item.optString(field[0]);
            // Missing or empty fields are left out.
            if (!value.isEmpty()) rows.add(new String[]{field[1], value});
        }
        return rows;
    }

    private static String receiptRow(String label, String value, int width) {
        // The label and value are padded apart to fill the width. With width 32, "Status" (6) and
        // "Success" (7) get 19 spaces; when they don't fit, they go on two lines.
        int gap = width - label.length() - value.length();
        if (gap < 1) return label + "\n" + value + "\n";
        char[] spaces = new char[gap];
        Arrays.fill(spaces, ' ');
        return label + new String(spaces) + value + "\n";
    }

    /** ESC/POS bytes of the receipt: optional logo, then the text. */
    byte[] buildPrintData(long paidAmount) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ESC @ resets the printer before anything else is sent.
        out.write(0x1B);
        out.write(0x40);
        String logo = appPrefs.getPreferences().getString("logo", "");
        // The logo is sent only when it is enabled and a Base64 image is stored. An image that
        // won't decode is left out.
        if (appPrefs.getPreferences().getBoolean("print_use_logo", false) && !logo.isEmpty()) {
            byte[] png = Base64.decode(logo, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
            if (bitmap != null) {
                byte[] raster = rasterImage(bitmap);
                out.write(raster, 0, raster.length);
            }
        }
        // The receipt text follows the logo, so the logo prints on top.
        byte[] text = buildReceipt(paidAmount).getBytes(StandardCharsets.US_ASCII);
        out.write(text, 0, text.length);
        // Three blank lines advance the paper after the last row.
        out.write('\n');
        out.write('\n');
        out.write('\n');
        return out.toByteArray();
    }

    /** GS v 0: the bitmap as one bit per pixel, dark pixels printed. */
    private static byte[] rasterImage(Bitmap bitmap) {
        // Rounds up to whole bytes, so 384 pixels give 48 bytes and 385 give 49.
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        int height = bitmap.getHeight();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1D);
        out.write('v');
        out.write('0');
        // Mode 0 prints at normal size.
        out.write(0);
        // Width in bytes and height in dots each go low byte first, so 300 rows are written as
        // 0x2C then 0x01.
        out.write(widthBytes & 0xFF);
        out.write(widthBytes >> 8);
        out.write(height & 0xFF);
        out.write(height >> 8);
        for (int y = 0; y < height; y++) {
            for (int xb = 0; xb < widthBytes; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    // Bits past the image width in the last byte of a row stay 0 and print
                    // nothing.
                    if (x < bitmap.getWidth()) {
                        int pixel = bitmap.getPixel(x, y);
                        // A weighted grey level. A pixel prints when it is mostly opaque and
                        // darker than mid-grey, and the first pixel of each group of eight maps to
                        // the high bit.
                        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                        if (Color.alpha(pixel) > 127 && luminance < 128) b |= 0x80 >> bit;
                    }
                }
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    void printReceipt(long paidAmount) {
        // Without a chosen printer, it opens the settings instead of printing.
        if (selectedDevice == null) {
            showPrintSettings();
            return;
        }
        // The result arrives on the main thread, so the toast can be shown directly.
        bluetoothHelper.print(selectedDevice, buildPrintData(paidAmount), success -> ToastMaker.make(this,
                getString(success ? R.string.printed : R.string.print_failed), Toast.LENGTH_SHORT,
                success ? ToastMaker.SUCCESS : ToastMaker.STYLE_ERROR).show());
    }

    @Override
    protected void onDestroy() {
        BluetoothAdapter adapter = bluetoothHelper == null ? null : bluetoothHelper.getAdapter();
        // Stops any scan left running when the screen closes, provided the permission to do so is
        // still held.
        if (adapter != null && hasBluetoothPermissions() && adapter.isDiscovering()) adapter.cancelDiscovery();
        super.onDestroy();
    }

    // endregion

    /** The transaction shown, as the server sent it plus what was recorded on this device. */
    static class Transaction {
        final AppPrefs prefs;
        /**
         * The same JSONObject that showDetails built. recordTransaction and showPaymentForm read
         * and write it directly.
         */
        final JSONObject data;

        Transaction(AppPrefs prefs, JSONObject data) {
            this.prefs = prefs;
            this.data = data;
        }

        int getTransactionId() {
            // optInt gives 0 when the id is missing.
            return data.optInt("id");
        }

        String getCustomerName() {
            return data.optString("customer_name");
        }

        String getCustomerPhone() {
            return data.optString("customer_phone");
        }

        int getVoucherId() {
            return data.optInt("voucher_id");
        }

        long getPaidAmount() {
            return data.optLong("paid_amount");
        }

        /** Stored at once, so the list read back from prefs shows it. */
        void setPaidAmount(long amount) {
            try {
                data.put("paid_amount", amount);
            } catch (JSONException ignored) {
            }
            // Saved under the current id, so the stored copy matches data right away.
            prefs.saveTransaction(getTransactionId(), data);
        }
    }

    /** Rows of label and value: the transaction's fields, then the amount paid when recorded. */
    class DetailsAdapter extends RecyclerView.Adapter<DetailsAdapter.RowHolder> {
        final ArrayList<String[]> rows = new ArrayList<>();

        void setItem(JSONObject item) {
            // The rows are rebuilt from scratch on each call.
            rows.clear();
            if (item != null) {
                rows.addAll(detailRows(item));
                if (item.optLong("paid_amount") > 0) {
                    String paid = String.valueOf(item.optLong("paid_amount"));
                    // A paid amount of 50000 with the status "paid" shows as "50000 (paid)".
                    // Without a status, only the amount appears.
                    rows.add(new String[]{getString(R.string.paid_amount), item.has("paid_status") ? paid + " (" + item.optString("paid_status") + ")" : paid});
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaction_detail, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            holder.label.setText(rows.get(position)[0]);
            holder.value.setText(rows.get(position)[1]);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        class RowHolder extends RecyclerView.ViewHolder {
            final TextView label;
            final TextView value;

            RowHolder(View view) {
                super(view);
                label = view.findViewById(R.id.detail_label);
                value = view.findViewById(R.id.detail_value);
            }
        }
    }

    /** The Bluetooth adapter, and printing to a device over its serial port. */
    static class BluetoothHelper {
        final BluetoothManager manager;
        /**
         * Posts the print result back to the main thread.
         */
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        BluetoothHelper(android.content.Context context) {
            manager = (BluetoothManager) context.getSystemService(android.content.Context.BLUETOOTH_SERVICE);
        }

        BluetoothAdapter getAdapter() {
            // Null when the device has no Bluetooth service.
            return manager == null ? null : manager.getAdapter();
        }

        interface PrintResult {
            void onResult(boolean success);
        }

        /** Sends the bytes on a background thread; the result comes back on the main thread. */
        void print(BluetoothDevice device, byte[] bytes, PrintResult result) {
            // The connect and write block, so they run off the main thread.
            new Thread(() -> {
                boolean success;
                // try-with-resources closes the socket after the write or on failure.
                try (BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID)) {
                    BluetoothAdapter adapter = getAdapter();
                    // An active scan slows a connection, so it is cancelled first.
                    if (adapter != null && adapter.isDiscovering()) adapter.cancelDiscovery();
                    socket.connect();
                    OutputStream out = socket.getOutputStream();
                    out.write(bytes);
                    out.flush();
                    success = true;
                } catch (IOException | SecurityException e) {
                    // A SecurityException covers a missing connect permission, and both exceptions
                    // count as a failed print.
                    success = false;
                }
                // Copied to an effectively final variable for the lambda.
                boolean printed = success;
                mainHandler.post(() -> result.onResult(printed));
            }).start();
        }
    }
}
