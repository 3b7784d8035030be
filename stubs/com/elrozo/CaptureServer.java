package com.elrozo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the capture service that CloudService posts its batches to; the real one can't be
 * reached from here. It listens on 127.0.0.1 and takes POST /<api key>/v1/event/ with the JSON
 * request that CloudService builds. A body that isn't JSON, or whose api_key is not the key in the
 * path, gets 400; every accepted batch is kept for the caller to read.
 */
public class CaptureServer {
	private final HttpServer m_server;
	private final List<JSONObject> m_batches = new ArrayList<>();

	public CaptureServer() throws IOException {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", this::handle);
		m_server.start();
	}

	/** The template for the elrozo.url_template property: %s takes the api key. */
	public String template() {
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/%s/v1/event/";
	}

	/** The batches accepted so far, oldest first. */
	public synchronized List<JSONObject> batches() {
		return new ArrayList<>(m_batches);
	}

	public void stop() {
		m_server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String[] parts = ex.getRequestURI().getPath().split("/");
		if (!"POST".equals(ex.getRequestMethod()) || parts.length != 4
				|| !"v1".equals(parts[2]) || !"event".equals(parts[3])) {
			reply(ex, 404, "{\"error\":\"not found\"}");
			return;
		}
		try {
			JSONObject batch = new JSONObject(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			if (!parts[1].equals(batch.optString("api_key"))) {
				reply(ex, 400, "{\"error\":\"api_key differs from the key in the path\"}");
				return;
			}
			JSONArray events = batch.getJSONArray("events");
			for (int i = 0; i < events.length(); i++) {
				JSONObject e = events.getJSONObject(i);
				System.out.println("capture " + parts[1] + ": " + e.opt("name") + " = " + e.opt("value"));
			}
			synchronized (this) {
				m_batches.add(batch);
			}
			reply(ex, 200, new JSONObject().put("accepted", events.length()).toString());
		} catch (JSONException e) {
			reply(ex, 400, "{\"error\":\"body is not a JSON batch\"}");
		}
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
