package app.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.data.AppPrefs;
import app.data.ProductItem;
import app.webbridge.ApiClient;

/**
 * Order form for one product: customer name and destination number, sent to the shop's "order"
 * action. The callback fills the fields on request, opens the new transaction and shows errors.
 */
public class ProductDialog {
    /**
     * The sheet and both fields are null until showDialog creates them.
     */
    private final Activity activity;
    private ProductItem product;
    private String initialInput;
    private String initialOption;
    private Callback callback;
    private BottomSheetDialog sheet;
    private TextInputEditText firstField;
    private TextInputEditText secondField;

    public ProductDialog(Activity activity) {
        this.activity = activity;
    }

    public ProductDialog setProduct(ProductItem product) {
        this.product = product;
        return this;
    }

    /** The destination number to start with, or null. */
    public ProductDialog setInitialInput(String initialInput) {
        this.initialInput = initialInput;
        return this;
    }

    /** An option code sent with the order (e.g. a payment method), or null for none. */
    public ProductDialog setInitialOption(String initialOption) {
        this.initialOption = initialOption;
        return this;
    }

    public ProductDialog setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /** Fills the form: "name" and "phone" set the two fields, "option" the option code. */
    public void setConstraints(Map constraints) {
        if (constraints == null) return;
        // Values go through String.valueOf, so non-string values are accepted as their text.
        if (constraints.get("name") != null) firstField.setText(String.valueOf(constraints.get("name")));
        if (constraints.get("phone") != null) secondField.setText(String.valueOf(constraints.get("phone")));
        // The option has no field; it only changes what submit sends.
        if (constraints.get("option") != null) initialOption = String.valueOf(constraints.get("option"));
    }

    public void showDialog() {
        // Precondition: product and callback are set first. Both are used here and in the
        // listeners without null checks.
        View view = View.inflate(activity, R.layout.dialog_product, null);
        ((TextView) view.findViewById(R.id.order_title)).setText(product.getName());

        TextInputLayout firstLayout = view.findViewById(R.id.order_first_layout);
        TextInputLayout secondLayout = view.findViewById(R.id.order_second_layout);
        firstField = view.findViewById(R.id.order_first_field);
        secondField = view.findViewById(R.id.order_second_field);
        firstLayout.setEndIconOnClickListener(v -> callback.onFirstFieldClick(firstField));
        secondLayout.setEndIconOnClickListener(v -> callback.onSecondFieldClick(secondField));

        MaterialButton submit = view.findViewById(R.id.order_submit);
        submit.setOnClickListener(v -> submit(submit, secondLayout));

        sheet = new BottomSheetDialog(activity);
        sheet.setContentView(view);
        sheet.show();

        // The host may change the values the form starts with before the user sees them.
        Map<String, String> values = new HashMap<>();
        if (initialInput != null) values.put("phone", initialInput);
        if (initialOption != null) values.put("option", initialOption);
        // The map holds only the initial values that are not null. The host applies them, possibly
        // changed, via setConstraints.
        callback.applyConstraints(this, values);
    }

    private void submit(MaterialButton submit, TextInputLayout secondLayout) {
        // Input is trimmed, so a number made only of spaces counts as empty.
        String phone = secondField.getText() == null ? "" : secondField.getText().toString().trim();
        if (phone.isEmpty()) {
            secondLayout.setError(activity.getString(R.string.order_field_required));
            return;
        }
        // Clears an error left by an earlier attempt.
        secondLayout.setError(null);

        AppPrefs prefs = AppPrefs.getInstance(activity);
        // A fresh map with the session fields; the order fields are added to this copy.
        Map<String, String> params = prefs.getParams();
        params.put("product_id", String.valueOf(product.getId()));
        params.put("name", firstField.getText() == null ? "" : firstField.getText().toString().trim());
        params.put("phone", phone);
        // Sent only when set, using the value setConstraints may have replaced.
        if (initialOption != null) params.put("option", initialOption);

        // Disabled so a second tap cannot send the order twice while the request runs; both
        // outcomes enable it again.
        submit.setEnabled(false);
        new ApiClient(activity).post(prefs.getApiUrl("order"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                submit.setEnabled(true);
                try {
                    JSONObject body = new JSONObject(response);
                    // A missing or non-boolean "success" lands in the catch, and its message is
                    // shown instead.
                    if (body.getBoolean("success")) {
                        sheet.dismiss();
                        callback.openTransaction(body.getInt("transaction_id"), response);
                    } else {
                        callback.showMessage(body.getString("message"));
                    }
                } catch (JSONException e) {
                    callback.showMessage(e.getMessage());
                }
            }

            @Override
            public void onFailure(String message) {
                submit.setEnabled(true);
                // A failure without a message shows the app's generic error text.
                callback.showMessage(message != null ? message : activity.getString(R.string.error_message));
            }
        });
    }

    /**
     * What the form asks of the screen that shows it.
     */
    public interface Callback {
        /** The order was created: open transaction id; data is the server's answer. */
        void openTransaction(int id, String data);
        /** Values for the form; the host applies them with form.setConstraints. */
        void applyConstraints(ProductDialog form, Map constraints);
        /** The customer name field asks to be filled. */
        void onFirstFieldClick(TextInputEditText field);
        /** The destination number field asks to be filled. */
        void onSecondFieldClick(TextInputEditText field);
        /**
         * Receives the server's message, a JSON error text or the request failure text.
         */
        void showMessage(String message);
    }
}
