/*
 * Robolectric tests that call the WebAppBridge methods directly, as the page's script would, on a
 * web screen opened through WebPagesTest.openPage. Each test checks what a call leaves behind: a
 * started intent, a shown dialog or toast, or a script run in the page. The bridge writes values
 * back by loading a script into the WebView, and lastScript reads the last one loaded. Many calls
 * post their UI work, so tests call idle before reading the latest dialog. The Contacts provider
 * and the reflection helpers stand for the phone's contacts and for a tap in the calendar.
 */
package com.w38s;

import static com.w38s.WebPagesTest.SITE;
import static com.w38s.WebPagesTest.grant;
import static com.w38s.WebPagesTest.idle;
import static com.w38s.WebPagesTest.openPage;
import static com.w38s.WebPagesTest.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.widget.CalendarView;

import androidx.appcompat.app.AlertDialog;

import com.canhub.cropper.CropImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import app.data.AppPrefs;
import app.webbridge.LocalDbHelper;
import app.webbridge.WebAppBridge;
import app.widget.LoadingDialog;

/** The page's side of the `w38s` bridge (B1…B10) on a shop page opened from the app, signed in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeTest extends AppRun {

    /**
     * The bridge is the object registered on the page's WebView under the name w38s; the cast
     * fails if anything else sits under that name.
     */
    static WebAppBridge bridgeOf(WebViewActivity page) {
        return (WebAppBridge) shadowOf(page.webView).getJavascriptInterface("w38s");
    }

    /**
     * Scripts the bridge runs in a page are loaded as URLs, so the last loaded URL is the last
     * script.
     */
    static String lastScript(WebView web) { return shadowOf(web).getLastLoadedUrl(); }

    @Test
    public void thePageOpensNativeScreensTheOrderPageAndUrls() {
        WebViewActivity page = openPage("/deposit");
        WebAppBridge w38s = bridgeOf(page);
        // Starts OrderActivity with the product, provider and phone as extras.
        w38s.orderPage("PLN20", 1, "0812");
        Intent order = nextStarted();
        assertEquals("PLN20", order.getStringExtra("product_id"));
        assertEquals(1, order.getIntExtra("provider_id", 0));
        assertEquals("0812", order.getStringExtra("phone"));
        // Setting up OrderActivity from that intent straight away starts the web page with the
        // three values as query parameters.
        Robolectric.buildActivity(OrderActivity.class, order).setup();
        assertEquals(SITE + "/order?product_id=PLN20&provider_id=1&phone=0812", nextStarted().getStringExtra("url"));

        // Paths with a native screen, such as /transactions, open it; other paths, such as /promo,
        // open the web screen on the site.
        w38s.transactionDetailsPage(7);
        Intent details = nextStarted();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(7, details.getIntExtra("id", 0));
        w38s.openURL("/transactions");
        assertEquals(TransactionsActivity.class.getName(), nextStarted().getComponent().getClassName());
        w38s.openURL("/promo");
        assertEquals(SITE + "/promo", nextStarted().getStringExtra("url"));
        w38s.finish();
        assertTrue(page.isFinishing());
    }

    @Test
    public void alertsToastsAndTheLoadingOverlay() {
        WebViewActivity page = openPage("/deposit");
        WebAppBridge w38s = bridgeOf(page);
        // The unknown type "nope" gets the info background colour.
        w38s.showAlert("Status", "Pesanan diproses", "nope");
        idle();
        Dialog status = ShadowDialog.getLatestDialog();
        assertEquals(page.getColor(R.color.bg_info), ((ColorDrawable) status.findViewById(R.id.root).getBackground()).getColor());
        w38s.showToast("success", "Berhasil");
        assertEquals("Berhasil", toastText());

        w38s.showLoadingBar("Memuat");
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        // Called twice: a hide with nothing showing must not throw.
        w38s.hideLoadingBar();
        w38s.hideLoadingBar();
        idle();
        assertFalse(loading.isShowing());
    }

    @Test
    public void aFixedPageSheetExitsTheAppOnCloseAndAnImageIsShared() {
        WebViewActivity page = openPage("/deposit");
        WebAppBridge w38s = bridgeOf(page);
        // With false as the last argument, closing this sheet starts ExitActivity.
        w38s.showBottomSheetDialog("FAQ", "/faq", false);
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        WebView web = sheet.findViewById(R.id.webView);
        assertEquals(SITE + "/faq", lastScript(web));
        // The sheet's WebView is given the very same bridge instance.
        assertTrue(shadowOf(web).getJavascriptInterface("w38s") == w38s);
        sheet.findViewById(R.id.close).performClick();
        assertEquals(ExitActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The image data reaches ShareActivity as the base64img extra, unchanged.
        w38s.shareBase64Image("aGVsbG8=");
        Intent share = nextStarted();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("aGVsbG8=", share.getStringExtra("base64img"));
    }

    /** The phone's contacts: one contact, Ani, with the number +62 812-3456. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row whatever is asked: a phones query gets the number, any other query gets
         * id 7 and the name; the columns come from the caller, so each row must be as long as the
         * columns asked for.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(uri.getPath().contains("phones") ? new Object[]{"+62 812-3456"} : new Object[]{"7", "Ani"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void contactsFavouriteContactsAndTheCalendarFillThePageFields() throws Exception {
        // Registered under the contacts authority so the app's contact queries reach this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        WebViewActivity page = openPage("/order");
        WebAppBridge w38s = bridgeOf(page);

        // no favourite yet: "Pilih dari kontak" picks one from the phone (its number normalised, J-W9) and saves it
        w38s.pickFavoriteContact("hp");
        idle();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, list.getListView().getAdapter().getCount());
        // Tapping the only entry starts the phone's contact picker for a result.
        shadowOf(list.getListView()).performItemClick(0);
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The picked contact's number "+62 812-3456" comes back as "08123456" and is written into
        // the field hp.
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        assertTrue(lastScript(page.webView).contains("getElementById(\"hp\"); e.value = \"08123456\""));

        // The saved favourite is now listed as name and number.
        w38s.getFavoriteContact("tujuan");
        idle();
        list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ani (08123456)", list.getListView().getAdapter().getItem(0).toString());
        shadowOf(list.getListView()).performItemClick(0);
        assertTrue(lastScript(page.webView).contains("getElementById(\"tujuan\"); e.value = \"08123456\""));

        // a sheet's page gets the bridge too, but the bridge keeps writing into its own page
        w38s.showBottomSheetDialog("Hubungi Kami", "/contact", true);
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        w38s.showCalendar("tgl");
        idle();
        CalendarView calendar = calendarIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Month 2 is March; the chosen day is written as dd-MM-yyyy.
        dateListener(calendar).onSelectedDayChange(calendar, 2024, 2, 5);
        assertTrue(lastScript(page.webView).contains("getElementById(\"tgl\"); e.value = \"05-03-2024\""));
    }

    @Test
    public void favouritesAndThePrimaryColourAreReadByThePage() {
        WebViewActivity page = openPage("/deposit");
        WebAppBridge w38s = bridgeOf(page);
        // An empty favorites table gives an empty JSON array.
        assertEquals("[]", w38s.getFavorites());
        SQLiteDatabase db = new LocalDbHelper(page).getWritableDatabase();
        // With last_order 5, 1 and 1 for ids 11, 12 and 13, the page gets [13,12,11].
        db.execSQL("insert into favorites (voucher_id, last_order) values (11, 5), (12, 1), (13, 1)");
        db.close();
        assertEquals("[13,12,11]", w38s.getFavorites());

        // The mask drops alpha, so the expected value is #rrggbb; case is ignored.
        assertEquals(String.format("#%06x", page.getColor(R.color.primary) & 0xffffff), w38s.getPrimaryColor().toLowerCase());
    }

    @Test
    public void anIdCardPhotoIsCroppedPreviewedAndUploadedAndASelfieStartsTheCamera() throws Exception {
        File uploads = Files.createTempDirectory("uploads").toFile();
        // The upload directory reaches the test server through a system property.
        System.setProperty("standin.uploads", uploads.getPath());
        WebViewActivity page = openPage("/verifications");
        // Permissions are granted first so the call goes straight to starting the crop activity
        // for a result.
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridgeOf(page).takePhotoKTP();
        idle();
        Intent crop = shadowOf(page).getNextStartedActivityForResult().intent;

        // A real 64x40 JPEG is written so the preview and upload have an image to read.
        File photo = new File(page.getCacheDir(), "ktp.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The crop result arrives as the cropper's own extra, pointing at that file.
        shadowOf(page).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(null, Uri.fromFile(photo), null, new float[0], null, 0, null, 1)));
        idle();
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.use_this_photo), preview.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(page.getString(R.string.cancel), preview.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Accepting the preview uploads the photo; success reloads the page once and shows a
        // toast.
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> shadowOf(page.webView).getReloadInvocations() == 1);
        assertTrue(toastText().startsWith("Foto KTP berhasil dikirim"));
        byte[] stored = Files.readAllBytes(new File(uploads, "budi-ktp.jpg").toPath());
        assertEquals(0xd8, stored[1] & 0xff);

        bridgeOf(page).takePhotoSelfie();
        idle();
        // The selfie starts the same activity component as the ID photo crop.
        assertEquals(crop.getComponent(), shadowOf(page).getNextStartedActivityForResult().intent.getComponent());
    }

    @Test
    public void editPinIsRefused() {
        WebViewActivity page = openPage("/deposit");
        bridgeOf(page).editPin();
        idle();
        // editPin only shows a refusal toast.
        assertEquals("Fitur edit PIN tidak diizinkan!", toastText());
    }

    /**
     * Depth-first search for the first CalendarView under the view; null if there is none.
     */
    private static CalendarView calendarIn(android.view.View view) {
        if (view instanceof CalendarView) return (CalendarView) view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            CalendarView found = calendarIn(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The date listener that the calendar dialog set (CalendarView has no getter for it). */
    private static CalendarView.OnDateChangeListener dateListener(CalendarView calendar) throws Exception {
        Field delegate = CalendarView.class.getDeclaredField("mDelegate");
        delegate.setAccessible(true);
        Object d = delegate.get(calendar);
        // Walks up the delegate's class chain, since the field may sit on a superclass; the first
        // field of the listener type is used.
        for (Class<?> c = d.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == CalendarView.OnDateChangeListener.class) {
                    f.setAccessible(true);
                    return (CalendarView.OnDateChangeListener) f.get(d);
                }
            }
        }
        // Reached only when no class in the chain has such a field.
        throw new AssertionError("no date listener");
    }

    /** A second showLoadingBar before hideLoadingBar: the hide leaves neither overlay behind. */
    @Test
    public void aSecondLoadingBarLeavesNoOverlayBehind() {
        WebViewActivity page = openPage("/deposit");
        WebAppBridge w38s = bridgeOf(page);
        w38s.showLoadingBar("Memuat");
        idle();
        Dialog first = ShadowDialog.getLatestDialog();
        w38s.showLoadingBar("Menyimpan");
        idle();
        Dialog second = ShadowDialog.getLatestDialog();
        // A second call shows a new dialog instead of reusing the first.
        assertTrue(first != second && second.isShowing());
        // A single hide must close both overlays.
        w38s.hideLoadingBar();
        idle();
        assertFalse(first.isShowing());
        assertFalse(second.isShowing());
    }
}
