package com.w38s;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.data.AppPrefs;
import app.dialog.TermsDialog;
import app.webbridge.WebAppBridge;

/** WebViewActivity's jobs (J-W1…J-W9), a shop page opened from the app and driven from the page's side. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPagesTest extends AppRun {
    static final String SITE = "http://127.0.0.1:8738";

    /** Signs in and opens a page of the shop as the app does (AppPrefs.openUrl). */
    static WebViewActivity openPage(String path) {
        signIn("budi", "rahasia1");
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).openUrl(path);
        Intent page = nextStarted();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast.getView() instanceof TextView ? ((TextView) toast.getView()).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void aShopPageOpensSignedInThroughTheAutologinUrl() {
        WebViewActivity page = openPage("/deposit");
        String loaded = shadowOf(page.webView).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(SITE + "/api/v2/autologin?"));
        assertTrue(shadowOf(page.webView).getJavascriptInterface("w38s") instanceof WebAppBridge);
        assertEquals(View.VISIBLE, page.bottomNav.getVisibility());
    }

    @Test
    public void signedOutThePageLoadsAsItIsAndWithoutAUrlTheScreenCloses() {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                WebViewActivity.class).putExtra("url", SITE + "/faq")).setup().get();
        assertEquals(SITE + "/faq", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(View.GONE, page.bottomNav.getVisibility());

        assertTrue(Robolectric.buildActivity(WebViewActivity.class).setup().get().isFinishing());
    }

    @Test
    public void aLoadErrorShowsTheErrorPanelAndReloadWaitsForTheLoad() {
        WebViewActivity page = openPage("/deposit");
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        client.onPageStarted(page.webView, SITE + "/deposit", null);
        client.onReceivedError(page.webView, -6, "net::ERR_CONNECTION_REFUSED", SITE + "/deposit");
        client.onPageFinished(page.webView, SITE + "/deposit");
        assertEquals(View.VISIBLE, page.errorLayout.getVisibility());
        assertEquals(View.GONE, page.webView.getVisibility());
        assertEquals(page.getString(R.string.title_activity_error), page.toolbar.getTitle().toString());
        assertEquals("net::ERR_CONNECTION_REFUSED", ((TextView) page.findViewById(R.id.link)).getText().toString());

        page.findViewById(R.id.action_reload).performClick();
        assertEquals(1, shadowOf(page.webView).getReloadInvocations());
        assertFalse(client.shouldOverrideUrlLoading(page.webView, request(SITE + "/faq")));
        page.findViewById(R.id.action_reload).performClick();
        assertEquals(1, shadowOf(page.webView).getReloadInvocations());
        assertEquals(page.getString(R.string.connection_problem), toastText());

        client.onPageStarted(page.webView, SITE + "/faq", null);
        client.onPageFinished(page.webView, SITE + "/faq");
        assertEquals(View.GONE, page.errorLayout.getVisibility());
        assertEquals(View.VISIBLE, page.webView.getVisibility());
    }

    @Test
    public void linksStayLoadInSheetsOpenNativeScreensOrGoOutside() {
        WebViewActivity page = openPage("/deposit");
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(page.webView, request(SITE + "/blog/1")));

        assertTrue(client.shouldOverrideUrlLoading(page.webView, request(SITE + "/tos")));
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof TermsDialog && sheet.isShowing());
        assertEquals(SITE + "/tos", shadowOf((WebView) sheet.findViewById(R.id.web_view)).getLastLoadedUrl());

        // a foreign host, also one that holds "www" inside its name, opens in another app
        for (String foreign : new String[]{"https://www.example.com/promo", "http://wwwx127.0.0.1:8738/deposit"}) {
            assertTrue(client.shouldOverrideUrlLoading(page.webView, request(foreign)));
            Intent outside = nextStarted();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(foreign, outside.getDataString());
        }

        WebViewActivity other = openPage("/deposit");
        assertTrue(shadowOf(other.webView).getWebViewClient().shouldOverrideUrlLoading(other.webView, request(SITE + "/transactions/5")));
        Intent details = nextStarted();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(5, details.getIntExtra("id", 0));
        assertTrue(other.isFinishing());
    }

    @Test
    public void aPageFileInputGetsACroppedCameraPhotoOrAChosenFile() {
        WebViewActivity page = openPage("/verifications");
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        Uri[][] picked = new Uri[1][];

        assertTrue(chrome.onShowFileChooser(page.webView, v -> picked[0] = v, chooser(true, "image/*")));
        Intent crop = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Uri photo = Uri.parse("content://com.w38s.provider/cache/photo.jpg");
        shadowOf(page).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(null, photo, null, new float[0], null, 0, null, 1)));
        assertArrayEquals(new Uri[]{photo}, picked[0]);

        assertTrue(chrome.onShowFileChooser(page.webView, v -> picked[0] = v, chooser(false, "application/pdf")));
        Intent system = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, system.getAction());
        Uri file = Uri.parse("content://downloads/doc.pdf");
        shadowOf(page).receiveResult(system, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[0]);
    }

    @Test
    public void aScannedBarcodeIsWrittenIntoThePageField() throws Exception {
        Camera.CameraInfo backCamera = new Camera.CameraInfo();
        backCamera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, backCamera);
        WebViewActivity page = openPage("/order");
        Object bridge = shadowOf(page.webView).getJavascriptInterface("w38s");
        java.lang.reflect.Method scan = bridge.getClass().getMethod("scanBarcode", String.class);
        scan.setAccessible(true);
        scan.invoke(bridge, "nomor");
        idle();
        // the camera is not allowed yet: the rationale, then the system's request
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.CAMERA);
        page.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        // the scanner opens the camera on its own thread, then shows the preview
        await(() -> page.barcodeScanner.getChildCount() > 0);
        // the camera's preview frame (its Y plane) shows a QR code inside the scanner's viewfinder
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(480, 480);
        camera.setParameters(parameters);
        Rect viewfinder = page.barcodeScanner.getFramingRectInPreview(480, 480);
        BitMatrix qr = new QRCodeWriter().encode("081234567890", BarcodeFormat.QR_CODE, 120, 120);
        byte[] frame = new byte[480 * 480];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 120; y++) for (int x = 0; x < 120; x++)
            if (qr.get(x, y)) frame[(viewfinder.centerY() - 60 + y) * 480 + viewfinder.centerX() - 60 + x] = 0;
        page.barcodeScanner.onPreviewFrame(frame, camera);
        idle();
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript().contains("getElementById(\"nomor\"); e.value = \"081234567890\""));
        // the sheet has closed and the scanner has stopped the camera
        assertNull(page.barcodeScanner);

        // the text is run as script, not as a javascript: URL, which would turn %22 into a quote
        page.handleResult(new Result("KODE%22A", null, null, BarcodeFormat.QR_CODE));
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript().contains("e.value = \"KODE%22A\";"));
        assertFalse(shadowOf(page.webView).getLastLoadedUrl().startsWith("javascript:"));
    }

    @Test
    public void aDownloadLinkGoesToAnotherAppAndThePageCloses() {
        WebViewActivity page = openPage("/deposit");
        shadowOf(page.webView).getDownloadListener().onDownloadStart(SITE + "/images/bukti.png", "WebView", "", "image/png", 10);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(SITE + "/images/bukti.png", view.getDataString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aDownloadThatNoAppCanOpenSaysSoInsteadOfCrashing() {
        WebViewActivity page = openPage("/deposit");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(page.webView).getDownloadListener().onDownloadStart(SITE + "/images/bukti.png", "WebView", "", "image/png", 10);
        assertEquals("No Activity found to handle Intent " + SITE + "/images/bukti.png", toastText());
    }

    @Test
    public void aCameraFileInputIsAnsweredWhenTheCameraIsRefused() {
        WebViewActivity page = openPage("/verifications");
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        int[] answers = new int[2];
        // the rationale closed with OK
        assertTrue(chrome.onShowFileChooser(page.webView, v -> answers[0]++, chooser(true, "image/*")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, answers[0]);
        // allowed there, then denied in the system's request
        assertTrue(chrome.onShowFileChooser(page.webView, v -> answers[1]++, chooser(true, "image/*")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(1, answers[0]);
        assertEquals(1, answers[1]);
    }

    @Test
    public void onlyTheShopsPagesGetLocationCameraAndMicrophone() {
        WebViewActivity page = openPage("/deposit");
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        boolean[] allowed = new boolean[2];
        chrome.onGeolocationPermissionsShowPrompt(SITE + "/", (origin, allow, retain) -> allowed[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("https://example.com/", (origin, allow, retain) -> allowed[1] = allow);
        assertTrue(allowed[0]);
        assertFalse(allowed[1]);

        Map<String, String> answers = new java.util.HashMap<>();
        for (String origin : new String[]{SITE, "https://example.com"}) {
            chrome.onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(origin); }
                @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                @Override public void grant(String[] resources) { answers.put(origin, "grant"); }
                @Override public void deny() { answers.put(origin, "deny"); }
            });
        }
        assertEquals("grant", answers.get(SITE));
        assertEquals("deny", answers.get("https://example.com"));
    }

    @Test
    public void backWalksThePageHistoryAndTheBottomMenuOpensItsScreen() {
        WebViewActivity page = openPage("/deposit");
        shadowOf(page.webView).setCanGoBack(true);
        DialogsTest.find(page.toolbar, android.widget.ImageButton.class).performClick();
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(page.isFinishing());

        page.menuClickListener(page.bottomNav.getMenu().findItem(R.id.menu_account));
        assertEquals(BalanceActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    static WebResourceRequest request(String url) {
        return request(url, true);
    }

    /** A request of the page itself (mainFrame) or of one of its parts (an image, a script). */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    static WebChromeClient.FileChooserParams chooser(boolean capture, String type) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{type}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(type); }
        };
    }
}
