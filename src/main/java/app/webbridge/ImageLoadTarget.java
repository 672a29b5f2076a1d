/*
 * Glide target that hands a loaded image to a SubsamplingScaleImageView. When the load finishes,
 * the drawable is unwrapped to its Bitmap and set as the view's image. Clearing the load leaves
 * the view showing what it already has.
 */
package app.webbridge;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/** Load target that puts the loaded drawable into a SubsamplingScaleImageView. */
class ImageLoadTarget extends CustomTarget {

    final WebAppBridge bridge;
    final SubsamplingScaleImageView view;

    ImageLoadTarget(WebAppBridge bridge, SubsamplingScaleImageView view) {
        this.bridge = bridge;
        this.view = view;
    }

    @Override
    public void onResourceReady(Object resource, Transition transition) {
        this.setPreviewImage((Drawable) resource, transition);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {

    }

    public void setPreviewImage(Drawable resource, Transition transition) {
        // The cast needs a BitmapDrawable; any other Drawable type throws ClassCastException here.
        // The transition argument is not used, so the image appears at once.
        view.setImage(ImageSource.bitmap(((BitmapDrawable) resource).getBitmap()));
    }
}
