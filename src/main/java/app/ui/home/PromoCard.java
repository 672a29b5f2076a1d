/*
 * Binds a promo card's views inside PromoData.root: an optional image loaded with Picasso, a
 * title, an optional subtitle, and one of two footer layouts. With no buttons, a single button
 * described by card.footer is shown if it has text. Otherwise the footer row shows the first promo
 * button, and when there are two or more, a second row shows the second. Every color starts from a
 * resource or white default and is replaced by the data's color strings only when the data store
 * does not force default colors. Clicks open links through the data store's openUrl.
 */
package app.ui.home;

import com.w38s.R;
import app.action.ActionData;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.home.HomeSectionBuilder;

public class PromoCard {

    private final HomeSectionBuilder context;
    private final PromoData card;

    public PromoCard(HomeSectionBuilder context, PromoData carousel) {
        this.context = context;
        this.card = carousel;
    }

    /**
     * Bound only in the promo-button branch, where buttons has at least one item.
     */
    private void openFirstLink(View view) {
        context.dataStore.openUrl(card.buttons.get(0).link);
    }

    /**
     * Bound only when buttons has at least two items.
     */
    private void openSecondLink(View view) {
        context.dataStore.openUrl(card.buttons.get(1).link);
    }

    /**
     * Bound only when the footer has a non-empty link.
     */
    private void openFooterLink(View view) {
        context.dataStore.openUrl(card.footer.link);
    }

    public void bind() {

        // image
        ImageView image = card.root.findViewById(R.id.image);
        // imageUrl must be non-null. The image stays in its previous visibility until the load
        // finishes, then it is shown on success or hidden on failure. Picasso holds a Target only
        // weakly, so each one below is kept by its view's tag until the load ends.
        if (!card.imageUrl.isEmpty()) {
            Target imageTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    image.setImageDrawable(new BitmapDrawable(context.activity.getResources(), bitmap));
                    image.setVisibility(View.VISIBLE);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    image.setVisibility(View.GONE);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            image.setTag(imageTarget);
            Picasso.get().load(context.dataStore.resolveUrl(card.imageUrl)).into(imageTarget);
        } else image.setVisibility(View.GONE);

        // title
        TextView title = card.root.findViewById(R.id.title), subtitle = card.root.findViewById(R.id.subtitle);
        // titleStyle.text is set as is; unlike the subtitle, the title view is never hidden.
        title.setText(card.titleStyle.text);

        // subtitle
        if (!card.subtitleStyle.text.isEmpty()) {
            // The subtitle is hidden when its text is empty, so subtitleStyle.text must be
            // non-null.
            subtitle.setText(card.subtitleStyle.text);
            subtitle.setVisibility(View.VISIBLE);
        } else subtitle.setVisibility(View.GONE);

        // footer components
        LinearLayout footer = card.root.findViewById(R.id.footer);
        MaterialButton button = card.root.findViewById(R.id.button_single);
        // Both footer layouts start hidden on every bind, so a rebind with different data never
        // leaves the other layout showing.
        footer.setVisibility(View.GONE);
        button.setVisibility(View.GONE);

        // footer
        if (card.buttons == null || card.buttons.isEmpty()) {
            // Nothing in the footer is shown when there are no buttons and the footer is null or
            // has empty text.
            if (card.footer != null && !card.footer.text.isEmpty()) {
                button.setText(card.footer.text);

                // icon
                if (!card.footer.iconUrl.isEmpty()) {
                    // Kept by the button's tag for the same reason as the image target. The cart
                    // drawable shows while loading, and the icon is cleared if the load fails.
                    Target iconTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            button.setIcon(new BitmapDrawable(context.activity.getResources(), bitmap));
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            button.setIcon(null);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            button.setIcon(ContextCompat.getDrawable(context.activity, R.drawable.ic_shopping_cart));
                        }
                    };
                    button.setTag(iconTarget);
                    Picasso.get().load(context.dataStore.resolveUrl(card.footer.iconUrl)).into(iconTarget);
                } else button.setIcon(null);
                // Any iconPosition other than "end" places the icon before the text.
                button.setIconGravity(card.footer.iconPosition.equals("end") ? MaterialButton.ICON_GRAVITY_TEXT_END : MaterialButton.ICON_GRAVITY_TEXT_START);

                // link
                if (!card.footer.link.isEmpty()) button.setOnClickListener(this::openFooterLink);
                else button.setOnClickListener(null);

                // colors
                button.setStrokeColor(ColorStateList.valueOf(Color.WHITE));
                // White text and stroke with the accent_2 tint are the defaults. They are set on
                // every bind so that a rebind without custom colors does not keep old ones.
                button.setTextColor(Color.WHITE);
                button.setBackgroundTintList(ColorStateList.valueOf(context.activity.getResources().getColor(R.color.accent_2)));
                // Overrides need footer.colors to be non-null, and each of its three strings is
                // applied only when non-empty.
                if (!context.dataStore.useDefaultColors() && card.footer.colors != null) {
                    if (!card.footer.colors.strokeColor.isEmpty()) button.setStrokeColor(ColorStateList.valueOf(Color.parseColor(card.footer.colors.strokeColor)));
                    if (!card.footer.colors.textColor.isEmpty()) button.setTextColor(Color.parseColor(card.footer.colors.textColor));
                    if (!card.footer.colors.backgroundTint.isEmpty()) button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(card.footer.colors.backgroundTint)));
                }

                button.setVisibility(View.VISIBLE);
            }

        } else {
            // This branch runs when buttons has one or more items, and the first item always fills
            // the promo_1 button.
            MaterialButton singleButton = card.root.findViewById(R.id.promo_1);
            ImageView promoBadge = card.root.findViewById(R.id.promo_1_badge);

            // The cart drawable is both the placeholder and the fallback on failure, so the button
            // shows an icon in every state of the load.
            Target firstTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    singleButton.setIcon(new BitmapDrawable(context.activity.getResources(), bitmap));
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    singleButton.setIcon(ContextCompat.getDrawable(context.activity, R.drawable.ic_shopping_cart));
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    singleButton.setIcon(ContextCompat.getDrawable(context.activity, R.drawable.ic_shopping_cart));
                }
            };
            singleButton.setTag(firstTarget);
            Picasso.get().load(context.dataStore.resolveUrl(card.buttons.get(0).iconUrl)).into(firstTarget);

            if (!card.buttons.get(0).link.isEmpty()) singleButton.setOnClickListener(this::openFirstLink);
            else singleButton.setOnClickListener(null);

            // showBadge decides the badge for each button on its own.
            promoBadge.setVisibility(card.buttons.get(0).showBadge ? View.VISIBLE : View.GONE);

            // Defaults are set before the overrides, so a rebind with empty tint strings returns
            // to the accent_0 tint and the fixed badge color.
            singleButton.setBackgroundTintList(ColorStateList.valueOf(context.activity.getResources().getColor(R.color.accent_0)));
            promoBadge.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ff0000")));

            if (!context.dataStore.useDefaultColors()) {
                if (!card.buttons.get(0).backgroundTint.isEmpty()) singleButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(card.buttons.get(0).backgroundTint)));
                if (!card.buttons.get(0).badgeTint.isEmpty()) promoBadge.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(card.buttons.get(0).badgeTint)));
            }

            RelativeLayout buttonsRow = card.root.findViewById(R.id.second_row);
            // Only the first two buttons are shown; any further items in the list are never read.
            if (card.buttons.size() > 1) {
                MaterialButton secondButton = card.root.findViewById(R.id.promo_2);
                ImageView promoBadge2 = card.root.findViewById(R.id.promo_2_badge);

                Target secondTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        secondButton.setIcon(new BitmapDrawable(context.activity.getResources(), bitmap));
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        secondButton.setIcon(ContextCompat.getDrawable(context.activity, R.drawable.ic_shopping_cart));
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        secondButton.setIcon(ContextCompat.getDrawable(context.activity, R.drawable.ic_shopping_cart));
                    }
                };
                secondButton.setTag(secondTarget);
                Picasso.get().load(context.dataStore.resolveUrl(card.buttons.get(1).iconUrl)).into(secondTarget);

                if (!card.buttons.get(1).link.isEmpty()) secondButton.setOnClickListener(this::openSecondLink);
                else secondButton.setOnClickListener(null);

                promoBadge2.setVisibility(card.buttons.get(1).showBadge ? View.VISIBLE : View.GONE);

                secondButton.setBackgroundTintList(ColorStateList.valueOf(context.activity.getResources().getColor(R.color.accent_0)));
                // These are the same defaults as the first button, so both rows match unless
                // custom tints are given.
                promoBadge2.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ff0000")));

                if (!context.dataStore.useDefaultColors()) {
                    if (!card.buttons.get(1).backgroundTint.isEmpty()) secondButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(card.buttons.get(1).backgroundTint)));
                    if (!card.buttons.get(1).badgeTint.isEmpty()) promoBadge2.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(card.buttons.get(1).badgeTint)));
                }


                // The second row is visible only when a second button exists.
                buttonsRow.setVisibility(View.VISIBLE);
            } else buttonsRow.setVisibility(View.GONE);

            // The footer row is shown whenever there is at least one button, even one with an
            // empty link.
            footer.setVisibility(View.VISIBLE);

        }

        // colors
        card.root.setBackgroundColor(context.activity.getResources().getColor(R.color.accent_2));
        // The root background starts as accent_2, and the title and subtitle start as white. Each
        // is replaced below only when default colors are not forced and its string is non-empty.
        // Each string must be non-null and accepted by Color.parseColor.
        title.setTextColor(Color.WHITE);
        subtitle.setTextColor(Color.WHITE);

        if (!context.dataStore.useDefaultColors()) {
            if (!card.backgroundColor.isEmpty()) card.root.setBackgroundColor(Color.parseColor(card.backgroundColor));

            if (!card.titleStyle.color.isEmpty()) title.setTextColor(Color.parseColor(card.titleStyle.color));

            if (!card.subtitleStyle.color.isEmpty()) subtitle.setTextColor(Color.parseColor(card.subtitleStyle.color));
        }
    }

    /**
     * Holds what bind reads. root must be set to the inflated card before bind. The String fields
     * are used without null checks; only footer, footer.colors and buttons are tested for null.
     */
    public static class PromoData {
        public RelativeLayout root;

        public String backgroundColor;
        public String imageUrl;
        public TextStyle subtitleStyle = new TextStyle();
        public TextStyle titleStyle = new TextStyle();
        /**
         * Only indices 0 and 1 are read, by bind and by the two click handlers.
         */
        public ArrayList<ButtonData> buttons = new ArrayList<>();
        public ActionData.Button footer = new ActionData.Button();

        public static class TextStyle {
            public String text;
            public String color;
        }

        /**
         * One promo button: iconUrl and link drive the icon and the click, and showBadge controls
         * the badge. The two tint strings apply only when they are non-empty and default colors
         * are not forced.
         */
        public static class ButtonData {
            public String iconUrl;
            public String link;
            public boolean showBadge;
            public String backgroundTint;
            public String badgeTint;
        }

    }
}
