/*
 * Shows a list of items as a four-column grid inside a bottom sheet, created through Builder. The
 * constructor inflates the layout, hides the title when it is empty and attaches a GridAdapter.
 * The item listener is attached only when the sheet is shown, in onShown. onShown also sets the
 * peek height to the content's measured height. A tap on an item is handled by GridItemCallback,
 * which closes the sheet and dispatches the item.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.R;

import java.util.ArrayList;

import app.home.GridAdapter;

public class GridBottomSheetDialog extends BottomSheetDialog {
    private GridBottomSheetDialog(Builder builder) {
        super(builder.activity);

        final View view = View.inflate(builder.activity, R.layout.layout_grid_list, null);

        // An empty title hides the header view. A null title would throw here.
        if (!builder.title.isEmpty()) {
            TextView titleTextView = view.findViewById(R.id.txtTitle);
            titleTextView.setText(builder.title);
        } else {
            (view.findViewById(R.id.txtTitle)).setVisibility(View.GONE);
        }

        RecyclerView recyclerView = view.findViewById(R.id.listGrid);

        // The multiSelect flag given to the adapter is the same one GridItemCallback later passes
        // to the dispatcher.
        final GridAdapter adapter = new GridAdapter(builder.items, 0, builder.multiSelect, false);
        // A span count of 4 lays the items out in rows of four.
        GridLayoutManager layoutManager = new GridLayoutManager(builder.activity, 4);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        super.setContentView(view);
        // view.getHeight() stays zero until the view has been laid out, so the height-dependent
        // setup waits for the show event.
        super.setOnShowListener(dialogInterface -> onShown(view, adapter, builder, dialogInterface));
    }

    private void onShown(View view, GridAdapter adapter, Builder builder, DialogInterface dialogInterface) {
        BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
        // This is the Material library's sheet container id. The null check skips the peek setting
        // if the container is absent.
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

        if (bottomSheet != null) {
            // A peek height equal to the full content height opens the sheet showing all of its
            // content.
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }

        adapter.setItemListener(new GridItemCallback(this, d, builder, adapter));
    }        

    @Override
    public void show() {
        super.show();
    }       

    /**
     * Collects the constructor inputs. activity and multiSelect are package-visible because
     * GridItemCallback reads them from here.
     */
    public static class Builder {
        private final String title;
        private final ArrayList items;
        final boolean multiSelect;
        final Activity activity;

        public Builder(Activity activity, String title, ArrayList items, boolean multiselect) { 
            this.activity = activity;
            this.title = title;
            this.items = items;
            this.multiSelect = multiselect;
        }

        /**
         * Each call creates a new dialog from the same inputs.
         */
        public GridBottomSheetDialog build() { 
            return new GridBottomSheetDialog(this); 
        }
    }
}
