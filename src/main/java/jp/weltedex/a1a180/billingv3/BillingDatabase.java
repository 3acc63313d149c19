/*
 * SQLite store for the billing flow, with two tables that have the same columns. The billing table
 * keeps purchases until the billing server confirms them. The history table keeps flow events
 * until the server takes them. BillingTask reads rows as JSON through getRows and passes the ids
 * the server returns to accepted.
 */
package jp.weltedex.a1a180.billingv3;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金の記録 (status 10: サーバ待ち, 20: 確認済み)
 */
public class BillingDatabase extends SQLiteOpenHelper {

	public BillingDatabase(Context context) {
		super(context, "billing.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : new String[] { "billing", "history" }) {
			db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, uuid TEXT, order_id TEXT, sku TEXT,"
					+ " json TEXT, signature TEXT, response INTEGER, status INTEGER, method TEXT, payload TEXT)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insert(String uuid, Purchase purchase, IabResult result, int status, String method) {
		insert("billing", uuid, purchase, result, status, method, null);
	}

	public void insertHistory(String uuid, Purchase purchase, IabResult result, int status, String method, String payload) {
		insert("history", uuid, purchase, result, status, method, payload);
	}

	/**
	 * A null purchase stores null order_id, sku, json and signature. A null result stores a null
	 * response, as the test's history-only insert does.
	 */
	private void insert(String table, String uuid, Purchase purchase, IabResult result, int status, String method, String payload) {
		boolean bought = purchase != null;
		getWritableDatabase().execSQL("INSERT INTO " + table + " (uuid, order_id, sku, json, signature, response, status, method, payload)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { uuid, bought ? purchase.getOrderId() : null, bought ? purchase.getSku() : null,
						bought ? purchase.getOriginalJson() : null, bought ? purchase.getSignature() : null,
						result == null ? null : result.getResponse(), status, method, payload });
	}

	// 行を JSON で
	public JSONArray getRows(String table, String selection) throws JSONException {
		JSONArray rows = new JSONArray();
		// Rows come back in _id order. Every column is read with getString, so numbers become
		// strings, e.g. "_id":"3". A null column is left out of the object, and a null selection
		// returns all rows.
		Cursor c = getReadableDatabase().query(table, null, selection, null, null, null, "_id");
		while (c.moveToNext()) {
			JSONObject row = new JSONObject();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.put(c.getColumnName(i), c.getString(i));
			}
			rows.put(row);
		}
		c.close();
		return rows;
	}

	// サーバが受け付けた行: 購入は確認済みに、履歴は消す
	public void accepted(String table, JSONArray ids) throws JSONException {
		for (int i = 0; i < ids.length(); i++) {
			// getLong also parses the string ids that getRows sent, e.g. "3" gives UPDATE billing
			// SET status = 20 WHERE _id = 3. Any table name other than billing deletes from
			// history, and an empty array changes nothing.
			getWritableDatabase().execSQL(("billing".equals(table) ? "UPDATE billing SET status = 20" : "DELETE FROM history") + " WHERE _id = " + ids.getLong(i));
		}
	}

	// サーバが確認した購入の SKU (改行区切り)
	public String getConfirmedSkus() {
		// group_concat joins with char(10), a newline, and yields null when no row has status 20.
		return DatabaseUtils.stringForQuery(getReadableDatabase(), "SELECT group_concat(sku, char(10)) FROM billing WHERE status = 20", null);
	}

	// 空きを返して閉じる
	public void vacuum() {
		getWritableDatabase().execSQL("VACUUM");
		close();
	}
}
