/*
 * Binds a banner section to a ViewPager2: bind fills a SlidePagerAdapter with one ImageFragment
 * per image, shows or hides the dots indicator, and starts a Handler loop that reposts itself when
 * there is more than one image. Each tick of that loop moves the pager forward one page, wrapping
 * to the first. A tick skips the move while the host's eventName reports a stopped, paused or
 * destroyed state. BannerData.fromJson builds the settings and the image list that the pager and
 * the loop read.
 */
package app.ui.home;

import com.w38s.R;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.fragment.ImageFragment;
import app.home.HomeSectionBuilder;
import app.home.SlidePagerAdapter;

// ---------- Carousel Section ----------
// BannerCarousel handles auto-sliding ViewPager2
public class BannerCarousel {

    private final HomeSectionBuilder context;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the carousel. It is public so the host can cancel pending auto-play ticks.
     */
    public final Handler handler;
    private final BannerData data;
    private final ViewPager2 pager;

    private final DotsIndicator indicator;

    public BannerCarousel(HomeSectionBuilder context, ViewPager2 pager, DotsIndicator indicator, BannerData data) {
        this.context = context;
        this.data = data;
        this.pager = pager;
        this.indicator = indicator;

        handler = new Handler();
    }

    private void startAutoPlay() {
        // Drops any tick already queued, so calling bind again restarts a single loop instead of
        // running two side by side.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // autoPlay is read on every tick, so setting it to false ends the loop at the next
                // tick, because nothing is reposted.
                if (data.autoPlay) {
                    // no page change while the host is stopped, paused or destroyed
                    if (!context.eventName.equals("onStop") && !context.eventName.equals("onPause") && !context.eventName.equals("onDestroy"))
                        showPage(pager.getCurrentItem() + 1);
                    handler.postDelayed(this, data.autoPlayDelay);
                }
            }
        }, data.autoPlayDelay);
    }

    private void showPage(int index) {
        // Wraps past the last page: with three images, current item 2 gives index 3, which becomes
        // 0.
        if (index >= data.images.size()) index = 0;
        pager.setCurrentItem(index, true);
    }

    public void bind() {
        SlidePagerAdapter adapter = new SlidePagerAdapter((FragmentActivity) context.activity);
        for (ImageFragment.ImageGroup.ImageItem item : data.images)
            adapter.addPage(new ImageFragment(context.activity, data.title, item), null, "");

        pager.setAdapter(adapter);

        // A single image gets no dots, even when showIndicator is set.
        if (!data.showIndicator || data.images.size() <= 1) indicator.setVisibility(View.GONE);
        else {
            indicator.attachTo(pager);
            indicator.setVisibility(View.VISIBLE);

            int indicatorColor;
            // Selected and unselected dots get the same color. A non-empty indicatorColor must be
            // a string that Color.parseColor accepts, or it throws.
            if (context.dataStore.useDefaultColors() || data.indicatorColor.isEmpty()) indicatorColor = context.activity.getResources().getColor(R.color.color_inactive);
            else indicatorColor = Color.parseColor(data.indicatorColor);

            indicator.setSelectedDotColor(indicatorColor);
            indicator.setDotsColor(indicatorColor);
        }

        // With zero or one image there is nothing to rotate, so any pending tick is cancelled
        // instead.
        if (data.images.size() > 1) startAutoPlay();
        else handler.removeCallbacksAndMessages(null);
    }

    public static class BannerData extends ImageFragment.ImageGroup {
        public String indicatorColor;
        public boolean showIndicator;
        public boolean autoPlay;
        public int autoPlayDelay;

        public static BannerData fromJson(JSONObject data)throws JSONException {
            BannerData bannerData = new BannerData();
            // The title handed to each ImageFragment comes from the scale_type key. Every getter
            // here throws JSONException when its key is missing or holds the wrong type.
            bannerData.title = data.getString("scale_type");
            bannerData.indicatorColor = data.getString("indicator_color");
            bannerData.showIndicator = data.getBoolean("show_indicator");
            bannerData.autoPlay = data.getBoolean("auto_play");
            bannerData.autoPlayDelay = data.getInt("auto_play_delay");

            // images
            JSONArray imagesJsonArray = data.getJSONArray("items");
            for (int k = 0; k < imagesJsonArray.length(); k++) {
                ImageFragment.ImageGroup.ImageItem imageModel = new ImageFragment.ImageGroup.ImageItem();
                imageModel.imagePath = imagesJsonArray.getJSONObject(k).getString("image");
                imageModel.link = imagesJsonArray.getJSONObject(k).getString("url");
                bannerData.images.add(imageModel);
            }
            return bannerData;
        }
    }
}
