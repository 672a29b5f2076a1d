package app.webbridge;

import D0.c_2;
import E0.b_2;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/** Load target that puts the loaded drawable into a SubsamplingScaleImageView. */
class ImageLoadTarget extends c_2 {

    final WebAppBridge bridge;
    final SubsamplingScaleImageView view;

    /**
     * Holds the view that receives the decoded image once loading finishes.
     */
    ImageLoadTarget(WebAppBridge bridge, SubsamplingScaleImageView view) {
        this.bridge = bridge;
        this.view = view;
    }

    @Override
    public void e(Object resource, b_2 transition) {
        this.setPreviewImage((Drawable) resource, transition);
    }

    @Override
    public void j(Drawable placeholder) {

    }

    public void setPreviewImage(Drawable resource, b_2 transition) {
        // Assumes the drawable is a BitmapDrawable; any other kind throws ClassCastException.
        view.setImage(ImageSource.bitmap(((BitmapDrawable) resource).getBitmap()));
    }
}
