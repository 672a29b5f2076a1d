/*
 * Lists notifications for one status in pages, posting to the app API through ApiClient and
 * appending each page's items to a single NotificationAdapter. onCreateView sets up the views once
 * and sends the first request. Two scroll listeners advance page and call fetchNotifications when
 * more is wanted, guarded by the loading flag that each reply clears. Tapping an item opens a
 * detail dialog and, for an unread item, posts a mark-as-read request that updates the row on
 * success. Pull to refresh resets paging, clears the adapter and loads page one again, unless a
 * load is still running.
 */
package app.fragment;

import com.w38s.R;
import app.data.AppPrefs;
import app.data.NotificationItem;

import app.dialog.DialogHelper;
import app.dialog.ThemedAlertBuilder;
import app.home.NotificationAdapter;
import app.webbridge.ApiClient;

import androidx.recyclerview.widget.DividerItemDecoration;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment {
    private View rootView;
    private NestedScrollView scrollView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    /**
     * The 1-based page last requested; scroll triggers raise it and a failed later page lowers it
     * again.
     */
    private int page;
    /**
     * Page count from the latest successful reply; 0 blocks every scroll fetch.
     */
    private int totalPages;
    private boolean loading;
    /**
     * Added to the last visible position before it is compared with the item count; 1 means
     * loading starts when the last row is visible.
     */
    private int prefetchThreshold;
    private int firstVisibleItem;
    private int lastVisibleItem;
    /**
     * api, client and status are set in onCreateView, once the fragment is attached; status comes
     * from the arguments, so a fragment that the system recreates lists the same notifications.
     */
    private AppPrefs api;
    private ApiClient client;
    private final NotificationAdapter adapter;
    private final LinearLayoutManager layoutManager;
    private int status;

    /**
     * The adapter and layout manager are built once and kept for the fragment's lifetime;
     * refresh clears the adapter rather than replacing it.
     */
    public NotificationsFragment() {
        this.adapter = new NotificationAdapter();
        this.layoutManager = new LinearLayoutManager(getContext());
        // Paging starts with loading true, so neither scroll listener fetches until the first
        // reply clears it.
        this.resetPaging();
    }

    /**
     * The client is made from the activity that the fragment is attached to, so activity is not
     * kept here.
     */
    public NotificationsFragment(Activity activity, int status) {
        this();
        Bundle arguments = new Bundle();
        arguments.putInt("status", status);
        setArguments(arguments);
    }

    /**
     * Returns to page one with an unknown page count. loading is set to true, so only the
     * fetchNotifications call that follows can clear it.
     */
    private void resetPaging() {
        page = 1;
        totalPages = 0;
        loading = true;
        prefetchThreshold = 1;
        firstVisibleItem = 0;
        lastVisibleItem = 0;
    }

    // Mengambil data notifications dari server
    private void fetchNotifications() {
        // Parameters from AppPrefs, with this fragment's status and the current page added for the
        // request.
        Map notificationParams = api.getParams();
        notificationParams.put("requests[notifications][status]", String.valueOf(status));
        notificationParams.put("requests[notifications][page]", String.valueOf(page));
        client.post(
                api.getApiUrl("get"),
                notificationParams,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String apiResponse) {
                        if (swipeRefresh.isRefreshing())
                            swipeRefresh.setRefreshing(false);
                        // The first page's reply hides errorLayout, whether it succeeds or fails;
                        // refresh makes that layout visible before reloading.
                        if (page == 1) {
                            View errorLayout = rootView.findViewById(R.id.errorLayout);
                            errorLayout.setVisibility(View.GONE);
                        }
                        try {
                            JSONObject json = new JSONObject(apiResponse);
                            if (json.getBoolean("success")) {
                                // Menampilkan data notifications
                                totalPages = json.getJSONObject("notifications").getInt("pages");
                                JSONArray notificationItems = json.getJSONObject("notifications").getJSONArray("results");
                                // Mengambil data setiap item notifications
                                for (int i = 0; i < notificationItems.length(); i++) {
                                    JSONObject notificationItem = notificationItems.getJSONObject(i);
                                    NotificationItem item = new NotificationItem();
                                    item.setId(notificationItem.getInt("id"));
                                    item.setTitle(notificationItem.getString("title"));
                                    item.setMessage(notificationItem.getString("message"));
                                    item.setLink(notificationItem.getString("link"));
                                    item.setRead(notificationItem.getBoolean("is_already_read"));
                                    item.setFeedback(notificationItem.getBoolean("is_feedback"));
                                    item.setForAdmin(notificationItem.getBoolean("is_for_admin"));
                                    item.setDate(notificationItem.getString("date"));
                                    adapter.addItem(item);
                                }
                                // The empty layout appears only when page one has no rows; refresh
                                // hides it again.
                                if (page == 1 && notificationItems.length() == 0) {
                                    View emptyLayout = rootView.findViewById(R.id.EmptyLayout);
                                    emptyLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // A reply with success false shows its message, and the items
                                // already listed stay.
                                DialogHelper.showAlert(rootView.getContext(), json.getString("message"), false);
                            }
                        } catch (JSONException e) {
                            // Bad JSON or a missing key shows the parser's message; the code after
                            // the try still runs.
                            DialogHelper.showAlert(rootView.getContext(), Objects.requireNonNull(e.getMessage()), false);
                        }
                        // Cleared after any reply, including one that failed to parse, so the next
                        // trigger can fetch again.
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        if (swipeRefresh.isRefreshing())
                            swipeRefresh.setRefreshing(false);
                        if (page == 1) {
                            View errorLayout = rootView.findViewById(R.id.errorLayout);
                            errorLayout.setVisibility(View.GONE);
                        } else {
                            // Example: page 3 fails, page drops to 2, and the next trigger raises
                            // it back to 3 and requests it again.
                            page = page - 1;
                        }
                        DialogHelper.showAlert(rootView.getContext(), errorMessage, false);
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                    }
                }
        );
    }

    // Memanggil halaman detail notification
    private void showNotificationDetail(View view, final int position) {
        // position comes from the adapter's click listener. The row view found at that position
        // supplies the icon that is copied into the dialog.
        final NotificationItem item = adapter.getItem(position);
        View viewItem = layoutManager.findViewByPosition(position);
        ImageView viewItemThumbnail = viewItem.findViewById(R.id.icon);
        View detailDialogView = View.inflate(getContext(), R.layout.notifications_detail_dialog, null);
        final ImageView detailDialogViewThumbnail = detailDialogView.findViewById(R.id.Thumbnail);
        final TextView detailDialogViewTitle = detailDialogView.findViewById(R.id.Title);
        final TextView detailDialogViewMessage = detailDialogView.findViewById(R.id.Message);
        final TextView detailDialogViewDate = detailDialogView.findViewById(R.id.Date);
        // newDrawable from the constant state gives the dialog its own Drawable that shares the
        // image data, so the row keeps its drawable.
        detailDialogViewThumbnail.setImageDrawable(viewItemThumbnail.getDrawable().getConstantState().newDrawable());
        detailDialogViewTitle.setText(item.getTitle());
        detailDialogViewMessage.setText(item.getMessage());
        detailDialogViewDate.setText(item.getDate());
        ThemedAlertBuilder detailDialogBox = new ThemedAlertBuilder(view.getContext());
        detailDialogBox.setView(detailDialogView);
        // The read button opens the notification link through AppPrefs; the ignore handler does
        // nothing.
        detailDialogBox.setNegativeButton(R.string.button_ignore,
                NotificationsFragment::ignoreDialogClick);
        detailDialogBox.setPositiveButton(R.string.button_read,
                (dialog, which) -> openNotificationLink(item, dialog, which));
        detailDialogBox.create().show();
        // Only unread items are marked, and the request is sent as soon as the dialog is shown,
        // without waiting for a button.
        if (!item.isRead()) markAsRead(
                position,
                item.getId()
        );
    }

    /**
     * Builds its own AppPrefs and ApiClient, and returns early when the fragment has no activity.
     */
    private void markAsRead(final int position, int id) {
        if (getActivity() == null) return;
        AppPrefs api = AppPrefs.getInstance(getContext());
        Map markAsReadParams = api.getParams();
        markAsReadParams.put("id", String.valueOf(id));
        ApiClient markAsReadClient = new ApiClient(getActivity());
        markAsReadClient.post(
                api.getApiUrl("notifications-mark-as-read"),
                markAsReadParams,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String apiResponse) {
                        try {
                            JSONObject json = new JSONObject(apiResponse);
                            // position was captured when the click happened; a refresh in between
                            // can change what sits there, so only the same item is marked.
                            if (json.getBoolean("success") && position < adapter.getItemCount()
                                    && adapter.getItem(position).getId() == id) {
                                final NotificationItem item = adapter.getItem(position);
                                // The same item object is flagged read and passed back to
                                // updateItem with its position.
                                item.setRead(true);
                                adapter.updateItem(item, position);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(String errorMessage) {

                    }
                }
        );
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    private void openNotificationLink(NotificationItem item, DialogInterface dialog, int which) {
        api.openUrl(item.getLink());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view is returned as is, so the list and paging state remain and no new request
        // is sent.
        if (rootView != null) return rootView;
        api = AppPrefs.getInstance(getContext());
        client = new ApiClient(getActivity());
        // requireArguments throws IllegalStateException when no arguments were set.
        status = requireArguments().getInt("status");
        rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        scrollView = rootView.findViewById(R.id.scrollView);
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        progressBar = rootView.findViewById(R.id.progressBar);
        // The layout manager made in the constructor is attached here; the bottom-scroll check
        // reads the item count and the last visible position from it.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(rootView.getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this::showNotificationDetail);
        scrollView.setOnScrollChangeListener(
                (NestedScrollView.OnScrollChangeListener) (view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    // True only at the exact bottom edge: scrollY equals the content height minus
                    // the viewport height, for example 1800 - 1200 = 600.
                    if (scrollY == (view.getChildAt(0).getMeasuredHeight() - view.getMeasuredHeight())) {
                        // firstVisibleItem takes the item count. With 10 items, position 9 last
                        // visible and prefetchThreshold 1, the test reads 10 <= 9 + 1 and the next
                        // page is requested.
                        firstVisibleItem = layoutManager.getItemCount();
                        lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        // Jika list bisa discroll, dan sudah berada di posisi paling bawah dari list, dan bukan di posisi terakhir
                        if (page < totalPages && !loading && firstVisibleItem <= (lastVisibleItem + prefetchThreshold)) {
                            // loading is set at once so events that arrive before the posted task
                            // runs cannot start a second request. The task then scrolls to the
                            // bottom, advances page and fetches.
                            loading = true;
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.post(() -> {
                                // Memindahkan posisi scroll ke bawah dari list
                                scrollView.fullScroll(View.FOCUS_DOWN);
                                page++;
                                fetchNotifications();
                            });
                        }
                    }
                }
        );
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Jika list bisa discroll, dan sudah berada di posisi paling bawah dari list, dan bukan di posisi terakhir
                if (page < totalPages && !loading && (recyclerView.getHeight() <= scrollView.getHeight())) {
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.post(() -> {
                        // Memindahkan posisi scroll ke bawah dari list
                        scrollView.fullScroll(View.FOCUS_DOWN);
                        page++;
                        fetchNotifications();
                    });
                }
            }
        });
        // refresh ignores a pull while loading is true and turns its spinner off at once.
        swipeRefresh.setOnRefreshListener(this::refresh);
        // The first page is requested only after the listeners are in place; until it answers,
        // loading stays true from resetPaging.
        fetchNotifications();
        return rootView;
    }

    private void refresh() {
        // A load in flight would append its items after the list is cleared, so the pull is
        // dropped instead.
        if (loading) {
            swipeRefresh.setRefreshing(false);
        } else {
            resetPaging();
            adapter.clear();
            rootView.findViewById(R.id.EmptyLayout).setVisibility(View.GONE);
            // errorLayout is shown during the reload; the first page's reply hides it again.
            rootView.findViewById(R.id.errorLayout).setVisibility(View.VISIBLE);
            fetchNotifications();
        }
    }

}
