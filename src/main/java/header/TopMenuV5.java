package header;

import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.ui.home.BannerCarousel;
import app.ui.home.CarouselHolder;
import app.ui.home.PriceRowsBinder;
import app.ui.home.PromoCard;

/**
 * The fifth-version home header (server "top_menu_v5"): an optional custom toolbar, a top area
 * with a banner or a menu, and a content card with headline rows, a menu and a flash line.
 * CarouselHolder draws it.
 */
public class TopMenuV5 {

    public static class Data extends CarouselHolder.CarouselModel {
        /**
         * Each part starts as an empty object, so a null toolbar only comes from an explicit
         * assignment. Readers take null to mean the normal app bar.
         */
        public Content content = new Content();
        /** Null when the screen keeps its normal app bar. */
        public Toolbar toolbar = new Toolbar();
        public TopContent topContent = new TopContent();

        public static class Content {
            /**
             * This reuses TopMenu.MenuGrid, so the same two forms are accepted and there are four
             * columns unless span_count says otherwise.
             */
            public TopMenu.MenuGrid menu;
            public String backgroundColor;
            public String borderColor;
            public String dividerColor;
            public Headline headline;
            public TopMenu.FlashInfo flashInfo;
        }

        public static class Toolbar {
            /** The screen's own header view the toolbar is drawn into. */
            public RelativeLayout container;
            public String backgroundColor;
            public String logo;
            public Text title = new Text();
            public Text subtitle = new Text();
            /** Icon buttons; null when the toolbar has one labelled button or none. */
            public ArrayList<PromoCard.PromoData.ButtonData> buttons = new ArrayList<>();
            /** The labelled button; null when there are icon buttons or none. */
            public Button button = new Button();

            public static class Text {
                public String text;
                public String textColor;
            }

            public static class Button {
                public String label;
                public String url;
                public String icon;
                public String iconPosition;
                /**
                 * colors starts as an empty object, so a button sent without colors still has a
                 * Colors whose fields are null.
                 */
                public Colors colors = new Colors();

                public static class Colors {
                    public String background;
                    public String stroke;
                    public String text;
                }
            }
        }

        public static class TopContent {
            public BannerCarousel.BannerData banner;
            public TopMenu.MenuGrid menu;
            public String backgroundColor;
        }

        /**
         * Two rows in the content card, from the headline's "items" array (rows as in TopMenu).
         */
        public static class Headline extends PriceRowsBinder.RowGroup {
            public static class Parser {
                public static Headline fromJson(JSONObject json) throws JSONException {
                    Headline headline = new Headline();
                    // This uses the key "items", not "summary". A missing key gives two empty
                    // rows, and a non-array value throws.
                    JSONArray rows = json.has("items") ? json.getJSONArray("items") : new JSONArray();
                    // This shares TopMenu.readRow, so headline rows take the same keys and ""
                    // defaults as summary rows. It only compiles because both classes are in the
                    // header package.
                    TopMenu.readRow(rows.optJSONObject(0), headline.first);
                    TopMenu.readRow(rows.optJSONObject(1), headline.second);
                    return headline;
                }
            }
        }
    }
}
