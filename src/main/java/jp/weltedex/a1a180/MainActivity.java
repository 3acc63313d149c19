/*
 * Launch screen that feeds the billing base class the Config URLs and key, and lists the
 * server-confirmed SKUs in one TextView.
 */
package jp.weltedex.a1a180;

import android.os.Bundle;
import android.widget.TextView;

import jp.weltedex.a1a180.billingv3.BillingActivity;
import jp.weltedex.a1a180.common.Config;
import jp.weltedex.a1a180.common.Preferences;

/**
 * 起動画面
 */
public class MainActivity extends BillingActivity {
	private TextView mText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so that the UUID exists before billing code reads it.
		Preferences.init(this);
		super.onCreate(savedInstanceState);
		mText = new TextView(this);
		setContentView(mText);
		updateUi();
	}

	@Override
	protected String getBillingFinishUrl() {
		return Config.BILLING_FINISH_URL;
	}

	@Override
	protected String getBillingReportUrl() {
		return Config.BILLING_REPORT_URL;
	}

	@Override
	protected String getBase64EncodedPublicKey() {
		return Config.BASE64_ENCODED_PUBLIC_KEY;
	}

	@Override
	protected void updateUi() {
		// When nothing is confirmed, the query gives null, and setText shows that as an empty
		// string.
		mText.setText(mBillingDatabase.getConfirmedSkus());
	}
}
