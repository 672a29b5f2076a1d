package app.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import com.w38s.BalanceActivity;
import com.w38s.HomeActivity;
import com.w38s.InfoActivity;
import com.w38s.R;

import app.data.AppPrefs;

/**
 * Handles a tap on an item of the shared bottom menu (bound as android:onClick="menuClickListener"
 * and called from each screen's menuClickListener).
 */
public class MenuDispatcher {
    /** The bottom menu's native items, left to right, with the screen each one opens. */
    private static final int[] ITEM_IDS = {R.id.home, R.id.action_home, R.id.menu_account};
    /**
     * SCREENS[i] is the screen for ITEM_IDS[i]; both arrays must keep the same length and order.
     * That index order also sets the slide direction.
     */
    private static final Class<?>[] SCREENS = {HomeActivity.class, InfoActivity.class, BalanceActivity.class};

    /**
     * An item that the server's custom menu gave a link opens that link. A native item opens its
     * screen, with the "animation" extra saying which way the new screen slides in; the screen
     * already showing is not opened again. Every screen but Home is replaced by the next one, so
     * Back returns to Home.
     */
    public static void dispatch(Activity activity, MenuItem item) {
        Intent link = item.getIntent();
        // A link from the server's menu wins over the item's native screen.
        if (link != null && link.getData() != null) {
            AppPrefs.getInstance(activity).openUrl(link.getData().toString());
            return;
        }

        int target = -1, current = -1;
        for (int i = 0; i < ITEM_IDS.length; i++) {
            if (ITEM_IDS[i] == item.getItemId()) target = i;
            // On a screen not in this list, current stays -1, so every target slides in from the
            // right.
            if (SCREENS[i].isInstance(activity)) current = i;
        }
        if (target < 0 || target == current) return;

        Intent intent = new Intent(activity, SCREENS[target]);
        intent.putExtra("animation", target > current ? "right" : "left");
        if (SCREENS[target] == HomeActivity.class) {
            // Reuses the Home already in the stack and closes everything above it, instead of
            // stacking a second Home.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        activity.startActivity(intent);
        if (!(activity instanceof HomeActivity)) {
            // Finishing here keeps the stack at Home plus at most one screen.
            activity.finish();
        }
        // Turns off the system transition for this switch; it has to follow startActivity and
        // finish.
        activity.overridePendingTransition(0, 0);
    }
}
