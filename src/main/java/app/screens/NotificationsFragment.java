/*
 * Shows a server-paged list of notifications for one status, fetching more pages as the user
 * scrolls and starting again from page 1 on pull-to-refresh. onAttach must run before
 * onCreateView, because the first fetch there uses the client, prefs and status that onAttach
 * sets. currentPage, pageCount and loading are shared by the two scroll listeners, refresh and the
 * reply callbacks. A listener sets loading and raises currentPage, and each reply clears loading
 * and steps a failed later page back. Tapping a row shows its text in a dialog and, if it is
 * unread, asks the server to mark it read.
 */
package app.screens;

import com.w38s.R;
import app.data.AppPrefs;

import app.data.NotificationItem;

import app.dialog.DialogHelper;

import app.home.NotificationAdapter;

import app.webbridge.ApiClient;

import app.dialog.ThemedAlertBuilder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment {
    /**
     * The activity's layout, found by R.id.layout. Its bottom padding drops to 0 while a later
     * page loads and goes back to basePadding when the reply arrives. It stays null if the view
     * was inflated while detached.
     */
    ConstraintLayout contentLayout;
    /**
     * 1-based page number sent with each request. The posted runnable raises it just before the
     * fetch, and a failed later page lowers it again.
     */
    private int currentPage;
    /**
     * itemCount and lastVisibleItem are sampled from the layout manager at the bottom of the
     * scroll view and tested against prefetchThreshold.
     */
    private int itemCount;
    /**
     * True from the start of a request until its reply. Both scroll listeners and refresh check
     * it, so only one request is in flight at a time.
     */
    private boolean loading;
    private int lastVisibleItem;
    /**
     * Total pages from the last successful reply. It is 0 until then, so currentPage < pageCount
     * fails and no further page is requested.
     */
    private int pageCount;
    private int prefetchThreshold;
    /**
     * Paging bar in this fragment's own layout, separate from the view with the same id that the
     * callbacks look up in the activity.
     */
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    private NestedScrollView scrollView;
    private ApiClient httpHelper;
    /**
     * adapter and layoutManager are built once in the constructor and reused, because the cached
     * rootView keeps them across view re-creation.
     */
    private final NotificationAdapter adapter;
    private final LinearLayoutManager layoutManager;
    private AppPrefs api;
    private Activity activity;
    private int status;
    int basePadding = 0;

    /**
     * resetPaging leaves loading true, so the scroll listeners start no fetch before the first
     * page answers.
     */
    public NotificationsFragment() {
        this.adapter = new NotificationAdapter();
        this.layoutManager = new LinearLayoutManager(null);
        resetPaging();
    }

    /**
     * The status is sent with every page request. It goes into the arguments, so a fragment that
     * the system recreates lists the same notifications; the activity is taken on attach.
     */
    public NotificationsFragment(Activity activity, int status) {
        this();
        Bundle arguments = new Bundle();
        arguments.putInt("status", status);
        setArguments(arguments);
    }

    /**
     * Sets activity, api, httpHelper and status, which the first fetch in onCreateView needs.
     * requireArguments throws if the fragment was built without arguments, as the no-argument
     * constructor builds it.
     */
    @Override // androidx.fragment.app.Fragment
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        this.activity = requireActivity();
        this.api = AppPrefs.getInstance(this.activity);
        this.httpHelper = new ApiClient(this.activity);
        this.status = requireArguments().getInt("status");
    }

    /**
     * Posts one page request to the get endpoint, adding the status and currentPage to the request
     * params. Replies only append to the adapter, so a fresh first page needs the list cleared
     * first, as refresh does.
     */
    private void loadNotifications() {
        Map map = this.api.getParams();
        map.put("requests[notifications][status]", String.valueOf(this.status));
        map.put("requests[notifications][page]", String.valueOf(this.currentPage));
        this.httpHelper.post(this.api.getApiUrl("get"), map, new ApiClient.ApiCallback() {
            @Override // app.webbridge.ApiClient.ApiCallback
            public void onFailure(String message) {
                // Stops the pull-to-refresh spinner if this request came from a swipe.
                if (NotificationsFragment.this.refreshLayout.isRefreshing()) {
                    NotificationsFragment.this.refreshLayout.setRefreshing(false);
                }
                // A failed first page only hides the full-screen spinner. A failed later page
                // steps currentPage back: if a scroll raised it from 2 to 3, it returns to 2, and
                // the next scroll asks for page 3 again.
                if (NotificationsFragment.this.currentPage == 1) {
                    NotificationsFragment.this.rootView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
                } else {
                    NotificationsFragment.this.currentPage--;
                }
                DialogHelper.showAlert(NotificationsFragment.this.activity, message, false);
                // Clearing loading lets a scroll or refresh start a new request. While it stays
                // true, neither listener nor refresh fetches anything.
                NotificationsFragment.this.loading = false;
                NotificationsFragment.this.progressBar.setVisibility(View.GONE);
                // The bottom navigation, paging bar and padding are only changed for pages after the
                // first (currentPage is already stepped back here), and are restored while attached.
                if (NotificationsFragment.this.getActivity() == null) {
                    return;
                }
                ((BottomNavigationView) NotificationsFragment.this.getActivity().findViewById(R.id.navigation)).animate().translationY(0.0f).alpha(1.0f).setListener(null);
                NotificationsFragment.this.getActivity().findViewById(R.id.progress_paging).setVisibility(View.GONE);
                if (NotificationsFragment.this.contentLayout != null) {
                    NotificationsFragment.this.contentLayout.setPadding(0, 0, 0, NotificationsFragment.this.basePadding);
                }
            }

            @Override // app.webbridge.ApiClient.ApiCallback
            public void onSuccess(String response) {
                if (NotificationsFragment.this.refreshLayout.isRefreshing()) {
                    NotificationsFragment.this.refreshLayout.setRefreshing(false);
                }
                if (NotificationsFragment.this.currentPage == 1) {
                    NotificationsFragment.this.rootView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
                }
                try {
                    JSONObject body = new JSONObject(response);
                    if (body.getBoolean("success")) {
                        // pageCount is read from every successful reply, so the scroll listeners
                        // follow the server's current total.
                        NotificationsFragment.this.pageCount = body.getJSONObject("notifications").getInt("pages");
                        JSONArray results = body.getJSONObject("notifications").getJSONArray("results");
                        // Results are appended in server order. A missing or mistyped key throws
                        // JSONException and stops the loop. Items added before it stay in the
                        // list, and the error text is shown.
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject jsonObject = results.getJSONObject(i);
                            NotificationItem notificationItem = new NotificationItem();
                            notificationItem.setId(jsonObject.getInt("id"));
                            notificationItem.setTitle(jsonObject.getString("title"));
                            notificationItem.setMessage(jsonObject.getString("message"));
                            notificationItem.setLink(jsonObject.getString("link"));
                            notificationItem.setRead(jsonObject.getBoolean("is_already_read"));
                            notificationItem.setFeedback(jsonObject.getBoolean("is_feedback"));
                            notificationItem.setForAdmin(jsonObject.getBoolean("is_for_admin"));
                            notificationItem.setDate(jsonObject.getString("date"));
                            NotificationsFragment.this.adapter.addItem(notificationItem);
                        }
                        // The empty-state view appears only for an empty first page. An empty
                        // later page leaves the list as it is.
                        if (NotificationsFragment.this.currentPage == 1 && results.length() == 0) {
                            NotificationsFragment.this.rootView.findViewById(R.id.no_results_container).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // When success is false, the server's message is shown, and a later page
                        // is stepped back to be asked again. loading is still cleared below.
                        if (NotificationsFragment.this.currentPage > 1) {
                            NotificationsFragment.this.currentPage--;
                        }
                        DialogHelper.showAlert(NotificationsFragment.this.activity, body.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // The catch falls through, so loading and the paging views are still reset
                    // after a parse error.
                    DialogHelper.showAlert(NotificationsFragment.this.activity, e.getMessage(), false);
                }
                NotificationsFragment.this.loading = false;
                NotificationsFragment.this.progressBar.setVisibility(View.GONE);
                // As in onFailure, restored on every page while attached, since a refused later
                // page has already stepped currentPage back.
                if (NotificationsFragment.this.getActivity() == null) {
                    return;
                }
                ((BottomNavigationView) NotificationsFragment.this.getActivity().findViewById(R.id.navigation)).animate().translationY(0.0f).alpha(1.0f).setListener(null);
                NotificationsFragment.this.getActivity().findViewById(R.id.progress_paging).setVisibility(View.GONE);
                if (NotificationsFragment.this.contentLayout != null) {
                    NotificationsFragment.this.contentLayout.setPadding(0, 0, 0, NotificationsFragment.this.basePadding);
                }
            }
        });
    }

    /**
     * notificationId is the server id. Failures are ignored. The item is marked
     * read locally only when the server reports success.
     */
    private void markAsRead(final int notificationId) {
        // Does nothing while detached, because the request needs the activity for prefs and for
        // its own ApiClient.
        if (getActivity() == null) {
            return;
        }
        AppPrefs prefs = AppPrefs.getInstance(this.activity);
        Map map = prefs.getParams();
        map.put("id", String.valueOf(notificationId));
        new ApiClient(getActivity()).post(prefs.getApiUrl("notifications-mark-as-read"), map, new ApiClient.ApiCallback() {
            @Override // app.webbridge.ApiClient.ApiCallback
            public void onFailure(String message) {
            }

            @Override // app.webbridge.ApiClient.ApiCallback
            public void onSuccess(String response) {
                try {
                    if (new JSONObject(response).getBoolean("success")) {
                        // The lookup is by id when the reply arrives, as a refresh may have
                        // cleared or refilled the list since the tap.
                        for (int i = 0; i < NotificationsFragment.this.adapter.getItemCount(); i++) {
                            NotificationItem item = NotificationsFragment.this.adapter.getItem(i);
                            // Every entry with the matching id is updated, and updateItem receives
                            // its index so that row is redrawn.
                            if (item.getId() == notificationId) {
                                item.setRead(true);
                                NotificationsFragment.this.adapter.updateItem(item, i);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged, and the item stays unread locally.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns to page 1 with nothing loaded. pageCount 0 and loading true keep both scroll
     * listeners from fetching until the first reply arrives.
     */
    private void resetPaging() {
        this.currentPage = 1;
        this.pageCount = 0;
        this.loading = true;
        this.prefetchThreshold = 1;
        this.itemCount = 0;
        this.lastVisibleItem = 0;
    }

    /**
     * Needs onCreateView to have run, since it uses refreshLayout and rootView. While a request is
     * in flight, the pull is dropped and its spinner stopped. Otherwise the list is emptied and
     * page 1 is fetched behind the full-screen spinner.
     */
    public void refresh() {
        if (this.loading) {
            this.refreshLayout.setRefreshing(false);
            return;
        }
        resetPaging();
        this.adapter.clear();
        this.rootView.findViewById(R.id.no_results_container).setVisibility(View.GONE);
        this.rootView.findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
        loadNotifications();
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // A cached view is returned as it is, so the list, listeners and loaded pages survive view
        // re-creation, and the first fetch runs once per fragment.
        View view = this.rootView;
        if (view != null) {
            return view;
        }
        this.rootView = layoutInflater.inflate(R.layout.fragment_notifications, viewGroup, false);
        if (getActivity() != null) {
            // Looked up only while attached. basePadding keeps the original bottom padding for the
            // reply callbacks to restore.
            ConstraintLayout constraintLayout = (ConstraintLayout) getActivity().findViewById(R.id.layout);
            this.contentLayout = constraintLayout;
            this.basePadding = constraintLayout.getPaddingBottom();
        }
        this.scrollView = (NestedScrollView) this.rootView.findViewById(R.id.notifications_scrollview);
        this.refreshLayout = (SwipeRefreshLayout) this.rootView.findViewById(R.id.swipe_refresh_layout);
        RecyclerView recyclerView = (RecyclerView) this.rootView.findViewById(R.id.notifications_list);
        this.progressBar = (ProgressBar) this.rootView.findViewById(R.id.progress_paging);
        recyclerView.setLayoutManager(this.layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(this.adapter);
        this.adapter.setOnItemClickListener(new NotificationAdapter.OnItemClickListener() {
            @Override // app.home.NotificationAdapter.OnItemClickListener
            public void onItemClick(View itemView, final int position) {
                final NotificationItem item = NotificationsFragment.this.adapter.getItem(position);
                // The tapped row's icon is read through the layout manager. Its drawable is copied
                // through its constant state, so the dialog shows its own instance rather than the
                // row's.
                final ImageView imageView = NotificationsFragment.this.layoutManager.findViewByPosition(position).findViewById(R.id.icon);
                final View inflate = View.inflate(NotificationsFragment.this.activity, R.layout.dialog_read_notification, null);
                ((ImageView) inflate.findViewById(R.id.icon)).setImageDrawable(imageView.getDrawable().getConstantState().newDrawable());
                ((TextView) inflate.findViewById(R.id.title)).setText(item.getTitle());
                ((TextView) inflate.findViewById(R.id.message)).setText(item.getMessage());
                ThemedAlertBuilder alertDialogBuilder = new ThemedAlertBuilder(NotificationsFragment.this.activity);
                alertDialogBuilder.setView(inflate);
                final Dialog dialog = alertDialogBuilder.create();
                // Button listeners are attached once the dialog shows. Both buttons dismiss it,
                // and details then opens the item's link through api.openUrl.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override // android.content.DialogInterface.OnShowListener
                    public void onShow(final DialogInterface dialogInterface) {
                        inflate.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                            @Override // android.view.View.OnClickListener
                            public void onClick(View button) {
                                dialogInterface.dismiss();
                            }
                        });
                        inflate.findViewById(R.id.details_button).setOnClickListener(new View.OnClickListener() {
                            @Override // android.view.View.OnClickListener
                            public void onClick(View button) {
                                dialogInterface.dismiss();
                                NotificationsFragment.this.api.openUrl(item.getLink());
                            }
                        });
                    }
                });
                dialog.show();
                // The dialog opens first. Only unread items trigger the mark-as-read request, so
                // reopening a read one makes no call.
                if (item.isRead()) {
                    return;
                }
                NotificationsFragment.this.markAsRead(item.getId());
            }
        });
        this.scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override // androidx.core.widget.NestedScrollView.OnScrollChangeListener
            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                View childAt = nestedScrollView.getChildAt(0);
                // reached the bottom of the scroll view: load the next page
                if (scrollY == childAt.getMeasuredHeight() - nestedScrollView.getMeasuredHeight()) {
                    // The bottom is the exact offset where the child's end meets the viewport:
                    // with a 2400-pixel child in a 1600-pixel view, only scrollY 800 qualifies.
                    NotificationsFragment notificationsFragment = NotificationsFragment.this;
                    notificationsFragment.itemCount = notificationsFragment.layoutManager.getItemCount();
                    NotificationsFragment notificationsFragment2 = NotificationsFragment.this;
                    notificationsFragment2.lastVisibleItem = notificationsFragment2.layoutManager.findLastVisibleItemPosition();
                    // Fetches only when more pages remain, none is loading, and the list end is
                    // within prefetchThreshold of the last visible row. With 20 rows, last visible
                    // index 19 and threshold 1, 20 <= 20 holds.
                    if (NotificationsFragment.this.currentPage < NotificationsFragment.this.pageCount && !NotificationsFragment.this.loading && NotificationsFragment.this.itemCount <= NotificationsFragment.this.lastVisibleItem + NotificationsFragment.this.prefetchThreshold) {
                        // loading is set at once, before the posted work runs, so further scroll
                        // events cannot queue a second fetch.
                        NotificationsFragment.this.loading = true;
                        NotificationsFragment.this.progressBar.setVisibility(View.VISIBLE);
                        // Posted so the bar is laid out before fullScroll moves down to it. The
                        // page number is raised here, just before loadNotifications reads it.
                        NotificationsFragment.this.progressBar.post(new Runnable() {
                            @Override // java.lang.Runnable
                            public void run() {
                                NotificationsFragment.this.scrollView.fullScroll(View.FOCUS_DOWN);
                                NotificationsFragment.this.currentPage++;
                                if (NotificationsFragment.this.getActivity() != null) {
                                    if (NotificationsFragment.this.contentLayout != null) {
                                        // While attached, the activity's padding is dropped, its
                                        // paging bar is shown, and the bottom navigation slides
                                        // down by its own height. Both reply callbacks undo these
                                        // changes.
                                        NotificationsFragment.this.contentLayout.setPadding(0, 0, 0, 0);
                                    }
                                    NotificationsFragment.this.getActivity().findViewById(R.id.progress_paging).setVisibility(View.VISIBLE);
                                    BottomNavigationView bottomNavigationView = (BottomNavigationView) NotificationsFragment.this.getActivity().findViewById(R.id.navigation);
                                    bottomNavigationView.animate().translationY(bottomNavigationView.getHeight()).alpha(1.0f).setListener(null);
                                }
                                NotificationsFragment.this.loadNotifications();
                            }
                        });
                    }
                }
            }
        });
        // Fetches the next page whenever the RecyclerView is no taller than the scroll view.
        // RecyclerView also calls onScrolled with zero deltas after a layout pass, so a short
        // first page leads on to the next without any scrolling.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override // androidx.recyclerview.widget.RecyclerView.OnScrollListener
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (NotificationsFragment.this.currentPage >= NotificationsFragment.this.pageCount || NotificationsFragment.this.loading || recyclerView.getHeight() > NotificationsFragment.this.scrollView.getHeight()) {
                    return;
                }
                NotificationsFragment.this.loading = true;
                NotificationsFragment.this.progressBar.setVisibility(View.VISIBLE);
                NotificationsFragment.this.progressBar.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        // Unlike the bottom-of-scroll path, this one leaves the activity's
                        // padding, paging bar and navigation as they are.
                        NotificationsFragment.this.scrollView.fullScroll(View.FOCUS_DOWN);
                        NotificationsFragment.this.currentPage++;
                        NotificationsFragment.this.loadNotifications();
                    }
                });
            }
        });
        // Pull-to-refresh goes through refresh, which ignores the pull while a page is loading.
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
            public void onRefresh() {
                NotificationsFragment.this.refresh();
            }
        });
        loadNotifications();
        return this.rootView;
    }
}
