package com.mivorio.dev546104.app985278;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * WebView activity type.
 */
public class Website743229 extends MivorioActivity {

	final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota,
			// leaving room before the next quota request.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			final Website743229 context = Website743229.this;

			if (context.geolocationEnabled) {
				// Both fine and coarse location must be granted. Missing either one goes to the
				// request path.
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// This apk does not have the runtime permissions required
					context.pendingLocationCallback = callback;
					// These are cleared only in onRequestPermissionsResult. The dialog's negative
					// and cancel paths answer through them but leave them set.
					context.pendingLocationOrigin = origin;

					// Check if we need to provide a rationale
					if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String msg = context.getString(R.string.location_permission_request);

						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 must match the check in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(context, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// The last argument false means the denial is not
										// remembered, so the page is asked again next time.
										context.pendingLocationCallback.invoke(context.pendingLocationOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								context.pendingLocationCallback.invoke(context.pendingLocationOrigin, false, false);
							}
						};

						// Show the rationale
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);

						builder.create().show();
					} else {
						// Go ahead and request the permission
						ActivityCompat.requestPermissions(context, locationPermissions, 1);
					}
				} else {
					// Allowed for this request only, so permissions are checked again on the next
					// prompt.
					callback.invoke(origin, true, false);
				}
			} else {
				// With geolocation off for this screen, every origin is denied without a prompt.
				callback.invoke(origin, false, false);
			}
		}

	}

	private static String[] locationPermissions;
	private static MivorioActivity.ParentChecker themeHelper;

	static {
		locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

		themeHelper = new MivorioActivity.ParentChecker();
	}

	private boolean useIntentHandling = false;

	private boolean loading = false;

	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;

	WebView webView;

	private String currentUrl;

	MenuItem refreshItem;

	private boolean resumed;
	int appNameRes = -1;
	private int lastRequestCode = -1;

	/**
	 * WebViewClient that handles custom URL schemes and load errors.
	 */
	final class WebClient extends WebViewClient {

		String lastLoadedUrl = "";

		/**
		 * Acts only when the failing URL is the page started last. Other failed requests leave the
		 * page as it is.
		 */
		private void showOfflineDialog(final WebView view, final String url) {
			// Check if the URL that failed is the current URL
			if (currentUrl != null && currentUrl.equals(url)) {
				// Cancel the current page load
				view.loadUrl("about:blank");

				// The page is blanked either way, but the dialog is only shown while the activity
				// is resumed and not finishing. Otherwise refresh is the way back.
				if (resumed && !isFinishing()) {
					// Display the dialog
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website743229.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					builder.create().show();
				}
			}

		}

		/**
		 * Start external intent.
		 * 
		 * @param uri URI to open
		 * @param scheme Scheme of the URI.
		 * @return True if the intent was handled.
		 */
		private boolean startExternalIntent(Uri uri, String scheme) {
			// The URI is recorded before the launch, so a failed launch still becomes the URL
			// restored from about:blank.
			lastLoadedUrl = uri.toString();

			try {
				Intent i = IntentHelper.createIntent(uri, scheme);

				Website743229.this.startActivity(i);

				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Handle URL scheme overrides.
		 * 
		 * @param v View that the scheme came from.
		 * @param uri Uri being handled
		 * @return True if the scheme was handled.
		 */
		private boolean handleUrlScheme(WebView v, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.launchUri(Website743229.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
				}

				lastLoadedUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call.
				startActivityWithFallback(Intent.ACTION_DIAL, IntentFactory.applyOptions(UriUtils.cleanUri(uri), 5432), R.string.dialer_not_available);

				return true;
			} else if (!useIntentHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// The result is ignored. The sms URI is consumed even when no app opens it.
				startExternalIntent(IntentFactory.applyOptions(uri, 5432), scheme);

				return true;
			} else if ("mailto".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.applyOptions(uri, 5418), R.string.no_email_clients_configured);

				return true;
			} else if ("geo".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.applyOptions(uri, 5418), R.string.no_app_found_to_open_map_location);

				return true;
			} else if ("market".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.applyOptions(uri, 5432), R.string.no_app_found_to_open_market_link);

				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.applyOptions(uri, 5383), R.string.no_app_found_to_open_url);

				return true;
			} else if (useIntentHandling) {
				Exception intentException = null;

				// Check if the URI is not supported
				Uri intentUri = null;
				String intentUrl = null;

				try {
					// URIs the WebView can load itself are not handed to an intent
					if (UriUtils.isWebUri(uri)) {
						lastLoadedUrl = url;
						return false;
					}

					// Convert the URI to an intent URI
					intentUri = IntentFactory.toIntentUri(uri);
					intentUrl = intentUri.toString();
				} catch (Exception e) {
					intentException = e;
				}

				if (intentException == null) {
					// ActivityNotFoundException is handled inside and still counts as handled. Any
					// other failure falls through to the messages below.
					try {
						// Try to find an activity to open the link
						try {
							IntentHelper.openUrl(v.getContext(), intentUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastLoadedUrl = intentUrl;
						return true;
					} catch (Exception e) {
						// Report the failure below
					}
				}

				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
				} else if (intentUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(intentUri)), Toast.LENGTH_SHORT).show();

					lastLoadedUrl = intentUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
				}

				// A failed URI is still consumed, so the WebView never tries to load it itself.
				lastLoadedUrl = url;
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// Let Android handle this
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Restore the last loaded URL
				Uri lastUri = Uri.parse(lastLoadedUrl);

				if (lastUri != null) {
					// Get the scheme of the last loaded URL
					String lastScheme = lastUri.getScheme();

					// Schemes the WebView cannot load are dispatched again through
					// handleUrlScheme. A new scheme handled above also needs adding here, or
					// returning to about:blank after it would pass it to loadUrl.
					boolean lastUrlIsCustomScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme) || "geo".equals(lastScheme)
							|| "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);

					if (lastUrlIsCustomScheme) {
						// The last loaded URL was a custom scheme, so we need to perform the handling again
						handleUrlScheme(v, lastUri);
					} else {
						// Load the previous URL
						v.loadUrl(lastLoadedUrl);
					}
				} else {
					v.loadUrl(lastLoadedUrl);
				}

				return true;
			}

			// Any other URL is recorded and loaded by the WebView.
			lastLoadedUrl = url;
			return false;
		}

		/**
		 * Start an activity if available, or prompt the user if the activity is not present.
		 * 
		 * @param action Action to run
		 * @param uri URI to open
		 * @param missingActivityResourceId Resource ID to use for error prompt if not found
		 * @return True if the intent was handled.
		 */
		private boolean startActivityWithFallback(String action, Uri uri, int missingActivityResourceId) {
			lastLoadedUrl = uri.toString();

			try {
				final Intent intent = new Intent(action, uri);

				Website743229.this.startActivity(intent);

				return true;
			} catch (Exception ex) {
				// A resource id of 0 suppresses the toast.
				if (missingActivityResourceId != 0) {
					Toast.makeText(getApplicationContext(), missingActivityResourceId, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			// getInstance depends on createInstance having run in onCreate.
			CookieSyncManager.getInstance().sync();

			// Clear the history once about:blank has loaded
			if (url.equals("about:blank")) {
				// Clearing drops the whole back stack, so after a failed page has been blanked,
				// Back leaves the activity instead of returning to the blank or failed page.
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Track the URL so we can restore it if required
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			loading = true;
			updateRefreshItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showOfflineDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showOfflineDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true keeps the app process alive after the renderer dies. The field is
			// then null, which callWebViewMethod, the refresh item, Back, onSaveInstanceState and
			// onDestroy check for.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads share handleUrlScheme. Returning true stops the WebView's own load.
			return handleUrlScheme(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView v, String url) {
			// Check for invalid URL
			if (url == null || url.equals("")) {
				lastLoadedUrl = url;
				return true;
			}

			return handleUrlScheme(v, Uri.parse(url));
		}
	}

	/**
	 * Call a zero-argument WebView method by name using reflection.
	 * 
	 * @param methodName Name of the method to call
	 */
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// Looked up by name at run time. A method that does not exist, or that throws, is
				// ignored.
				Method method = WebView.class.getMethod(methodName);

				// Call the requested WebView method
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Show the Refresh menu item as loading.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Website743229_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 marks the value as not yet set, so it is filled in once per instance.
		if (appNameRes == -1) {
			appNameRes = AppName.getResId(this);
		}

		setToolbarTitle(R.string.Website743229_activity_title);

		// Create the cookie sync manager
		CookieSyncManager.createInstance(this);

		webView = ((WebView) findViewById(R.id.webView1));

		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		// Enable DOM/LocalStorage
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Allow mixed content
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets an https page load some http content.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			// Accept third-party cookies
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives all zoom and viewport settings together. The on-screen zoom buttons
		// stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Download files with an intent
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The MIME type is passed so an app for that type is chosen. If none exists, the
				// URL itself is opened.
				i.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// No activity handles the type, so fall back to opening the URL
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// Find out which page to navigate to from the intent
		String targetPage = "";
		Intent intent = getIntent();

		if (intent != null) {
			// The extra may be absent, giving null, which the check below handles.
			targetPage = intent.getStringExtra("com.mivorio.dev546104.app985278.NAVIGATION_PAGE");
		}

		// Use the navigation page if it's provided
		if (targetPage != null && !targetPage.equals("")) {
			String url = "file:///android_asset/Website743229".concat(String.valueOf(targetPage));

			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// Restore the WebView's state
			webView.restoreState(savedInstanceState);
		} else {
			// Load the default page
			String webviewUrl = getString(R.string.Website743229_webview_content);

			webView.loadUrl(webviewUrl);
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);

		// The menu can be created after a page has started loading, so the loading state is
		// applied here.
		if (loading) {
			updateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			// Back steps through the WebView's history before it leaves the activity.
			webView.goBack();

			return true;
		}

		// If it wasn't, process it normally
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Loading currentUrl instead of reloading matters after a load error: the WebView
				// then shows about:blank, and reload() would only reload that.
				if (currentUrl != null) {
					// Load the last started URL instead of just doing a refresh
					webView.loadUrl(currentUrl);
				} else {
					// Reload the current URL
					webView.reload();
				}
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		callWebViewMethod("onPause");

		// Stop cookie sync
		CookieSyncManager.getInstance().stopSync();

		// Read by showOfflineDialog to decide whether a dialog may be shown.
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Check if this is for responding to our geolocation request
		if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
			boolean allowed = false;

			// An empty result, as from an interrupted request, counts as a denial.
			if (grantResults.length > 0) {
				allowed = true;

				// Ensure all of the requested permissions are granted
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			}

			// Respond to the pending geolocation request
			pendingLocationCallback.invoke(pendingLocationOrigin, allowed, false);
			// Cleared so that a later result with code 1 cannot answer the same callback twice.
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");

		// Start cookie sync
		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// The WebView writes its history into the bundle that onCreate restores when no
			// navigation page is given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

}
