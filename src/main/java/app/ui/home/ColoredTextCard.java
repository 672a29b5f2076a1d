/*
 * Builds a card showing one line of HTML text styled from a ColoredTextModel. The constructor only
 * inflates the layout and finds its views; bind fills them. The model's background and text colors
 * are applied only outside the dark theme. In the dark theme the layout's own colors stay.
 */
package app.ui.home;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import app.home.HomeSectionBuilder;

public class ColoredTextCard {
    public final HomeSectionBuilder host;
    public final ColoredTextModel model;
    public final View root;
    private final MaterialCardView card;
    private final TextView label;

    public ColoredTextCard(HomeSectionBuilder host, ColoredTextModel model) {
        this.host = host;
        this.model = model;

        this.root = View.inflate(host.activity, 2131493016, null);
        this.card = root.findViewById(2131296753);
        this.label = root.findViewById(2131297128);
    }

    public ColoredTextCard bind() {
        if (!host.dataStore.isDarkTheme()) {
            if (model.backgroundColor != null && !model.backgroundColor.isEmpty()) {
                // "transparent" is matched exactly and case-sensitively, and it clears both the
                // view background and the card color. Any other value goes to Color.parseColor,
                // which throws IllegalArgumentException for a string it cannot parse.
                if (model.backgroundColor.equals("transparent")) {
                    card.setBackgroundColor(Color.TRANSPARENT);
                    card.setCardBackgroundColor(Color.TRANSPARENT);
                }
                else {
                    card.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(model.backgroundColor)));
                }
            }

            if (model.textColor != null && !model.textColor.isEmpty()) {
                label.setTextColor(Color.parseColor(model.textColor));
            }
        }

        // On API 24 and later the two-argument fromHtml is used with legacy mode; older versions
        // use the single-argument form.
        label.setText(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(model.text, Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(model.text)
        );

        label.setSelected(true);
        label.setSingleLine();

        return this;
    }

    public static class ColoredTextModel {
        public String text;
        public String backgroundColor; // a color string, or "transparent"
        public String textColor;
    }
}
