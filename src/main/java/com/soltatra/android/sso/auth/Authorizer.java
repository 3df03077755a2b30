package com.soltatra.android.sso.auth;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Signs web requests so that the web API knows who sends them.
 */
public interface Authorizer {
	/**
	 * Sign an HTTP request.
	 * 
	 * @param request
	 *            The HTTP request that should be signed.
	 * @throws AuthorizerException
	 *             If the request could not be signed.
	 */
	void signRequest(HttpUriRequest request) throws AuthorizerException;
}
