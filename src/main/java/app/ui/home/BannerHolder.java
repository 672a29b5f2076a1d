/*
 * One banner section view is built from a BannerModel. The constructor inflates the layout and
 * finds the pager and dot indicator. bind copies the model's config and images into a
 * BannerCarousel.BannerData and hands it, with that pager and indicator, to a new BannerCarousel.
 * bind must follow construction and returns this so the two calls can be chained.
 */
package app.ui.home;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;
import com.w38s.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.fragment.ImageFragment;
import app.home.HomeSectionBuilder;

/**
 * A "banner" section: its images slide in a BannerCarousel.
 */
public class BannerHolder {
    public final HomeSectionBuilder host;
    public final BannerModel model;
    public final View root;
    private final ViewPager2 pager;
    private final DotsIndicator indicator;

    public BannerHolder(HomeSectionBuilder host, BannerModel model) {
        this.host = host;
        this.model = model;

        // Inflated without a parent, so the caller must attach root where the section belongs.
        this.root = View.inflate(host.activity, R.layout.item_home_banner, null);
        this.pager = root.findViewById(R.id.banner_pager);
        this.indicator = root.findViewById(R.id.banner_indicator);
    }

    public BannerHolder bind() {
        BannerCarousel.BannerData data = new BannerCarousel.BannerData();
        // BannerCarousel reads the scale type from the title.
        data.title = model.config.scaleType;
        data.indicatorColor = model.config.indicatorColor;
        data.showIndicator = model.config.showIndicator;
        data.autoPlay = model.config.autoPlay;
        data.autoPlayDelay = model.config.autoPlayDelay;
        // Images keep the model's order, and each item's url goes into the image's link field.
        for (BannerModel.BannerItem item : model.items) {
            ImageFragment.ImageGroup.ImageItem image = new ImageFragment.ImageGroup.ImageItem();
            image.imagePath = item.image;
            image.link = item.url;
            data.images.add(image);
        }
        new BannerCarousel(host, pager, indicator, data).bind();
        return this;
    }

    public static class BannerModel {
        public List<BannerItem> items = new ArrayList<>();
        /**
         * Starts from the defaults that parse gives an empty object, so a model whose config is
         * never replaced still binds.
         */
        public BannerConfig config = BannerConfig.parse(new JSONObject());

        public static class BannerItem {
            public String image;
            public String url;
        }

        public static class BannerConfig {
            public String scaleType;
            public String indicatorColor;
            public boolean showIndicator;
            public boolean autoPlay;
            public int autoPlayDelay;

            /** Every key is optional: centre-crop, theme dots shown, sliding every 5 s. */
            public static BannerConfig parse(JSONObject json) {
                BannerConfig config = new BannerConfig();
                // A missing scale type or colour becomes an empty string, which BannerCarousel
                // receives as is.
                config.scaleType = json.optString("scale_type", "");
                config.indicatorColor = json.optString("indicator_color", "");
                // Indicator and auto-play default to on when their keys are absent; only an
                // explicit false turns them off.
                config.showIndicator = json.optBoolean("show_indicator", true);
                config.autoPlay = json.optBoolean("auto_play", true);
                // The default of 5000 stands for the documented 5 s, so the delay is in
                // milliseconds.
                config.autoPlayDelay = json.optInt("auto_play_delay", 5000);
                return config;
            }
        }
    }
}
