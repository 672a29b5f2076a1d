// A small working replacement for androidx.webkit's WebSettingsCompat (androidx.webkit), which no registry here serves.
package androidx.webkit;

import android.os.Build;
import android.webkit.WebSettings;

/** Dark-mode settings of a WebView, applied through the framework WebSettings where the API level has them. */
public final class WebSettingsCompat {

    private WebSettingsCompat() {
    }

    /** WebSettings.FORCE_DARK_OFF / _AUTO / _ON; the framework honours it on API 29 to 32. */
    @SuppressWarnings("deprecation")
    public static void setForceDark(WebSettings settings, int forceDarkMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            settings.setForceDark(forceDarkMode);
        }
    }

    /** Lets the WebView darken pages algorithmically under a dark theme (API 33 and above). */
    public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settings.setAlgorithmicDarkeningAllowed(allow);
        }
    }
}
