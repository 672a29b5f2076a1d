/*
 * Produces views wrapped as IObjectWrapper: content chosen by an offline flag, or a loading view.
 */
package app.bridge;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface ViewProvider {
    IObjectWrapper createView(boolean offline);
    IObjectWrapper createLoadingView();
}
