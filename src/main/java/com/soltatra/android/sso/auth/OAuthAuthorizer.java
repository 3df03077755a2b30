/*
 * Turns one stored colon-separated string into a request signer. The static factory splits and
 * checks the string, then configures a Signpost commons-http consumer with the consumer key pair,
 * the given message signer and the token pair. signRequest delegates to that consumer and wraps
 * any OAuthException in AuthorizerException, so callers handle a single exception type.
 */
package com.soltatra.android.sso.auth;

import java.util.Arrays;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.signature.OAuthMessageSigner;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Signs requests with stored OAuth tokens.
 */
public class OAuthAuthorizer implements Authorizer {
	/**
	 * Separates the consumer key, consumer secret, token and token secret in
	 * the stored OAuth data.
	 */
	private static final String SEPARATOR = ":";

	private final OAuthConsumer mConsumer;

	private OAuthAuthorizer(OAuthConsumer consumer) {
		mConsumer = consumer;
	}

	/**
	 * @param oauthData
	 *            The stored OAuth data:
	 *            consumer_key:consumer_secret:token:token_secret
	 * @param signer
	 *            The signer of the requests.
	 * @return An authorizer that signs requests with those tokens.
	 * @throws AuthorizerException
	 *             If the data is empty or malformed.
	 */
	public static OAuthAuthorizer getWithTokens(String oauthData,
			OAuthMessageSigner signer) throws AuthorizerException {
		// The limit of -1 keeps trailing empty fields, so "a:b:c:" gives four parts with an empty
		// last one, which the check below rejects instead of quietly yielding three; null becomes
		// zero parts.
		String[] tokens = oauthData == null ? new String[0] : oauthData.split(SEPARATOR, -1);
		if (tokens.length != 4 || Arrays.asList(tokens).contains("")) {
			throw new AuthorizerException("No valid OAuth tokens stored");
		}
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(tokens[0], tokens[1]);
		consumer.setMessageSigner(signer);
		consumer.setTokenWithSecret(tokens[2], tokens[3]);
		return new OAuthAuthorizer(consumer);
	}

	@Override
	public void signRequest(HttpUriRequest request) throws AuthorizerException {
		try {
			mConsumer.sign(request);
		} catch (OAuthException e) {
			// The original OAuthException is kept as the cause, so the log shows why signing
			// failed.
			throw new AuthorizerException("Could not sign the request", e);
		}
	}
}
