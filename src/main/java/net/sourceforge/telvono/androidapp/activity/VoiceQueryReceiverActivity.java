/*
 * Takes a spoken search query from the incoming intent's "query" extra, saves it to the recent
 * search suggestions and forwards it to SearchActivity with a play-all flag. It then finishes at
 * once without transition animations. The tracker starts in onCreate and is flushed in onDestroy.
 */
package net.sourceforge.telvono.androidapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import net.sourceforge.telvono.androidapp.util.Util;
import net.sourceforge.telvono.u1m.androidapp.provider.SearchSuggestionProvider;

/**
 * Receives voice search requests from other apps.
 *
 */
public class VoiceQueryReceiverActivity extends Activity  {
	private static final String TAG = VoiceQueryReceiverActivity.class.getSimpleName();

    private GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle icicle)  {
		super.onCreate(icicle);

        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("UA-00000000-0", this);
        tracker.trackPageView(TAG);

		String query = getIntent().getStringExtra("query");

		if (query != null)  {
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
			    SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
			suggestions.saveRecentQuery(query, null);

			Intent intent = new Intent(this, SearchActivity.class);
			// SearchActivity gets the query and the play-all flag under these extra keys.
			intent.putExtra("subsonic.query", query);
			intent.putExtra("subsonic.playall", true);
			Util.startActivityWithoutTransition(this, intent);
		}

		// Finishes whether or not a query was present, so this activity never shows a screen of
		// its own.
		finish();
		Util.disablePendingTransition(this);
	}

    @Override
    public void onDestroy() {
        tracker.dispatch();
        tracker.stop();
        super.onDestroy();
    }
}
