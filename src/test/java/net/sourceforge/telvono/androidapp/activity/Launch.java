/*
 * Sets up the Robolectric environment from system properties, then walks through the app's screens
 * in a loop, printing what each one shows. launch holds background tasks in BackgroundWork, starts
 * the music and sign-in servers, records every media player created, and writes the settings and
 * intent extras. It points the active server at the music server unless a setting already names
 * its address. run starts one activity, lets its queued background work finish, and prints its
 * dialogs, toasts, loaded pages, listed songs and played songs. It then presses a visible OK
 * button and returns the next app activity that was started; launch stops when none is left.
 */
package net.sourceforge.telvono.androidapp.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.telvono.androidapp.util.Util;
import net.sourceforge.telvono.stubs.MusicServer;
import net.sourceforge.telvono.stubs.SignInServer;
import net.sourceforge.telvono.u1m.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in Robolectric, its host here, and prints what a user would
 * see. It asserts nothing and is no test. README's start command runs it:
 * 
 * mvn -q test -Dtest=Launch -Dstart=StoreActivity -Dsetting.serverInstance=2
 * -Dextra.purchase=storage
 * 
 * -Dsetting.KEY=VALUE sets a default shared preference (a whole number as an
 * int), -Dextra.NAME=VALUE an extra of the starting intent, -Dnetwork=off
 * takes the network away, -Dsignin.token=TOKEN is the token that the sign-in
 * stand-in accepts (token by default).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	/**
	 * Shadows of every MediaPlayer created, in creation order; filled by the create listener set
	 * in launch.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private BackgroundWork background;

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		background = new BackgroundWork();
		MusicServer music = new MusicServer("stubs/library.txt");
		SignInServer signIn = new SignInServer(System.getProperty("signin.token", "token"));
		// The device's audio is the host's: each song plays for a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(app).edit();
		Intent intent = new Intent();
		for (String name : System.getProperties().stringPropertyNames()) {
			String value = System.getProperty(name);
			// A value made only of digits, such as setting.serverInstance=2, is stored as an int,
			// because Util reads the server number with getInt; any other value is stored as a
			// string. substring(8) strips "setting.".
			if (name.startsWith("setting.") && value.matches("\\d+")) {
				settings.putInt(name.substring(8), Integer.parseInt(value));
			} else if (name.startsWith("setting.")) {
				settings.putString(name.substring(8), value);
			} else if (name.startsWith("extra.")) {
				// substring(6) strips "extra.", so -Dextra.purchase=storage puts the string extra
				// purchase=storage.
				intent.putExtra(name.substring(6), value);
			}
		}
		// Committed before getActiveServer reads the server number below, so a
		// setting.serverInstance value decides which address key gets filled in.
		settings.commit();
		String serverUrlKey = Util.PREFERENCES_KEY_SERVER_URL + Util.getActiveServer(app);
		// With server 2 active the key is serverUrl2; the music server's address goes there only
		// when no setting supplied that key.
		if (System.getProperty("setting." + serverUrlKey) == null) {
			settings.putString(serverUrlKey, music.getUrl()).commit();
		}
		if ("off".equals(System.getProperty("network"))) {
			// A null active network makes Util.isNetworkConnected report no connection.
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
					.setActiveNetworkInfo(null);
		}

		String start = System.getProperty("start", "StoreActivity");
		// The start name is resolved in this class's own package, which is the activity package.
		intent.setClassName(app, getClass().getPackage().getName() + "." + start);
		if (start.equals(VoiceQueryReceiverActivity.class.getSimpleName())) {
			// The receiver activity is started with the media play-from-search action, as a voice
			// search from another app would start it.
			intent.setAction(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
		}
		while (intent != null) {
			intent = run(intent);
		}
		signIn.stop();
		music.stop();
	}

	/**
	 * Starts one activity of the app and prints what it shows.
	 * 
	 * @return The app's activity that it started next, if any.
	 */
	private Intent run(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		System.out.println("started " + type.getSimpleName() + " with " + intent.getExtras());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Read right after setup, so it can find a dialog shown during start-up. It may also
		// return one left over from an earlier activity in this walk, which the isShowing check
		// filters out.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
		}

		// Runs the tasks queued during setup, such as a search or a login, together with their
		// main-thread results, before the screen is inspected.
		background.run();

		if (activity.findViewById(R.id.webview) != null) {
			WebView webView = (WebView) activity.findViewById(R.id.webview);
			System.out.println("web view loaded: " + shadowOf(webView).getLastLoadedUrl());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (activity.findViewById(R.id.search_list) != null) {
			ListAdapter songs = ((ListView) activity.findViewById(R.id.search_list)).getAdapter();
			for (int i = 0; songs != null && i < songs.getCount(); i++) {
				System.out.println("song listed: " + songs.getItem(i));
			}
		}
		// Only the first player is watched, because SearchActivity reuses one player. Each pass
		// advances the main looper by one second, the media length set in launch, so each
		// completion moves on to the next song. The loop ends when the player is no longer STARTED
		// after the last song.
		while (!players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED) {
			System.out.println("playing: "
					+ ReflectionHelpers.getField(players.get(0).getDataSource(), "dataSource"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		Button ok = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) : null;
		if (ok != null && ok.getVisibility() == View.VISIBLE) {
			System.out.println("pressed " + ok.getText());
			ok.performClick();
			// Idling runs the work the click posted, such as finishing the activity, before
			// isFinishing is printed.
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println(type.getSimpleName() + (activity.isFinishing() ? " closed" : " open"));

		Intent next = shadowOf(activity).getNextStartedActivity();
		// Intents without a component, such as a view intent for a link, end the walk instead of
		// being started.
		return next != null && next.getComponent() != null ? next : null;
	}
}
