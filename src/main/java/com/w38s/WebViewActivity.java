/*
 * Shows web pages in a WebView, keeping navigation on the app's domain or listed hosts and handing
 * other links to outside apps or native screens. onCreate reads the "url" extra, may wrap it in an
 * autologin URL, sets up the bottom menu and calls setupWebView, which installs PageClient,
 * ChromeClient and the JavaScript bridge. PageClient routes each navigation through handleUrl and
 * toggles the progress bar and error layout. ChromeClient answers web permission prompts and file
 * inputs, and pendingAction and fileCallback carry such a request across launcher callbacks until
 * its result returns. Pages can also open a bottom-sheet barcode scanner whose text is written
 * into a page field.
 */
package com.w38s;

import app.data.AppPrefs;

import core.AppConfig;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import app.webbridge.BottomMenuHelper;
import app.webbridge.MenuDispatcher;
import app.webbridge.ToastMaker;
import app.webbridge.WebAppBridge;

import com.google.zxing.Result;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageContractOptions;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import app.dialog.DialogHelper;
import app.dialog.PolicyDialog;
import app.dialog.TermsDialog;
import app.dialog.ThemedAlertBuilder;

import com.canhub.cropper.CropImageView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the scanner result handler so decoded barcodes from barcodeScanner arrive in
 * handleResult.
 */
public class WebViewActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

	/**
	 * Launches the camera-plus-crop screen from launchCamera; its result goes to onCropResult.
	 */
	protected ActivityResultLauncher<CropImageContractOptions> cropLauncher;
	BarcodeBridge jsBridge;
	BottomNavigationView bottomNav;
	/**
	 * The bottom bar's original color lists, saved in onCreate so handleUrl can restore the
	 * checked-item highlight after flattening it.
	 */
	ColorStateList iconTint, textColor;
	AppConfig.PermissionMessages cameraHelper;
	AppConfig.PermissionMessages locationHelper;
	LinearLayout errorLayout;
	ProgressBar progressBar;
	WebView webView;
	/**
	 * Parsed custom bottom menu; stays null when no menu is stored or its JSON fails to parse, and
	 * then handleUrl skips menu highlighting.
	 */
	JSONObject customMenu;
	Toolbar toolbar;
	ZXingScannerView barcodeScanner;
	/**
	 * Last scanner sheet shown; navigations and a decoded barcode dismiss it.
	 */
	BottomSheetDialog bottomSheet;
	/**
	 * homeHost is the app domain compared against normalised hosts; inputFieldId is the page
	 * element id that a scanned barcode is written into.
	 */
	String homeHost, inputFieldId;
	/**
	 * The page's pending file input callback; each flow answers it once with a Uri array or null
	 * and then clears it, and a new chooser request answers any leftover one with null.
	 */
	ValueCallback<Uri[]> fileCallback;
	/**
	 * Serves both the location settings screen and the file chooser; pendingAction tells
	 * onFileChooserResult which one returned.
	 */
	ActivityResultLauncher<Intent> settingsLauncher;
	ActivityResultLauncher<String[]> permissionLauncher;
	/**
	 * Content Uri of the cache file the camera and crop result is written to, returned to the page
	 * for a capture.
	 */
	Uri photoUri;
	/**
	 * hasError is set by connectionError during a load and cleared in onPageStarted;
	 * onPageFinished reads it to pick the page or the error layout.
	 */
	boolean autoLogin = false, hasError;
	/**
	 * Which request is awaiting a result: 0 for none, else one of the request codes below. It is
	 * only overwritten by the next flow, never cleared.
	 */
	int pendingAction = 0;

	/**
	 * REQUEST_CAMERA_PERMISSION is the request code for the legacy permission call; the other
	 * three are only compared with pendingAction.
	 */
	final int REQUEST_LOCATION = 1;
	final int REQUEST_CAMERA_PERMISSION = 2;
	final int REQUEST_FILE_CHOOSER = 3;
	final int REQUEST_CAPTURE = 4;

	/**
	 * Bottom menu clicks go to MenuDispatcher with this activity as context.
	 */
	public void menuClickListener(MenuItem item) {
		MenuDispatcher.dispatch(this, item);
	}

	/**
	 * Walks back through WebView history first; only with no history left does the activity itself
	 * handle back.
	 */
	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both message sets come from the remote config and supply the HTML texts for the camera
		// and location dialogs.
		cameraHelper = appPrefs.getRemoteConfig().getCameraMessages();
		locationHelper = appPrefs.getRemoteConfig().getLocationMessages();
		setContentView(R.layout.activity_webview);
		this.toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(this::onNavigateUp);

		// Result launchers are registered here, before the activity starts, because the
		// ActivityResult API rejects registration later in the lifecycle.
		cropLauncher = registerForActivityResult(new CropImageContract(), this::onCropResult);
		settingsLauncher = registerForActivityResult(new StartActivityForResult(), this::onFileChooserResult);
		permissionLauncher = registerForActivityResult(new RequestMultiplePermissions(), this::onPermissionsResult);

		this.progressBar = findViewById(R.id.progress);
		// An empty value keeps the layout's tint; otherwise it must be a color string that
		// Color.parseColor accepts, such as "#FF0000".
		String barColor = (String) appPrefs.getConfig("webview_progress_bar_color", "");

		if (!barColor.isEmpty()) {
			progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor(barColor)));
		}

		homeHost = appPrefs.getDomain();
		// Each creation of this screen removes all WebView cookies before the first page loads;
		// the removal callback is ignored.
		CookieManager mgr = CookieManager.getInstance();
		mgr.removeAllCookies(removed -> { });
		mgr.setAcceptCookie(true);
		bottomNav = findViewById(R.id.navigation);
		textColor = bottomNav.getItemTextColor();
		iconTint = bottomNav.getItemIconTintList();
		// Autologin defaults to on when the intent has no extra, but is forced off below when the
		// stored token or user id is empty.
		autoLogin = this.getIntent().getBooleanExtra("autologin", true);

		if (appPrefs.getToken().isEmpty() || appPrefs.getUserId().isEmpty())
			autoLogin = false;

		// The bottom menu is shown only when the config does not hide it and autologin is active;
		// otherwise the bar and the up arrow are hidden.
		if (!(Boolean) appPrefs.getConfig("hide_bottom_menu", Boolean.FALSE) && autoLogin) {
			Menu menu = bottomNav.getMenu();
			MenuItem selectedItem = menu.findItem(R.id.home);
			selectedItem.setChecked(true);

			// A stored custom menu replaces the menu items; a failure while parsing it leaves
			// customMenu null and the default items in place.
			if (appPrefs.getPreferences().getString("custom_bottom_menu", null) != null) {
				try {
					customMenu = new JSONObject(appPrefs.getPreferences().getString("custom_bottom_menu", "{}"));
					BottomMenuHelper.applyBottomMenu(context, bottomNav, customMenu);
				} catch (JSONException e) { }
			}

			// Every item, including custom ones, is styled after the custom menu has been applied.
			for (int i = 0; i < menu.size(); i++) {
				styleMenuItem(menu.getItem(i));
			}
		} else {
			if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			bottomNav.setVisibility(View.GONE);
		}

		this.webView = findViewById(R.id.webview);
		// The bridge gets the WebView before setupWebView exposes it to page scripts.
		jsBridge = new BarcodeBridge(this);
		jsBridge.setWebView(webView);
		errorLayout = findViewById(R.id.connection_error);
		String url = getIntent().getStringExtra("url");

		// Without a URL there is nothing to show, so the screen goes back at once.
		if (url == null) {
			onBackPressed();
		} else {

			// A page can ask to hide the bar with the text hide_bottom_menu=1 anywhere in its URL.
			if (url.contains("hide_bottom_menu=1")) {
				bottomNav.setVisibility(View.GONE);
			}

			Uri targetUri = Uri.parse(url);
			if (targetUri.getHost() == null) {
				openExternal(targetUri);
			} else {
				String urlHost = targetUri.getHost()
					.toLowerCase()
					.replaceFirst("^www\\.", "");
				if (urlHost.equals(homeHost) || Arrays.asList(AppPrefs.allowedHosts).contains(urlHost)) {
					// With autologin active, the URL is wrapped by buildAutoLoginUrl unless its
					// path already contains /api/v2/autologin, which keeps an autologin link from
					// being wrapped twice.
					this.setupWebView(autoLogin && (targetUri.getPath() == null || !targetUri.getPath().toLowerCase().contains("/api/v2/autologin"))
						? appPrefs.buildAutoLoginUrl(url) : url);
				} else {
					openExternal(targetUri);
				}
			}
		}

		// The keyboard listener is added only when the bar is visible at this point, so a hidden
		// bar stays hidden.
		if (bottomNav.getVisibility() == View.VISIBLE) {
			KeyboardVisibilityEvent.setEventListener(this, this::setBottomNavVisible);
		}
	}

	/**
	 * Configures the WebView and starts loading; called only from onCreate for allowed hosts.
	 */
	private void setupWebView(String requestUrl) {
		this.webView.setWebViewClient(new PageClient());

		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// The whole user agent string is replaced by "WebView".
		webSettings.setUserAgentString("WebView");
		webSettings.setGeolocationEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowContentAccess(true);
		// Pages reach the bridge as window.w38s, for example w38s.scanBarcode("field") to start
		// the scanner.
		this.webView.addJavascriptInterface(jsBridge, "w38s");
		this.webView.setDownloadListener(this::onDownloadStart);

		// In night mode, force dark is used before API 32 (S_V2) and algorithmic darkening from
		// API 32 where supported. In light or undefined mode, algorithmic darkening is still
		// allowed when supported, and force dark is set off only when it is not; failures from the
		// darkening call are ignored.
		if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
			int nightModeFlags =
				getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			switch (nightModeFlags) {
				case Configuration.UI_MODE_NIGHT_YES:
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2) {
						WebSettingsCompat.setForceDark(webSettings, WebSettings.FORCE_DARK_ON);
					} else if (WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")) {
						try {
							WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.getSettings(), true);
						} catch (Exception ignored) {
						}
					}
					break;

				case Configuration.UI_MODE_NIGHT_NO:
				case Configuration.UI_MODE_NIGHT_UNDEFINED:
					if (WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")) {
						try {
							WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.getSettings(), true);
						} catch (Exception ignored) {
						}
					} else {
						WebSettingsCompat.setForceDark(webSettings, WebSettings.FORCE_DARK_OFF);
					}
					break;
			}
		}

		this.webView.setWebChromeClient(new ChromeClient());
		this.webView.loadUrl(requestUrl);
		// The reload button is wired only when a page is set up, so it stays inactive on screens
		// that went external or back.
		findViewById(R.id.action_reload).setOnClickListener(this::onReloadClick);
	}

	/**
	 * Shows the location dialog only when GPS is off; the remote HTML message may hold "tos" or
	 * "privacy-policy" links handled by createLinkClickListener.
	 */
	private void showGpsDialog() {
		LocationManager manager = (LocationManager) this.context.getSystemService(LOCATION_SERVICE);
		if (manager != null && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			String location_services_disabled = locationHelper.getGpsMessage();
			View dialogView = View.inflate(this.context, R.layout.link_about_policy, null);
			TextView v = dialogView.findViewById(R.id.link);

			// Html.fromHtml with a mode flag exists from API 24; older versions use the
			// one-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				v.setText(Html.fromHtml(location_services_disabled, Html.FROM_HTML_MODE_LEGACY));
			} else {
				v.setText(Html.fromHtml(location_services_disabled));
			}

			v.setOnTouchListener(createLinkClickListener(v));

			// The dialog cannot be cancelled, so the user must pick OK, which leaves if location
			// is required, or the settings button.
			new ThemedAlertBuilder(context)
				.setCancelable(false)
				.setTitle(R.string.location_services_disabled_title)
				.setView(dialogView)
				.setPositiveButton(R.string.button_ok, this::onGpsDialogClose)
				.setNegativeButton(R.string.action_settings, this::onOpenLocationSettings)
				.show();
		}
	}

	/**
	 * Clearing the indeterminate flag matters: onReloadClick treats an indeterminate bar as a load
	 * still in progress.
	 */
	private void hideProgress() {
		progressBar.setIndeterminate(false);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Runs once the sheet is on screen: the peek height is set to the full display height so the
	 * sheet opens fully, and only then is the camera started.
	 */
	private void onBottomSheetShown(final DialogInterface dd) {
		final BottomSheetDialog dialog = (BottomSheetDialog) dd;
		final FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);

		if (bottomSheet != null) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			BottomSheetBehavior.from(bottomSheet).setPeekHeight(displayMetrics.heightPixels);
			barcodeScanner.setResultHandler(this);
			barcodeScanner.startCamera();
		}
	}

	/**
	 * Stopping the camera and dropping barcodeScanner here keeps onResume from restarting a camera
	 * for a closed sheet.
	 */
	private void onBottomSheetDismissed(final DialogInterface dialog) {
		if (barcodeScanner != null) {
			barcodeScanner.stopCamera();
			barcodeScanner = null;
		}
	}

	/**
	 * Downloads are not handled in place: the screen goes back and the URL is handed to any app
	 * that can view it, with an error toast when none can.
	 */
	private void onDownloadStart(String url, String userAgent, String contentDisposition,
	                                   String contentType, long contentLength) {
		hideProgress();
		onBackPressed();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastMaker.make(this.context, "No Activity found to handle Intent " + url,
				Toast.LENGTH_SHORT, ToastMaker.STYLE_ERROR).show();
		}
	}

	/**
	 * An indeterminate bar means a navigation is still underway, so reloading is refused with a
	 * connection message.
	 */
	private void onReloadClick(View view) {
		if (this.progressBar.isIndeterminate()) {
			ToastMaker.make(this.context,
				getResources().getString(R.string.connection_problem),
				Toast.LENGTH_SHORT, ToastMaker.STYLE_ERROR).show();
		} else {
			this.webView.reload();
		}
	}

	/**
	 * OK on the GPS dialog leaves this screen only when location is marked required.
	 */
	private void onGpsDialogClose(DialogInterface dialog, int which) {
		if (locationHelper.getRequirement().isRequired()) onBackPressed();
	}

	/**
	 * The settings result returns to onFileChooserResult, which sees REQUEST_LOCATION and rechecks
	 * GPS.
	 */
	private void onOpenLocationSettings(DialogInterface dialog, int which) {
		pendingAction = REQUEST_LOCATION;
		settingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	/**
	 * Maps the crop screen's result onto the pending file input: a content Uri is sent as a
	 * one-item array, while failure or cancel sends null so the page can ask again. Every path
	 * leaves fileCallback null.
	 */
	private void onCropResult(CropImageView.CropResult result) {
		if (result.isSuccessful()) {
			Uri resultUri = result.getUriContent();
			if (resultUri == null) {
				if (fileCallback != null) {
					fileCallback.onReceiveValue(null);
					fileCallback = null;
					// A successful crop with no Uri answers null and shows an error alert.
					DialogHelper.showAlert(this.context, "Terjadi kesalahan!", false);
				}
			} else {
				fileCallback.onReceiveValue(new Uri[]{resultUri});
			}
		} else {
			if (fileCallback == null) return;
			fileCallback.onReceiveValue(null);
		}

		fileCallback = null;
	}

	/**
	 * One result callback for two flows, told apart by pendingAction. After location settings,
	 * RESULT_OK restarts this screen with its original intent and any other code shows the GPS
	 * dialog again. After a file chooser, the picked Uri is sent only when the result is OK and
	 * carries data, else null.
	 */
	private void onFileChooserResult(ActivityResult result) {
		if (pendingAction == REQUEST_LOCATION) {
			if (result.getResultCode() == RESULT_OK) {
				startActivity(this.getIntent());
				finish();
			} else {
				showGpsDialog();
			}
		} else if (pendingAction == REQUEST_FILE_CHOOSER && fileCallback != null) {
			Uri resultUri = result.getData() != null && result.getResultCode() == RESULT_OK ? result.getData().getData() : null;
			fileCallback.onReceiveValue(resultUri != null ? new Uri[]{resultUri} : null);
			fileCallback = null;
		} else if (pendingAction == REQUEST_CAPTURE) {
			if (fileCallback == null) return;
			fileCallback.onReceiveValue(photoUri != null ? new Uri[]{photoUri} : null);
			fileCallback = null;
		}
	}

	/**
	 * Keeps navigation under app control through handleUrl and drives the progress bar and error
	 * layout around each load.
	 */
	private class PageClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.VISIBLE);

			if (bottomSheet != null) {
				bottomSheet.dismiss();
			}

			return handleUrl(req.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handleUrl(Uri.parse(url));
		}

		/**
		 * hasError, set by onReceivedError during the load, chooses between the error layout with
		 * an error title and the page with its own title.
		 */
		@Override public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (hasError) {
				toolbar.setTitle(getString(R.string.title_activity_error));
				webView.setVisibility(View.GONE);
				errorLayout.setVisibility(View.VISIBLE);
			} else {
				toolbar.setTitle(view.getTitle());
			}
			hideProgress();
			// After a failed load, the next clean load swaps the error layout back for the page.
			if (!hasError &&
				(errorLayout.getVisibility() == View.VISIBLE || webView.getVisibility() == View.GONE)) {
				errorLayout.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Each new load starts clean, so an earlier error does not stick to it.
		 */
		@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			hasError = false;
		}

		/**
		 * The description must equal "net::ERR_FAILED" exactly to be ignored; any other error
		 * marks the load failed.
		 */
		@Override public void onReceivedError(WebView view, int errorCode,
		                                      String description, String failingUrl) {
			if (!description.matches("net::ERR_FAILED")) {
				this.connectionError(description);
			}

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		/**
		 * Marks the load failed and shows the error text in the activity's link view;
		 * onPageFinished then swaps in the error layout.
		 */
		private void connectionError(String error) {
			hasError = true;
			TextView errorText = WebViewActivity.this.findViewById(R.id.link);
			errorText.setText(error);
			hideProgress();
		}
	}

	/**
	 * Grants web permissions only to pages on the app's hosts and serves file inputs.
	 */
	public class ChromeClient extends WebChromeClient {
		@Override public void onGeolocationPermissionsShowPrompt(String origin,
		                                                         GeolocationPermissions.Callback callback) {
			// Location is allowed only for app hosts, and the last argument false means the answer
			// is not remembered for later prompts.
			callback.invoke(origin, origin != null && isAppHost(Uri.parse(origin)), false);
		}

		@Override
		public void onPermissionRequest(final PermissionRequest request) {
			// Every resource the page asks for, such as camera or microphone, is granted for app
			// hosts; others are denied.
			if (isAppHost(request.getOrigin())) {
				request.grant(request.getResources());
			} else {
				request.deny();
			}
		}

		/**
		 * Takes over the page's file input. Capture inputs go to the camera when permissions are
		 * held, else to a rationale dialog; other inputs go to the system chooser through
		 * settingsLauncher. Returning true promises the callback will be answered; false after a
		 * launch failure hands the request back to the WebView.
		 */
		@Override public boolean onShowFileChooser(WebView webView,
		                                           ValueCallback<Uri[]> filePathCallback,
		                                           WebChromeClient.FileChooserParams fileChooserParams) {
				// An unanswered earlier callback gets null first so the page is not left waiting
				// on it.
				if (fileCallback != null) {
					fileCallback.onReceiveValue(null);
				}
				fileCallback = filePathCallback;

				if (fileChooserParams.isCaptureEnabled()) {
					// Camera and storage permissions are both checked here regardless of API
					// level.
					if (appPrefs.hasPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						launchCamera();
					} else {
						runOnUiThread(this::showCameraRationale);
					}
				} else {
					Intent intent = fileChooserParams.createIntent();
					try {
						pendingAction = REQUEST_FILE_CHOOSER;
						settingsLauncher.launch(intent);
					} catch (ActivityNotFoundException e) {
						fileCallback = null;
						return false;
					}
				}

			return true;
		}

		/**
		 * Asks the user to allow camera and storage; OK answers the file input with null, while
		 * Allow requests both permissions with REQUEST_CAPTURE pending so onPermissionsResult
		 * continues the capture.
		 */
		private void showCameraRationale() {
			String rationale = cameraHelper.getRequestMessage();
			View dialogView = View.inflate(context, R.layout.link_about_policy, null);
			TextView v = dialogView.findViewById(R.id.link);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					v.setText(Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY));
				} else {
					v.setText(Html.fromHtml(rationale));
				}

			v.setOnTouchListener(createLinkClickListener(v));

			new ThemedAlertBuilder(context)
				.setCancelable(false)
				.setTitle(R.string.required_permission_title)
				.setView(dialogView)
				.setPositiveButton(R.string.button_ok, this::onCameraRationaleClose)
				.setNegativeButton(R.string.allow, this::requestCameraAndStorage)
				.show();
		}

		private void requestCameraAndStorage(DialogInterface dd, int i) {
			pendingAction = REQUEST_CAPTURE;
			permissionLauncher.launch(new String[]{ Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE });
		}

		private void onCameraRationaleClose(DialogInterface i, int w) {
			answerFileRequestEmpty();
		}
	}

	/**
	 * Shared no-op for OK buttons that only close their dialog.
	 */
	private static void noOpDialogClick(DialogInterface i, int w) { }

	/** The page's pending file input gets an empty answer, so it can ask again. */
	private void answerFileRequestEmpty() {
		if (fileCallback != null) fileCallback.onReceiveValue(null);
		fileCallback = null;
	}

	/**
	 * Applies the same host normalisation as onCreate; a null Uri or a Uri without host counts as
	 * foreign.
	 */
	private boolean isAppHost(Uri uri) {
		String host = uri == null ? null : uri.getHost();
		if (host == null) return false;
		String urlHost = host.toLowerCase().replaceFirst("^www\\.", "");
		return urlHost.equals(homeHost) || Arrays.asList(AppPrefs.allowedHosts).contains(urlHost);
	}

	private void openAppSettings(DialogInterface dd, int i) {
		// Go to app settings if user previously denied permission
		final Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + getPackageName()));
		// These flags open the settings page as its own task, kept out of history and the recents
		// list.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	/**
	 * Leaves this screen after a denied location permission only when location is required.
	 */
	private void onPermissionDenyClose(DialogInterface dialogInterface, int i) {
		if (locationHelper.getRequirement().isRequired()) onBackPressed();
	}

	/**
	 * Opens the app's system settings and, when location is required, also leaves this screen.
	 */
	private void openAppSettingsAndClose(DialogInterface dialogInterface, int i) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
		if (locationHelper.getRequirement().isRequired()) onBackPressed();
	}

	/**
	 * Handles the multi-permission launcher. With REQUEST_CAPTURE pending it continues or ends the
	 * camera capture for the file input and returns; otherwise it looks only at the fine location
	 * grant.
	 */
	private void onPermissionsResult(Map<String, Boolean> permissions) {
		if (pendingAction == REQUEST_CAPTURE) {
			if (Boolean.TRUE.equals(permissions.get(Manifest.permission.CAMERA))) {
				// Before API 30 (R) storage permission is also needed to capture; from R on the
				// camera grant alone is enough.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
					if (Boolean.TRUE.equals(permissions.get(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
						launchCamera();
					} else {
						// Denied storage answers the file input with null and opens the app's
						// settings page directly.
						answerFileRequestEmpty();
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.parse("package:" + getPackageName()));
						startActivity(intent);
					}
				} else {
					launchCamera();
				}
			} else {
				// Denied camera ends the file input with null; the denied dialog appears only when
				// the config supplies a message.
				answerFileRequestEmpty();
				final String message = cameraHelper.getDeniedMessage();
				if (!message.isEmpty()) {
					View dialogView = View.inflate(context, R.layout.link_about_policy, null);
					TextView v = dialogView.findViewById(R.id.link);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						v.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
					} else {
						v.setText(Html.fromHtml(message));
					}

					v.setOnTouchListener(createLinkClickListener(v));

					new ThemedAlertBuilder(context)
						.setCancelable(false)
						.setTitle(R.string.required_permission_title)
						.setView(dialogView)
						.setPositiveButton(R.string.button_ok, WebViewActivity::noOpDialogClick)
						.setNegativeButton(R.string.button_go_to_settings, this::openAppSettings)
						.show();
				}
			}
			// Returning here keeps a capture result from also going through the location checks
			// below.
			return;
		}

		// Only ACCESS_FINE_LOCATION is read; a grant leads to the GPS check, and a denial to the
		// denied message or, without one, to leaving when location is required.
		for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
			if (entry.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
				boolean granted = entry.getValue();
				if (granted) {
					showGpsDialog();
				} else {
					String message = locationHelper.getDeniedMessage();
					if (!message.isEmpty()) {
						View dialogView = View.inflate(context, R.layout.link_about_policy, null);
						TextView v = dialogView.findViewById(R.id.link);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							v.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
						} else {
							v.setText(Html.fromHtml(message));
						}

						v.setOnTouchListener(createLinkClickListener(v));

						new ThemedAlertBuilder(context)
							.setCancelable(false)
							.setTitle(R.string.required_permission_title)
							.setView(dialogView)
							.setPositiveButton(R.string.button_ok, this::onPermissionDenyClose)
							.setNegativeButton(R.string.button_go_to_settings, this::openAppSettingsAndClose)
							.show();
					} else {
						if (locationHelper.getRequirement().isRequired()) onBackPressed();
					}
				}
			}
		}
	}

	private void onNavigateUp(View view) {
		onBackPressed();
	}

	/**
	 * The argument is the keyboard-open flag from KeyboardVisibilityEvent, so an open keyboard
	 * hides the bar and a closed one shows it.
	 */
	private void setBottomNavVisible(boolean visible) {
		bottomNav.setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	/**
	 * The camera is released while paused and restarted in onResume only if the scanner sheet is
	 * still open.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (this.barcodeScanner != null) {
			this.barcodeScanner.stopCamera();
		}
	}

	/**
	 * Handles the legacy permission request from BarcodeBridge; only REQUEST_CAMERA_PERMISSION is
	 * acted on.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_CAMERA_PERMISSION: {
				// An empty grant array, as when the request is interrupted, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// A grant reopens the scanner for the field id saved in inputFieldId before
					// the request.
					runOnUiThread(this::onCameraPermissionGranted);
				} else {
					final String message = cameraHelper.getDeniedMessage();
					if (!message.isEmpty()) {
						View dialogView = View.inflate(context, R.layout.link_about_policy, null);
						TextView v = dialogView.findViewById(R.id.link);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							v.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
						} else {
							v.setText(Html.fromHtml(message));
						}

						v.setOnTouchListener(createLinkClickListener(v));

						new ThemedAlertBuilder(context)
							.setCancelable(false)
							.setTitle(R.string.required_permission_title)
							.setView(dialogView)
							.setPositiveButton(R.string.button_ok, WebViewActivity::noOpDialogClick)
							.setNegativeButton(R.string.button_go_to_settings, this::openAppSettingsFromRationale)
							.show();
					}
				}
				break;
			}
		}
	}

	/**
	 * Passes the saved field id, so showBarcodeScanner keeps it unchanged.
	 */
	private void onCameraPermissionGranted() {
		this.showBarcodeScanner(inputFieldId);
	}

	private void openAppSettingsFromRationale(DialogInterface dialogInterface, int i) {
		final Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.barcodeScanner != null) {
			this.barcodeScanner.setResultHandler(this);
			this.barcodeScanner.startCamera();
		}
	}

	/**
	 * Accepting the terms goes back, as set by BackOnConfirmListener.
	 */
	private void showTos() {
		new TermsDialog(this, true)
			.setListener(new BackOnConfirmListener(this))
			.show();
	}

	/**
	 * Rejecting the policy goes back, as set by BackOnRejectListener.
	 */
	private void showPrivacyPolicy() {
		new PolicyDialog(this, true)
			.setListener(new BackOnRejectListener(this))
			.show();
	}

	/**
	 * Opens the Uri in another app and then goes back so this screen does not stay on an empty
	 * page; when no app can open it, an alert is shown and the screen stays.
	 */
	private void openExternal(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(intent);
			onBackPressed();
		} catch (ActivityNotFoundException e) {
			DialogHelper.showAlert(context,
				"No Activity found to handle Intent " + uri, false);
		}
	}

	/**
	 * Turns taps on an HTML message into link actions. The touch point is mapped to a text offset
	 * and the URLSpan there is read; the links "tos" and "privacy-policy" open the in-app dialogs,
	 * others go to appPrefs.openUrl. The text must be Spanned, as Html.fromHtml output is.
	 */
	private View.OnTouchListener createLinkClickListener(TextView v) {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) //setOnTouchListener for TextView
			{
				CharSequence text = v.getText();
				int offset = appPrefs.getTextOffset(v, event.getX(), event.getY());
				URLSpan[] span = ((Spanned) text).getSpans(offset, offset, URLSpan.class);

				if (span.length > 0) {
					URLSpan link = span[0];
					Dialog w;
					// Declining the terms or rejecting the policy while a required location
					// request is pending exits the whole app.
					if (link.getURL().equals("tos")) {
						w = new TermsDialog(WebViewActivity.this, true)
							.setListener(new TermsDialog.TermsListener() {
								@Override
								public void onDeclined() {
									if (pendingAction == REQUEST_LOCATION && locationHelper.getRequirement().isRequired())
										ExitActivity.exitApp(context);
								}

								@Override
								public void onAccepted() {
								}
							});
					} else if (link.getURL().equals("privacy-policy")) {
						w = new PolicyDialog(WebViewActivity.this, true)
							.setListener(new PolicyDialog.PolicyListener() {
								@Override
								public void onAccepted() { }

								@Override
								public void onRejected() {
									if (pendingAction == REQUEST_LOCATION && locationHelper.getRequirement().isRequired())
										ExitActivity.exitApp(context);
								}
							});
					} else {
						appPrefs.openUrl(link.getURL());
						return false;
					}

					w.show();
					return false;
				}

				// Touches off any link are consumed; touches on a link return false after handling
				// it.
				return true;
			}
		};
	}

	/**
	 * Decides for one navigation whether the WebView may load it: true means handled here, false
	 * lets the page load. Order matters: menu highlight first, then hostless or foreign URLs go
	 * outside, a missing path goes to HomeActivity, /tos and /privacy-policy open dialogs, and a
	 * URL that appPrefs.resolveIntent maps to a native screen starts it and finishes this one.
	 */
	private boolean handleUrl(Uri targetUri) {
		// The checked bottom item follows the URL: a matching custom entry is checked with the
		// saved colors, while no match flattens both color lists to their default color so no item
		// looks selected, and checks home.
		if (customMenu != null) {
			try {
				int index = BottomMenuHelper.findMenuIndex(context,
					WebViewActivity.class.getName(),
					targetUri.toString(), customMenu.getJSONArray("menu"));
				if (index > -1) {
					bottomNav.setItemIconTintList(iconTint);
					bottomNav.setItemTextColor(textColor);
					bottomNav.getMenu().getItem(index).setChecked(true);
				} else {
					if (iconTint != null)
						bottomNav.setItemIconTintList(ColorStateList.valueOf(iconTint.getDefaultColor()));
					if (textColor != null)
						bottomNav.setItemTextColor(ColorStateList.valueOf(textColor.getDefaultColor()));
					bottomNav.getMenu().findItem(R.id.home).setChecked(true);
				}
			} catch (JSONException ignored) { }
		}

		String host = targetUri.getHost();
		if (host == null) {
			openExternal(targetUri);
			return true;
		}

		String urlHost = host
			.toLowerCase()
			.replaceFirst("^www\\.", "");
		if (!urlHost.equals(homeHost) && !Arrays.asList(AppPrefs.allowedHosts).contains(urlHost)) {
			openExternal(targetUri);
			return true;
		}

		// With no path, this screen goes back and the home screen opens.
		if (targetUri.getPath() == null) {
			onBackPressed();
			startActivity(new android.content.Intent(context, HomeActivity.class));
			return true;
		}

		if (targetUri.getPath().equalsIgnoreCase("/tos")) {
			progressBar.setVisibility(View.GONE);
			runOnUiThread(this::showTos);
			return true;
		}

		if (targetUri.getPath().equalsIgnoreCase("/privacy-policy")) {
			progressBar.setVisibility(View.GONE);
			runOnUiThread(this::showPrivacyPolicy);
			return true;
		}

		Intent intent = appPrefs.resolveIntent(targetUri.toString(),
			targetUri.getPath().toLowerCase());
		if (intent != null) {
			context.startActivity(intent);
			finish();
			return true;
		}

		// Only allowed-host pages with no native mapping load in the WebView.
		return false;
	}

	/**
	 * Starts a camera capture with cropping for the pending file input. The picture goes into a
	 * new time-named cache file exposed through the FileProvider authority "<package>.provider",
	 * and that Uri is the crop output so onCropResult can hand it to the page.
	 */
	private void launchCamera() {
		pendingAction = REQUEST_CAPTURE;
		File photoFile = WebAppBridge.createPhotoFile(getCacheDir().getPath(), "Take-Picture-" + System.currentTimeMillis());
		photoUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", photoFile);
		CropImageOptions options = new CropImageOptions();
		options.guidelines = CropImageView.Guidelines.ON;
		// Gallery is excluded so the source is always the camera.
		options.imageSourceIncludeGallery = false;
		options.imageSourceIncludeCamera = true;
		options.activityMenuIconColor = -1;
		options.toolbarBackButtonColor = -1;
		options.outputCompressFormat = Bitmap.CompressFormat.JPEG;
		options.cropMenuCropButtonIcon = R.drawable.default_cropper_overlay;
		options.allowRotation = true;
		options.allowFlipping = true;
		options.customOutputUri = photoUri;
		cropLauncher.launch(new CropImageContractOptions(null, options));
	}

	/**
	 * Fills the saved field with the decoded text, fires a change event so page scripts react,
	 * then closes the sheet, whose dismiss listener stops the camera.
	 */
	@Override
	public void handleResult(Result rawResult) {
		String contents = rawResult.getText();
		// the field id and scanned text are quoted as JS string literals so they cannot break out of the script
		webView.evaluateJavascript("(function(){var e = document.getElementById(" + JSONObject.quote(inputFieldId) + "); e.value = " + JSONObject.quote(contents) +
			";e.dispatchEvent(new Event('change'));})()", null);

		if (bottomSheet != null) {
			bottomSheet.dismiss();
		}
	}

	/**
	 * Builds a new scanner view inside a bottom sheet on each call; the camera starts only once
	 * the sheet is shown. A null fieldId keeps the previously saved id.
	 */
	public void showBarcodeScanner(String fieldId) {
		if (fieldId != null) this.inputFieldId = fieldId;
		View view = View.inflate(context, R.layout.scan_bottom_sheet, null);
		ViewGroup cameraPreview = view.findViewById(R.id.camera_preview);
		barcodeScanner = new ZXingScannerView(context);
		cameraPreview.addView(barcodeScanner);

		bottomSheet = new BottomSheetDialog(context);
		bottomSheet.setContentView(view);
		bottomSheet.setOnShowListener(this::onBottomSheetShown);
		bottomSheet.setOnDismissListener(this::onBottomSheetDismissed);
		bottomSheet.show();
	}

	/**
	 * JavaScript bridge exposed to pages as w38s; it adds barcode scanning behind a camera
	 * permission check.
	 */
	private class BarcodeBridge extends WebAppBridge {

		Activity activity;

		BarcodeBridge(Activity a) {
			super(a);
			this.activity = a;
		}

		@JavascriptInterface @SuppressLint("ClickableViewAccessibility")
		public void scanBarcode(String fieldId) {
			runOnUiThread(() -> scanWithPermission(fieldId));
		}

		private void scanWithPermission(String fieldId) {
			// The field id is saved first so it survives the permission request round trip.
			inputFieldId = fieldId;

			// Below API 23 the permission is granted at install time, so the scanner opens
			// directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (this.activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					String rationale = cameraPermissions.getRequestMessage();
					View dialogView = View.inflate(this.activity, R.layout.link_about_policy, null);
					TextView v = dialogView.findViewById(R.id.link);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						v.setText(Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY));
					} else {
						v.setText(Html.fromHtml(rationale));
					}

					v.setOnTouchListener(createLinkClickListener(v));

					new ThemedAlertBuilder(activity)
						.setCancelable(false)
						.setTitle(R.string.required_permission_title)
						.setView(dialogView)
						.setPositiveButton(R.string.button_ok, BarcodeBridge::noOpDialogClick)
						.setNegativeButton(R.string.allow, this::requestCameraPermission)
						.show();
					return;
				}
			}

			// Reached when the camera permission is held.
			showBarcodeScanner(fieldId);
		}

		private static void noOpDialogClick(DialogInterface i, int w) { }

		/**
		 * The answer comes back in onRequestPermissionsResult with REQUEST_CAMERA_PERMISSION.
		 */
		private void requestCameraPermission(DialogInterface d, int which) {
			this.activity.requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
		}
	}

	/**
	 * Keeps digits and dots only, then turns a leading 628 into 08. For example "+62 812-345"
	 * becomes "62812345" and then "0812345". An empty input is returned unchanged.
	 */
	@Override public String formatPhoneNumber(String number) {
		if (!number.isEmpty()) {
			number = number.replaceAll("[^\\d.]", "");

			if (number.length() >= 3) {
				if (number.startsWith("628")) {
					number = "08" + number.substring(3);
				}
			}
		}

		return number;
	}
}
