// Tapjoy SDK (広告・計測) の代役: 呼び出しをログに残すだけ。
package com.tapjoy;

import android.util.Log;

public class Tapjoy {
	public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
		Log.d("Tapjoy", "trackPurchase " + productId + " " + currencyCode + " " + price + " " + campaignId);
	}
}
