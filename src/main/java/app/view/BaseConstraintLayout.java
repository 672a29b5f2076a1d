/*
 * Abstract ConstraintLayout subclass that also implements NestedScrollingParent3; its constructor
 * passes null as both context and attributes.
 */
package app.view;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.NestedScrollingParent3;

public abstract class BaseConstraintLayout extends ConstraintLayout implements NestedScrollingParent3 {
    public static boolean initialized;

    protected BaseConstraintLayout() {
        super(null, null);
    }
}
