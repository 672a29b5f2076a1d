/*
 * Shows a bottom sheet in which the user picks one item from a server-supplied list and sends the
 * choice for a transaction. show() builds the list and buttons from the JSON in `data` and opens
 * the sheet. The sheet's show listener then attaches the button handlers. Confirm posts the
 * selected item's id through submitSelection(), which keeps a loading dialog up while it waits.
 * Depending on the response, it opens the transaction details, follows a redirect, shows a
 * message, or polls again every five seconds. The `loadingDialog` field is shared state: while it
 * is non-null a submission counts as active, and dismissLoading() ends it.
 */
package app.dialog;

import app.data.AppPrefs;

import app.webbridge.ApiClient;
import app.webbridge.ToastMaker;

import app.widget.LoadingDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.w38s.R;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemPickerSheet
{
    /**
     * Assigned only in show(). Final responses in submitSelection() dismiss it, so show() must
     * have run before any submit.
     */
    private BottomSheetDialog sheet;
    /**
     * Non-null from the first submit until dismissLoading() clears it. Callbacks and polling check
     * it and stop when it is null. onFailure dismisses it without nulling it.
     */
    private LoadingDialog loadingDialog;
    private final Activity activity;
    private final int transactionId;
    /**
     * Sheet configuration read from the keys "button", "url", "items", "title" and "message".
     */
    private final JSONObject data;

    public ItemPickerSheet(Activity activity, int transactionId, JSONObject data)
    {
        this.activity = activity;
        this.transactionId = transactionId;
        this.data = data;
    }

    /**
     * If "button" or its "show_list" string is missing, the fixed fallback label is returned
     * instead of an exception being thrown.
     */
    public String getShowListLabel()
    {
        try
        {
            return data.getJSONObject("button").getString("show_list");
        }
        catch (JSONException e)
        {
            return "TAMPILKAN DAFTAR";
        }
    }

    private void onDismissClicked(View view)
    {
        sheet.dismiss();
    }

    /**
     * Nothing is posted until some row is selected; getSelectedItem() returns null when none is.
     */
    private void onConfirmClicked(ItemAdapter adapter, String endpoint, View view)
    {
        ItemAdapter.OrderItem selected = adapter.getSelectedItem();
        if (selected == null)
        {
            ToastMaker.make(activity, "Silakan pilih item terlebih dahulu!",
                    Toast.LENGTH_SHORT, ToastMaker.STYLE_DEFAULT).show();
        }
        else
        {
            submitSelection(endpoint, selected);
        }
    }

    /**
     * Runs each time the sheet is displayed. By then the inflated view has been laid out, so its
     * height is known.
     */
    private void onSheetShown(View view, MaterialButton cancelButton, MaterialButton confirmButton,
                              ItemAdapter adapter, DialogInterface dialogInterface)
    {
        BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

        if (bottomSheet != null)
        {
            // Setting the peek height to the full content height makes the sheet open fully
            // expanded instead of half-collapsed.
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }

        cancelButton.setOnClickListener((View v) ->
                onDismissClicked(v));

        // If "url" is missing, the confirm button never gets a listener, and a toast shows the
        // parse error instead.
        try
        {
            String endpoint = data.getString("url");
            confirmButton.setOnClickListener((View v) ->
                    onConfirmClicked(adapter, endpoint, v));
        }
        catch (JSONException e)
        {
            ToastMaker.make(activity, e.getMessage(),
                    Toast.LENGTH_SHORT, ToastMaker.STYLE_DEFAULT).show();
        }
    }

    /**
     * True while a loading dialog is held. Only dismissLoading() sets it back to null, so it stays
     * true after a failed request too.
     */
    public boolean isLoading()
    {
        return loadingDialog != null;
    }

    /**
     * Clearing the field also stops polling, and any response still in flight is ignored because
     * every callback path checks for null first.
     */
    public void dismissLoading()
    {
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Posts the selection and handles the response. Each poll calls this again with the same
     * arguments.
     */
    private void submitSelection(String url, ItemAdapter.OrderItem item)
    {
        // Built once and then reused, so repeated polls do not stack several progress dialogs.
        if (loadingDialog == null)
        {
            loadingDialog = new LoadingDialog.ProgressDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.loading_checkout_order))
                    .setCancelable(false)
                    .build();
        }

        // On a retry the dialog is usually still visible, so show() is skipped.
        if (!loadingDialog.isShowing())
        {
            loadingDialog.show();
        }

        AppPrefs prefs = AppPrefs.getInstance(activity);
        // Base request parameters come from AppPrefs. The transaction and chosen item ids are
        // added on top of them.
        Map<String, String> params = prefs.getParams();
        params.put("transaction_id", String.valueOf(transactionId));
        params.put("id", item.getId());

        ApiClient.ApiCallback callback = new ApiClient.ApiCallback()
        {
            // Retries reuse the same url and item, so each resubmit posts identical parameters.
            // Polling ends once dismissLoading() has cleared the dialog or the activity is gone.
            private void retry(String endpoint, ItemAdapter.OrderItem item)
            {
                if (loadingDialog != null && !activity.isDestroyed())
                {
                    submitSelection(endpoint, item);
                }
            }

            private void retryOnUiThread(String endpoint, ItemAdapter.OrderItem item)
            {
                activity.runOnUiThread(() -> retry(endpoint, item));
            }

            @Override
            public void onFailure(String reason)
            {
                // As in onSuccess, a null dialog means dismissLoading() ran while the request was
                // in flight, so the failure is dropped.
                if (loadingDialog == null)
                {
                    return;
                }

                loadingDialog.dismiss();
                ToastMaker.make(activity, reason, Toast.LENGTH_SHORT,
                        ToastMaker.STYLE_DEFAULT).show();
            }

            @Override
            public void onSuccess(String response)
            {
                try
                {
                    JSONObject json = new JSONObject(response);
                    Toast toast;

                    // A missing "success" key throws JSONException, which is handled by the catch
                    // below.
                    if (json.getBoolean("success"))
                    {
                        String redirectUrl = json.has("redirect_url") ? json.getString("redirect_url") : "";
                        JSONArray message = json.has("message") ? json.getJSONArray("message") : null;
                        // This local shadows the field. It holds the transaction id from the
                        // response, and 0 means the response named none.
                        int transactionId = json.has("transaction_id") ? json.getInt("transaction_id") : 0;

                        // The result is read before this check, but if dismissLoading() ran during
                        // the request the outcome is discarded without any UI change.
                        if (loadingDialog == null)
                        {
                            return;
                        }

                        // Outcomes are tried in order: transaction id, then redirect, then
                        // message. For example,
                        // {"success":true,"transaction_id":42,"redirect_url":"x"} opens details
                        // for 42 and ignores the redirect.
                        if (transactionId != 0)
                        {
                            loadingDialog.dismiss();
                            sheet.dismiss();
                            Intent intent = new Intent(activity, TransactionDetailsActivity.class);
                            intent.putExtra("id", transactionId);
                            activity.startActivity(intent);
                            return;
                        }
                        else if (!redirectUrl.isEmpty())
                        {
                            loadingDialog.dismiss();
                            sheet.dismiss();
                            // The redirect is passed to AppPrefs.openUrl; how it is opened is
                            // decided there.
                            prefs.openUrl(redirectUrl);
                            return;
                        }
                        else if (message == null)
                        {
                            // No result yet: submit again after five seconds.
                            Handler handler = new Handler(Looper.getMainLooper());
                            // Polling continues every 5000 ms for as long as the server reports
                            // success with no transaction_id, redirect_url or message, until
                            // dismissLoading() runs or the activity is destroyed.
                            handler.postDelayed(() -> retryOnUiThread(url, item), 5000L);
                            return;
                        }
                        else
                        {
                            loadingDialog.dismiss();
                            sheet.dismiss();
                            // The message array holds the text at index 0 and the ToastMaker style
                            // at index 1. For example, ["Done", 1] shows "Done" with style 1.
                            toast = ToastMaker.make(activity, message.getString(0),
                                    Toast.LENGTH_SHORT, message.getInt(1));
                        }
                    }
                    else
                    {
                        // When success is false the sheet stays open, so the user can pick again
                        // and resubmit.
                        if (loadingDialog == null)
                        {
                            return;
                        }

                        loadingDialog.dismiss();
                        toast = ToastMaker.make(activity, json.getString("message"),
                                Toast.LENGTH_SHORT, ToastMaker.STYLE_DEFAULT);
                    }

                    toast.show();
                }
                catch (JSONException e)
                {
                    // A parse error shows the exception text only while the submission is still
                    // active.
                    if (loadingDialog != null)
                    {
                        loadingDialog.dismiss();
                        ToastMaker.make(activity, e.getMessage(), Toast.LENGTH_SHORT,
                                ToastMaker.STYLE_DEFAULT).show();
                    }
                }
            }
        };

        // The response arrives through the callback above; this method returns right after
        // starting the request.
        new ApiClient(activity).post(url, params, callback);
    }

    /**
     * Throws JSONException before any dialog is created if "items", "title" or either button label
     * is missing, or if an item lacks id, name, description or price.
     */
    public ItemPickerSheet show() throws JSONException
    {
        View sheetView = View.inflate(activity, R.layout.sheet_pick_items, null);
        RecyclerView recycler = sheetView.findViewById(R.id.recycler);
        ItemAdapter adapter = new ItemAdapter();

        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setAdapter(adapter);
        // Row clicks go straight back into this adapter's own selectItem, which makes the list a
        // single choice.
        adapter.setSelectionListener(adapter::selectItem);

        // Item fields are stored as strings, so a numeric price arrives already formatted by the
        // server.
        JSONArray orders = data.getJSONArray("items");

        for (int i = 0; i < orders.length(); i++)
        {
            JSONObject order = orders.getJSONObject(i);
            ItemAdapter.OrderItem item = new ItemAdapter.OrderItem();
            item.setId(order.getString("id"));
            item.setName(order.getString("name"));
            item.setDescription(order.getString("description"));
            item.setPrice(order.getString("price"));
            adapter.addItem(item);
        }

        ((TextView) sheetView.findViewById(R.id.title)).setText(data.getString("title"));

        // The message is optional. When present it is rendered as HTML, using legacy mode on API
        // 24 and newer, and the view starts out hidden otherwise.
        if (data.has("message") && !data.getString("message").isEmpty())
        {
            TextView msgView = sheetView.findViewById(R.id.msg);
            msgView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(data.getString("message"), Html.FROM_HTML_MODE_LEGACY)
                    : Html.fromHtml(data.getString("message")));
            msgView.setVisibility(View.VISIBLE);
        }

        MaterialButton cancelButton = sheetView.findViewById(R.id.b_cancel);
        // Unlike getShowListLabel(), these labels have no fallback, so a missing key aborts
        // show().
        cancelButton.setText(data.getJSONObject("button").getString("order_negative"));

        MaterialButton confirmButton = sheetView.findViewById(R.id.b_ok);
        confirmButton.setText(data.getJSONObject("button").getString("order_positive"));

        sheet = new BottomSheetDialog(activity);
        sheet.setContentView(sheetView);
        // The listener is registered before sheet.show() so that the button wiring and peek height
        // are applied on the first display.
        sheet.setOnShowListener((DialogInterface dialog) ->
                onSheetShown(sheetView, cancelButton, confirmButton, adapter, dialog));
        sheet.show();
        return this;
    }

    /**
     * Raw-typed adapter over OrderItem rows. Selection state lives on the items themselves, not in
     * the adapter.
     */
    static class ItemAdapter extends RecyclerView.Adapter
    {
        SelectionListener listener;
        ArrayList items = new ArrayList();
        
        public void addItem(OrderItem item)
        {
            items.add(item);
            notifyItemInserted(items.size());
        }

        /**
         * Returns the first selected item in list order, or null when the list is empty or nothing
         * is selected.
         */
        public OrderItem getSelectedItem()
        {
            for (int i = 0; i < items.size(); i++)
            {
                OrderItem item = (OrderItem) items.get(i);

                if (item.isSelected())
                {
                    return item;
                }
            }

            return null;
        }

        /**
         * Forwards the bound position to the listener, which in this file is selectItem.
         */
        private void onItemClicked(int position, View view)
        {
            listener.onSelected(position);
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindItem((ItemViewHolder) holder, position);
        }

        /**
         * Fills a row and colours it by selection state. Each row's listener captures the position
         * it was bound with.
         */
        public void bindItem(ItemViewHolder holder, int position)
        {
            OrderItem item = (OrderItem) items.get(position);
            holder.title.setText(item.getName());
            holder.subtitle.setText(item.getPrice());

            MaterialCardView card = (MaterialCardView) holder.itemView;
            int color;

            // A selected row gets the accent stroke and shows its description as an HTML note with
            // the badge. An empty or null description leaves both hidden.
            if (item.isSelected())
            {
                color = holder.itemView.getContext().getResources().getColor(R.color.colorAccent);
                card.setStrokeColor(color);

                if (item.getDescription() == null || item.getDescription().isEmpty())
                {
                    holder.note.setText("");
                    holder.badge.setVisibility(View.GONE);
                }
                else
                {
                    holder.note.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_LEGACY)
                            : Html.fromHtml(item.getDescription()));
                    holder.badge.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                color = holder.itemView.getContext().getResources().getColor(R.color.colorPrimaryLight);
                card.setStrokeColor(color);
                holder.note.setText("");
                holder.badge.setVisibility(View.GONE);
            }

            // The icon tint and divider follow the same colour as the card stroke, so the whole
            // row changes together.
            holder.icon.setImageTintList(ColorStateList.valueOf(color));
            holder.divider.setBackgroundColor(color);

            // If no selection listener is set when a row is bound, that row gets no click handler.
            if (listener != null)
            {
                holder.itemView.setOnClickListener((View v) -> onItemClicked(position, v));
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_product_item, parent, false);
            return new ItemViewHolder(view);
        }

        public void setSelectionListener(SelectionListener l)
        {
            listener = l;
        }

        // Clears the current selection; selects the clicked item unless it was the selected one.
        public void selectItem(int index)
        {
            // Starts at MAX_VALUE so that, when nothing was selected, it can never equal a real
            // index and the clicked row always becomes selected.
            int previousIndex = Integer.MAX_VALUE;

            for (int i = 0; i < items.size(); i++)
            {
                OrderItem item = (OrderItem) items.get(i);

                if (item.isSelected())
                {
                    item.setSelected(false);
                    items.set(i, item);
                    notifyItemChanged(i);
                    previousIndex = i;
                }
            }

            // For example, with row 1 selected: clicking 1 leaves nothing selected, and clicking 2
            // deselects 1 and selects 2.
            if (previousIndex != index)
            {
                OrderItem item = (OrderItem) items.get(index);
                item.setSelected(true);
                items.set(index, item);
                notifyItemChanged(index);
            }
        }

        interface SelectionListener
        {
            void onSelected(int index);
        }

        /**
         * Caches the views of one list_product_item row so binding does no further lookups.
         */
        static class ItemViewHolder extends RecyclerView.ViewHolder
        {
            private final View divider;
            private final TextView title;
            private final LinearLayout badge;
            private final TextView subtitle;
            private final TextView note;
            private final ImageView icon;

            ItemViewHolder(View view)
            {
                super(view);
                title = view.findViewById(R.id.primary_text);
                subtitle = view.findViewById(R.id.supporting_text);
                icon = view.findViewById(R.id.trailing_icon);
                badge = view.findViewById(R.id.badge);
                divider = view.findViewById(R.id.divider);
                note = view.findViewById(R.id.note);
            }
        }

        /**
         * Mutable row model. The fields are filled from one JSON entry in show(), and `selected`
         * is toggled only through selectItem.
         */
        static class OrderItem
        {
            private String id;
            private String name;
            private String description;
            private String price;
            private boolean selected;

            public String getDescription()
            {
                return description;
            }

            public String getId()
            {
                return id;
            }

            public String getName()
            {
                return name;
            }

            public String getPrice()
            {
                return price;
            }

            public boolean isSelected()
            {
                return selected;
            }

            public void setDescription(String description)
            {
                this.description = description;
            }

            public void setId(String id)
            {
                this.id = id;
            }

            public void setName(String name)
            {
                this.name = name;
            }

            public void setPrice(String price)
            {
                this.price = price;
            }

            public void setSelected(boolean selected)
            {
                this.selected = selected;
            }
        }
    }
}
