/*
 * Holds the tiles of a content grid and the display options of the section that shows them.
 * parseItems turns a JSON array into one item per element, in array order, and
 * AppPrefs.getSavedItems reads its saved list through it, falling back to an empty list on any
 * failure. Builder collects a section's layout flags and colours through chained setters and hands
 * them back unchanged through its getters.
 */
package app.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One tile of a content grid (a category, a menu entry): title, icon, price and the link it opens.
 */
public class ContentItem {
    /**
     * Every field starts as "", so a getter returns null only if a setter was given null.
     */
    private String title = "";
    private String subtitle = "";
    private String imageUrl = "";
    private String price = "";
    private String url = "";

    /**
     * Items of a "contents" array: {title, subtitle, image, price, url}; absent keys become "".
     */
    public static ArrayList<ContentItem> parseItems(JSONArray array) throws JSONException {
        // An empty array gives an empty list, and items keep the array's order.
        ArrayList<ContentItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws JSONException when an element is not an object, so one bad
            // element fails the whole parse instead of being skipped.
            JSONObject json = array.getJSONObject(i);
            ContentItem item = new ContentItem();
            item.setTitle(json.optString("title"));
            item.setSubtitle(json.optString("subtitle"));
            // The JSON key is "image" while the field is imageUrl.
            item.setImageUrl(json.optString("image"));
            item.setPrice(json.optString("price"));
            item.setUrl(json.optString("url"));
            // Each item is a new object, and the JSON is not kept after parsing.
            items.add(item);
        }
        return items;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Display options of a content section; colours are null for the theme's own.
     */
    public static class Builder {
        /**
         * Starts at 0, so every item shows until setMaxVisible is called.
         */
        int maxVisible;
        /**
         * Four columns per row by default. Round icons, the title, the divider and margins start
         * on, and showMore starts off, until their setters change them.
         */
        int spanCount = 4;
        boolean circleIcon = true;
        boolean showMore;
        boolean showTitle = true;
        boolean showDivider = true;
        boolean useMargin = true;
        /**
         * The colour fields start null, and their setters store the text as given, with no check
         * of its format.
         */
        String backgroundColor;
        String borderColor;
        String titleColor;
        String dividerColor;
        String categoryColor;

        /** 0 shows every item. */
        public Builder setMaxVisible(int maxVisible) {
            // Each setter returns the same Builder, so calls chain: new
            // Builder().setSpanCount(3).setShowMore(true) gives three columns with showMore on and
            // every other default kept.
            this.maxVisible = maxVisible;
            return this;
        }

        public Builder setSpanCount(int spanCount) {
            this.spanCount = spanCount;
            return this;
        }

        public Builder setCircleIcon(boolean circleIcon) {
            this.circleIcon = circleIcon;
            return this;
        }

        public Builder setShowMore(boolean showMore) {
            this.showMore = showMore;
            return this;
        }

        public Builder setShowTitle(boolean showTitle) {
            this.showTitle = showTitle;
            return this;
        }

        public Builder setShowDivider(boolean showDivider) {
            this.showDivider = showDivider;
            return this;
        }

        public Builder setUseMargin(boolean useMargin) {
            this.useMargin = useMargin;
            return this;
        }

        public Builder setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setBorderColor(String borderColor) {
            this.borderColor = borderColor;
            return this;
        }

        public Builder setTitleColor(String titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        public Builder setDividerColor(String dividerColor) {
            this.dividerColor = dividerColor;
            return this;
        }

        public Builder setCategoryColor(String categoryColor) {
            this.categoryColor = categoryColor;
            return this;
        }

        public int getMaxVisible() {
            return maxVisible;
        }

        public int getSpanCount() {
            return spanCount;
        }

        public boolean isCircleIcon() {
            return circleIcon;
        }

        public boolean isShowMore() {
            return showMore;
        }

        public boolean isShowTitle() {
            return showTitle;
        }

        public boolean isShowDivider() {
            return showDivider;
        }

        public boolean isUseMargin() {
            return useMargin;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public String getBorderColor() {
            return borderColor;
        }

        public String getTitleColor() {
            return titleColor;
        }

        public String getDividerColor() {
            return dividerColor;
        }

        public String getCategoryColor() {
            return categoryColor;
        }
    }
}
