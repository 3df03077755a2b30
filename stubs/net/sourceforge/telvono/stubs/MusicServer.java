/*
 * Stand-in for the user's own music server, which can't be had here: an HTTP
 * server on a free loopback port that answers /search?query=Q with the songs
 * of a library file (id, title, artist and album a line, tab-separated) whose
 * title, artist or album holds Q, ignoring case, as a JSON array of id, title
 * and artist. Stream addresses get no answer.
 */
package net.sourceforge.telvono.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MusicServer implements HttpHandler {
	private final List<String[]> mSongs = new ArrayList<String[]>();
	private final HttpServer mServer;

	public MusicServer(String libraryFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(libraryFile), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0) {
				mSongs.add(line.split("\t"));
			}
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/search", this);
		mServer.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String query = "";
		String parameters = exchange.getRequestURI().getRawQuery();
		if (parameters != null) {
			for (String parameter : parameters.split("&")) {
				if (parameter.startsWith("query=")) {
					query = URLDecoder.decode(parameter.substring(6), "UTF-8");
				}
			}
		}
		query = query.toLowerCase(Locale.ROOT);
		StringBuilder body = new StringBuilder("[");
		for (String[] song : mSongs) {
			if (song[1].toLowerCase(Locale.ROOT).contains(query)
					|| song[2].toLowerCase(Locale.ROOT).contains(query)
					|| song[3].toLowerCase(Locale.ROOT).contains(query)) {
				body.append(body.length() > 1 ? "," : "").append("{\"id\":").append(JSONObject.quote(song[0]))
						.append(",\"title\":").append(JSONObject.quote(song[1]))
						.append(",\"artist\":").append(JSONObject.quote(song[2])).append('}');
			}
		}
		byte[] answer = body.append(']').toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	public void stop() {
		mServer.stop(0);
	}
}
