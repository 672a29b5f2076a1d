/*
 * Shows testimonials in a list, fetched page by page from the "get" API. The first page loads in
 * onCreate. Later pages load when the scroll view reaches its bottom, or while the list is still
 * shorter than the viewport. The shared loading flag keeps these two triggers from fetching at the
 * same time. Each response sets totalPages and appends items to the adapter. Pull-to-refresh
 * restarts the activity to begin again from page 1.
 */
package com.w38s;

import model.TestimonialItem;

import app.dialog.DialogHelper;
import home.TestimonialAdapter;
import app.webbridge.ApiClient;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class TestimonialActivity extends BaseActivity {

    ApiClient http;
    ProgressBar progressBar;
    NestedScrollView scrollView;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    TestimonialAdapter adapter;
    /**
     * currentPage is 1-based and names the page last requested; totalPages comes from each
     * response and stays 0 until the first one arrives, which blocks paging.
     */
    int currentPage = 1, totalPages = 0;
    /**
     * Set before a page is scheduled and cleared when its response or failure returns, so at most
     * one page request is in flight.
     */
    boolean loading = false;
    /**
     * How many items from the end the last visible item may be for the next page to load.
     */
    int prefetchDistance = 1;
    int itemCount = 0, lastVisible = 0;

    /**
     * Sends the current page number under the testimonial request key; the callback appends parsed
     * items to the adapter and clears the loading state.
     */
    private void loadTestimonials() {
        var body = appPrefs.getParams();
        body.put("requests[testimonial][page]", String.valueOf(currentPage));

        http.post(appPrefs.getApiUrl("get"), body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseBody) {
                // The full-screen loading view exists only for the first page; later pages use
                // progressBar.
                if (currentPage == 1) findViewById(R.id.loadingMore).setVisibility(View.GONE);

                try {
                    var root = new JSONObject(responseBody);
                    if (root.getBoolean("success")) {
                        // The page count is refreshed from every successful response.
                        totalPages = root.getJSONObject("testimonial").getInt("pages");
                        var results = root.getJSONObject("testimonial").getJSONArray("results");

                        for (int i = 0; i < results.length(); i++) {
                            var testimonial = results.getJSONObject(i);
                            var item = new TestimonialItem();
                            item.setUser(testimonial.getBoolean("is_user"));
                            item.setName(testimonial.getString("name"));
                            item.setPhone(testimonial.getString("phone"));
                            item.setMessage(testimonial.getString("message"));
                            item.setDate(testimonial.getString("date"));

                            adapter.addItem(item);
                        }
                    } else {
                        DialogHelper.showAlert(context, root.getString("message"), false);
                    }
                } catch (JSONException e) {
                    DialogHelper.showAlert(context, Objects.requireNonNull(e.getMessage()), false);
                }

                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String error) {
                if (currentPage == 1) findViewById(R.id.loadingMore).setVisibility(View.GONE);
                else currentPage--;
                DialogHelper.showAlert(context, error, false);

                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void fetchNextPage() {
        // The scroll view jumps to its bottom before the page number moves on.
        scrollView.fullScroll(View.FOCUS_DOWN);
        currentPage++;
        loadTestimonials();
    }
    private void goBack(View view) { onBackPressed(); }

    /**
     * Restarts the activity with its own intent, which clears all paging state and the adapter.
     */
    private void reload() {
        Intent intent = getIntent();
        startActivity(intent);
        finish();
    }

    private void onScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Reached the bottom of the scroll view
        if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
            // Compares the adapter's item count with the last visible position to decide whether
            // the end of the list is in view.
            itemCount = layoutManager.getItemCount();
            lastVisible = layoutManager.findLastVisibleItemPosition();
            // Example: 6 items, last visible 5, distance 1 gives 6 <= 6, so the next page
            // is scheduled.
            if (currentPage < totalPages && !loading && itemCount <= (lastVisible + prefetchDistance)) {
                loading = true;
                scheduleNextPage();
            }
        }
    }


    private void scheduleNextPage() {
        progressBar.setVisibility(View.VISIBLE);
        // The fetch is posted to run on a later pass of the UI loop, after the progress bar has
        // been made visible.
        progressBar.post(this::fetchNextPage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testimonial);

        Toolbar tbar = findViewById(R.id.toolbar);
        setSupportActionBar(tbar);
        tbar.setNavigationOnClickListener(this::goBack);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        http = new ApiClient(this);
        SwipeRefreshLayout swipeLayout = findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this::reload);

        progressBar = findViewById(R.id.progressBar);
        scrollView = findViewById(R.id.scrollView);
        recyclerView = findViewById(R.id.recyclerView);

        layoutManager = new LinearLayoutManager(this.context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new TestimonialAdapter();
        recyclerView.setAdapter(adapter);

        scrollView.setOnScrollChangeListener(this::onScrollChanged);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fills the screen when the list is still shorter than the viewport, since no
                // bottom-scroll event can happen then.
                if (currentPage < totalPages && !loading && recyclerView.getHeight() <= scrollView.getHeight()) {
                    loading = true;
                    scheduleNextPage();
                }
            }
        });

        // Loads page 1; both scroll triggers wait on the totalPages it returns.
        loadTestimonials();
    }
}
