/*
 * Reacts to a tap in the grid by closing the bottom sheet and passing the activity, the
 * multi-select flag and the tapped item to ItemDispatcher. Deselection does nothing.
 */
package app.dialog;

import app.webbridge.ItemDispatcher;

import app.home.GridAdapter;

import com.google.android.material.bottomsheet.BottomSheetDialog;

class GridItemCallback implements GridAdapter.ItemListener {
        final GridBottomSheetDialog owner;
        final BottomSheetDialog sheet;
        final GridBottomSheetDialog.Builder builder;
        final GridAdapter adapter;

        GridItemCallback(GridBottomSheetDialog owner, BottomSheetDialog sheet, GridBottomSheetDialog.Builder builder, GridAdapter adapter) {
            this.owner = owner;
            this.sheet = sheet;
            this.builder = builder;
            this.adapter = adapter;
        }

        @Override
        public void onItemSelected(int pos) {
            // The sheet is closed before dispatching. The item is then looked up in the adapter by
            // its position.
            sheet.dismiss();

            ItemDispatcher.dispatch(
                builder.activity,
                builder.multiSelect,
                adapter.getItem(pos)
            );
        }

        @Override
        public void onItemDeselected(int pos) { }
    }
