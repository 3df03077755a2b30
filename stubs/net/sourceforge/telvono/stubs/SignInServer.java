/*
 * Stand-in for the store's sign-in service, which can't be had here: an HTTPS
 * server on 127.0.0.1:443 that answers GET /api/1.0/from_oauth/. A request
 * with an OAuth HMAC-SHA1 Authorization header that carries the token that the
 * stand-in was started with gets 200 and a fresh sessionid cookie; any other
 * gets 401 and no cookie. Its key and certificate are the JVM's default
 * (javax.net.ssl.keyStore). It marks nothing as paid.
 */
package net.sourceforge.telvono.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public class SignInServer implements HttpHandler {
	private final String mToken;
	private final HttpsServer mServer;

	public SignInServer(String token) throws IOException, GeneralSecurityException {
		mToken = token;
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		mServer.createContext("/api/1.0/from_oauth/", this);
		mServer.start();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if ("GET".equals(exchange.getRequestMethod()) && authorization != null
				&& authorization.startsWith("OAuth ")
				&& authorization.contains("oauth_signature_method=\"HMAC-SHA1\"")
				&& authorization.contains("oauth_signature=\"")
				&& authorization.contains("oauth_token=\"" + mToken + "\"")) {
			exchange.getResponseHeaders().add("Set-Cookie",
					"sessionid=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/; Secure");
			exchange.sendResponseHeaders(200, -1);
		} else {
			exchange.sendResponseHeaders(401, -1);
		}
		exchange.close();
	}

	public void stop() {
		mServer.stop(0);
	}
}
