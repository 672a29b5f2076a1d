/*
 * Turns JSON home-screen section descriptors into views and appends them to a given LinearLayout.
 * addSections reads each section's "id", fills the matching model object and passes it to addView.
 * createView then picks a holder by the model's runtime type, binds it and takes its root view.
 * Each holder is given this builder, so it can reach the activity, the preferences store, the
 * product dialog host and any callback set through setCallback. replaceView swaps a child that was
 * already added, so its index has to point at an existing child of the container.
 */
package app.home;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.w38s.R;
import app.data.AppPrefs;
import app.data.ContentItem;
import app.dialog.ProductDialog;
import app.ui.home.BannerHolder;
import app.ui.home.ColoredTextCard;
import app.ui.home.ContentSectionHolder;
import app.ui.home.CarouselHolder;
import app.ui.home.GridHolder;
import app.ui.home.ListHolder;
import app.ui.home.ProductCardHolder;
import app.ui.home.ProductListHolder;
import app.ui.home.TabbedChipsHolder;
import app.ui.home.WebPanelHolder;
import app.webbridge.WebAppBridge;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeSectionBuilder {
    /**
     * Stays null until setCallback is called; holders reach it through the builder they are given.
     */
    public WebAppBridge callback;
    public String eventName = "onCreate";
    public final LinearLayout container;
    public final ProductDialog.Callback host;
    public final AppPrefs dataStore;
    public final Activity activity;

    public HomeSectionBuilder(Activity activity, LinearLayout container, ProductDialog.Callback host) {
        this.activity = activity;
        this.container = container;
        this.host = host;
        // The preferences store is fetched once here and reused by every section method below.
        this.dataStore = AppPrefs.getInstance(activity);
    }

    /**
     * Builds one content section for each entry of the stored home sections, in stored order.
     * Every entry needs "title" and "contents"; a missing key throws and stops the loop, but the
     * sections already added stay in the container.
     */
    private void addSectionsFromData() throws JSONException {
        JSONArray categories = dataStore.getHomeSections();
        for(int i = 0; i < categories.length(); i++) {
            ContentSectionHolder.ContentSectionModel model = new ContentSectionHolder.ContentSectionModel();
            model.title = categories.getJSONObject(i).getString("title");
            model.more = null;
            model.contents = ContentItem.parseItems(categories.getJSONObject(i).getJSONArray("contents"));
            // Unlike addProductSection, these sections always use fixed options: at most 32 items
            // in 4 columns with circle icons, and show-more is turned on, while "more" is left
            // null so no link is attached.
            model.options = new ContentItem.Builder()
                    .setMaxVisible(32)
                    .setSpanCount(4)
                    .setCircleIcon(true)
                    .setShowMore(true)
                    .setShowTitle(true)
                    .setShowDivider(true)
                    .setUseMargin(true);

            addView(model);
        }
    }

    /**
     * Renders one product-style content section from a "category" descriptor, with the title
     * falling back to a string resource when "title" is absent.
     */
    private void addProductSection(JSONObject section) throws JSONException {
        ContentSectionHolder.ContentSectionModel model = new ContentSectionHolder.ContentSectionModel();
        model.title = section.has("title") ? section.getString("title") : activity.getString(R.string.home_product_section_title);

        // JSONObject.get throws when "data" is absent, so the key must exist; any value that is
        // not an object, such as an array, selects the default options in the else branch.
        if(section.get("data") instanceof JSONObject) {
            JSONObject options = section.getJSONObject("data");
            // "max_visible" and "circle_icon" are required inside "data", and "span_count" falls
            // back to 4.
            model.options.setMaxVisible(options.getInt("max_visible"));
            model.options.setSpanCount(options.has("span_count") ? options.getInt("span_count") : 4);
            model.options.setCircleIcon(options.getBoolean("circle_icon"));
            // A flag that is absent counts as true, so {"use_margin": false} turns margins off and
            // {} keeps them on.
            model.options.setUseMargin(!options.has("use_margin") || options.getBoolean("use_margin"));
            model.options.setShowTitle(!options.has("show_title") || options.getBoolean("show_title"));
            model.options.setShowDivider(!options.has("show_divider") || options.getBoolean("show_divider"));

            if(options.has("colors")) {
                JSONObject colors = options.getJSONObject("colors");
                // Each colour that is missing from "colors" is set to null, and when "colors" is
                // absent the model keeps the colours it started with.
                model.options.setBackgroundColor(colors.has("background") ? colors.getString("background") : null);
                model.options.setBorderColor(colors.has("border") ? colors.getString("border") : null);
                model.options.setTitleColor(colors.has("title") ? colors.getString("title") : null);
                model.options.setDividerColor(colors.has("divider") ? colors.getString("divider") : null);
                model.options.setCategoryColor(colors.has("category") ? colors.getString("category") : null);
            }
        }
        else {
            // Default options
            model.options.setMaxVisible(0);
            model.options.setSpanCount(4);
            model.options.setCircleIcon(true);
            model.options.setUseMargin(true);
            model.options.setShowTitle(true);
            model.options.setShowDivider(true);
        }
        // Show-more is switched off in both branches, whatever "data" said.
        model.options.setShowMore(false);

        if(section.has("contents") && section.getJSONArray("contents").length() > 0) {
            // "more" is read as a two-element array: index 0 is the label and index 1 is the URL.
            if(section.has("more")) {
                model.more.label = section.getJSONArray("more").getString(0);
                model.more.url = section.getJSONArray("more").getString(1);
            }
            else model.more = null;
            model.contents = ContentItem.parseItems(section.getJSONArray("contents"));
        }
        else {
            // No contents given: fall back to the saved items
            model.more = null;
            // Each saved item is copied into a new ContentItem that keeps title, image URL and
            // price and gets an empty subtitle.
            for (ContentItem item: (ArrayList<ContentItem>) dataStore.getSavedItems()) {
                ContentItem saved = new ContentItem();
                    saved.setTitle(item.getTitle());
                    saved.setImageUrl(item.getImageUrl());
                    saved.setPrice(item.getPrice());
                    saved.setSubtitle("");
                model.contents.add(saved);
            }
        }

        addView(model);
    }

    /**
     * Every colour key holds a pair [normal, alternate]. A missing key or an empty string gives
     * "", so "background": ["red", ""] sets colorValue to "red" and altColorValue to "". Without
     * "colors" the model's colours become null, and "contents" is required and passed on as the
     * raw array.
     */
    private void addTabsSection(JSONObject section) throws JSONException {
        TabbedChipsHolder.TabsModel model = new TabbedChipsHolder.TabsModel();

        if(section.has("colors")) {
            JSONObject colors = section.getJSONObject("colors");
            model.colors.background.colorValue = colors.has("background") && !colors.getJSONArray("background").getString(0).isEmpty() ? colors.getJSONArray("background").getString(0) : "";
            model.colors.background.altColorValue = colors.has("background") && !colors.getJSONArray("background").getString(1).isEmpty() ? colors.getJSONArray("background").getString(1) : "";

            model.colors.stroke.colorValue = colors.has("border") && !colors.getJSONArray("border").getString(0).isEmpty() ? colors.getJSONArray("border").getString(0) : "";
            model.colors.stroke.altColorValue = colors.has("border") && !colors.getJSONArray("border").getString(1).isEmpty() ? colors.getJSONArray("border").getString(1) : "";

            model.colors.text.colorValue = colors.has("text") && !colors.getJSONArray("text").getString(0).isEmpty() ? colors.getJSONArray("text").getString(0) : "";
            model.colors.text.altColorValue = colors.has("text") && !colors.getJSONArray("text").getString(1).isEmpty() ? colors.getJSONArray("text").getString(1) : "";
        }
        else model.colors = null;

        model.tabs = section.getJSONArray("contents");
        addView(model);
    }

    /**
     * The first instanceof that matches wins, and the holder is built and bound right away. A
     * model of any other type gives null.
     */
    private View createView(Object model) {
        View view = null;
        if(model instanceof ListHolder.ListModel) view = new ListHolder(this, (ListHolder.ListModel) model).bind().root;
        else if(model instanceof GridHolder.GridModel) view = new GridHolder(this, (GridHolder.GridModel) model).bind().root;
        else if(model instanceof BannerHolder.BannerModel) view = new BannerHolder(this, (BannerHolder.BannerModel) model).bind().root;
        else if(model instanceof ColoredTextCard.ColoredTextModel) view = new ColoredTextCard(this, (ColoredTextCard.ColoredTextModel) model).bind().root;
        else if(model instanceof WebPanelHolder.WebPanelModel) view = new WebPanelHolder(this, (WebPanelHolder.WebPanelModel) model).bind().root;
        else if(model instanceof ProductCardHolder.ProductCardModel) view = new ProductCardHolder(this, (ProductCardHolder.ProductCardModel) model).bind().root;
        else if(model instanceof ProductListHolder.ProductListModel) view = new ProductListHolder(this, (ProductListHolder.ProductListModel) model).bind().root;
        else if(model instanceof ContentSectionHolder.ContentSectionModel) view = new ContentSectionHolder(this, (ContentSectionHolder.ContentSectionModel) model).bind().root;
        else if(model instanceof TabbedChipsHolder.TabsModel) view = new TabbedChipsHolder(this, (TabbedChipsHolder.TabsModel) model).bind().root;
        else if(model instanceof CarouselHolder.CarouselModel) view = new CarouselHolder(this, (CarouselHolder.CarouselModel) model).bind().root;

        return view;
    }

    /**
     * Views are appended after existing children. A null from createView is skipped without
     * notice, so an unknown model type adds nothing.
     */
    public void addView(Object model) {
        View view = createView(model);
        if(view != null) {
            container.addView(view);
        }
    }

    /**
     * Sections are handled in array order, so views appear in that order, and ids with no case are
     * ignored. A JSONException from any section stops the loop and leaves the views added before
     * it in place.
     */
    public void addSections(JSONArray sections) throws JSONException {
        for (int j = 0; j < sections.length(); j++) {
            JSONObject section = sections.getJSONObject(j);
            switch (section.getString("id")) {
                case "tabs":
                    addTabsSection(section);
                    break;
                // Both ids are handled the same way. An empty "text" adds no view, and config
                // colours replace the model's defaults only when their key is present.
                case "running_text":
                case "text_marquee":
                    if (!section.getString("text").isEmpty()) {
                        ColoredTextCard.ColoredTextModel text = new ColoredTextCard.ColoredTextModel();
                            text.text = section.getString("text");
                        if(section.has("config")) {
                            text.textColor = section.getJSONObject("config").has("text_color") ? section.getJSONObject("config").getString("text_color") : text.textColor;
                            text.backgroundColor = section.getJSONObject("config").has("background_color") ? section.getJSONObject("config").getString("background_color") : text.backgroundColor;
                        }
                        addView(text);

                    }
                    break;
                case "webview":
                    // "data" holds the URL string here, not an object.
                    WebPanelHolder.WebPanelModel webView = new WebPanelHolder.WebPanelModel();
                        webView.url = section.getString("data");
                    addView(webView);
                    break;
                case "product":
                    // Product rows are skipped entirely when the environment is "demo", compared
                    // without regard to case.
                    if (!dataStore.getEnvironment().equalsIgnoreCase("demo")) {

                        JSONArray data = section.getJSONArray("data");
                        if (data.length() > 0) {
                            // "horizontal" selects the list holder and any other orientation
                            // selects the card holder; both get the dialog host, and an empty
                            // "data" array adds nothing.
                            if (section.getString("orientation").equals("horizontal")) {
                                ProductListHolder.ProductListModel products = new ProductListHolder.ProductListModel();
                                    products.title = section.getString("title");
                                    // Integers are inserted at index x, so the items keep the
                                    // order of the "data" array.
                                    for(int x = 0; x < data.length(); x++)
                                        products.items.add(x, data.getInt(x));
                                    products.host = host;
                                addView(products);
                            }
                            else  {
                                ProductCardHolder.ProductCardModel products = new ProductCardHolder.ProductCardModel();
                                    products.title = section.getString("title");
                                    for(int x = 0; x < data.length(); x++)
                                        products.items.add(x, data.getInt(x));
                                    products.selectedOption = host;
                                addView(products);
                            }

                        }
                    }
                    break;
                case "banner":
                        // Each banner entry needs "image" and "url". A missing "config" is parsed
                        // as an empty object, and an empty "data" array adds no view.
                        JSONArray data = section.getJSONArray("data");

                        if (data.length() > 0) {
                            BannerHolder.BannerModel banners = new BannerHolder.BannerModel();
                            for (int x = 0; x < data.length(); x++) {
                                BannerHolder.BannerModel.BannerItem item = new BannerHolder.BannerModel.BannerItem();
                                    item.image = data.getJSONObject(x).getString("image");
                                    item.url = data.getJSONObject(x).getString("url");
                                banners.items.add(item);
                            }
                            banners.config = BannerHolder.BannerModel.BannerConfig.parse(section.has("config") ? section.getJSONObject("config") : new JSONObject());
                            addView(banners);
                        }
                break;
                case "category":
                        // When the flag resolves to true, the stored home sections are shown in
                        // place of this section; otherwise the section is rendered by
                        // addProductSection. The value read is cast to JSONObject, so the stored
                        // config has to be one.
                        JSONObject options = (JSONObject) dataStore.getConfig("xproducts", new JSONObject());

                        // Without an explicit "show" flag, enabled only in the demo environment
                        boolean isXProductsEnabled = options.has("show") ? options.getBoolean("show") : dataStore.getEnvironment().equalsIgnoreCase("demo");
                        if(isXProductsEnabled) addSectionsFromData();
                        else addProductSection(section);
                break;
            }
        }
    }

    public void setCallback(WebAppBridge callback) {
        this.callback = callback;
    }

    /**
     * Removes the child at index and inserts the new view at the same position, so the children
     * that follow keep their indexes. If createView returns null the old view stays, and an index
     * outside the container's children makes removeViewAt fail.
     */
    public void replaceView(int index, Object model) {
        View view = createView(model);
        if(view != null) {
            container.removeViewAt(index);
            container.addView(view, index);
        }
    }

}
