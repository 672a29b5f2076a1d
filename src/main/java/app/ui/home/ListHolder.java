/*
 * Shows the balance header from a BalanceHeader.Data. bind() writes the balance text and the
 * unread count and wires the two tap targets to their screens. It returns this so it chains after
 * the constructor, which only inflates the layout.
 */
package app.ui.home;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.w38s.BalanceActivity;
import com.w38s.NotificationActivity;
import com.w38s.R;

import app.home.HomeSectionBuilder;
import header.BalanceHeader;

/**
 * Draws the plain header (BalanceHeader.Data): the balance, which opens the balance screen, and
 * the unread notification count, which opens the notifications.
 */
public class ListHolder {
    public final HomeSectionBuilder host;
    public final BalanceHeader.Data model;
    public final View root;

    /**
     * The cast means only a BalanceHeader.Data may be passed; any other ListModel throws
     * ClassCastException.
     */
    public ListHolder(HomeSectionBuilder host, ListModel model) {
        this.host = host;
        this.model = (BalanceHeader.Data) model;

        this.root = View.inflate(host.activity, R.layout.item_header_balance, null);
    }

    public ListHolder bind() {
        // Unlike GridHolder, no server background colour is applied when hasBackground is off.
        if (model.hasBackground) root.setBackgroundColor(Color.TRANSPARENT);

        ((TextView) root.findViewById(R.id.header_balance)).setText(model.balanceText);
        root.findViewById(R.id.header_balance_box).setOnClickListener(v -> host.activity.startActivity(new Intent(host.activity, BalanceActivity.class)));

        TextView count = root.findViewById(R.id.header_notification_count);
        count.setText(String.valueOf(model.notificationCount));
        // The badge shows only for a positive count: 3 shows "3", and 0 hides it.
        count.setVisibility(model.notificationCount > 0 ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.header_notifications).setOnClickListener(v -> host.activity.startActivity(new Intent(host.activity, NotificationActivity.class)));
        return this;
    }

    /** The header data ListHolder draws is BalanceHeader.Data. */
    public static class ListModel {
    }
}
