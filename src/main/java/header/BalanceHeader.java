package header;

import app.ui.home.ListHolder;

/**
 * The plain home header, used when the server sends no top menu: the balance and the number of
 * unread notifications. ListHolder draws it.
 */
public class BalanceHeader {

    /**
     * These are plain fields with no defaults: balanceText stays null and notificationCount zero
     * until the caller sets them.
     */
    public static class Data extends ListHolder.ListModel {
        /** The home page has a background image, so the header stays transparent. */
        public boolean hasBackground;
        public String balanceText;
        public int notificationCount;
    }
}
