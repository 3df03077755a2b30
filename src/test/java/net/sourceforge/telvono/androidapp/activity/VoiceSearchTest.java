/*
 * Robolectric tests of the voice search path. VoiceQueryReceiverActivity receives a
 * play-from-search intent and forwards it to SearchActivity, which queries a MusicServer loaded
 * from stubs/library.txt. One server serves the whole class. Before each test, server 2 is pointed
 * at it, BackgroundWork is installed and every media item is made one second long, so playback
 * advances by idling the main looper. receive checks that the receiver closes without animation
 * and returns the intent it started; search runs that intent with its background work completed.
 */
package net.sourceforge.telvono.androidapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.telvono.androidapp.util.Util;
import net.sourceforge.telvono.stubs.MusicServer;
import net.sourceforge.telvono.u1m.R;
import net.sourceforge.telvono.u1m.androidapp.provider.SearchSuggestionProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * A voice search from another app, searched on the music server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {
	/**
	 * Started once for the class and stopped after all its tests.
	 */
	private static MusicServer music;

	/**
	 * Shadows of the players created during the current test, filled by the create listener.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private Application app;
	private BackgroundWork background;

	@BeforeClass
	public static void startMusicServer() throws Exception {
		music = new MusicServer("stubs/library.txt");
	}

	@AfterClass
	public static void stopMusicServer() {
		music.stop();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		background = new BackgroundWork();
		useMusicServer(music.getUrl());
		// The device's audio is the host's: each song plays for a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	private void useMusicServer(String url) {
		// Makes server 2 active with the given address, building the key the way Util does, so
		// SearchActivity searches that URL.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(Util.PREFERENCES_KEY_SERVER_INSTANCE, 2)
				.putString(Util.PREFERENCES_KEY_SERVER_URL + 2, url).commit();
	}

	/**
	 * @return The activity that the receiver started, if any.
	 */
	private static Intent receive(String query) {
		Intent voice = new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH");
		// Without a query the extra is simply absent; in that case the receiver starts nothing.
		if (query != null) {
			voice.putExtra("query", query);
		}
		ActivityController<VoiceQueryReceiverActivity> controller = Robolectric.buildActivity(
				VoiceQueryReceiverActivity.class, voice).setup();
		// The receiver must finish during start-up and override its transition with zero
		// animations.
		assertTrue(controller.get().isFinishing());
		ShadowActivity receiver = shadowOf(controller.get());
		assertEquals(0, receiver.getPendingTransitionEnterAnimationResourceId());
		assertEquals(0, receiver.getPendingTransitionExitAnimationResourceId());
		controller.destroy();
		// The shadow still reports the started intent after the activity is destroyed.
		return receiver.getNextStartedActivity();
	}

	private ActivityController<SearchActivity> search(Intent intent) {
		ActivityController<SearchActivity> search = Robolectric.buildActivity(
				SearchActivity.class, intent).setup();
		// Runs the search task and its onPostExecute before the caller inspects the list.
		background.run();
		return search;
	}

	private static ListAdapter songs(ActivityController<SearchActivity> search) {
		return ((ListView) search.get().findViewById(R.id.search_list)).getAdapter();
	}

	private List<String> suggestions() throws InterruptedException {
		Uri uri = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/suggestions");
		List<String> queries = new ArrayList<String>();
		// The suggestion is saved on a thread of its own
		for (int tries = 0; queries.isEmpty() && tries < 50; tries++) {
			// Polls up to 50 times, 100 ms apart, for about five seconds in all, and stops at the
			// first non-empty read.
			Thread.sleep(100);
			Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
			while (cursor.moveToNext()) {
				// Each row's query column holds one saved query.
				queries.add(cursor.getString(cursor.getColumnIndexOrThrow("query")));
			}
			cursor.close();
		}
		return queries;
	}

	@Test
	public void matchingQueryIsSavedListedAndPlayedSongAfterSong() throws Exception {
		Intent intent = receive("beethoven");
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("beethoven", intent.getStringExtra("subsonic.query"));
		assertTrue(intent.getBooleanExtra("subsonic.playall", false));
		// The query is saved exactly once as a recent suggestion.
		assertEquals(List.of("beethoven"), suggestions());
		assertEquals(List.of("UA-00000000-0: page view VoiceQueryReceiverActivity"),
				StoreActivityTest.analytics());

		ActivityController<SearchActivity> search = search(intent);
		ListAdapter songs = songs(search);
		// The library has two matches for this query, listed in its order as title - artist.
		assertEquals(2, songs.getCount());
		assertEquals("Moonlight Sonata - Ludwig van Beethoven", songs.getItem(0));
		assertEquals("Für Elise - Ludwig van Beethoven", songs.getItem(1));

		ShadowMediaPlayer player = players.get(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// Stream URLs are the server address, /stream?id= and the URL-encoded id from the search
		// response.
		assertEquals(DataSource.toDataSource(music.getUrl() + "/stream?id=1"), player.getDataSource());
		// 1.5 seconds goes past the end of the first one-second song, and its completion starts
		// the second song on the same player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(DataSource.toDataSource(music.getUrl() + "/stream?id=2"), player.getDataSource());

		// Only one player was ever created, because SearchActivity resets and reuses it.
		assertEquals(1, players.size());

		search.destroy();
		// onDestroy releases the player, which puts it in the END state.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	@Test
	public void queryThatMatchesNothingShowsNoMatchAndPlaysNothing() {
		ActivityController<SearchActivity> search = search(receive("nocturne"));
		assertEquals(app.getString(R.string.search_no_match), ShadowToast.getTextOfLatestToast());
		// No adapter is set for an empty result, so getAdapter returns null.
		assertNull(songs(search));
		// playAll is true, but play is never called when there are no results.
		assertTrue(players.isEmpty());
	}

	@Test
	public void failedSearchShowsItsError() {
		// Searches then go to a missing path; BasicResponseHandler throws for the error status,
		// and its message, the reason phrase, is shown in the toast.
		useMusicServer(music.getUrl() + "/missing");
		ActivityController<SearchActivity> search = search(receive("beethoven"));
		assertEquals("Not Found", ShadowToast.getTextOfLatestToast());
		assertNull(songs(search));
	}

	@Test
	public void withoutQueryTheReceiverOnlyCloses() {
		// Without a query the receiver finishes without starting SearchActivity.
		assertNull(receive(null));
	}
}
