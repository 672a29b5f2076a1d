/*
 * The header view is built from TopMenuV5 data in one bind call that fills three areas in order.
 * First comes an optional toolbar placed in the screen's own container through PromoCard. Then
 * comes a top area with a banner carousel and a menu. Last is a content card whose headline rows,
 * divider, menu and flash info are drawn by GridHolder's static helpers. Server colours apply only
 * when the data store does not ask for default colours, and each colour only when GridHolder.isSet
 * accepts it. The constructor only inflates the layout.
 */
package app.ui.home;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.card.MaterialCardView;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;
import com.w38s.R;

import app.action.ActionData;
import app.home.HomeSectionBuilder;
import header.TopMenuV5;

/**
 * Draws the fifth-version header (TopMenuV5.Data): the custom toolbar through PromoCard, the top
 * banner through BannerCarousel or a top menu, and the content card.
 */
public class CarouselHolder {
    public final HomeSectionBuilder host;
    public final TopMenuV5.Data model;
    public final View root;

    public CarouselHolder(HomeSectionBuilder host, CarouselModel model) {
        this.host = host;
        // The model is cast to TopMenuV5.Data, so the caller must pass an instance of that type;
        // any other CarouselModel throws ClassCastException here.
        this.model = (TopMenuV5.Data) model;

        this.root = View.inflate(host.activity, R.layout.item_header_top_menu_v5, null);
    }

    public CarouselHolder bind() {
        // Read once, so every colour below follows the same choice.
        boolean serverColors = !host.dataStore.useDefaultColors();

        // Both the toolbar and its container are required; without either, the screen's header is
        // left untouched.
        if (model.toolbar != null && model.toolbar.container != null) bindToolbar(model.toolbar);

        // top area: a banner, or else a menu
        View top = root.findViewById(R.id.header_top);
        ViewPager2 pager = root.findViewById(R.id.header_banner_pager);
        DotsIndicator indicator = root.findViewById(R.id.header_banner_indicator);
        // Without a banner the pager and dots are hidden, but the top menu below is still bound.
        if (model.topContent.banner != null) {
            new BannerCarousel(host, pager, indicator, model.topContent.banner).bind();
        } else {
            pager.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
        }
        GridHolder.bindMenu(host, root.findViewById(R.id.header_top_menu), model.topContent.menu);
        // The top area hides only when both banner and menu are missing. Otherwise it takes the
        // server background colour when server colours are allowed and that colour is set.
        if (model.topContent.banner == null && model.topContent.menu == null) top.setVisibility(View.GONE);
        else if (serverColors && GridHolder.isSet(model.topContent.backgroundColor)) top.setBackgroundColor(Color.parseColor(model.topContent.backgroundColor));

        // content card
        MaterialCardView card = root.findViewById(R.id.header_content);
        View divider = root.findViewById(R.id.header_divider);
        if (serverColors) {
            if (GridHolder.isSet(model.content.backgroundColor)) card.setCardBackgroundColor(Color.parseColor(model.content.backgroundColor));
            if (GridHolder.isSet(model.content.borderColor)) {
                card.setStrokeColor(ColorStateList.valueOf(Color.parseColor(model.content.borderColor)));
                // The stroke is one density unit in pixels, taken from the system display metrics;
                // for example, 3 px at density 3.0.
                card.setStrokeWidth((int) Resources.getSystem().getDisplayMetrics().density);
            }
            if (GridHolder.isSet(model.content.dividerColor)) divider.setBackgroundColor(Color.parseColor(model.content.dividerColor));
        }
        GridHolder.bindRows(host, model.content.headline, root.findViewById(R.id.header_row_first), root.findViewById(R.id.header_row_second));
        // The divider shows only when there is a headline.
        divider.setVisibility(model.content.headline == null ? View.GONE : View.VISIBLE);
        GridHolder.bindMenu(host, root.findViewById(R.id.header_menu), model.content.menu);
        GridHolder.bindFlashInfo(host, root.findViewById(R.id.header_flash), model.content.flashInfo);
        return this;
    }

    /** The toolbar has the shape of a promo card: logo, title, subtitle and buttons or one footer button. */
    private void bindToolbar(TopMenuV5.Data.Toolbar toolbar) {
        // The screen's header view is empty; the toolbar views are put into it here.
        toolbar.container.removeAllViews();
        // Inflated straight into the cleared container, which then becomes promo.root for
        // PromoCard.
        View.inflate(host.activity, R.layout.item_header_toolbar, toolbar.container);

        PromoCard.PromoData promo = new PromoCard.PromoData();
        promo.root = toolbar.container;
        promo.backgroundColor = toolbar.backgroundColor;
        promo.imageUrl = toolbar.logo;
        promo.titleStyle.text = toolbar.title.text;
        promo.titleStyle.color = toolbar.title.textColor;
        promo.subtitleStyle.text = toolbar.subtitle.text;
        promo.subtitleStyle.color = toolbar.subtitle.textColor;
        promo.buttons = toolbar.buttons;
        if (toolbar.button != null) {
            // Without a "button" in the JSON the default button keeps null texts: no footer shows.
            promo.footer.text = orEmpty(toolbar.button.label);
            promo.footer.link = orEmpty(toolbar.button.url);
            promo.footer.iconUrl = orEmpty(toolbar.button.icon);
            promo.footer.iconPosition = orEmpty(toolbar.button.iconPosition);
            // Colours are copied only when given; otherwise the footer keeps whatever colours
            // PromoData starts with.
            if (toolbar.button.colors != null) {
                promo.footer.colors = new ActionData.Colors();
                promo.footer.colors.backgroundTint = orEmpty(toolbar.button.colors.background);
                promo.footer.colors.strokeColor = orEmpty(toolbar.button.colors.stroke);
                promo.footer.colors.textColor = orEmpty(toolbar.button.colors.text);
            }
        } else {
            // With no button in the toolbar data, the footer object itself is removed rather than
            // left with empty texts.
            promo.footer = null;
        }
        new PromoCard(host, promo).bind();
    }

    private static String orEmpty(String value) {
        // Turns missing button fields into empty strings; for example, a null icon becomes "".
        return value == null ? "" : value;
    }

    /** The header data CarouselHolder draws is TopMenuV5.Data. */
    public static class CarouselModel {
    }
}
