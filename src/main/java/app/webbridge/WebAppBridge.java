/*
 * Exposes native features to a page in a WebView. The page calls the @JavascriptInterface methods,
 * which open activities, dialogs, toasts and pickers, read and write preferences and a local
 * SQLite database, and push chosen values back into the page by running a script in the webView
 * given to setWebView. A value picked later (contact, favourite, calendar date) lands in the page
 * element whose id the opening call stored in target. Photo capture runs takePhotoKTP or
 * takePhotoSelfie, a permission check, the crop activity, a preview and a multipart upload whose
 * success reloads the page.
 */
package app.webbridge;

import core.AppConfig;
import app.data.AppPrefs;

import com.canhub.cropper.CropImageContractOptions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.canhub.cropper.CropImageView;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.AppActivity;
import com.w38s.BaseActivity;
import com.w38s.BlogSinglePostActivity;
import com.w38s.DepositDetailsActivity;
import com.w38s.ExitActivity;
import com.w38s.LoginActivity;
import com.w38s.ProductDetailsActivity;
import com.w38s.R;
import com.w38s.ShareActivity;
import com.w38s.TransactionDetailsActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.DialogHelper;
import app.dialog.LogoutDialog;
import app.dialog.PinEditBlocker;
import app.dialog.PolicyDialog;
import app.dialog.TermsDialog;
import app.dialog.ThemedAlertBuilder;

import app.widget.LoadingDialog;

/** Java to Javascript interface */
public class WebAppBridge {
    /**
     * Preferences wrapper that also supplies the remote config, credentials, API URLs, link
     * opening and permission checks used below.
     */
    protected final AppPrefs appSession;
    /**
     * The dialog opened by showLoadingBar; null when none is showing, and set back to null by
     * every dismiss.
     */
    protected LoadingDialog loadingDialog;
    /**
     * Page that receives picked values and is reloaded after a successful upload. It is null until
     * setWebView is called, and the code that writes to it skips its work while it is null.
     */
    protected WebView webView;
    protected AppConfig.PermissionMessages cameraMessages;
    protected final Activity activity;
    protected com.canhub.cropper.CropImageOptions cropOptions;
    /**
     * Both launchers stay null when registration was skipped or failed in the constructor; the
     * paths that launch them check for null first, directly or through their caller.
     */
    protected androidx.activity.result.ActivityResultLauncher<CropImageContractOptions> cropLauncher;
    protected androidx.activity.result.ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Element id stored by pickContact, pickFavoriteContact and showCalendar; a later picker
     * result goes to whichever id was stored last.
     */
    protected String target;
    /**
     * The values photoType takes. onCropResult also maps them to the upload sub-path: "ktp" for
     * photoTypeKtp and "selfie" for any other value.
     */
    protected final int photoTypeKtp = 1, photoTypeSelfie = 2;
    /**
     * Requested together before the camera opens; onPermissionResult only looks at the
     * WRITE_EXTERNAL_STORAGE result below Android R.
     */
    protected final String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Stays 0 until takePhotoKTP or takePhotoSelfie runs; onPermissionResult ignores results while
     * it holds neither type.
     */
    protected int photoType = 0;

    /**
     * Builds storageDir/fileName.jpg and removes an existing file with that name. If the delete
     * fails, the current epoch milliseconds are appended instead, so photo.jpg becomes
     * photo-<millis>.jpg. The file itself is not created here.
     */
    public static File createPhotoFile(String storageDir, String fileName) {
        File photoFile = new File(storageDir + File.separator + fileName + ".jpg");

        if (photoFile.exists()) {
            boolean deleted = photoFile.delete();
            if (!deleted) {
                photoFile = new File(storageDir + File.separator + fileName + "-" + new Date().getTime() + ".jpg");
            }
        }

        return photoFile;
    }

    public WebAppBridge(Activity activity) {
        this(activity, true);
    }

    /**
     * With registerLaunchers true, the activity must be an AppActivity. registerForActivityResult
     * throws IllegalStateException once the activity has reached STARTED. A bridge built that late
     * keeps null launchers, and photo capture then does nothing.
     */
    public WebAppBridge(Activity activity, boolean registerLaunchers) {
        this.activity = activity;
        this.appSession = AppPrefs.getInstance(activity);
        // The camera texts are read once from remote config when the bridge is built.
        this.cameraMessages = appSession.getRemoteConfig().getCameraMessages();

        // The crop screen takes photos from the camera only, never the gallery, and shows
        // guidelines with rotation and flipping allowed.
        this.cropOptions = new com.canhub.cropper.CropImageOptions();
        this.cropOptions.guidelines = CropImageView.Guidelines.ON;
        this.cropOptions.imageSourceIncludeGallery = false;
        this.cropOptions.imageSourceIncludeCamera = true;
        this.cropOptions.activityMenuIconColor = Color.WHITE;
        this.cropOptions.toolbarBackButtonColor = Color.WHITE;
        this.cropOptions.cropMenuCropButtonIcon = R.drawable.outline_autorenew_24;
        this.cropOptions.allowRotation = true;
        this.cropOptions.allowFlipping = true;

        if (registerLaunchers) {
            try {
                this.cropLauncher = ((AppActivity) activity)
                        .registerForActivityResult(new com.canhub.cropper.CropImageContract(), result ->
                                onCropResult(activity, result));

                this.permissionLauncher = ((AppActivity) activity)
                        .registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(), result ->
                                onPermissionResult(activity, result));
            } catch (IllegalStateException e) {
                this.cropLauncher = null;
                this.permissionLauncher = null;
            }
        }
    }

    private void showPinDialog() {
        new PinEditBlocker(activity).onEditClick();
    }

    /**
     * Dismisses only a dialog that is showing, and clears the field either way so the next show
     * starts fresh.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        loadingDialog = null;
    }

    /**
     * A cancelled or failed crop is ignored without a message. A successful crop whose bitmap
     * cannot be read shows an error alert instead of the preview.
     */
    private void onCropResult(Activity activity, CropImageView.CropResult result) {
        if (result.isSuccessful()) {
            Bitmap bitmap = result.getBitmap(activity);

            if (bitmap != null) {
                showPhotoPreview(bitmap, photoType == photoTypeKtp ? "ktp" : "selfie");
            } else {
                DialogHelper.showAlert(activity, "Terjadi kesalahan!", false);
            }
        }
    }

    /**
     * Runs after the system permission dialog. If the camera is granted on Android R or later, the
     * storage result is ignored and the crop opens. Below R, storage must be granted too, and
     * without it the app details settings screen opens. If the camera is denied, the remote denied
     * message is shown with a settings button, and nothing is shown when that message is empty.
     */
    private void onPermissionResult(Activity activity, Map<String, Boolean> result) {
        if (this.photoType == photoTypeKtp || this.photoType == photoTypeSelfie) {
            if (Boolean.TRUE.equals(result.get(Manifest.permission.CAMERA))) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    if (Boolean.TRUE.equals(result.get(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                        if (this.cropLauncher == null) return;
                        this.cropLauncher.launch(new CropImageContractOptions(null, this.cropOptions));
                    } else {
                        activity.startActivity(new Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName())
                        ));
                    }
                } else {
                    if (this.cropLauncher == null) return;
                    this.cropLauncher.launch(new CropImageContractOptions(null, this.cropOptions));
                }
            } else {
                String info = cameraMessages.getDeniedMessage();

                if (!info.isEmpty()) {
                    final View messageView = View.inflate(activity, R.layout.claim_days_info, null);
                    final TextView msgView = messageView.findViewById(R.id.msg);
                    // The two-argument Html.fromHtml exists from Android N, and older versions use
                    // the single-argument form. Links in the message are handled by
                    // createLinkClickListener.
                    msgView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                    Html.fromHtml(info, Html.FROM_HTML_MODE_LEGACY) :
                                    Html.fromHtml(info)
                    );
                    msgView.setOnTouchListener(this.createLinkClickListener(msgView));
                    new ThemedAlertBuilder(activity)
                            .setCancelable(false)
                            .setTitle(R.string.permission_dialog_title)
                            .setView(messageView)
                            .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            })
                            .setPositiveButton(R.string.go_to_settings, (dialog, which) -> {
                                // Opens this app's details page in system settings as a separate
                                // task that is kept out of history and recents.
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                activity.startActivity(intent);
                            })
                            .show();
                }
            }
        }
    }

    /**
     * JSONObject.quote turns the id and the number into quoted, escaped JavaScript string
     * literals, so quotes inside them cannot break the script. The number becomes the element's
     * value, and the change event lets the page's listeners react as if the user had typed it.
     * Nothing happens without a target or a webView.
     */
    private void fillContactField(String number, String name, String contactId) {
        if (target != null && webView != null) {
            String inject = "(function(){var e = document.getElementById(" +
                    JSONObject.quote(target) +
                    "); e.value = " + JSONObject.quote(number) + ";e.dispatchEvent(new Event('change'));})()";
            webView.loadUrl("javascript:" + inject);
        }
    }

    /**
     * Needs the activity to be a BaseActivity; the picker's result comes back through
     * fillContactField.
     */
    private void registerContactCallback() {
        ((BaseActivity) activity).openPicker(null, this::fillContactField);
    }

    /**
     * The dialog cannot be cancelled, so only the OK button closes it.
     */
    private void showAlertDialog(String title, String msg) {
        new ThemedAlertBuilder(activity)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(msg)
                .setPositiveButton(R.string.alert_ok, (dialog, which) -> {
                })
                .show();
    }

    /**
     * The colour and icon follow type, and "info" and any unknown value share the info style. The
     * subtitle and detail list of the shared layout are hidden.
     */
    private void showStatusDialog(String title, String type, String msg) {
        final View dialogLayout = View.inflate(activity, R.layout.dialog_status_detail, null);
        final RelativeLayout root = dialogLayout.findViewById(R.id.root);
        final TextView title_detail = dialogLayout.findViewById(R.id.title);

        title_detail.setText(title);
        dialogLayout.findViewById(R.id.subtitle_detail).setVisibility(View.GONE);
        final ImageView status_detail = dialogLayout.findViewById(R.id.status_detail);

        switch (type) {
            case "success":
                root.setBackgroundColor(activity.getResources().getColor(R.color.green));
                status_detail.setImageResource(R.drawable.outline_check_24_white);
                break;
            case "warning":
                root.setBackgroundColor(activity.getResources().getColor(R.color.orange));
                status_detail.setImageResource(R.drawable.outline_warning_amber_24);
                break;
            case "error":
                root.setBackgroundColor(activity.getResources().getColor(R.color.red));
                status_detail.setImageResource(R.drawable.outline_error_outline_24);
                break;
            case "info":
            default:
                root.setBackgroundColor(activity.getResources().getColor(R.color.bg_info));
                status_detail.setImageResource(R.drawable.outline_info_24);
                break;
        }

        ((TextView) dialogLayout.findViewById(R.id.msg)).setText(msg);
        dialogLayout.findViewById(R.id.detail_list).setVisibility(View.GONE);
        new ThemedAlertBuilder(activity)
                .setView(dialogLayout)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_ok, (dialog, which) -> {
                })
                .show();
    }

    /**
     * content is passed on as the URL of the three-argument JavaScript overload, which posts to
     * the UI thread again and shows a dismissable web sheet.
     */
    private void openBottomSheet(String title, String content) {
        showBottomSheetDialog(title, content, true);
    }

    /**
     * Runs once the dialog is shown, after the inflated view has been laid out, so its height is
     * known. That height becomes the peek height, and the whole content shows without dragging.
     * The close button dismisses a dismissable sheet; on a sheet that cannot be cancelled it exits
     * the app.
     */
    private void onBottomSheetShow(
            View view,
            ImageButton closeDialog,
            boolean canBeDismissed,
            DialogInterface dialog
    ) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }

        closeDialog.setOnClickListener(v -> {
            if (canBeDismissed) {
                bottomSheetDialog.dismiss();
            } else {
                ExitActivity.exitApp(activity);
            }
        });
    }

    /**
     * The sheet's own WebView uses NoNavigationWebViewClient, so links inside it do not load, and
     * it is loaded through appSession with this bridge passed along. Back presses and outside taps
     * close the sheet only when canBeDismissed is true.
     */
    private void showWebBottomSheet(String title, String url, boolean canBeDismissed) {
        View view = View.inflate(this.activity, R.layout.bottom_sheet_web_page, null);
        ImageButton closeDialog = view.findViewById(R.id.close);
        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(title);
        WebView webView = view.findViewById(R.id.webView);
        webView.setWebViewClient(new NoNavigationWebViewClient(this));
        this.appSession.loadWebView(this.activity, webView, url, this);
        BottomSheetDialog dialog = new BottomSheetDialog(this.activity);
        dialog.setCancelable(canBeDismissed);
        dialog.setContentView(view);

        dialog.setOnShowListener(shownDialog -> this.onBottomSheetShow(
                view,
                closeDialog,
                canBeDismissed,
                shownDialog
        ));

        dialog.show();
    }

    /**
     * CalendarView months start at 0, so the month is raised by one, and a day or month below 10
     * gets a leading zero. For example, day 5 with month index 8 gives "05-09-" followed by the
     * year, in dd-MM-yyyy form. The result goes into the target element the same way as in
     * fillContactField, and the dialog then closes.
     */
    private void onCalendarDateSelected(DialogInterface dialog, CalendarView view, int year, int month, int day) {
        String dayStr = String.valueOf(day);
        String monthStr = String.valueOf(month + 1);
        String yearStr = String.valueOf(year);
        if (dayStr.length() == 1) dayStr = "0" + dayStr;
        if (monthStr.length() == 1) monthStr = "0" + monthStr;
        String selectedDate = dayStr + "-" + monthStr + "-" + yearStr;

        if (webView != null) {
            String inject = "(function(){var e = document.getElementById(" +
                    JSONObject.quote(target) +
                    "); e.value = " + JSONObject.quote(selectedDate) + ";e.dispatchEvent(new Event('change'));})()";
            webView.loadUrl("javascript:" + inject);
        }

        dialog.dismiss();
    }

    private void setCalendarDateListener(CalendarView view, DialogInterface dialog) {
        view.setOnDateChangeListener((calendarView, year, month, dayOfMonth) ->
                onCalendarDateSelected(dialog, calendarView, year, month, dayOfMonth));
    }

    /**
     * The date listener is attached in the show callback. Any date change writes the value and
     * closes the dialog; there is no confirm button.
     */
    private void showCalendarDialog() {
        CalendarView calendarView = new CalendarView(activity);
        Dialog dialog = new ThemedAlertBuilder(activity)
                .setView(calendarView)
                .create();
        dialog.setOnShowListener(d -> setCalendarDateListener(calendarView, d));
        dialog.show();
    }

    /**
     * No-op listener shared by the plain OK buttons; clicking only closes the dialog.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int which) {

    }

    /**
     * The string is decoded with Base64.DEFAULT before Glide starts, and that call throws
     * IllegalArgumentException on malformed input. Glide decodes the bytes in the background, and
     * ImageLoadTarget sets the bitmap once it is ready, so the zoomable view can open empty and
     * fill in afterwards.
     */
    private void showBase64Image(String base64) {
        SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(this.activity);
        imageView.setZoomEnabled(true);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        Glide.with(this.activity.getApplicationContext())
                .load(Base64.decode(base64, Base64.DEFAULT))
                .into(new ImageLoadTarget(this, imageView));

        new ThemedAlertBuilder(activity)
                .setView(imageView)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_ok, WebAppBridge::ignoreDialogClick)
                .show();
    }

    /**
     * Dismisses any previous loading dialog first, so hideLoadingBar always hides the one that
     * shows.
     */
    private void showLoadingDialog(String message) {
        dismissLoadingDialog();
        this.loadingDialog = new LoadingDialog.ProgressDialogBuilder(this.activity)
                .setMessage(message)
                .setCancelable(false)
                .build();
        this.loadingDialog.show();
    }

    private static void ignoreCancelClick(DialogInterface dialog, int which) {

    }

    private void onUploadConfirmed(Bitmap bitmap, String subDir, DialogInterface dialog, int which) {
        uploadPhoto(bitmap, subDir);
    }

    /**
     * Starts capture again for the same kind, and takePhotoKTP and takePhotoSelfie set photoType
     * again. Any other subDir does nothing.
     */
    private void onRetakeClicked(String subDir, DialogInterface dialog, int which) {
        if (subDir.equals("ktp"))
            takePhotoKTP();
        else if (subDir.equals("selfie"))
            takePhotoSelfie();
    }

    /**
     * Shows the cropped bitmap, zoomable, before anything is sent. The positive button uploads it
     * under subDir, the neutral button retakes it, and cancel drops it. The dialog cannot be
     * closed in any other way.
     */
    private void showPhotoPreview(Bitmap bitmap, String subDir) {
        SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(this.activity);
        imageView.setZoomEnabled(true);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        imageView.setImage(ImageSource.bitmap(bitmap));

        new ThemedAlertBuilder(activity)
                .setView(imageView)
                .setCancelable(false)
                .setPositiveButton(R.string.use_this_photo, (dialog, which) -> onUploadConfirmed(bitmap, subDir, dialog, which))
                .setNeutralButton("Ulangi", (dialog, which) -> onRetakeClicked(subDir, dialog, which))
                .setNegativeButton(R.string.cancel, WebAppBridge::ignoreCancelClick)
                .show();
    }

    /**
     * Finds the link under a touch in an HTML message. getTextOffset maps the touch point to a
     * character offset, and getSpans(offset, offset) returns the URLSpans covering it. The hrefs
     * "tos" and "privacy-policy" open the in-app terms and policy dialogs with empty listeners,
     * and any other href goes to appSession.openUrl. The cast needs Spanned text, which
     * Html.fromHtml produces.
     */
    private View.OnTouchListener createLinkClickListener(TextView msgView) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CharSequence text = msgView.getText();
                int offset = WebAppBridge.this.appSession.getTextOffset(msgView, event.getX(), event.getY());
                URLSpan[] spans = ((Spanned) text).getSpans(offset, offset, URLSpan.class);

                // When a link is under the touch, it returns false and leaves the event to the
                // TextView. When there is none, it returns true and consumes the event.
                if (spans.length > 0) {
                    Dialog dialog;
                    if (spans[0].getURL().equals("tos")) {
                        dialog = new TermsDialog(WebAppBridge.this.activity, true).setListener(
                                new TermsDialog.TermsListener() {
                                    @Override
                                    public void onDeclined() {
                                    }

                                    @Override
                                    public void onAccepted() {
                                    }
                                }

                        );
                    } else if (spans[0].getURL().equals("privacy-policy")) {
                        dialog = new PolicyDialog(WebAppBridge.this.activity, true).setListener(
                                new PolicyDialog.PolicyListener() {
                                    @Override
                                    public void onAccepted() {

                                    }

                                    @Override
                                    public void onRejected() {

                                    }
                                }
                        );
                    } else {
                        WebAppBridge.this.appSession.openUrl(spans[0].getURL());
                        return false;
                    }

                    dialog.show();
                    return false;
                }

                return true;
            }
        };
    }

    /**
     * The progress dialog here is local, so hideLoadingBar cannot close it, and only the callbacks
     * below dismiss it.
     */
    private void uploadPhoto(Bitmap bitmap, String subDir) {
        Dialog dialog = new LoadingDialog.ProgressDialogBuilder(this.activity)
                .setMessage(this.activity.getString(R.string.loading))
                .setCancelable(false)
                .build();
        dialog.show();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bitmap is sent as JPEG at quality 50 in the form field "image", named subDir plus
        // ".jpg", along with the stored username and token, to verification/send/ followed by
        // subDir.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] imageBytes = baos.toByteArray();

        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                        "image",
                        subDir + ".jpg",
                        okhttp3.RequestBody.create(MediaType.parse("image/jpeg"), imageBytes)
                )
                .addFormDataPart("auth_username", this.appSession.getUsername())
                .addFormDataPart("auth_token", this.appSession.getToken())
                .build();

        Request request = new Request.Builder()
                .url(this.appSession.getApiUrl("verification/send/" + subDir))
                .post(requestBody)
                .build();

        // enqueue runs the call on OkHttp's threads, so both callbacks switch to the UI thread
        // before touching dialogs.
        new OkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, final IOException e) {
                activity.runOnUiThread(() -> {
                    dialog.dismiss();
                    // An exception with no message shows the generic error text.
                    DialogHelper.showAlert(
                            WebAppBridge.this.activity,
                            e.getMessage() != null ? e.getMessage() : activity.getString(R.string.error_message),
                            false
                    );
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, final Response response) {
                activity.runOnUiThread(() -> {
                    dialog.dismiss();
                    ResponseBody body = response.body();

                    // The JSON "success" flag alone decides the outcome, whatever the HTTP status.
                    // A missing body ends the flow with the dialog closed and no message.
                    if (body == null) return;

                    try {
                        JSONObject json = new JSONObject(body.string());

                        // On success, a toast shows the server message and the bridged page
                        // reloads. Otherwise the server message appears in an alert. Unreadable or
                        // non-JSON bodies show the exception message.
                        if (json.getBoolean("success")) {
                            ToastMaker.make(WebAppBridge.this.activity, json.getString("message"), Toast.LENGTH_SHORT, ToastMaker.INFO)
                                    .show();
                            if (WebAppBridge.this.webView != null) {
                                WebAppBridge.this.webView.reload();
                            }
                        } else {
                            DialogHelper.showAlert(
                                    WebAppBridge.this.activity,
                                    json.getString("message"),
                                    false
                            );
                        }
                    } catch (JSONException | IOException e) {
                        DialogHelper.showAlert(
                                WebAppBridge.this.activity,
                                Objects.requireNonNull(e.getMessage()),
                                false
                        );
                    }
                });
            }
        });
    }

    /**
     * WebView calls JavascriptInterface methods on its own thread, not the UI thread, so this
     * method and the later ones that build views post their work with runOnUiThread.
     */
    @JavascriptInterface
    public void editPin() {
        activity.runOnUiThread(WebAppBridge.this::showPinDialog);
    }

    @JavascriptInterface
    public void logout() {
        LogoutDialog.showLogoutConfirm(this.activity);
    }

    /**
     * Fixed value handed to the page; it is not read from the installed package.
     */
    @JavascriptInterface
    public String getAppVersionName() {
        return "24.08.24";
    }

    @JavascriptInterface
    public int getAppVersionCode() {
        return 240824;
    }

    @JavascriptInterface
    public String getAppPackageName() {
        return "com.example.topup.v2";
    }

    /**
     * The four overloads build the order intent from AppPrefs and add only the extras they are
     * given: product_id, then provider_id, phone and customer_id in turn.
     */
    @JavascriptInterface
    public void orderPage(String sku) {
        Intent orderIntent = AppPrefs.getInstance(this.activity).getOrderIntent();
        orderIntent.putExtra("product_id", sku);
        activity.startActivity(orderIntent);
    }

    @JavascriptInterface
    public void orderPage(String sku, int operator) {
        Intent orderIntent = AppPrefs.getInstance(this.activity).getOrderIntent();
        orderIntent.putExtra("product_id", sku);
        orderIntent.putExtra("provider_id", operator);
        activity.startActivity(orderIntent);
    }

    @JavascriptInterface
    public void orderPage(String sku, int operator, String number) {
        Intent orderIntent = AppPrefs.getInstance(this.activity).getOrderIntent();
        orderIntent.putExtra("product_id", sku);
        orderIntent.putExtra("provider_id", operator);
        orderIntent.putExtra("phone", number);
        activity.startActivity(orderIntent);
    }

    @JavascriptInterface
    public void orderPage(String sku, int operator, String number, String memo) {
        Intent orderIntent = AppPrefs.getInstance(this.activity).getOrderIntent();
        orderIntent.putExtra("product_id", sku);
        orderIntent.putExtra("provider_id", operator);
        orderIntent.putExtra("phone", number);
        orderIntent.putExtra("customer_id", memo);
        activity.startActivity(orderIntent);
    }

    /**
     * target is stored before the picker is posted, so it is already set when the picker result
     * arrives.
     */
    @JavascriptInterface
    public void pickContact(String fieldId) {
        this.target = fieldId;
        activity.runOnUiThread(WebAppBridge.this::registerContactCallback);
    }

    /** fieldId: the id of the page's number field, as for pickContact. */
    @JavascriptInterface
    public void pickFavoriteContact(String fieldId) {
        this.target = fieldId;
        activity.runOnUiThread(this::showFavoriteContacts);
    }

    /**
     * The saved favourite contacts, newest first, and "Pilih dari kontak": a contact picked there
     * is saved as a favourite. The chosen number is written into the target field.
     */
    private void showFavoriteContacts() {
        java.util.List<String[]> contacts = new java.util.ArrayList<>();
        // try-with-resources closes the cursor before the database is closed.
        SQLiteDatabase db = new LocalDbHelper(this.activity).getReadableDatabase();
        try (Cursor c = db.rawQuery("select name, phone from favorite_contacts order by id desc", null)) {
            while (c.moveToNext()) contacts.add(new String[]{c.getString(0), c.getString(1)});
        }
        db.close();
        // The extra last item opens the phone picker. With two favourites the list has three
        // items: which 0 or 1 fills that favourite's phone number, and which 2 opens the picker,
        // whose choice is saved as a favourite.
        CharSequence[] items = new CharSequence[contacts.size() + 1];
        for (int i = 0; i < contacts.size(); i++) items[i] = contacts.get(i)[0] + " (" + contacts.get(i)[1] + ")";
        items[contacts.size()] = "Pilih dari kontak";
        new ThemedAlertBuilder(activity)
                .setTitle("Kontak Favorit")
                .setItems(items, (dialog, which) -> {
                    if (which < contacts.size()) fillContactField(contacts.get(which)[1], contacts.get(which)[0], "");
                    else ((BaseActivity) activity).openPicker(null, this::saveFavoriteContact);
                })
                .show();
    }

    /**
     * Any row with the same phone is deleted before the insert, so each number is stored once,
     * under the latest name. An empty number is not saved but is still passed to fillContactField.
     */
    private void saveFavoriteContact(String number, String name, String contactId) {
        if (!number.isEmpty()) {
            SQLiteDatabase db = new LocalDbHelper(this.activity).getWritableDatabase();
            db.delete("favorite_contacts", "phone = ?", new String[]{number});
            android.content.ContentValues row = new android.content.ContentValues();
            row.put("name", name);
            row.put("phone", number);
            db.insert("favorite_contacts", null, row);
            db.close();
        }
        fillContactField(number, name, contactId);
    }

    @JavascriptInterface
    public void getContact(String fieldId) {
        pickContact(fieldId);
    }

    @JavascriptInterface
    public void getFavoriteContact(String fieldId) {
        pickFavoriteContact(fieldId);
    }

    /**
     * The parameter shadows the field; the id is stored in this.target, where
     * onCalendarDateSelected reads it.
     */
    @JavascriptInterface
    public void showCalendar(String target) {
        this.target = target;
        activity.runOnUiThread(this::showCalendarDialog);
    }

    /**
     * Returns the voucher_id values as a JSON array string such as "[12,7]", sorted by last_order
     * ascending and, on ties, by id descending. An empty table gives "[]": moveToFirst fails, but
     * the loop runs zero times.
     */
    @JavascriptInterface
    @SuppressLint("Range")
    public String getFavorites() {
        JSONArray favs = new JSONArray();
        LocalDbHelper dbHelper = new LocalDbHelper(this.activity);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from favorites order by last_order, id desc", null);
        int count = cursor.getCount();
        cursor.moveToFirst();

        for (int i = 0; i < count; i++) {
            favs.put(cursor.getInt(cursor.getColumnIndex("voucher_id")));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return favs.toString();
    }

    /**
     * The two-argument form shows a plain alert, and adding type switches to the coloured status
     * dialog.
     */
    @JavascriptInterface
    public void showAlert(String title, String msg) {
        activity.runOnUiThread(() -> showAlertDialog(title, msg));
    }

    @JavascriptInterface
    public void showAlert(String title, String msg, String type) {
        activity.runOnUiThread(() -> showStatusDialog(title, type, msg));
    }

    @JavascriptInterface
    public void showBottomSheetDialog(String title, String content) {
        activity.runOnUiThread(() -> openBottomSheet(title, content));
    }

    @JavascriptInterface
    public void showBottomSheetDialog(String title, String url, boolean canBeDismissed) {
        activity.runOnUiThread(() -> showWebBottomSheet(title, url, canBeDismissed));
    }

    @JavascriptInterface
    public void showImageBase64Dialog(String base64) {
        activity.runOnUiThread(() -> showBase64Image(base64));
    }

    @JavascriptInterface
    public void showBase64ImageDialog(String base64) {
        this.showImageBase64Dialog(base64);
    }

    /**
     * Hands the base64 string to ShareActivity in the extra base64img; the text/plain type only
     * labels the intent.
     */
    @JavascriptInterface
    public void shareBase64Image(String base64) {
        Intent sendIntent = new Intent(this.activity, ShareActivity.class);
        sendIntent.putExtra("base64img", base64);
        sendIntent.setType("text/plain");
        activity.startActivity(sendIntent);
    }

    @JavascriptInterface
    public void showLoadingBar(String message) {
        activity.runOnUiThread(() -> showLoadingDialog(message));
    }

    /**
     * Does nothing visible when no dialog is showing, and leaves the progress dialog of
     * uploadPhoto open.
     */
    @JavascriptInterface
    public void hideLoadingBar() {
        activity.runOnUiThread(WebAppBridge.this::dismissLoadingDialog);
    }

    @JavascriptInterface
    public boolean isDarkMode() {
        return AppPrefs.getInstance(this.activity).isDarkTheme();
    }

    /**
     * photoType is set on the calling thread before capture is posted. It later tells
     * onPermissionResult and onCropResult which kind of photo is being taken.
     */
    @SuppressLint("ClickableViewAccessibility")
    @JavascriptInterface
    public void takePhotoKTP() {
        this.photoType = this.photoTypeKtp;
        this.activity.runOnUiThread(WebAppBridge.this::startPhotoCapture);
    }

    private static void ignorePermissionClick(DialogInterface dialog, int which) {

    }

    private void requestCameraPermission(DialogInterface dialog, int which) {
        permissionLauncher.launch(permissions);
    }

    /**
     * When the permissions are already held, the crop activity opens at once. Otherwise the remote
     * request message is shown first, and its positive button starts the system request, whose
     * result arrives in onPermissionResult. Without a registered permission launcher nothing
     * happens.
     */
    private void startPhotoCapture() {
        if (this.appSession.hasPermissions(permissions)) {
            if (this.cropLauncher != null) this.cropLauncher.launch(new CropImageContractOptions(null, this.cropOptions));
        } else {
            if (permissionLauncher != null) {
                String info = cameraMessages.getRequestMessage();
                final View messageView = View.inflate(this.activity, R.layout.claim_days_info, null);
                final TextView msgView = messageView.findViewById(R.id.msg);
                msgView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                Html.fromHtml(info, Html.FROM_HTML_MODE_LEGACY) :
                                Html.fromHtml(info)
                );
                msgView.setOnTouchListener(this.createLinkClickListener(msgView));
                new ThemedAlertBuilder(this.activity)
                        .setCancelable(false)
                        .setTitle(R.string.permission_dialog_title)
                        .setView(messageView)
                        .setNegativeButton(R.string.cancel, WebAppBridge::ignorePermissionClick)
                        .setPositiveButton(R.string.continue_str, (dialog, which) -> requestCameraPermission(dialog, which))
                        .show();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @JavascriptInterface
    public void takePhotoSelfie() {
        this.photoType = this.photoTypeSelfie;
        this.activity.runOnUiThread(WebAppBridge.this::startPhotoCapture);
    }

    /**
     * Both coordinates are strings saved by setLatLong; before anything is saved, the page gets an
     * empty string.
     */
    @JavascriptInterface
    public String getLatitude() {
        return AppPrefs.getInstance(this.activity).getPreferences().getString("latitude", "");
    }

    @JavascriptInterface
    public String getLongitude() {
        return AppPrefs.getInstance(this.activity).getPreferences().getString("longitude", "");
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences change at once, so
     * getLatitude and getLongitude see the new values straight away.
     */
    @JavascriptInterface
    public void setLatLong(String lat, String lng) {
        AppPrefs.getInstance(this.activity).getPreferences()
                .edit()
                .putString("latitude", lat)
                .putString("longitude", lng)
                .apply();
    }

    /**
     * A colour resource read as a string has the form #AARRGGBB. Dropping the first three
     * characters removes "#" and the alpha, so #ff1e88e5 becomes #1e88e5 for CSS use.
     */
    @JavascriptInterface
    @SuppressLint("ResourceType")
    public String getPrimaryColor() {
        return "#" + this.activity.getResources().getString(R.color.primary).substring(3);
    }

    @JavascriptInterface
    @SuppressLint("ResourceType")
    public String getBackgroundColor() {
        return "#" + this.activity.getResources().getString(R.color.background).substring(3);
    }

    @JavascriptInterface
    public void finish() {
        // Closes only the hosting activity; exitApp below goes through ExitActivity instead.
        this.activity.finish();
    }

    @JavascriptInterface
    public void exitApp() {
        ExitActivity.exitApp(this.activity);
    }

    /**
     * Unknown types fall back to STYLE_DEFAULT, while showStatusDialog treats unknown types as
     * info.
     */
    @JavascriptInterface
    public void showToast(String type, String msg) {
        int style;

        switch (type) {
            case "success":
                style = ToastMaker.SUCCESS;
                break;
            case "warning":
                style = ToastMaker.WARNING;
                break;
            case "error":
                style = ToastMaker.STYLE_ERROR;
                break;
            case "info":
                style = ToastMaker.INFO;
                break;
            default:
                style = ToastMaker.STYLE_DEFAULT;
                break;
        }

        ToastMaker.make(activity, msg, Toast.LENGTH_SHORT, style).show();
    }

    @JavascriptInterface
    public void loginPage() {
        Intent loginIntent = new Intent(this.activity, LoginActivity.class);
        activity.startActivity(loginIntent);
    }

    /**
     * The details pages each receive their id under the extra key "id".
     */
    @JavascriptInterface
    public void blogSinglePostPage(int postId) {
        Intent blogPostPageIntent = new Intent(this.activity, BlogSinglePostActivity.class);
        blogPostPageIntent.putExtra("id", postId);
        activity.startActivity(blogPostPageIntent);
    }

    @JavascriptInterface
    public void productDetailsPage(int productId) {
        Intent productDetailsPageIntent = new Intent(this.activity, ProductDetailsActivity.class);
        productDetailsPageIntent.putExtra("id", productId);
        activity.startActivity(productDetailsPageIntent);
    }

    @JavascriptInterface
    public void depositDetailsPage(int depositId) {
        Intent depositDetailsPageIntent = new Intent(this.activity, DepositDetailsActivity.class);
        depositDetailsPageIntent.putExtra("id", depositId);
        activity.startActivity(depositDetailsPageIntent);
    }

    @JavascriptInterface
    public void transactionDetailsPage(int trxId) {
        Intent transactionDetailsPageIntent = new Intent(this.activity, TransactionDetailsActivity.class);
        transactionDetailsPageIntent.putExtra("id", trxId);
        activity.startActivity(transactionDetailsPageIntent);
    }

    @JavascriptInterface
    public void openURL(String url) {
        // The page's URL goes through appSession.resolveUrl before appSession.openUrl opens it.
        this.appSession.openUrl(this.appSession.resolveUrl(url));
    }

    /**
     * Returns this for chaining. Until it is called, picked values and reloads after an upload are
     * skipped.
     */
    public WebAppBridge setWebView(WebView webView) {
        this.webView = webView;
        return this;
    }
}
