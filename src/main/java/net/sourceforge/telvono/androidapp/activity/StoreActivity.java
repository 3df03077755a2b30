/*
 * Shows a purchase web store inside a WebView, logging the user in first when the active server id
 * is 1. onCreate sets up the WebView, then either starts LoginTask or loads a learn-more page
 * chosen by the "purchase" intent extra. LoginTask signs a GET with the stored OAuth tokens
 * through signRequest and copies the returned "sessionid" cookie into the WebView's CookieManager.
 * It then loads the purchase page, and any failure is shown as a toast before the activity
 * finishes. ContainedWebViewClient decides which links stay in the WebView, toggles the title-bar
 * spinner and records purchase events with the tracker.
 */
package net.sourceforge.telvono.androidapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.soltatra.android.sso.R;
import com.soltatra.android.sso.auth.Authorizer;
import com.soltatra.android.sso.auth.AuthorizerException;
import com.soltatra.android.sso.auth.OAuthAuthorizer;

import java.io.IOException;
import java.util.List;

import net.sourceforge.telvono.androidapp.util.Util;

import oauth.signpost.signature.HmacSha1MessageSigner;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Android activity for the Ubuntu One store.
 * 
 * This Activity renders the Ubuntu One web store in a webview. When Ubuntu One
 * is the active server, the user is first logged in to the web store through
 * an OAuth-signed request to the web API, and the resulting session cookie is
 * handed to the webview.
 */
public class StoreActivity extends Activity {
	private static final String TAG = StoreActivity.class.getSimpleName();

	/**
	 * These mark a completed purchase. onPageFinished matches them with contains, so URLs with
	 * extra query strings or path prefixes still match.
	 */
	private static final String QUANTITY_CHANGED_PATH = "/qty_changed";
	private static final String PAYMENT_CONFIRMED_PATH = "/payment/confirmed";

	private static final String SOLTATRA_URL = "https://one.ubuntu.com";
	private static final String SOLTATRA_DOMAIN = "one.ubuntu.com";
	private static final String SOLTATRA_FROM_OAUTH_URL = SOLTATRA_URL
			+ "/api/1.0/from_oauth/";

	/**
	 * Intent extra key read in onCreate and LoginTask. Only a value equal to STORAGE picks the
	 * storage pages; any other value, or no extra at all, picks the streaming pages.
	 */
	public static final String KEY_PURCHASE = "purchase";
	public static final String STREAMING = "streaming";
	public static final String STORAGE = "storage";

	private static final String PURCHASE_STREAMING_URL = SOLTATRA_URL
			+ "/services/music-streaming/?hide-hdft=1";

	private static final String PURCHASE_STORAGE_URL = SOLTATRA_URL
			+ "/services/add-storage/?hide-hdft=1";

	private static final String LEARN_MORE_STREAMING_URL = SOLTATRA_URL
			+ "/services/music/?hide-hdft=1";
	private static final String LEARN_MORE_STORAGE_URL = SOLTATRA_URL
			+ "/services/free/?hide-hdft=1";

	/**
	 * Ids passed to showDialog and removeDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_LOGGING_IN_ID = 1;
	private static final int DIALOG_UPDATING_ACCOUNT_INFO_ID = 2;
	private static final int DIALOG_NO_NETWORK_ID = 3;

	private WebView webView;

	/**
	 * Set only when the login flow starts, so it stays null when the activity took the learn-more
	 * path; the logging-in dialog's cancel listener checks for that.
	 */
	private LoginTask mLoginTask;
	private GoogleAnalyticsTracker mTracker;

	/**
	 * The authorizer that signs our web requests.
	 */
	private Authorizer mAuthorizer;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Must be requested before setContentView. It enables the title-bar spinner that
		// setProgressVisibility toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_store);

		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new ContainedWebViewClient());

		// Set user agent so the web store knows the purchase attempt came from
		// the music app
		WebSettings settings = webView.getSettings();
		settings.setUserAgentString("SoltaTraMusic");
		settings.setJavaScriptEnabled(true);

		// With no network the dialog's OK button finishes the activity. Returning here also skips
		// tracker setup, so mTracker stays null.
		if (!Util.isNetworkConnected(this)) {
			showDialog(DIALOG_NO_NETWORK_ID);
			return;
		}

		// Server id 1 selects the login flow; every other id gets the learn-more page without any
		// authentication.
		int serverIdToFetchAccountDetails = Util.getActiveServer(this);

		// For now we only want to automatically login and fetch account
		// information when we are using Ubuntu One. If we are using an Subsonic
		// instance we shouldn't go through this Ubuntu-specific flow.
		if (serverIdToFetchAccountDetails == 1) {
			mLoginTask = new LoginTask();
			mLoginTask.execute();
		} else {
			// Show the learn-more page for the requested kind of purchase
			Intent intent = getIntent();
			// A null intent and a missing extra both end on the streaming page.
			if (intent != null) {
				String purchase = intent.getStringExtra(KEY_PURCHASE);
				if (STORAGE.equals(purchase)) {
					webView.loadUrl(LEARN_MORE_STORAGE_URL);
				} else {
					webView.loadUrl(LEARN_MORE_STREAMING_URL);
				}
			} else {
				webView.loadUrl(LEARN_MORE_STREAMING_URL);
			}
		}

		// Configure tracker with the Analytics key for this project
		mTracker = GoogleAnalyticsTracker.getInstance();
		mTracker.start("UA-00000000-0", this);
		mTracker.trackPageView(TAG);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// mTracker is null when onCreate returned early for lack of network, hence the check;
		// dispatch sends queued hits before the tracker stops.
		if (mTracker != null) {
			mTracker.dispatch();
			mTracker.stop();
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Each dialog is built once per id and reused by showDialog until removeDialog discards
		// it, after which it is rebuilt.
		switch (id) {
		case DIALOG_LOGGING_IN_ID:
			dialog = buildLoggingInDialog();
			break;
		case DIALOG_UPDATING_ACCOUNT_INFO_ID:
			dialog = buildUpdatingAccountInfoDialog();
			break;
		case DIALOG_NO_NETWORK_ID:
			dialog = buildNoNetworkDialog();
			break;
		default:
			break;
		}
		return dialog;
	}

	protected void setProgressVisibility(final boolean visible) {
		// Called from WebViewClient callbacks; posting to the UI thread lets callers on any thread
		// change the spinner.
		runOnUiThread(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(visible);
			}
		});
	}

	private Dialog buildLoggingInDialog() {
		ProgressDialog dialog = buildSimpleProgressDialog(R.string.common_logging_in_please_wait);
		// Cancelling the dialog, for example with the back key, cancels the login task with
		// interruption, which leads to LoginTask.onCancelled finishing the activity.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mLoginTask != null) {
					mLoginTask.cancel(true);
				}
			}
		});
		dialog.setCancelable(true);
		return dialog;
	}

	private Dialog buildUpdatingAccountInfoDialog() {
		ProgressDialog dialog = buildSimpleProgressDialog(R.string.updating_please_wait_message);
		// Not cancellable, so the back key cannot dismiss it.
		dialog.setCancelable(false);
		return dialog;
	}

	private Dialog buildNoNetworkDialog() {
		return new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.store_no_network)
				.setCancelable(false)
				.setPositiveButton(R.string.common_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The OK button is the only way out, since the dialog itself
								// cannot be cancelled.
								dialog.dismiss();
								finish();
							}
						}).create();
	}

	private ProgressDialog buildSimpleProgressDialog(int messageId) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setIndeterminate(true);
		dialog.setMessage(getText(messageId));
		return dialog;
	}

	/**
	 * Sign an HTTP request with an HMAC-SHA1 OAuth signature, using the OAuth
	 * tokens stored in the default shared preferences.
	 * 
	 * @param request
	 *            The HTTP request that should be signed.
	 * @throws AuthorizerException
	 *             If the request could not be signed with the stored
	 *             credentials.
	 */
	private void signRequest(HttpUriRequest request) throws AuthorizerException {
		// The authorizer is built once, on the first call, and reused, so later changes to the
		// "oauth_data" preference are not seen by this activity instance.
		if (mAuthorizer == null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			String oauthData = preferences.getString(
				"oauth_data", "");
			mAuthorizer = OAuthAuthorizer.getWithTokens(oauthData,
				new HmacSha1MessageSigner());
		}
		mAuthorizer.signRequest(request);
	}

	/**
	 * Starts the store without a "purchase" extra, so the streaming pages are used.
	 */
	public static void startFrom(Context context) {
		Intent intent = new Intent(context, StoreActivity.class);
		context.startActivity(intent);
	}

	private class ContainedWebViewClient extends WebViewClient {

		/**
		 * For Google Analytics we only want to track the purchases once, but
		 * onPageFinished is reported twice for the confirmation page. This
		 * variable will help us track this
		 */
		private boolean onPageFinishedCall = false;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			setProgressVisibility(true);
			Log.i(TAG, "opening " + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.i(TAG, "finished opening " + url);
			setProgressVisibility(false);

			if (url.contains(PAYMENT_CONFIRMED_PATH)
					|| url.contains(QUANTITY_CHANGED_PATH)) {
				// Flips on each matching finish, so only the first, third, fifth and later odd
				// calls track an event. With the double callback per confirmation page, this
				// records one event per purchase.
				onPageFinishedCall = !onPageFinishedCall;
				// Called twice for some reason, let's only process it once
				if (onPageFinishedCall) {
					mTracker.trackEvent("Purchase", "Streaming", "", 1);
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Close Ubuntu One music service purchase if requested
			if (url.endsWith("services/")) {
				// A link ending in "services/" closes the store, and one ending in "terms/" goes
				// to an external viewer.
				finish();
			} else if (url.endsWith("terms/")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else {
				// Keep Ubuntu One pages in the webview and open any other
				// page externally
				if (url.contains(SOLTATRA_DOMAIN)) {
					// Links on the store's domain load in this WebView. Any other URL goes to an
					// ACTION_VIEW intent, and returning true stops the WebView from loading it
					// itself.
					view.loadUrl(url);
					return false;
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
			return true;
		}
	}

	/**
	 * We have an OAuth token that can be used to get sign requests so that we
	 * are automatically logged in. The user doesn't need to know about this,
	 * and we will show the user the progress dialog every time so they know
	 * something is going on.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Created in onPreExecute so that its cookie store keeps the cookies from the login
		 * response; onCancelled shuts down its connection manager.
		 */
		private DefaultHttpClient httpClient;
		private HttpUriRequest httpRequest;
		/**
		 * Set by doInBackground on any failure and read in onPostExecute on the UI thread; when it
		 * is non-null, its message is shown and the activity finishes.
		 */
		private Exception exception;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_LOGGING_IN_ID);

			httpClient = new DefaultHttpClient();
			// Built on the UI thread before doInBackground runs, so the client exists even if
			// onCancelled is reached.
			httpRequest = new HttpGet(SOLTATRA_FROM_OAUTH_URL);
		}

		private String getSessionCookieContent(Cookie sessionCookie) {
			// Builds a cookie string in Set-Cookie form. For name "sessionid", value V and domain
			// D, the result is "sessionid=V; domain=D".
			StringBuilder cookieContent = new StringBuilder(64);
			cookieContent.append(sessionCookie.getName());
			cookieContent.append("=");
			cookieContent.append(sessionCookie.getValue());
			cookieContent.append("; domain=");
			cookieContent.append(sessionCookie.getDomain());
			return cookieContent.toString();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				/*
				 * Log in with a signed request outside the webview, then hand
				 * the resulting "sessionid" cookie to the webview's cookie
				 * manager and load the web store.
				 */
				CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(webView.getContext());
				// The sync manager instance is used below to flush the new cookie to storage with
				// sync().
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				// Drop any existing session cookie so a new session is used
				// every time we do this.
				cookieManager.removeSessionCookie();

				// Signing uses the stored OAuth tokens; an AuthorizerException skips the request
				// entirely.
				signRequest(httpRequest);
				// The response itself is ignored; only the cookies the client stored from it
				// matter.
				httpClient.execute(httpRequest);
				CookieStore httpOauthCookies = httpClient.getCookieStore();
				List<Cookie> cookies = httpOauthCookies.getCookies();
				Cookie sessionIdCookie = null;
				if (cookies != null) {
					// Takes the first cookie named "sessionid" and ignores all other cookies.
					for (int i = 0; i < cookies.size(); i++) {
						if (cookies.get(i).getName().equals("sessionid")) {
							sessionIdCookie = cookies.get(i);
							Log.i(TAG, "Found cookie for "
									+ sessionIdCookie.getDomain());
							break;
						}
					}
				}
				if (sessionIdCookie != null) {
					// Set under the store domain so that the WebView's requests to the store carry
					// the session.
					cookieManager.setCookie(SOLTATRA_DOMAIN,
						getSessionCookieContent(sessionIdCookie));
					cookieSyncManager.sync();

					// Open the web store
					Intent intent = getIntent();
					// Follows the same purchase-extra rule as onCreate: only STORAGE selects the
					// storage page.
					String urlToLoad = PURCHASE_STREAMING_URL;
					if (STORAGE.equals(intent.getStringExtra(KEY_PURCHASE))) {
						urlToLoad = PURCHASE_STORAGE_URL;
					}
					webView.loadUrl(urlToLoad);
				} else {
					// A missing session cookie counts as a failure with a user-facing message and
					// takes the same finish path as the caught exceptions.
					exception = new Exception(
							getString(R.string.store_could_not_log_in));
				}
			} catch (AuthorizerException e) {
				Log.e(TAG, "auth exception while logging in", e);
				exception = e;
			} catch (ClientProtocolException e) {
				Log.e(TAG, "http exception while logging in", e);
				exception = e;
			} catch (IOException e) {
				Log.e(TAG, "connectivity issues while logging in", e);
				exception = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is removed rather than dismissed, so a later login builds a fresh one.
			removeDialog(DIALOG_LOGGING_IN_ID);
			// On success nothing more is done here, because doInBackground already started the
			// page load.
			if (exception != null) {
				Toast.makeText(StoreActivity.this, exception.getMessage(),
						Toast.LENGTH_LONG).show();
				StoreActivity.this.finish();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			// Closes the connections held by the client, then finishes because no store page was
			// loaded.
			httpClient.getConnectionManager().shutdown();
			removeDialog(DIALOG_LOGGING_IN_ID);
			finish();
			super.onCancelled();
		}
	}

}
