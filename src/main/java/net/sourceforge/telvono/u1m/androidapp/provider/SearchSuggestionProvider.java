/*
 * Content provider that stores recent search queries and offers them as suggestions. Its authority
 * is the class's fully qualified name, and the mode records queries only, with no second line.
 */
package net.sourceforge.telvono.u1m.androidapp.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries and offers them as suggestions.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	public static final String AUTHORITY = SearchSuggestionProvider.class.getName();
	public static final int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
