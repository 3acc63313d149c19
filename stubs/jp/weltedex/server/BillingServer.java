// 課金サーバ (アプリのバックエンド) の代役: Config のホストで受け取った行を保持し _id を返す。
package jp.weltedex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Scanner;
import java.util.Vector;

import jp.weltedex.a1a180.common.Config;

public class BillingServer {
	// 受け取った行
	public final Vector<JSONObject> mReceived = new Vector<JSONObject>();

	private HttpServer mServer;

	public void start() throws IOException {
		URI uri = URI.create(Config.BILLING_FINISH_URL);
		mServer = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		mServer.createContext("/", this::receive);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void receive(HttpExchange exchange) throws IOException {
		JSONArray accepted = new JSONArray();
		try {
			JSONArray rows = new JSONArray(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
			for (int i = 0; i < rows.length(); i++) {
				mReceived.add(rows.getJSONObject(i));
				accepted.put(rows.getJSONObject(i).get("_id"));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = accepted.toString().getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
