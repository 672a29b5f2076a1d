package app.fragment;

import com.w38s.R;
import app.data.AppPrefs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ImageFragment extends Fragment {
    private final Context context;
    private final AppPrefs api;
    private final String scaleType;
    private final ImageGroup.ImageItem item;

    /**
     * The context is held so Glide and AppPrefs can use it without the fragment being attached.
     */
    public ImageFragment(Context context, String scaleType, ImageGroup.ImageItem item) {
        this.context = context;
        this.api = AppPrefs.getInstance(context);
        this.scaleType = scaleType;
        this.item = item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((ImageView)view).setScaleType(
                (scaleType != null && !scaleType.isEmpty()) ?
                        switch (scaleType) {
                            case "center" -> ImageView.ScaleType.CENTER;
                            case "centerInside" -> ImageView.ScaleType.CENTER_INSIDE;
                            case "fitCenter" -> ImageView.ScaleType.FIT_CENTER;
                            case "fitEnd" -> ImageView.ScaleType.FIT_END;
                            case "fitStart" -> ImageView.ScaleType.FIT_START;
                            case "fitXY" -> ImageView.ScaleType.FIT_XY;
                            case "matrix" -> ImageView.ScaleType.MATRIX;
                            default -> ImageView.ScaleType.CENTER_CROP;
                        } : ImageView.ScaleType.CENTER_CROP
        );
        // The root view of fragment_image is cast directly to ImageView.
        Glide.with(context)
                .load(api.resolveUrl(item.imagePath))
                .into((ImageView)view);
        // A click handler is added only when a link exists; a null link would throw here.
        if (!item.link.isEmpty()) view.setOnClickListener(this::onImageClick);
    }

    private void onImageClick(View view) {
        api.openUrl(item.link);
    }

    /**
     * Holds a title and its list of images; each item is an image path plus an optional link.
     */
    public static abstract class ImageGroup {
        public String title;
        /**
         * Starts as an empty list, so it is never null on creation.
         */
        public ArrayList<ImageItem> images = new ArrayList<>();
        public static class ImageItem {
            public String imagePath;
            public String link;
        }
    }
}
