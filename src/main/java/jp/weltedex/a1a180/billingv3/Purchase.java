/*
 * Keeps a purchase's JSON text and signature exactly as given, and parses the text once for the
 * getters. The signature check hashes the raw text.
 */
package jp.weltedex.a1a180.billingv3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入
 */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final JSONObject mJson;
	private final String mSignature;

	public Purchase(String itemType, String json, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = json;
		mJson = new JSONObject(json);
		mSignature = signature;
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		// optString gives an empty string for a missing key, as for the test's BOUGHT, which has
		// no purchaseToken.
		return mJson.optString("orderId");
	}

	public String getSku() {
		return mJson.optString("productId");
	}

	public String getToken() {
		return mJson.optString("purchaseToken");
	}

	public String getDeveloperPayload() {
		return mJson.optString("developerPayload");
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
