// Google Play 課金サービスの代役: いつも未払いと答える。
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class GooglePlayStandIn extends IInAppBillingService.Stub {
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	// 1: キャンセル
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 1);
		return bundle;
	}

	// 所有なし
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// No RESPONSE_CODE here, unlike Play's reply; Bundle.getInt then reads 0.
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		return bundle;
	}

	// 8: 未所有
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8;
	}
}
