/*
 * Shows the signed-in user's balance with tabbed history lists, and lets the user transfer
 * balance, start a deposit and filter the history by date. The filter is a DateRange built from
 * intent extras in onCreate and shared by the three history pages. The filter sheet edits it
 * through DateFieldWatcher and DatePickerClickListener, and Apply or Reset relaunches the activity
 * with new extras. A transfer goes from a bottom sheet through validation, and through a PIN
 * dialog when PIN login is used, to sendBalance, which posts to the send-balance endpoint and
 * relaunches the activity on success. Without a token and a user id, the activity hands over to
 * LoginActivity.
 */
package com.w38s;

import app.data.DateRange;

import app.webbridge.ApiClient;
import app.webbridge.BottomMenuHelper;
import app.webbridge.MenuDispatcher;
import app.webbridge.ToastMaker;

import app.widget.LoadingDialog;

import app.home.SlidePagerAdapter;

import app.dialog.DialogHelper;
import app.dialog.PinEntryDialog;
import app.dialog.ThemedAlertBuilder;

import app.fragment.BalanceHistoryFragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends BaseActivity {
    /**
     * Intent extra names for the filter bounds. They are constant variables, so DateFieldWatcher
     * can use them as switch case labels.
     */
    final String fromDateKey = "s_from_date";
    final String toDateKey = "s_to_date";
    /**
     * Built lazily by the first transfer and reused by later ones.
     */
    LoadingDialog progressDialog;
    /**
     * Set in onCreate from the intent extras and shared by every history page, the filter sheet
     * and the toolbar marker.
     */
    DateRange dateRange;

    /**
     * Parses a dd-MM-yyyy string, the format the date picker writes, into epoch milliseconds.
     * Unparseable text, such as an empty bound, returns 0, which the picker code treats as no
     * date.
     */
    private long parseDateToMillis(String dateString) {
        DateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);
        try {
            Date date = inputFormat.parse(dateString);
            Objects.requireNonNull(date);
            return date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * An empty deposit_url config opens the app's own deposit screen; any other value is opened as
     * a URL.
     */
    private void onDepositLinkClick(View v) {
        if (appPrefs.getConfig("deposit_url", "").toString().isEmpty()) {
            startActivity(appPrefs.createDepositIntent());
        } else {
            appPrefs.openUrl(appPrefs.getConfig("deposit_url", "").toString());
        }
    }

    private void onTransferClick(View v) {
        showTransferSheet();
    }

    /**
     * Makes the same deposit choice as the deposit link button.
     */
    private void onDepositButtonClick(View v) {
        if (appPrefs.getConfig("deposit_url", "").toString().isEmpty()) {
            startActivity(appPrefs.createDepositIntent());
        } else {
            appPrefs.openUrl(appPrefs.getConfig("deposit_url", "").toString());
        }
    }

    private void onNavigationBackClick(View v) {
        onBackPressed();
    }

    /**
     * Handles the response passed back by the "all" history page. If the response succeeds and
     * holds a successful bottom_menu object, its results are cached under custom_bottom_menu for
     * later onCreate calls and applied at once. If the response succeeds without one, the cache is
     * cleared. An unsuccessful response or malformed JSON leaves both the menu and the cache as
     * they are.
     */
    private void applyCustomBottomMenu(BottomNavigationView bottomNavigationView, String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.getBoolean("success")) {
                if (json.has("bottom_menu") && json.getJSONObject("bottom_menu").getBoolean("success")) {
                    JSONObject results = json.getJSONObject("bottom_menu").getJSONObject("results");
                    appPrefs.getPreferences().edit().putString("custom_bottom_menu", results.toString()).apply();
                    BottomMenuHelper.applyBottomMenu(context, bottomNavigationView, results);
                } else {
                    appPrefs.getPreferences().edit().remove("custom_bottom_menu").apply();
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Called by the TabLayoutMediator for each position; it titles the tab from the adapter's page
     * title and gives it the custom tab layout.
     */
    private static void configureTab(SlidePagerAdapter adapter, TabLayout.Tab tab, int position) {
        tab.setText(adapter.getPageTitle(position));
        tab.setCustomView(R.layout.tab_item_custom);
    }

    private void onFilterClick(View v) {
        showFilterSheet();
    }

    /**
     * Runs every check before deciding, so each invalid field shows its error at the same time.
     * Lengths count the displayed text, and the amount is already grouped: "100" passes, "99"
     * fails, and "1.000" counts five characters.
     */
    private void onTransferConfirm(TextInputEditText edReceiver, TextInputLayout tilReceiver, EditText edAmount, TextInputLayout tilPassword, TextInputEditText edPassword, TextInputEditText edNote, View v) {
        boolean hasError = false;
        if (edReceiver.getText() == null || edReceiver.getText().length() < 4) {
            tilReceiver.setError(getString(R.string.invalid_account_number));
            hasError = true;
        }
        if (edAmount.getText() == null || edAmount.getText().length() < 3) {
            ToastMaker.make(context, getString(R.string.invalid_amount), Toast.LENGTH_SHORT, ToastMaker.STYLE_ERROR).show();
            hasError = true;
        }
        // The password, at least 6 characters, is required only while its field is shown.
        if (tilPassword.getVisibility() == View.VISIBLE && (edPassword.getText() == null || edPassword.getText().length() < 6)) {
            tilPassword.setError(getString(R.string.invalid_password));
            hasError = true;
        }
        if (!hasError) {
            // A hidden password field means the transfer is confirmed with a PIN instead
            if (tilPassword.getVisibility() == View.GONE) {
                new PinEntryDialog(this)
                    .setListener(new PinConfirmCallback(this, edReceiver, edAmount, edNote))
                    .show();
            } else {
                // On the password path the PIN is sent empty, and the amount loses its group
                // separators, so 1.500 goes out as 1500.
                String receiver = edReceiver.getText().toString();
                String amount = edAmount.getText().toString().replaceAll("[^\\d]", "");
                String note = edNote.getText() == null ? "" : edNote.getText().toString();
                String password = edPassword.getText() == null ? "" : edPassword.getText().toString();
                sendBalance(receiver, amount, note, password, "");
            }
        }
    }

    /**
     * Finishes setting up the transfer sheet once it is on screen, when the view has its measured
     * height. Setting the peek height to that height opens the sheet with all of its content
     * showing.
     */
    private void onTransferSheetShown(View sheetView, TextInputEditText edReceiver, TextInputLayout tilReceiver, TextInputLayout tilPassword, TextInputEditText edPassword, TextInputEditText edNote, DialogInterface d) {
        BottomSheetDialog dialog = (BottomSheetDialog) d;
        FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(sheetView.getHeight());
        }

        // The amount field gets the formatter that keeps its digits grouped while the user types.
        EditText edAmount = sheetView.findViewById(R.id.ed_amount);
        edAmount.addTextChangedListener(new AmountFormatWatcher(this, edAmount));

        // The confirm button reads the fields only when tapped, so validation sees what the user
        // last typed.
        sheetView.findViewById(R.id.btn_confirm)
            .setOnClickListener(v -> onTransferConfirm(edReceiver, tilReceiver, edAmount, tilPassword, edPassword, edNote, v));
    }

    /**
     * Relaunches this activity with the same intent, now carrying the edited bounds. onCreate of
     * the new instance reads them into a fresh DateRange, and finish drops the current instance so
     * that it doesn't stay on the back stack.
     */
    private void onApplyDateFilter(DialogInterface filterSheet, View v) {
        filterSheet.dismiss();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra(fromDateKey, dateRange.getFromDate());
        intent.putExtra(toDateKey, dateRange.getToDate());
        startActivity(intent);
        finish();
    }

    /**
     * Does the same relaunch with both bounds empty, which removes the filter and hides the
     * toolbar marker.
     */
    private void onResetDateFilter(DialogInterface filterSheet, View v) {
        filterSheet.dismiss();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra(fromDateKey, "");
        intent.putExtra(toDateKey, "");
        startActivity(intent);
        finish();
    }

    /**
     * Wires the filter sheet once it is shown. The fields are filled from the current range, a tap
     * opens a calendar picker, and every text change is written back into the range, which is what
     * Apply then sends.
     */
    private void onDateFilterSheetShown(View sheetView, DialogInterface d) {
        BottomSheetDialog filterSheet = (BottomSheetDialog) d;
        FrameLayout bottomSheet = filterSheet.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(sheetView.getHeight());
        }

        TextInputEditText edDateFrom = sheetView.findViewById(R.id.ed_date_from);
        TextInputEditText edDateTo = sheetView.findViewById(R.id.ed_date_to);
        // Filled before the watchers are added below, so this initial text doesn't trigger them.
        edDateFrom.setText(dateRange.getFromDate());
        edDateTo.setText(dateRange.getToDate());

        // The title also sets the picker's mode: DatePickerClickListener compares it with the
        // from_date string to decide which bound it edits.
        edDateFrom.setOnClickListener(new DatePickerClickListener(edDateFrom, getResources().getString(R.string.from_date)));
        edDateTo.setOnClickListener(new DatePickerClickListener(edDateTo, getResources().getString(R.string.to_date)));

        sheetView.findViewById(R.id.btn_apply)
            .setOnClickListener(v -> onApplyDateFilter(filterSheet, v));
        sheetView.findViewById(R.id.btn_reset)
            .setOnClickListener(v -> onResetDateFilter(filterSheet, v));

        edDateFrom.addTextChangedListener(new DateFieldWatcher(fromDateKey));
        edDateTo.addTextChangedListener(new DateFieldWatcher(toDateKey));
    }

    /**
     * Posts a transfer to the send-balance endpoint. The password path passes an empty pin, and
     * PinConfirmCallback passes an empty password. The amount must already be digits only.
     */
    final void sendBalance(String receiver, String amount, String note, String password, String pin) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.loading_send_balance))
                .setCancelable(false)
                .build();
        }

        // Shown only if it isn't already on screen, so a repeated call while a request is running
        // doesn't show it twice.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // Starts from the app's shared request parameters and adds the transfer fields;
        // submit=send goes with every transfer.
        Map params = appPrefs.getParams();
        params.put("receiver", receiver);
        params.put("amount", amount);
        params.put("note", note);
        params.put("user_password", password);
        params.put("pin", pin);
        params.put("submit", "send");
        new ApiClient(this).post(appPrefs.getApiUrl("send-balance"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // Dismissed first on both the success and the failure path, before any toast or
                // alert appears.
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        ToastMaker.make(context, json.getString("message"), Toast.LENGTH_LONG, ToastMaker.SUCCESS).show();
                        // A successful transfer relaunches the activity with the same intent so
                        // the history pages load again, then finishes this instance.
                        startActivity(getIntent().putExtra("animation", ""));
                        finish();
                    } else {
                        // A response with success false shows the server's message in an alert,
                        // and the transfer sheet stays open for another try.
                        DialogHelper.showAlert(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    DialogHelper.showAlert(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String error) {
                progressDialog.dismiss();
                DialogHelper.showAlert(context, error, false);
            }
        });
    }

    /**
     * Builds and shows the transfer sheet. Views that need only their initial state are set here;
     * the amount formatter and the confirm button are wired in onTransferSheetShown once the
     * dialog is displayed.
     */
    private void showTransferSheet() {
        View sheetView = View.inflate(context, R.layout.bottom_sheet_transfer, null);
        TextView tvTitle = sheetView.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.transfer_balance);

        TextInputEditText edReceiver = sheetView.findViewById(R.id.ed_receiver);
        TextInputEditText edNote = sheetView.findViewById(R.id.ed_note);
        TextInputEditText edPassword = sheetView.findViewById(R.id.ed_password);
        // A TextInputEditText sits inside a frame within its TextInputLayout, so the layout is its
        // grandparent.
        TextInputLayout tilPassword = (TextInputLayout) edPassword.getParent().getParent();
        TextInputLayout tilReceiver = (TextInputLayout) edReceiver.getParent().getParent();
        tilReceiver.setHint(R.string.receiver_id);
        tilReceiver.setEndIconVisible(false);
        edReceiver.setInputType(InputType.TYPE_CLASS_TEXT);
        edReceiver.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the receiver clears its validation error.
                tilReceiver.setErrorEnabled(false);
            }
        });

        // With PIN login the password field is hidden, which onTransferConfirm reads as confirming
        // with a PIN. The note becomes the last field, so its keyboard action turns to Done.
        if (appPrefs.usesPinLogin()) {
            tilPassword.setVisibility(View.GONE);
            edNote.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        BottomSheetDialog bottomSheetTransfer = new BottomSheetDialog(context);
        bottomSheetTransfer.setContentView(sheetView);
        bottomSheetTransfer.setOnShowListener(d -> 
            onTransferSheetShown(sheetView, edReceiver, tilReceiver, tilPassword, edPassword, edNote, d)
        );
        bottomSheetTransfer.show();
    }

    /**
     * Builds the date filter sheet; its fields are filled and wired in onDateFilterSheetShown once
     * the sheet is shown.
     */
    private void showFilterSheet() {
        View sheetView = View.inflate(context, R.layout.bottom_sheet_filter_date, null);
        TextView tvTitle = sheetView.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.date_range);

        BottomSheetDialog filterSheet = new BottomSheetDialog(context);
        filterSheet.setContentView(sheetView);
        filterSheet.setOnShowListener(d -> onDateFilterSheetShown(sheetView, d));
        filterSheet.show();
    }

    public void menuClickListener(MenuItem item) {
        MenuDispatcher.dispatch(this, item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Zero animations make leaving the screen instant, matching the instant entry set in
        // onCreate.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        // Both the token and the user id are needed; otherwise the else branch closes this screen
        // and opens LoginActivity.
        if (!appPrefs.getToken().isEmpty() && !appPrefs.getUserId().isEmpty()) {
            if (appPrefs.getDomain().equals("shop.example")) {
                findViewById(R.id.ll_account).setVisibility(View.GONE);
            }

            overridePendingTransition(0, 0);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            TextView tvBalance = findViewById(R.id.tv_balance);
            // Shows the last balance text cached in preferences, or the generic label when none is
            // stored.
            tvBalance.setText(appPrefs.getPreferences().getString("balance_str", getString(R.string.main_balance)));
            // A true transfer extra opens the transfer sheet as soon as the screen is built.
            if (getIntent().getBooleanExtra("transfer", false)) {
                showTransferSheet();
            }

            MaterialButton btnDepositLink = findViewById(R.id.btn_deposit_link);
            MaterialButton btnDeposit = findViewById(R.id.btn_deposit);
            // Only the main deposit button is visible, and both buttons open the same deposit
            // target.
            btnDepositLink.setVisibility(View.GONE);
            btnDeposit.setText(R.string.go_to_deposit);
            btnDepositLink.setOnClickListener(this::onDepositLinkClick);
            findViewById(R.id.btn_transfer).setOnClickListener(this::onTransferClick);
            btnDeposit.setOnClickListener(this::onDepositButtonClick);

            // The range comes from the extras that the filter sheet's Apply and Reset put on the
            // relaunch intent.
            dateRange = new DateRange();
            dateRange.setFromDate(getIntent().getStringExtra(fromDateKey));
            dateRange.setToDate(getIntent().getStringExtra(toDateKey));
            BottomNavigationView bottomNavigationView = findViewById(R.id.bnv_menu);
            // A hide_bottom_menu config of true swaps the bottom bar for a toolbar back arrow and
            // removes the content padding kept for the bar.
            if (!(Boolean) appPrefs.getConfig("hide_bottom_menu", Boolean.FALSE)) {
                Menu menu = bottomNavigationView.getMenu();
                menu.findItem(R.id.menu_account).setChecked(true);
                // A custom menu cached from an earlier history response is applied before the
                // styling loop, so the styling runs on the customised menu. Malformed cached JSON
                // is ignored, and the default menu stays.
                if (appPrefs.getPreferences().getString("custom_bottom_menu", null) != null) {
                    try {
                        JSONObject bottomMenu = new JSONObject(appPrefs.getPreferences().getString("custom_bottom_menu", "{}"));
                        BottomMenuHelper.applyBottomMenu(context, bottomNavigationView, bottomMenu);
                    } catch (JSONException ignored) {
                    }
                }

                for (int i = 0; i < menu.size(); ++i) {
                    styleMenuItem(menu.getItem(i));
                }
            } else {
                toolbar.setNavigationOnClickListener(this::onNavigationBackClick);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                findViewById(R.id.main_content).setPadding(0, 0, 0, 0);
                bottomNavigationView.setVisibility(View.GONE);
            }

            ViewPager2 viewPager = findViewById(R.id.viewPager);
            TabLayout tabLayout = findViewById(R.id.tab_layout);
            SlidePagerAdapter pagerAdapter = new SlidePagerAdapter(this);
            // The three pages share the same DateRange. Only the "all" page gets a callback, and
            // through it the page's response updates the custom bottom menu.
            pagerAdapter.addPage((new BalanceHistoryFragment("all", dateRange, (response) -> {
                applyCustomBottomMenu(bottomNavigationView, response);
            })), null, getString(R.string.all));
            pagerAdapter.addPage((new BalanceHistoryFragment("debet", dateRange, null)), null, getString(R.string.debet));
            pagerAdapter.addPage((new BalanceHistoryFragment("kredit", dateRange, null)), null, getString(R.string.kredit));
            // Keeps one page on each side of the current one alive.
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(pagerAdapter);
            TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, 
                (tab, position) -> configureTab(pagerAdapter, tab, position)
            );
            tabLayoutMediator.attach();
        } else {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a calendar action that always shows in the toolbar; tapping it opens the filter
        // sheet.
        MenuItem item = menu.add(getString(R.string.date_range));
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        View actionView = View.inflate(context, R.layout.action_calendar, null);
        // The marker dot appears only when at least one bound is set, showing that the history is
        // filtered.
        if (dateRange.getFromDate().isEmpty() && dateRange.getToDate().isEmpty()) {
            actionView.findViewById(R.id.v_marker).setVisibility(View.GONE);
        }

        item.setActionView(actionView);
        actionView.setOnClickListener(this::onFilterClick);
        return true;
    }

    /**
     * Copies the edited text of a filter field into the matching bound of dateRange. The key given
     * to the constructor picks the bound, and it must be one of the two extra names.
     */
    class DateFieldWatcher implements TextWatcher {
        String key;

        DateFieldWatcher(String key) {
            this.key = key;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (key) {
                case fromDateKey: {
                    dateRange.setFromDate(s.toString());
                    break;
                }
                case toDateKey: {
                    dateRange.setToDate(s.toString());
                }
            }
        }
    }

    /**
     * Opens a calendar dialog for one filter field and writes the chosen day into that field as
     * dd-MM-yyyy. The field's DateFieldWatcher then copies it into dateRange.
     */
    class DatePickerClickListener implements View.OnClickListener {
        TextInputEditText targetField;
        String dialogTitle;

        /**
         * CalendarView months are zero-based, and both day and month are zero-padded: day 5 with
         * month index 2 becomes "05-03-" followed by the year, the format parseDateToMillis reads
         * back. Picking a day also closes the dialog.
         */
        private void formatAndSetDate(DialogInterface dialog, CalendarView view, int year, int month, int day) {
            String sDay = String.valueOf(day);
            String sMonth = String.valueOf(month + 1);
            String sYear = String.valueOf(year);
            sDay = sDay.length() == 1 ? "0" + sDay : sDay;
            sMonth = sMonth.length() == 1 ? "0" + sMonth : sMonth;
            String selectedDate = sDay + "-" + sMonth + "-" + sYear;
            targetField.setText(selectedDate);
            dialog.dismiss();
        }

        /**
         * The date listener is attached in the show listener so that it can reach the dialog it
         * has to dismiss.
         */
        private void attachDateListener(CalendarView view, DialogInterface dialog) {
            view.setOnDateChangeListener((v, year, month, day) -> 
                formatAndSetDate(dialog, v, year, month, day)
            );
        }

        DatePickerClickListener(TextInputEditText targetField, String dialogTitle) {
            this.targetField = targetField;
            this.dialogTitle = dialogTitle;
        }

        @Override
        public void onClick(View v) {
            // The picker never allows days after today.
            CalendarView calendarCard = new CalendarView(context);
            calendarCard.setMaxDate(Calendar.getInstance().getTimeInMillis());

            long dateMillis;
            // Chooses its behaviour by comparing the title with the from_date string, so the two
            // fields must get the titles that onDateFilterSheetShown gives them.
            if (dialogTitle.equals(getResources().getString(R.string.from_date))) {
                if (!dateRange.getFromDate().isEmpty()) {
                    dateMillis = parseDateToMillis(dateRange.getFromDate());
                    if (dateMillis != 0) {
                        calendarCard.setDate(dateMillis);
                    }
                }
            } else {
                // The to picker can't go before the from date. With no from date set, parsing the
                // empty string gives 0 and no minimum is applied.
                dateMillis = parseDateToMillis(dateRange.getFromDate());
                if (dateMillis != 0) {
                    calendarCard.setMinDate(dateMillis);
                }

                // An existing bound is preselected; text that doesn't parse (result 0) leaves the
                // calendar on its default day.
                if (!dateRange.getToDate().isEmpty()) {
                    dateMillis = parseDateToMillis(dateRange.getToDate());
                    if (dateMillis != 0) {
                        calendarCard.setDate(dateMillis);
                    }
                }
            }

            // Clearing the field once the dates are read fires DateFieldWatcher, so the range value
            // is emptied until a new day is picked; dismissing the picker leaves the filter bound empty.
            targetField.setText("");
            Dialog alertDialog = (new ThemedAlertBuilder(context))
                .setTitle(dialogTitle)
                .setView(calendarCard)
                .create();
            alertDialog.setOnShowListener(d -> attachDateListener(calendarCard, d));
            alertDialog.show();
        }
    }
}
