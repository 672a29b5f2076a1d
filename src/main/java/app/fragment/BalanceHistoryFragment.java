/*
 * Shows a paged, pull-to-refresh list of balance history entries and the current balance. It posts
 * to the app API through ApiClient and appends each reply's rows to a BalanceHistoryAdapter.
 * onCreateView builds the view once, starts the first fetch and wires the scroll, refresh and
 * retry handlers. The scroll listener advances page and calls fetchPage, whose callbacks clear the
 * loading flag, switch the shimmer, list and empty views, and on later pages restore the bottom
 * navigation bar and progress bar. resetAndLoad returns paging to page one and swaps in a new
 * adapter, and replies meant for a replaced adapter are ignored.
 */
package app.fragment;

import com.w38s.R;
import app.data.AppPrefs;
import app.data.BalanceHistoryItem;
import app.data.DateRange;

import app.dialog.DialogHelper;
import app.home.BalanceHistoryAdapter;
import app.webbridge.ApiClient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.recyclerview.widget.DividerItemDecoration;

public class BalanceHistoryFragment extends Fragment {
    private AppPrefs api;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private ShimmerFrameLayout shimmerLayout;
    private BalanceHistoryAdapter adapter;
    /**
     * Request parameters from AppPrefs, kept for the fragment's lifetime and reused by every
     * fetchPage call; a key put by an earlier call stays in the map unless a later put overwrites
     * it.
     */
    private Map params;
    private RecyclerView recyclerView;
    private TextView balanceText;
    private LinearLayout emptyLayout;
    /**
     * The 1-based page last requested; the scroll listener raises it before a fetch, and a failed
     * later page lowers it again.
     */
    private int page;
    private final int firstPage = 1;
    /**
     * Page count from the last successful reply. It stays 0 until then, which blocks scroll
     * loading because page < totalPages fails.
     */
    private int totalPages;
    /**
     * True from the moment the scroll listener starts a fetch until that fetch's reply or failure
     * arrives, so further scroll events do not request the same page twice.
     */
    private boolean loading;
    private int lastVisibleItem;
    /**
     * firstVisibleItem is set to the layout manager's item count, not a position; onScrolled
     * compares it with lastVisibleItem, the last visible position.
     */
    private int firstVisibleItem;
    /**
     * An "all" filter sends no jenis parameter, and an empty from or to date leaves that bound out
     * of the request.
     */
    private final String filter;
    private final DateRange dateRange;
    /**
     * When set, fetchPage also asks for bottom_menu and passes every reply that reaches the
     * current adapter to this callback.
     */
    ResultCallback callback;

    public BalanceHistoryFragment(String filter, DateRange dateRange, ResultCallback callback) {
        this.filter = filter;
        this.dateRange = dateRange;
        this.callback = callback;
    }

    public interface ResultCallback {
        void onError(String errorMessage);
    }

    // Mengambil data balance history dari server
    private void fetchPage() {
        // Returns when the fragment is not attached, because ApiClient is built from the activity.
        if (getActivity() == null) return;
        // Only the first page hides the list and shows the shimmer placeholder; later pages keep
        // the list visible and rely on the progress bar shown by the scroll listener.
        if (page == firstPage) {
            if (!shimmerLayout.isShimmerStarted()) shimmerLayout.startShimmer();
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.VISIBLE);
        }
        if (!dateRange.getFromDate().isEmpty())
            params.put("requests[balance_history][dari_tanggal]", dateRange.getFromDate());
        if (!dateRange.getToDate().isEmpty())
            params.put("requests[balance_history][ke_tanggal]", dateRange.getToDate());
        if (!filter.equals("all"))
            params.put("requests[balance_history][jenis]", filter);
        // The page key is written on every call, so the shared map always carries the page being
        // requested.
        params.put("requests[balance_history][page]", String.valueOf(page));
        // requests[0] asks for the balance in the same reply, which onSuccess reads to update
        // balanceText.
        params.put("requests[0]", "balance");
        if (callback != null) params.put("requests[1]", "bottom_menu");
        // A reply for an adapter that a refresh has replaced since is dropped.
        final BalanceHistoryAdapter target = adapter;
        new ApiClient(getActivity()).post(
                api.getApiUrl("get"),
                params,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String apiResponse) {
                        if (target != adapter) return;
                        if (callback != null) callback.onError(apiResponse);
                        // The spinner and the loading flag are cleared before the attachment
                        // check, so a reply that arrives after detaching still leaves paging
                        // unlocked.
                        if (swipeRefresh.isRefreshing())
                            swipeRefresh.setRefreshing(false);
                        loading = false;
                        if (getActivity() == null) return;
                        shimmerLayout.stopShimmer();
                        shimmerLayout.setVisibility(View.GONE);
                        try {
                            JSONObject json = new JSONObject(apiResponse);
                            // A reply with success false shows its message and, on page one, the
                            // empty view; rows already shown from earlier pages are kept.
                            if (json.getBoolean("success")) {
                                // Menampilkan data balance history
                                JSONObject balanceHistory = json.getJSONObject("balance_history");
                                JSONObject userBalance = json.getJSONObject("balance");
                                JSONObject userBalanceResults = userBalance.getJSONObject("results");
                                balanceText.setText(userBalanceResults.getString("balance_str"));
                                // Refreshed on every successful page, so the scroll test uses the
                                // server's latest count. For example, pages 3 allows scroll
                                // fetches of pages 2 and 3, then stops.
                                totalPages = balanceHistory.getInt("pages");
                                JSONArray historyItems = balanceHistory.getJSONArray("results");
                                if (historyItems.length() > 0) {
                                    // Mengambil data setiap item balance history
                                    for (int i = 0; i < historyItems.length(); i++) {
                                        JSONObject historyItem = historyItems.getJSONObject(i);
                                        BalanceHistoryItem item = new BalanceHistoryItem();
                                        item.setId(historyItem.getInt("id"));
                                        item.setDebit(historyItem.getString("debet"));
                                        item.setCredit(historyItem.getString("kredit"));
                                        item.setBalance(historyItem.getString("saldo_akhir"));
                                        item.setDescription(historyItem.getString("keterangan"));
                                        item.setDate(historyItem.getString("tanggal"));
                                        // Rows are appended to the current adapter, which equals
                                        // target because of the check at the top of this callback.
                                        adapter.add(item);
                                    }
                                    // On page one the list is shown once it has rows, and an empty
                                    // first page shows the empty layout instead; an empty later
                                    // page changes no views.
                                    if (page == firstPage) {
                                        emptyLayout.setVisibility(View.GONE);
                                        recyclerView.setVisibility(View.VISIBLE);
                                    }
                                } else if (page == firstPage) {
                                    recyclerView.setVisibility(View.GONE);
                                    emptyLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (page == 1) {
                                    if (getContext() != null) {
                                        recyclerView.setVisibility(View.GONE);
                                        emptyLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                                if (getContext() != null) DialogHelper.showAlert(getContext(), json.getString("message"), true);
                            }
                        } catch (JSONException e) {
                            // Bad JSON or a missing key lands here and is handled like a
                            // first-page failure, with the parser's message shown.
                            if (page == 1) {
                                if (getContext() != null) {
                                    recyclerView.setVisibility(View.GONE);
                                    emptyLayout.setVisibility(View.VISIBLE);
                                }
                            }
                            if (getContext() != null) DialogHelper.showAlert(getContext(), Objects.requireNonNull(e.getMessage()), false);
                        }
                        // Pages after the first were started by the scroll listener, which hid the
                        // navigation bar and showed the progress bar; both are restored here,
                        // whatever the reply held.
                        if (page > firstPage) {
                            BottomNavigationView navBarCash = getActivity().findViewById(R.id.bnv_menu);
                            navBarCash.animate()
                                    .translationY(0)
                                    .alpha(1.0F)
                                    .setListener(null);
                            getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                        }
                    }
                    @Override
                    public void onFailure(String errorMessage) {
                        if (target != adapter) return;
                        if (swipeRefresh.isRefreshing())
                            swipeRefresh.setRefreshing(false);
                        loading = false;
                        if (getActivity() == null) return;
                        // A failed first page stops the shimmer and leaves only the empty layout
                        // visible.
                        if (page == firstPage) {
                            if (getContext() != null) {
                                shimmerLayout.stopShimmer();
                                shimmerLayout.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        if (getContext() != null) DialogHelper.showAlert(getContext(), errorMessage, false);
                        // page is rolled back on failure, so the next scroll asks for the page that
                        // failed again.
                        if (page > firstPage) {
                            BottomNavigationView navBarCash = getActivity().findViewById(R.id.bnv_menu);
                            navBarCash.animate()
                                    .translationY(0)
                                    .alpha(1.0F)
                                    .setListener(null);
                            getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                            page--;
                        }
                    }
                }
        );
    }

    // Tombol untuk mencoba lagi loading data balance history
    private void onRetryClick(View view) {
        // Turning the spinner on first also blocks the scroll listener, which skips loading while
        // refreshing, until the reply turns it off.
        swipeRefresh.setRefreshing(true);
        resetAndLoad();
    }

    // Fungsi untuk menghapus semua data dan loading ulang kembali
    private void resetAndLoad() {
        // Same starting values as onCreateView, so paging restarts at page one with no known page
        // count.
        page = firstPage;
        loading = false;
        totalPages = 0;
        lastVisibleItem = 0;
        firstVisibleItem = 0;
        emptyLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        shimmerLayout.startShimmer();
        // A new adapter drops the old items; clearing it first and then setting it forces the list
        // to rebind to the new instance. A reply still due for the old adapter is dropped.
        adapter = new BalanceHistoryAdapter();
        // fetchPage runs after the new adapter is assigned, so it captures that adapter as target.
        fetchPage();
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view is returned as is, so coming back to this fragment keeps the loaded list
        // and sends no new request.
        if (rootView != null) return rootView;
        page = 1;
        loading = false;
        totalPages = 0;
        lastVisibleItem = 0;
        firstVisibleItem = 0;
        rootView = inflater.inflate(R.layout.fragment_balance_history, container, false);
        api = AppPrefs.getInstance(getContext());
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        params = api.getParams();
        // The balance text lives in the host activity's layout, not in this fragment's view.
        if (getActivity() != null) balanceText = getActivity().findViewById(R.id.tv_balance);
        shimmerLayout = rootView.findViewById(R.id.ShimmerLayout);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        emptyLayout = rootView.findViewById(R.id.EmptyLayout);
        // The adapter must exist before fetchPage captures it as the target for the reply.
        adapter = new BalanceHistoryAdapter();
        fetchPage();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(rootView.getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (getActivity() == null) return;
                // With 20 items and position 19 last visible, the test below reads 20 <= 19 + 1
                // and holds, so reaching the last row fetches the next page.
                firstVisibleItem = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Jika list bisa discroll, dan sudah berada di posisi paling bawah dari list, dan bukan di posisi terakhir
                if (!swipeRefresh.isRefreshing() && page < totalPages && !loading && firstVisibleItem <= (lastVisibleItem + 1)) {
                    // loading and page change before the request so later scroll events wait. The
                    // navigation bar slides down by its own height and the progress bar shows
                    // until fetchPage's callbacks restore them.
                    loading = true;
                    page++;
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    BottomNavigationView navBarCash = getActivity().findViewById(R.id.bnv_menu);
                    navBarCash.animate()
                            .translationY(navBarCash.getHeight())
                            .alpha(1.0F)
                            .setListener(null);
                    fetchPage();
                }
            }
        });
        // Pull-to-refresh reloads from page one; the swipe layout has already turned its spinner
        // on.
        swipeRefresh.setOnRefreshListener(this::resetAndLoad);
        View retryButton = rootView.findViewById(R.id.errorRetryButton);
        retryButton.setOnClickListener(this::onRetryClick);
        return rootView;
    }

}
