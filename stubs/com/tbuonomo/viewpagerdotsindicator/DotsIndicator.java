// A small working replacement for com.tbuonomo.viewpagerdotsindicator.DotsIndicator (tbuonomo/dotsindicator), which no registry here serves.
package com.tbuonomo.viewpagerdotsindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

/**
 * A row of round dots, one per page of a ViewPager2. The dot of the current page is drawn wider
 * and in the selected color; the row follows the pager's page changes and page count.
 */
public class DotsIndicator extends LinearLayout {
    private static final int DOT_SIZE_DP = 8;
    private static final int DOT_MARGIN_DP = 4;
    private static final float SELECTED_WIDTH_FACTOR = 2.5f;

    private ViewPager2 pager;
    private RecyclerView.Adapter<?> adapter;
    private int dotsColor = Color.LTGRAY;
    private int selectedDotColor = Color.DKGRAY;

    /**
     * Only page selection restyles the dots, so the wide dot jumps at once; the library's
     * DotsIndicator also resizes dots during scrolling and changes page on a dot tap.
     */
    private final ViewPager2.OnPageChangeCallback pageCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            refreshDots();
        }
    };

    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            rebuildDots();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            rebuildDots();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            rebuildDots();
        }
    };

    public DotsIndicator(Context context) {
        this(context, null);
    }

    public DotsIndicator(Context context, AttributeSet attrs) {
        // The library's XML attributes, such as dotsColor or dotsWidthFactor, are not read here;
        // sizes and colors start at the fixed values above.
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /** Follows the given pager: one dot per page of its adapter, the current one selected. */
    public void attachTo(ViewPager2 viewPager) {
        if (pager != null) pager.unregisterOnPageChangeCallback(pageCallback);
        if (adapter != null) adapter.unregisterAdapterDataObserver(dataObserver);
        pager = viewPager;
        adapter = viewPager.getAdapter();
        if (adapter != null) adapter.registerAdapterDataObserver(dataObserver);
        viewPager.registerOnPageChangeCallback(pageCallback);
        rebuildDots();
    }

    public void setDotsColor(int color) {
        dotsColor = color;
        refreshDots();
    }

    public void setSelectedDotColor(int color) {
        selectedDotColor = color;
        refreshDots();
    }

    private void rebuildDots() {
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadius(dp(DOT_SIZE_DP) / 2f);
            dot.setBackground(shape);
            LayoutParams params = new LayoutParams(dp(DOT_SIZE_DP), dp(DOT_SIZE_DP));
            params.setMargins(dp(DOT_MARGIN_DP), 0, dp(DOT_MARGIN_DP), 0);
            addView(dot, params);
        }
        refreshDots();
    }

    private void refreshDots() {
        int current = pager == null ? -1 : pager.getCurrentItem();
        for (int i = 0; i < getChildCount(); i++) {
            View dot = getChildAt(i);
            boolean selected = i == current;
            ((GradientDrawable) dot.getBackground()).setColor(selected ? selectedDotColor : dotsColor);
            LayoutParams params = (LayoutParams) dot.getLayoutParams();
            params.width = selected ? Math.round(dp(DOT_SIZE_DP) * SELECTED_WIDTH_FACTOR) : dp(DOT_SIZE_DP);
            dot.setLayoutParams(params);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
