package header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.data.ContentItem;
import app.ui.home.GridHolder;
import app.ui.home.PriceRowsBinder;

/**
 * The first-version home header (server "top_menu"): two summary rows, a menu grid and an optional
 * flash line. GridHolder draws it.
 */
public class TopMenu {

    public static class Data extends GridHolder.GridModel {
        public String backgroundColor;
        public String dividerColor;
        public Summary summary;
        public MenuGrid menu;
        public FlashInfo flashInfo;
        /** The home page has a background image, so the header stays transparent. */
        public boolean hasBackground;
    }

    /**
     * The two rows above the menu, from the header's "summary" array.
     */
    public static class Summary extends PriceRowsBinder.RowGroup {
        public static class Parser {
            /**
             * Parses only the summary rows. The rest of the header's fields are filled into Data
             * elsewhere.
             */
            public static Summary fromJson(JSONObject header) throws JSONException {
                Summary summary = new Summary();
                // A header without "summary" still gives two rows of empty strings. A "summary"
                // that is not an array throws.
                JSONArray rows = header.has("summary") ? header.getJSONArray("summary") : new JSONArray();
                // Rows after the second are ignored. A missing or non-object entry reads as an
                // empty row.
                readRow(rows.optJSONObject(0), summary.first);
                readRow(rows.optJSONObject(1), summary.second);
                return summary;
            }
        }
    }

    /**
     * One summary or headline row: {label, value, icon, link, masked, label_color, value_color};
     * a missing row or key leaves "".
     */
    static void readRow(JSONObject json, PriceRowsBinder.RowGroup.RowData row) {
        // A null row becomes an empty object, so every field gets "" and masked gets false instead
        // of staying null.
        if (json == null) json = new JSONObject();
        row.label = json.optString("label");
        row.value = json.optString("value");
        row.iconUrl = json.optString("icon");
        row.link = json.optString("link");
        row.masked = json.optBoolean("masked", false);
        row.labelColor = json.optString("label_color");
        row.valueColor = json.optString("value_color");
    }

    /**
     * Menu tiles: either an array of items or {items:[…], span_count}; items as ContentItem.parseItems.
     */
    public static class MenuGrid {
        public ArrayList<ContentItem> items = new ArrayList<>();
        /**
         * There are four columns unless the object form gives span_count. The array form always
         * keeps four.
         */
        public int spanCount = 4;

        public static class Parser {
            public static MenuGrid fromJson(Object menu) throws JSONException {
                MenuGrid grid = new MenuGrid();
                if (menu instanceof JSONArray) {
                    grid.items = ContentItem.parseItems((JSONArray) menu);
                } else if (menu instanceof JSONObject) {
                    JSONObject json = (JSONObject) menu;
                    // Without "items" the list stays empty, and a non-array "items" throws.
                    if (json.has("items")) grid.items = ContentItem.parseItems(json.getJSONArray("items"));
                    grid.spanCount = json.optInt("span_count", 4);
                } else {
                    // A null or scalar menu throws instead of giving an empty grid.
                    throw new JSONException("menu is neither an array nor an object");
                }
                return grid;
            }
        }
    }

    /**
     * A running line of news: {text (HTML), link}.
     */
    public static class FlashInfo {
        public String text;
        public String link;

        public static class Parser {
            public static FlashInfo fromJson(JSONObject json) throws JSONException {
                FlashInfo info = new FlashInfo();
                // text is required and throws when it is missing. link falls back to "".
                info.text = json.getString("text");
                info.link = json.optString("link");
                return info;
            }
        }
    }
}
