/*
 * Robolectric tests of StoreActivity's login with the default server, 1, active. Each test stores
 * OAuth data in the oauth_data preference and then starts the store. The login runs as an
 * AsyncTask that BackgroundWork holds until run(), so the progress dialog can be inspected before
 * the login completes. One SignInServer that accepts the token "token" serves every test in the
 * class. The tests check the session cookie and purchase page after a successful login, the toast
 * and closing after a failed one, and that cancelling the dialog stops the login.
 */
package net.sourceforge.telvono.androidapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import net.sourceforge.telvono.stubs.SignInServer;
import net.sourceforge.telvono.u1m.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The store's automatic login with server 1, the store's own cloud service,
 * active (the default), against the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreLoginTest {
	private static final String STORE = "https://one.ubuntu.com";
	/**
	 * Id under which the store manages its logging-in dialog, read back through the activity
	 * shadow.
	 */
	private static final int LOGGING_IN_DIALOG_ID = 1;
	/**
	 * Four non-empty colon-separated fields, the form OAuthAuthorizer accepts; the third field
	 * matches the token the sign-in server accepts.
	 */
	private static final String TOKENS = "consumer:consumer-secret:token:token-secret";

	private static SignInServer signIn;

	private BackgroundWork background;

	@BeforeClass
	public static void startSignIn() throws Exception {
		signIn = new SignInServer("token");
	}

	@AfterClass
	public static void stopSignIn() {
		signIn.stop();
	}

	@Before
	public void holdBackgroundWork() {
		// A new executor for each test; its constructor installs it for AsyncTasks.
		background = new BackgroundWork();
	}

	private static StoreActivity start(String oauthData, String purchase) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("oauth_data", oauthData).commit();
		Intent intent = new Intent().putExtra(StoreActivity.KEY_PURCHASE, purchase);
		return Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
	}

	private static String loadedUrl(StoreActivity store) {
		return shadowOf((WebView) store.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void signedLoginSetsTheSessionCookieAndOpensThePurchasePage() {
		StoreActivity store = start(TOKENS, StoreActivity.STORAGE);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(dialog, shadowOf(store).getDialogById(LOGGING_IN_DIALOG_ID));
		assertEquals(store.getString(R.string.common_logging_in_please_wait),
				shadowOf((ProgressDialog) dialog).getMessage().toString());

		background.run();
		assertNull(shadowOf(store).getDialogById(LOGGING_IN_DIALOG_ID));
		// Any session id made of word characters passes, so only the cookie's name and shape are
		// checked.
		assertTrue(CookieManager.getInstance().getCookie(STORE).matches("sessionid=\\w+"));
		assertEquals(STORE + "/services/add-storage/?hide-hdft=1", loadedUrl(store));
		assertFalse(store.isFinishing());

		// The second store's login is queued on the same executor and run in the same way as the
		// first.
		store = start(TOKENS, StoreActivity.STREAMING);
		background.run();
		assertEquals(STORE + "/services/music-streaming/?hide-hdft=1", loadedUrl(store));
	}

	@Test
	public void failedLoginsShowTheErrorAndCloseTheStore() {
		// An empty string splits into one field, and the second value lacks its token, so both
		// fail OAuthAuthorizer's format check and its message is shown unchanged.
		for (String oauthData : new String[] { "", "consumer:consumer-secret::token-secret" }) {
			StoreActivity store = start(oauthData, null);
			background.run();
			assertEquals("No valid OAuth tokens stored", ShadowToast.getTextOfLatestToast());
			assertTrue(store.isFinishing());
		}

		// Well-formed data whose token the sign-in server rejects: signing is done locally and
		// succeeds, but the sign-in fails, giving the store's own message and no cookie.
		StoreActivity store = start("consumer:consumer-secret:other-token:token-secret", null);
		background.run();
		assertEquals(store.getString(R.string.store_could_not_log_in), ShadowToast.getTextOfLatestToast());
		assertNull(CookieManager.getInstance().getCookie(STORE));
		assertNull(loadedUrl(store));
		assertTrue(store.isFinishing());
	}

	@Test
	public void cancellingTheLoggingInDialogCancelsTheLoginAndClosesTheStore() {
		StoreActivity store = start(TOKENS, null);
		ShadowDialog.getLatestDialog().cancel();
		// Idling delivers the cancellation to the store before the held login task runs, and the
		// assertions then check that its result leaves no cookie or page.
		shadowOf(Looper.getMainLooper()).idle();
		background.run();
		assertNull(CookieManager.getInstance().getCookie(STORE));
		assertNull(loadedUrl(store));
		assertTrue(store.isFinishing());
	}
}
