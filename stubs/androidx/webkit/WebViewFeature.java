// A small working replacement for androidx.webkit's WebViewFeature (androidx.webkit), which no registry here serves.
package androidx.webkit;

import android.os.Build;

/** Tells which WebView features the framework WebSettings of this device supports. */
public final class WebViewFeature {

    private WebViewFeature() {
    }

    /** "FORCE_DARK" from API 29, "ALGORITHMIC_DARKENING" from API 33; anything else is unsupported. */
    public static boolean isFeatureSupported(String feature) {
        switch (feature) {
            case "FORCE_DARK":
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            case "ALGORITHMIC_DARKENING":
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
            default:
                return false;
        }
    }
}
