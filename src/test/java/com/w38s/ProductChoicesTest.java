/*
 * Opens the product choice screen the way a home card's "show all" does, with a title and a list
 * of product ids, then follows one path through it: search and clear, sort, the layout toggle, and
 * a pick whose order form, once sent, finishes the screen and starts a transaction's details.
 * name() lays the list out before reading a row, since row views exist only after layout. Results
 * that wait on the shop go through await(); local changes only need the looper idled.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J-F3: the products of a home card ("show all"): filter, sort, list or grid, and a pick that opens the order form. */
@RunWith(RobolectricTestRunner.class)
public class ProductChoicesTest extends AppRun {

    static String name(RecyclerView list, int row) {
        TransactionDetailsTest.layout(list);
        return ((TextView) list.getChildAt(row).findViewById(R.id.product_name)).getText().toString();
    }

    @Test
    public void filterSortLayoutAndPick() {
        signIn("budi", "rahasia1");
        // As ProductCardHolder's "show all" opens it.
        ProductChoicesActivity a = Robolectric.buildActivity(ProductChoicesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductChoicesActivity.class)
                        .putExtra("title", "Pulsa & Data").putExtra("product", "[3, 1, 2, 5]")).setup().get();
        // The null check allows for the list view appearing only after the products load.
        await(() -> a.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 4);
        RecyclerView list = a.findViewById(R.id.recyclerView);
        assertEquals("Paket Data 5GB", name(list, 0));

        EditText search = a.findViewById(R.id.searchField);
        search.setText("pulsa");
        TransactionDetailsTest.idle();
        // Typing "pulsa" narrows the four products to two and shows the clear button.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.clearButton).getVisibility());
        a.findViewById(R.id.clearButton).performClick();
        TransactionDetailsTest.idle();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.clearButton).getVisibility());

        a.findViewById(R.id.sort).performClick();
        // One tap turns sorting by id on, which moves "Pulsa 5.000" to the top.
        assertEquals(true, a.appPrefs.isSortById());
        assertEquals("Pulsa 5.000", name(list, 0));

        a.findViewById(R.id.toggleLayout).performClick();
        // List mode is a grid with a single span, and the choice is saved in the preferences as
        // "list".
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals("list", a.appPrefs.getPreferences().getString("list_mode", ""));

        // Picking a product opens its order form; the order made there opens its transaction.
        list.getChildAt(1).performClick();
        TransactionDetailsTest.idle();
        BottomSheetDialog form = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pulsa 10.000", ((TextView) form.findViewById(R.id.order_title)).getText().toString());
        ((TextView) form.findViewById(R.id.order_second_field)).setText("081211112222");
        form.findViewById(R.id.order_submit).performClick();
        await(a::isFinishing);
        Intent next = nextStarted();
        while (!TransactionDetailsActivity.class.getName().equals(next.getComponent().getClassName())) next = nextStarted();
        // getIntExtra returns 0 when the id extra is missing, which fails this check.
        assertEquals(true, next.getIntExtra("id", 0) > 105);
    }
}
