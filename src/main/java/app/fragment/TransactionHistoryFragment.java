/*
 * Shows one status tab of paged transaction history, fetched from the API "get" endpoint and
 * appended page by page into a TransactionAdapter. onViewCreated binds the views, creates the
 * first adapter and loads page 1. A scroll listener advances currentPage and loads the next page
 * when the list end is reached. Swipe-to-refresh and the retry button call resetAndLoad, which
 * starts over at page 1 with a new adapter. Each load adds the filter fields, status and page to
 * the shared request map. Replies are ignored unless issued for the current adapter; otherwise
 * they clear the loading flag and switch between the shimmer, list and empty views.
 */
package app.fragment;

import com.w38s.R;
import app.data.AppPrefs;
import app.data.TransactionFilter;
import app.data.TransactionMapper;

import app.dialog.DialogHelper;
import app.home.TransactionAdapter;
import app.webbridge.ApiClient;

import androidx.recyclerview.widget.DividerItemDecoration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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

public class TransactionHistoryFragment extends Fragment {

    private final String status;
    /**
     * Amount the page number moves forward on scroll or back after a failure, and the slack in the
     * end-of-list check.
     */
    private final int pageStep = 1;
    private final TransactionFilter filter;
    private final TransactionAdapter.TransactionClickListener itemListener;
    private final FailureCallback failureCallback;
    /**
     * Page number of the latest request, starting at 1; page 1 alone drives the shimmer and the
     * empty view.
     */
    private int currentPage;
    private TransactionAdapter adapter;
    /**
     * Page count taken from the last successful reply; while it stays 0 the scroll listener never
     * asks for more pages.
     */
    private int totalPages;
    /**
     * Set by the scroll listener before a next-page request and cleared by every current reply, so
     * only one next-page load runs at a time.
     */
    private boolean loading;
    private int lastVisiblePosition;
    /**
     * Despite its name, this holds the layout manager's item count, compared against
     * lastVisiblePosition.
     */
    private int firstVisiblePosition;
    /**
     * Map obtained from settings.getParams() and reused across loads; entries are only put, never
     * removed here, so a key set once stays for later loads unless overwritten.
     */
    private Map requestParams;
    private RecyclerView recyclerView;
    private ShimmerFrameLayout shimmerLayout;
    private LinearLayout emptyView;
    private SwipeRefreshLayout swipeRefresh;
    private AppPrefs settings;

    public TransactionHistoryFragment(
            String status,
            TransactionFilter filter,
            FailureCallback failureCallback,
            TransactionAdapter.TransactionClickListener itemListener
    ) {
        this.status = status;
        this.filter = filter;
        this.failureCallback = failureCallback;
        this.itemListener = itemListener;
    }

    private void loadTransactions() {
        // Returns without requesting when the fragment is not attached to an activity.
        if (getActivity() == null) {
            return;

        }

        // Only a first-page load hides the list and shows the shimmer; later pages keep the
        // existing rows visible.
        if (currentPage == 1) {
            if (!shimmerLayout.isShimmerStarted()) {
                shimmerLayout.startShimmer();
            }

            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.VISIBLE);
        }

        // Each filter field is sent only when non-empty.
        if (!filter.getProduct().isEmpty()) {
            requestParams.put("requests[transactions][produk]", filter.getProduct());

        }

        if (!filter.getSid().isEmpty()) {
            requestParams.put("requests[transactions][sid]", filter.getSid());

        }

        if (!filter.getFromDate().isEmpty()) {
            requestParams.put("requests[transactions][dari_tanggal]", filter.getFromDate());

        }

        if (!filter.getToDate().isEmpty()) {
            requestParams.put("requests[transactions][ke_tanggal]", filter.getToDate());

        }

        // The "all" tab sends no status key, so the server applies no status filter.
        if (!status.equals("all")) {
            requestParams.put("requests[transactions][status]", status);

        }

        // Overwritten on every call, so the map always carries the page being requested.
        requestParams.put("requests[transactions][page]", String.valueOf(currentPage));

        // The extra "requests[1]" entry is added only when a FailureCallback was supplied.
        if (failureCallback != null) {
            requestParams.put("requests[1]", "bottom_menu");

        }

        // A reply for an adapter that a refresh has replaced since is dropped.
        final TransactionAdapter target = adapter;

        new ApiClient(getActivity())
                .post(
                        settings
                                .getApiUrl("get"),
                        requestParams,
                        new ApiClient.ApiCallback() {

                            @Override
                            public void onFailure(String message) {
                                // A reply issued for an adapter that has since been replaced
                                // leaves all state alone.
                                if (target != adapter) {
                                    return;

                                }

                                if (swipeRefresh.isRefreshing()) {
                                    swipeRefresh.setRefreshing(false);
                                }

                                // Cleared before the activity check, so paging can resume even if
                                // the fragment detached mid-request.
                                loading = false;

                                if (getActivity() == null) {
                                    return;

                                }

                                // A failed first page shows the empty view instead of the shimmer.
                                if (currentPage == 1 && getContext() != null) {
                                    shimmerLayout.stopShimmer();

                                    shimmerLayout.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.GONE);
                                    emptyView.setVisibility(View.VISIBLE);
                                }

                                if (getContext() != null) {
                                    DialogHelper.showAlert(getContext(), message, false);

                                }

                                // For later pages, brings back the bottom menu that the scroll
                                // listener slid away and hides its loading bar, and steps back to
                                // the failed page so the next scroll asks for it again.
                                if (currentPage > 1) {
                                    getActivity().findViewById(R.id.bottomMenu)
                                            .animate()
                                            .translationY(0)
                                            .alpha(1)
                                            .setListener(null);

                                    getActivity().findViewById(R.id.bottomMenuLoading).setVisibility(View.GONE);

                                    currentPage = currentPage - pageStep;

                                }

                            }

                            @Override
                            public void onSuccess(String response) {
                                if (target != adapter) {
                                    return;

                                }

                                // The callback receives the raw response text on every current
                                // reply, before it is parsed.
                                if (failureCallback != null) {
                                    failureCallback.onFailure(response);

                                }

                                if (swipeRefresh.isRefreshing()) {
                                    swipeRefresh.setRefreshing(false);

                                }

                                loading = false;

                                if (getActivity() == null) {
                                    return;

                                }

                                // The shimmer is stopped on every page's reply, not only page 1.
                                shimmerLayout.stopShimmer();
                                shimmerLayout.setVisibility(View.GONE);

                                try {
                                    JSONObject jsonResponse = new JSONObject(response);

                                    // The reply is read as: "success" as a boolean, then
                                    // "transactions" with "pages" and a "results" array, each item
                                    // mapped into an adapter row.
                                    if (jsonResponse.getBoolean("success")) {
                                        JSONObject transactionsData = jsonResponse.getJSONObject("transactions");

                                        // Updated on each successful page, so the scroll
                                        // listener's limit follows the server's latest count.
                                        totalPages = transactionsData.getInt("pages");

                                        JSONArray results = transactionsData.getJSONArray("results");

                                        // Rows are appended to any already loaded; only page 1
                                        // needs to reveal the list.
                                        if (results.length() > 0) {

                                            for (int a = 0; a < results.length(); a++) {
                                                JSONObject result = results.getJSONObject(a);

                                                adapter.add(TransactionMapper.map(getContext(), result));

                                            }

                                            if (currentPage == 1) {
                                                emptyView.setVisibility(View.GONE);
                                                recyclerView.setVisibility(View.VISIBLE);

                                            }

                                        } else if (currentPage == 1) {
                                            // An empty first page shows the empty view; an empty
                                            // later page changes nothing.
                                            recyclerView.setVisibility(View.GONE);
                                            emptyView.setVisibility(View.VISIBLE);

                                        }

                                    } else {

                                        if (currentPage == 1 && getContext() != null) {
                                            recyclerView.setVisibility(View.GONE);
                                            emptyView.setVisibility(View.VISIBLE);

                                        }

                                        if (getContext() != null) {
                                            // With "success" false, the server's "message" is
                                            // shown as an alert.
                                            DialogHelper.showAlert(getContext(), jsonResponse.getString("message"), true);

                                        }
                                    }
                                } catch (JSONException e) {
                                    // Unparseable or incomplete JSON is handled like a failed
                                    // first page, with the exception message shown.
                                    if (currentPage == 1 && getContext() != null) {
                                        recyclerView.setVisibility(View.GONE);
                                        emptyView.setVisibility(View.VISIBLE);

                                    }

                                    if (getContext() != null) {
                                        DialogHelper
                                                .showAlert(
                                                        getContext(),
                                                        Objects.requireNonNull(e.getMessage()),
                                                        false
                                                );

                                    }
                                }

                                // After any later-page reply, the bottom menu is brought back and
                                // its loading bar hidden, mirroring what the scroll listener did.
                                if (currentPage > 1) {
                                    getActivity().findViewById(R.id.bottomMenu)
                                            .animate()
                                            .translationY(0)
                                            .alpha(1)
                                            .setListener(null);

                                    getActivity().findViewById(R.id.bottomMenuLoading).setVisibility(View.GONE);

                                }
                            }

                        }
                );
    }

    private void onRetryClick(View v) {
        // The refresh indicator also blocks scroll paging until the reply clears it.
        swipeRefresh.setRefreshing(true);

        resetAndLoad();
    }

    /**
     * Resets paging state and swaps in a new adapter so the old rows disappear. The load is
     * started before the adapter is attached, but its results arrive asynchronously into the new
     * adapter; a reply still due for the old adapter is dropped.
     */
    private void resetAndLoad() {
        // Paging state goes back to first-page values, so loadTransactions shows the shimmer.
        currentPage = 1;
        loading = false;
        totalPages = 0;
        lastVisiblePosition = 0;
        firstVisiblePosition = 0;

        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        shimmerLayout.startShimmer();

        // Replacing the adapter makes any in-flight reply's target differ, so that reply is
        // dropped.
        adapter = new TransactionAdapter(settings.getUserId());

        adapter.setClickListener(itemListener);

        loadTransactions();

        // Detaching first makes the RecyclerView drop the old adapter's views before the new one
        // is attached.
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.transaction_history_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The fields are initialised here rather than in the constructor because they depend on
        // the created view and context.
        this.currentPage = 1;
        this.loading = false;
        this.totalPages = 0;
        this.lastVisiblePosition = 0;
        this.firstVisiblePosition = 0;
        this.settings = AppPrefs.getInstance(getContext());
        this.swipeRefresh = view.findViewById(R.id.page_container);
        this.requestParams = this.settings.getParams();
        this.shimmerLayout = view.findViewById(R.id.shimmer_transaction);
        this.recyclerView = view.findViewById(R.id.recyclerView);
        this.emptyView = view.findViewById(R.id.emptyView);

        this.adapter = new TransactionAdapter(this.settings.getUserId());

        this.adapter.setClickListener(itemListener);

        // The request starts before the RecyclerView is configured; its reply arrives later, when
        // the adapter is already attached.
        loadTransactions();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Orientation 1 is the vertical constant, giving a divider between stacked rows.
        this.recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), 1));

        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (getActivity() != null) {
                    firstVisiblePosition = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                    // Fetch the next page once the end of the list comes into view
                    if (
                            !swipeRefresh.isRefreshing() &&
                                    currentPage < totalPages &&
                                    !loading &&
                                    firstVisiblePosition <= lastVisiblePosition + pageStep
                    ) {
                        // With 20 rows and last visible index 19, 20 <= 19 + 1 holds and the next
                        // page loads; at index 18 it does not.
                        loading = true;

                        // Advanced before the request; onFailure steps it back so a later scroll
                        // retries the same page.
                        currentPage = currentPage + pageStep;

                        getActivity().findViewById(R.id.bottomMenuLoading).setVisibility(View.VISIBLE);

                        BottomNavigationView bottomMenu = getActivity().findViewById(R.id.bottomMenu);

                        // Slides the bottom menu down by its own height while the loading bar is
                        // shown.
                        bottomMenu
                                .animate()
                                .translationY(bottomMenu.getHeight())
                                .alpha(1)
                                .setListener(null);

                        loadTransactions();

                    }
                }
            }

        });

        // Pull-to-refresh reloads from page 1 with a fresh adapter; the indicator is cleared by
        // the reply.
        this.swipeRefresh.setOnRefreshListener(() -> resetAndLoad());

        view.findViewById(R.id.refreshBtn).setOnClickListener(v -> onRetryClick(v));

    }

    /**
     * Receives the raw response text after each current successful load; supplying one also adds
     * "requests[1]" to every request.
     */
    public interface FailureCallback {
        void onFailure(String response);

    }

}
