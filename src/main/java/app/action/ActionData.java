package app.action;

/**
 * Data of an action button given by the server. Every string is non-null ("" when unset).
 */
public class ActionData {
    /**
     * One server-defined button; its strings are "" when unset, so they can be compared without
     * null checks.
     */
    public static class Button {
        public String text = "";
        public String iconUrl = "";
        /** "end" puts the icon after the text; anything else before it. */
        public String iconPosition = "";
        public String link = "";
        /** Null for the app's own colours. */
        public Colors colors;
    }

    /**
     * Colours given by the server as text; each string is "" when unset.
     */
    public static class Colors {
        public String strokeColor = "";
        public String textColor = "";
        public String backgroundTint = "";
    }
}
