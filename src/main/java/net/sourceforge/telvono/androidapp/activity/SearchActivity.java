/*
 * Reads a query from the starting intent, sends it to the active server's search endpoint in a
 * background AsyncTask, and lists the matches as "title - artist" lines. The task builds stream
 * URLs in the same order as the titles, so list position i and mStreamUrls index i describe the
 * same song. Both are handed to the activity only on success. When the play-all extra is true,
 * playback starts at index 0, and each song's completion moves on to the next index until the list
 * runs out. A single MediaPlayer is reused for every song and released in onDestroy.
 */
package net.sourceforge.telvono.androidapp.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.telvono.androidapp.util.Util;
import net.sourceforge.telvono.u1m.R;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches the active server's music, lists the songs found and, when asked
 * to, plays them one after another.
 */
public class SearchActivity extends Activity {
	private static final String TAG = SearchActivity.class.getSimpleName();

	private static final String EXTRA_QUERY = "subsonic.query";
	private static final String EXTRA_PLAY_ALL = "subsonic.playall";

	private ListView mList;
	private MediaPlayer mPlayer;
	private final List<String> mStreamUrls = new ArrayList<String>();
	/**
	 * Index of the song last given to the player; the completion listener adds one to it to pick
	 * the next song.
	 */
	private int mPlaying;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.search);
		mList = (ListView) findViewById(R.id.search_list);

		String query = getIntent().getStringExtra(EXTRA_QUERY);
		if (query != null) {
			// Without the play-all extra, playAll is false, so the songs are listed but not
			// played.
			new SearchTask(getIntent().getBooleanExtra(EXTRA_PLAY_ALL, false)).execute(query);
		}
	}

	@Override
	protected void onDestroy() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays the song found at the given index, if there is one.
	 */
	private void play(int index) {
		// Past the end, for example index 2 with two songs, playback just stops; the player stays
		// allocated until onDestroy.
		if (index >= mStreamUrls.size()) {
			return;
		}
		try {
			if (mPlayer == null) {
				mPlayer = new MediaPlayer();
				mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer player) {
						player.start();
					}
				});
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						play(mPlaying + 1);
					}
				});
			} else {
				// reset puts the reused player back into the idle state, which setDataSource
				// requires.
				mPlayer.reset();
			}
			// Recorded before the data source is set, so the completion listener works out the
			// next index from this song.
			mPlaying = index;
			mPlayer.setDataSource(mStreamUrls.get(index));
			// Preparation runs asynchronously; the prepared listener starts playback once it is
			// done.
			mPlayer.prepareAsync();
		} catch (IOException e) {
			Log.e(TAG, "could not play " + mStreamUrls.get(index), e);
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the active server for the songs that match the query, and lists
	 * them by title and artist.
	 */
	private class SearchTask extends AsyncTask<String, Void, List<String>> {
		private final boolean playAll;
		/**
		 * Filled on the background thread and read only in onPostExecute, after doInBackground has
		 * returned.
		 */
		private final List<String> streamUrls = new ArrayList<String>();
		private Exception exception;

		public SearchTask(boolean playAll) {
			this.playAll = playAll;
		}

		@Override
		protected List<String> doInBackground(String... query) {
			try {
				String serverUrl = Util.getActiveServerUrl(SearchActivity.this);
				HttpGet request = new HttpGet(serverUrl + "/search?query="
						+ URLEncoder.encode(query[0], "UTF-8"));
				// BasicResponseHandler returns the body as a string and throws for status codes of
				// 300 and above. The catch turns that into a toast of the exception's message. The
				// body must be a JSON array of objects with title, artist and id fields.
				JSONArray songs = new JSONArray(new DefaultHttpClient().execute(
						request, new BasicResponseHandler()));
				List<String> titles = new ArrayList<String>();
				for (int i = 0; i < songs.length(); i++) {
					JSONObject song = songs.getJSONObject(i);
					titles.add(song.getString("title") + " - " + song.getString("artist"));
					streamUrls.add(serverUrl + "/stream?id="
							+ URLEncoder.encode(song.getString("id"), "UTF-8"));
				}
				return titles;
			} catch (Exception e) {
				Log.e(TAG, "search failed", e);
				exception = e;
				// Returning null depends on onPostExecute checking exception first, because titles
				// is null in that case.
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<String> titles) {
			if (exception != null) {
				Toast.makeText(SearchActivity.this, exception.getMessage(),
						Toast.LENGTH_LONG).show();
			} else if (titles.isEmpty()) {
				Toast.makeText(SearchActivity.this, R.string.search_no_match,
						Toast.LENGTH_LONG).show();
			} else {
				mList.setAdapter(new ArrayAdapter<String>(SearchActivity.this,
						android.R.layout.simple_list_item_1, titles));
				// Copied only after a successful, non-empty search, so play never sees URLs
				// without matching list rows.
				mStreamUrls.addAll(streamUrls);
				if (playAll) {
					play(0);
				}
			}
		}
	}
}
