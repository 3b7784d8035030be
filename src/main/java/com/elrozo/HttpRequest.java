package com.elrozo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts one JSON request and hands back the reply's body. A reply that is not 2xx, or no reply,
 * throws, so the caller can log it.
 */
public class HttpRequest {

	public String sendJSONPost(String url, JSONObject json) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			byte[] body = json.toString().getBytes("UTF-8");
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			// The length is the UTF-8 byte count, not the character count: "é" is one char but two
			// bytes.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int code = conn.getResponseCode();
			// Every code outside 200–299, 3xx included, throws here, and the body of such a reply
			// is never read.
			if (code < 200 || code > 299)
				throw new IOException("HTTP " + code + " from " + url);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;)
				reply.write(buf, 0, n);
			in.close();
			return reply.toString("UTF-8");
		} finally {
			// Runs on every path, so a throw also drops the connection.
			conn.disconnect();
		}
	}
}
