// A small working replacement for androidx.viewbinding:viewbinding, which no registry here serves; the image cropper's generated bindings implement it.
package androidx.viewbinding;

import android.view.View;

/** A class that holds the views of one inflated layout. */
public interface ViewBinding {

    /** The outermost view of the layout. */
    View getRoot();
}
