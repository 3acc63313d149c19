/*
 * Sends every history row, unfiltered, through BillingTask; rows the server accepts are then
 * deleted.
 */
package jp.weltedex.a1a180.billingv3;

import android.content.Context;

/**
 * 履歴を課金サーバへ送る
 */
public class BillingReportTask extends BillingTask {

	public BillingReportTask(Context context, String url) {
		super(context, url);
		mTable = "history";
		mSelection = null;
	}
}
