package app.bridge;

import C1.i_2;

/**
 * The offline flag chooses which view createView returns.
 */
public interface ViewProvider {
    i_2 createView(boolean offline);
    i_2 createLoadingView();
}
