/*
 * Fills two fixed row containers with inflated label/value rows: render binds the first row, then
 * the second, and each addRow clears its container before adding one fresh view. A masked row
 * starts as asterisks, and a tap flips it between masked and plain text while the trailing eye
 * icon follows the state. Rows with a link open it through the data store when clicked.
 */
package app.ui.home;

import com.w38s.R;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import app.home.HomeSectionBuilder;

import app.util.StringJoiner;

import androidx.core.content.ContextCompat;

public class PriceRowsBinder {
    private final HomeSectionBuilder context;
    private final RowGroup section;

    public PriceRowsBinder(HomeSectionBuilder context, RowGroup section) {
        this.context = context;
        this.section = section;
    }

    // Switches the value between its masked and its plain form
    private void toggleMask(TextView label, String maskedValue, RowGroup.RowData user, View view) {
        // The state is read from the label itself: text equal to maskedValue means the value is
        // hidden, so this tap reveals user.value and shows the visibility_off icon.
        if (label.getText().equals(maskedValue)) {
            label.setText(user.value);
            label.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context.activity, R.drawable.ic_visibility_off), null);
        } else {
            label.setText(maskedValue);
            label.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context.activity, R.drawable.ic_visibility), null);
        }
    }

    private void openLink(RowGroup.RowData user, View view) {
        context.dataStore.openUrl(user.link);
    }

    private void addRow(RowGroup.RowData row) {

        // Clearing first keeps a second render from stacking duplicate rows in the same container.
        row.container.removeAllViews();
        View user = View.inflate(context.activity, R.layout.price_row_data, null);
        ImageView image = user.findViewById(R.id.image);
        TextView label = user.findViewById(R.id.label);
        TextView value = user.findViewById(R.id.value);

        // image
        if (row.iconUrl != null && !row.iconUrl.isEmpty()) {
            image.setVisibility(View.VISIBLE);
            Picasso.get().load(context.dataStore.resolveUrl(row.iconUrl)).into(image);
        } else image.setVisibility(View.GONE);

        // label
        label.setText(row.label);

        if (row.masked) {
            // The count passed is one less than the value length, so "12345" gives 4. value must
            // be non-null here.
            String maskedValue = StringJoiner.repeat("*", row.value.length() - 1);
            value.setText(maskedValue);
            value.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context.activity, R.drawable.ic_visibility), null);

            value.setOnClickListener(v -> {
                toggleMask(value, maskedValue, row, v);
            });

        } else value.setText(row.value);

        // Custom colors apply only when the data store is not forcing defaults. A non-empty color
        // string that Color.parseColor rejects throws.
        if (!context.dataStore.useDefaultColors()) {
            if (row.labelColor != null && !row.labelColor.isEmpty())
                label.setTextColor(Color.parseColor(row.labelColor));
            if (row.valueColor != null && !row.valueColor.isEmpty())
                value.setTextColor(Color.parseColor(row.valueColor));
        }

        (!row.link.isEmpty() ? row.container : row.container).setOnClickListener(!row.link.isEmpty() ? v -> {
            // The listener is set only when link is non-empty. Otherwise the container's listener
            // is set to null, which drops any listener left from an earlier render. link must be
            // non-null.
            openLink(row, v);
        } : null);

        row.container.addView(user);
    }

    public void render() {
        addRow(section.first);
        addRow(section.second);
    }

    /**
     * Holds the two rows that render binds. Each RowData's container must be set before render.
     * label and link are read without null checks, and so is value when the row is masked.
     */
    public static class RowGroup {
        public RowData first = new RowData(), second = new RowData();

        public static class RowData {
            public LinearLayout container;
            public String iconUrl;
            public String label;
            public String value;
            public String valueColor;
            public String labelColor;
            public String link;
            public boolean masked = false;
        }
    }
}
