package jp.weltedex.a1a180.common;

/**
 * 設定
 */
public class Config {
	// 1: Google Play
	public static final int STORE_ID = 1;

	// 課金サーバ
	public static final String BILLING_FINISH_URL = "http://localhost:18180/billing/finish";
	/**
	 * In tests, BillingServer listens on the host and port of the finish URL, so both URLs must
	 * share them.
	 */
	public static final String BILLING_REPORT_URL = "http://localhost:18180/billing/report";

	// Google Play の公開鍵。所有者が設定する
	public static final String BASE64_ENCODED_PUBLIC_KEY = "SET_GOOGLE_PLAY_PUBLIC_KEY_HERE";
}
