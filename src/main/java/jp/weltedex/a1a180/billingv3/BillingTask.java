/*
 * Background job that posts one table's selected rows as a JSON array to the server. It hands the
 * JSON array of _id values in the reply to BillingDatabase.accepted. It then broadcasts the reply
 * text, or null on failure, through LocalBroadcastManager.
 */
package jp.weltedex.a1a180.billingv3;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;

import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

/**
 * サーバ待ちの購入を課金サーバへ送る
 */
public class BillingTask extends AsyncTask<Void, Void, String> {
	private final Context mContext;
	private final String mUrl;
	// 送る行
	protected String mTable = "billing";
	protected String mSelection = "status = 10";

	public BillingTask(Context context, String url) {
		mContext = context;
		mUrl = url;
	}

	// 行を送り、受け付けられた行を処理。届かなければ null
	@Override
	protected String doInBackground(Void... params) {
		BillingDatabase db = new BillingDatabase(mContext);
		try {
			URLConnection connection = new URL(mUrl).openConnection();
			connection.setDoOutput(true);
			connection.getOutputStream().write(db.getRows(mTable, mSelection).toString().getBytes("UTF-8"));
			// The \A delimiter makes next() return the whole body; an empty body throws, which
			// also ends in null.
			String reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			db.accepted(mTable, new JSONArray(reply));
			return reply;
		} catch (Exception e) {
			// Any failure, such as no server or a reply that is not a JSON array, gives null.
			return null;
		} finally {
			db.close();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("jp.weltedex.BILLING").putExtra("jp.weltedex.RESULT", result));
	}
}
