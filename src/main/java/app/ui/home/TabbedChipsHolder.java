/*
 * Builds a tabbed section whose tabs are chips. bind makes one styled chip per entry of
 * model.tabs, adds each to the TabLayout, then renders the first tab's "contents" into
 * chipContainer. Tapping a different chip re-renders the container through a fresh child
 * HomeSectionBuilder and plays a slide animation chosen by direction. It also gives the new chip
 * selected colors and resets the old one. selectedIndex ties these steps together, and colors come
 * from model.colors, falling back to app color resources.
 */
package app.ui.home;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.home.HomeSectionBuilder;

import app.dialog.ProductDialog;

public class TabbedChipsHolder {
    public final HomeSectionBuilder host;
    public final TabsModel model;
    public final View root;
    private final TabLayout tabLayout;
    /**
     * Starts at 0 to match the tab bind renders first. Only onChipSelected changes it, and only
     * after showTabContents returns without throwing.
     */
    int selectedIndex = 0;
    private final LinearLayout chipContainer;

    public TabbedChipsHolder(HomeSectionBuilder host, TabsModel model) {
        this.host = host;
        this.model = model;

        this.root = View.inflate(host.activity, 2131493017, null);

        tabLayout = root.findViewById(2131297111);
        chipContainer = root.findViewById(2131296894);
    }

    /**
     * Converts DP to device pixels
     */
    private int dpToPx(int dp) {
        // Uses the system display density and truncates toward zero. For example, 8 dp at density
        // 2.75 gives 22 px, and 3 dp at 1.5 gives 4.5, cut to 4.
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    private HomeSectionBuilder createChildHost(LinearLayout child_container, ProductDialog.Callback callback) {
        // Clearing first makes the new tab's sections replace the old ones rather than pile up
        // below them.
        child_container.removeAllViews();

        HomeSectionBuilder childHost = new HomeSectionBuilder(host.activity, child_container, callback);
        // The child gets the activity, this container and the given dialog callback, then the
        // parent's own callback.
        childHost.setCallback(host.callback);
        return childHost;
    }

    private void onChipSelected(Chip chip, JSONObject tab, View v) {
        // get the selected chip index
        final int index = (int) chip.getTag();

        // Tapping the already selected chip does nothing, so its contents are not rebuilt. If the
        // tab lacks "contents", the JSONException leaves selectedIndex unchanged.
        if (selectedIndex != index) {
            try {
                showTabContents(tab.getJSONArray("contents"), model.colors, selectedIndex, index);
                selectedIndex = index;
            }
            catch (JSONException ignored) { }
        }
    }

    /**
     * Background, text and stroke each use their spec's colorValue only when both of that spec's
     * strings are non-empty; otherwise they use a color resource. So background "#FF0000" with an
     * empty altColorValue still gets the default.
     */
    private void applyNormalChipColors(Chip chip, TabsModel.ChipColors colors) {
        // chip background color
        int chip_bg_color;
        // Only the spec itself is checked for null; its strings start empty, so an unset one
        // means the default color.
        if (colors == null || colors.background == null || colors.background.colorValue.isEmpty() || colors.background.altColorValue.isEmpty()) {
            chip_bg_color = host.activity.getResources().getColor(2131099712);
        }
        else {
            chip_bg_color = Color.parseColor(colors.background.colorValue);
        }
        chip.setChipBackgroundColor(ColorStateList.valueOf(chip_bg_color));

        //text color
        int text_color;
        if (colors == null || colors.text == null || colors.text.colorValue.isEmpty() || colors.text.altColorValue.isEmpty()) {
            text_color = host.activity.getResources().getColor(2131099714);
        }
        else {
            text_color = Color.parseColor(colors.text.colorValue);
        }
        chip.setTextColor(text_color);

        // stroke color
        int stroke_color;
        if (colors == null || colors.stroke == null || colors.stroke.colorValue.isEmpty() || colors.stroke.altColorValue.isEmpty()) {
            stroke_color = host.activity.getResources().getColor(2131100443);
        }
        else {
            stroke_color = Color.parseColor(colors.stroke.colorValue);
        }
        chip.setChipStrokeColor(ColorStateList.valueOf(stroke_color));
    }

    /**
     * Follows the same rule as applyNormalChipColors but reads altColorValue. The resource used as
     * the normal text fallback also serves here as the selected background and stroke fallback.
     */
    private void applySelectedChipColors(Chip chip, TabsModel.ChipColors colors) {
        // chip background color
        int chip_bg_color;
        if (colors == null || colors.background == null || colors.background.colorValue.isEmpty() || colors.background.altColorValue.isEmpty()) {
            chip_bg_color = host.activity.getResources().getColor(2131099714);
        }
        else {
            chip_bg_color = Color.parseColor(colors.background.altColorValue);
        }
        chip.setChipBackgroundColor(ColorStateList.valueOf(chip_bg_color));

        //text color
        int text_color;
        if (colors == null || colors.text == null || colors.text.colorValue.isEmpty() || colors.text.altColorValue.isEmpty()) {
            text_color = host.activity.getResources().getColor(2131100487);
        }
        else {
            text_color = Color.parseColor(colors.text.altColorValue);
        }
        chip.setTextColor(text_color);

        // stroke color
        int stroke_color;
        if (colors == null || colors.stroke == null || colors.stroke.colorValue.isEmpty() || colors.stroke.altColorValue.isEmpty()) {
            stroke_color = host.activity.getResources().getColor(2131099714);
        }
        else {
            stroke_color = Color.parseColor(colors.stroke.altColorValue);
        }
        chip.setChipStrokeColor(ColorStateList.valueOf(stroke_color));
    }

    /**
     * Highlights the chip at afterIndex and rebuilds chipContainer from contents. Only when the
     * index changed does it also animate and reset the chip at beforeIndex. An index with no tab
     * returns before anything renders.
     */
    private void showTabContents(JSONArray contents, TabsModel.ChipColors colors, int beforeIndex, int afterIndex) throws JSONException {
        final TabLayout.Tab tab = tabLayout.getTabAt(afterIndex);
        if (tab == null) return;

        // apply selection colors
        Chip chip = (Chip) tab.getCustomView();
        if (chip != null) {
            applySelectedChipColors(chip, colors);
        }

        // render the children sections
        HomeSectionBuilder childHost = createChildHost(chipContainer, host.host);
        childHost.addSections(contents);

        if (beforeIndex != afterIndex) {
            int animationType;
            // Moving to a higher index, say 0 to 2, loads one animation resource, and moving lower
            // loads the other. The 300 ms duration replaces whatever duration the resource sets.
            if (beforeIndex < afterIndex) {
                animationType = 2130772019;
            }
            else {
                animationType = 2130772021;
            }

            Animation outAnimation = AnimationUtils.loadAnimation(host.activity, animationType);
            outAnimation.setDuration(300);
            // The animation starts after the new sections were added, so it plays on the new
            // content.
            chipContainer.startAnimation(outAnimation);

            // reset the colors of the previously selected tab
            final TabLayout.Tab tab_before = tabLayout.getTabAt(beforeIndex);
            // The old chip is reset after the new one is highlighted. On bind's initial 0-to-0
            // call this step is skipped, so the first chip keeps its selected colors.
            if (tab_before != null) {
                chip = (Chip) tab_before.getCustomView();
                if (chip != null) applyNormalChipColors(chip, colors);
            }
        }
    }

    public TabbedChipsHolder bind() {
        TabLayout.Tab tab;
        try {
            for (int i = 0; i < model.tabs.length(); i++) {
                JSONObject tabView = model.tabs.getJSONObject(i);

                tab = tabLayout.newTab();

                Chip chip = (Chip) View.inflate(host.activity, 2131493203, null);
                // The tag carries the position that onChipSelected reads back. The listener
                // captures this chip and this tab's JSON object, so each chip renders its own tab.
                chip.setTag(i);
                chip.setText(tabView.getString("title"));
                // Every chip starts with normal colors; the showTabContents call at the end of
                // bind switches the first chip to selected colors.
                applyNormalChipColors(chip, model.colors);

                tab.setCustomView(chip);

                chip.setOnClickListener(v -> onChipSelected(chip, tabView, v));

                tabLayout.addTab(tab);
            }

            // post-apply margins to tabs
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                // Reads tab views from the TabLayout's first child, in tab order. Each one gets 8
                // dp left and right margins, and requestLayout makes the change take effect.
                View tabView = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
                p.setMargins(dpToPx(8), 0, dpToPx(8), 0);
                tabView.requestLayout();
            }

            // show the first tab's contents; with no tabs this throws and is ignored
            showTabContents(model.tabs.getJSONObject(0).getJSONArray("contents"), model.colors, 0, 0);
        } catch (JSONException e) {
        }

        return this;
    }

    public static class TabsModel {
        /**
         * Each element is a JSON object read for a "title" string and a "contents" array, which is
         * passed to addSections.
         */
        public JSONArray tabs;
        /**
         * Starts with empty specs, so colors left unset fall back to the resource defaults.
         */
        public ChipColors colors = new ChipColors();

        public static class ChipColors {
            public ColorSpec background = new ColorSpec();
            public ColorSpec stroke = new ColorSpec();
            public ColorSpec text = new ColorSpec();

            // both values must be non-empty, otherwise the default colors are used
            public static class ColorSpec {
                public String colorValue = ""; // color of an unselected chip
                public String altColorValue = ""; // color of the selected chip
            }
        }
    }
}
