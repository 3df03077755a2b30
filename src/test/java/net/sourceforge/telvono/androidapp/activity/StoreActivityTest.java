/*
 * Robolectric tests of StoreActivity while server 2, one of the user's own servers rather than the
 * default 1, is active. They check which store page loads by default and for the storage purchase.
 * They check that without a network a dialog appears and its OK finishes the activity, and how the
 * web view client routes store and outside links. They also check that a confirmed payment records
 * exactly one purchase event, which reaches the log only when the activity is destroyed.
 */
package net.sourceforge.telvono.androidapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.telvono.androidapp.util.Util;
import net.sourceforge.telvono.u1m.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The store with one of the user's own music servers active: learn-more
 * pages, the no-network dialog and navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
	private static final String STORE = "https://one.ubuntu.com";

	private Application app;

	@Before
	public void useOwnMusicServer() {
		app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the value is in place before any activity reads it
		// during start-up.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(Util.PREFERENCES_KEY_SERVER_INSTANCE, 2).commit();
	}

	private static StoreActivity start(Intent intent) {
		return Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
	}

	private static WebView webView(StoreActivity store) {
		return (WebView) store.findViewById(R.id.webview);
	}

	@Test
	public void startFromOpensTheLearnMorePageOfTheRequestedPurchase() {
		// A plain Activity acts as the caller so that the intent startFrom starts can be read back
		// from its shadow.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		StoreActivity.startFrom(caller);
		Intent started = shadowOf(caller).getNextStartedActivity();
		assertEquals(StoreActivity.class.getName(), started.getComponent().getClassName());
		// startFrom sets no purchase, so starting its intent loads the music page.
		assertEquals(STORE + "/services/music/?hide-hdft=1",
				shadowOf(webView(start(started))).getLastLoadedUrl());

		Intent storage = new Intent().putExtra(StoreActivity.KEY_PURCHASE, StoreActivity.STORAGE);
		assertEquals(STORE + "/services/free/?hide-hdft=1",
				shadowOf(webView(start(storage))).getLastLoadedUrl());
	}

	@Test
	public void withoutNetworkTheDialogsOkClosesTheStore() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how Util.isNetworkConnected detects that there is no network.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		StoreActivity store = start(new Intent());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.store_no_network), shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(webView(store)).getLastLoadedUrl());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's effects are posted to the main looper, so the looper is idled before
		// checking that the dialog closed and the store is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(store.isFinishing());
	}

	@Test
	public void linksStayInTheStoreGoOutOrCloseIt() {
		StoreActivity store = start(new Intent());
		WebView webView = webView(store);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// false lets the web view load the URL itself, so the account page stays inside the store.
		assertFalse(client.shouldOverrideUrlLoading(webView, STORE + "/account/"));
		assertEquals(STORE + "/account/", shadowOf(webView).getLastLoadedUrl());

		for (String url : new String[] { STORE + "/terms/", "https://example.com/help" }) {
			// Other store pages and outside sites are intercepted and handed to an ACTION_VIEW
			// intent, and the web view keeps its last page.
			assertTrue(client.shouldOverrideUrlLoading(webView, url));
			Intent view = shadowOf(store).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}
		assertEquals(STORE + "/account/", shadowOf(webView).getLastLoadedUrl());
		assertFalse(store.isFinishing());

		// The services page is intercepted too, but it closes the store instead of opening a
		// viewer.
		assertTrue(client.shouldOverrideUrlLoading(webView, STORE + "/services/"));
		assertTrue(store.isFinishing());
	}

	@Test
	public void aConfirmedPurchaseIsTrackedOnceAndDispatchedWithThePageViewOnDestroy() {
		ActivityController<StoreActivity> controller = Robolectric.buildActivity(
				StoreActivity.class, new Intent()).setup();
		WebView webView = webView(controller.get());
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageFinished(webView, STORE + "/payment/confirmed/");
		// The same confirmation page finishing twice must still yield only one purchase event.
		client.onPageFinished(webView, STORE + "/payment/confirmed/");
		// Nothing is logged yet, because the GoogleAnalyticsTracker under stubs writes hits to the
		// log only on dispatch.
		assertTrue(analytics().isEmpty());

		// Destroying the activity triggers dispatch, which logs each hit prefixed with the account
		// id.
		controller.destroy();
		int purchases = 0;
		for (String hit : analytics()) {
			// Hits read "account: event category/action/label/value", so this counts Purchase
			// events with action Streaming, an empty label and value 1.
			purchases += hit.endsWith("event Purchase/Streaming//1") ? 1 : 0;
		}
		assertEquals(1, purchases);
		assertTrue(analytics().contains("UA-00000000-0: page view StoreActivity"));
	}

	/**
	 * @return The hits that the analytics stand-in has dispatched.
	 */
	static List<String> analytics() {
		List<String> hits = new ArrayList<String>();
		// Collects the tracker's log lines by its tag, which is the class's simple name. Every
		// dispatch in the current test is included.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			hits.add(item.msg);
		}
		return hits;
	}
}
