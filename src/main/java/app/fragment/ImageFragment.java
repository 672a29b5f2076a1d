/*
 * Displays one image from an ImageItem with a named scale type, loads it with Glide from the URL
 * that AppPrefs resolves, and opens the item's link through AppPrefs when tapped. The values
 * travel in the fragment arguments and are read back in onAttach, which runs before onViewCreated
 * uses them. The nested ImageGroup holds a titled list of such items.
 */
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
    private Context context;
    private AppPrefs api;
    private String scaleType;
    private ImageGroup.ImageItem item;

    /**
     * Used when the system recreates the fragment; onAttach then reads the scale type and item
     * from the restored arguments.
     */
    public ImageFragment() {
    }

    /**
     * The scale type and item go into the arguments, so a fragment that the system recreates
     * shows the same image; the context and AppPrefs are taken from the host on attach.
     */
    public ImageFragment(Context context, String scaleType, ImageGroup.ImageItem item) {
        Bundle arguments = new Bundle();
        arguments.putString("scale_type", scaleType);
        arguments.putSerializable("item", item);
        setArguments(arguments);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.api = AppPrefs.getInstance(context);
        // requireArguments throws IllegalStateException when no arguments were set.
        this.scaleType = requireArguments().getString("scale_type");
        this.item = (ImageGroup.ImageItem) requireArguments().getSerializable("item");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }

    /**
     * The root view is cast to ImageView, so fragment_image needs an ImageView as its root. A null
     * or empty name skips the switch, and any unknown name hits the default; both give
     * CENTER_CROP. "fitXY" maps to FIT_XY, while "fit" gives CENTER_CROP.
     */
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
        // Uses the context saved in onAttach.
        Glide.with(context)
                .load(api.resolveUrl(item.imagePath))
                .into((ImageView)view);
        // A click handler is added only when a link exists (neither null nor empty).
        if (item.link != null && !item.link.isEmpty()) view.setOnClickListener(this::onImageClick);
    }

    private void onImageClick(View view) {
        api.openUrl(item.link);
    }

    /**
     * An abstract holder for a title and an ordered list of items. ImageItem is Serializable so
     * that an item can be stored in the fragment's argument Bundle.
     */
    public static abstract class ImageGroup {
        public String title;
        public ArrayList<ImageItem> images = new ArrayList<>();
        public static class ImageItem implements java.io.Serializable {
            public String imagePath;
            public String link;
        }
    }
}
