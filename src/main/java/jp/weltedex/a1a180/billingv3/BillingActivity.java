/*
 * Runs Google Play in-app purchases for the activities that extend this class. onCreate builds the
 * helper and the billing database, and once setup succeeds it queries owned items and consumes
 * each one-time product found. Purchases start from execBilling or execBillingSubs, which store a
 * fresh payload in mPayload, log it and launch a flow whose result comes back through
 * onActivityResult to mPurchaseFinishedListener. Successes are written to the database and
 * followed by a BillingTask aimed at the subclass's finish URL, while failures go to history and
 * are shown through complain. billingReceiver is registered only between onResume and onPause, and
 * it calls updateUi when a billing broadcast carries a result.
 */
package jp.weltedex.a1a180.billingv3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tapjoy.Tapjoy;

import java.util.List;
import java.util.UUID;

import jp.weltedex.a1a180.R;
import jp.weltedex.a1a180.common.Config;
import jp.weltedex.a1a180.common.Logger;
import jp.weltedex.a1a180.common.Preferences;
import jp.weltedex.a1a180.common.Util;

/**
 * スーパークラス
 */
public abstract class BillingActivity extends Activity {
	// Request code, アクティビティ　リザルトを処理するときに使用される
	protected static final int RC_REQUEST = 10001;

	// メッセージ
	protected SparseArray<String> mResMessages;

	// The helper object
	protected IabHelper mHelper;
	/**
	 * Set only in the store branch of onCreate and used solely to register and unregister
	 * billingReceiver.
	 */
	protected LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * Receives purchase and history rows from every listener, is also handed to the helper, and is
	 * vacuumed and cleared in onDestroy.
	 */
	protected BillingDatabase mBillingDatabase;

	/**
	 * Payload of the most recently launched purchase, attached to the history rows written on
	 * failure.
	 */
	protected String mPayload;

	/**
	 * A broadcast without the result extra is ignored, so only intents carrying a result make the
	 * subclass refresh its UI.
	 */
	protected BroadcastReceiver billingReceiver = new BroadcastReceiver() {
		// サーバからの返事があった場合
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d("billingReceiver onReceive");
			String result = intent.getStringExtra("jp.weltedex.RESULT");
			if (result != null) {
				updateUi();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 以下はgooglePlayの場合のみ
		if (Config.STORE_ID == 1) {

			// メッセージ（応答）
			mResMessages = new SparseArray<String>();
			// Keys 0 to 8 except 2, plus -1001 to -1010, get a display text; complain reads this
			// map.
			mResMessages.put(0, getString(R.string.iab_msgs_0));
			mResMessages.put(1, getString(R.string.iab_msgs_1));
			mResMessages.put(3, getString(R.string.iab_msgs_3));
			mResMessages.put(4, getString(R.string.iab_msgs_4));
			mResMessages.put(5, getString(R.string.iab_msgs_5));
			mResMessages.put(6, getString(R.string.iab_msgs_6));
			mResMessages.put(7, getString(R.string.iab_msgs_7));
			mResMessages.put(8, getString(R.string.iab_msgs_8));
			mResMessages.put(-1001, getString(R.string.iabhelper_msgs_minus_1001));
			mResMessages.put(-1002, getString(R.string.iabhelper_msgs_minus_1002));
			mResMessages.put(-1003, getString(R.string.iabhelper_msgs_minus_1003));
			mResMessages.put(-1004, getString(R.string.iabhelper_msgs_minus_1004));
			mResMessages.put(-1005, getString(R.string.iabhelper_msgs_minus_1005));
			mResMessages.put(-1006, getString(R.string.iabhelper_msgs_minus_1006));
			mResMessages.put(-1007, getString(R.string.iabhelper_msgs_minus_1007));
			mResMessages.put(-1008, getString(R.string.iabhelper_msgs_minus_1008));
			mResMessages.put(-1009, getString(R.string.iabhelper_msgs_minus_1009));
			mResMessages.put(-1010, getString(R.string.iabhelper_msgs_minus_1010));

			// Create the helper, passing it our context and the public key to
			// verify signatures with
			String base64EncodedPublicKey = getBase64EncodedPublicKey();
			mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
			mBillingDatabase = new BillingDatabase(this);

			Logger.d("Creating IAB helper.");
			// The same database instance goes to the helper, so the helper and these listeners
			// write to one store.
			mHelper = new IabHelper(this, base64EncodedPublicKey, mBillingDatabase);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			Logger.d("Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Logger.d("Setup finished.");

					// A failed setup is logged with a null purchase and status -1, and the
					// inventory query is skipped.
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						complain(result);
						mBillingDatabase.insertHistory(getUUID(), null, result,
								-1, "onIabSetupFinished", null);
						return;
					}

					// IAB is fully set up. Now, let's get an inventory of stuff
					// we own.
					Logger.d("Setup successful. Querying inventory.");
					// If another async helper operation is running, the query is skipped with only
					// a log entry; execInventory can start it again later.
					try {
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						Logger.d("Error querying inventory. Another async operation in progress.");
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 以下はgooglePlayの場合のみ
		if (Config.STORE_ID == 1) {
			// Registering here and unregistering in onPause means updateUi is only triggered while
			// the activity is in the foreground.
			mLocalBroadcastManager.registerReceiver(billingReceiver, new IntentFilter("jp.weltedex.BILLING"));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 以下はgooglePlayの場合のみ
		if (Config.STORE_ID == 1) {
			mLocalBroadcastManager.unregisterReceiver(billingReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 以下はgooglePlayの場合のみ
		if (Config.STORE_ID == 1) {
			Logger.d("Destroying helper.");
			if (mHelper != null) {
				// The helper is asked to dispose only if it was created, and both fields are
				// nulled afterwards.
				mHelper.disposeWhenFinished();
			}
			mHelper = null;
			if (mBillingDatabase != null) {
				mBillingDatabase.vacuum();
			}
			mBillingDatabase = null;
		}
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = //
			new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					Logger.d("Query inventory finished. result= " + result + " inventory= " + inventory);

					// Is it a failure?
					if (result.isFailure()) {
						complain(result);
					} else {
						Logger.d("Query inventory was successful.");

						/*
						 * Check for items we own. Notice that for each purchase, we
						 * check the developer payload to see if it's correct! See
						 * verifyDeveloperPayload().
						 */

						List<Purchase> purchases = inventory.getAllPurchases();

						// The try wraps the whole loop, so if consumeAsync throws for one purchase
						// because another operation is still running, the remaining purchases are
						// not consumed in this pass.
						try {
							// Null entries in the purchase list are skipped.
							for (Purchase purchase : purchases) {
								if (purchase == null) {
									continue;
								}
								if (verifyDeveloperPayload(purchase)) {

									// Subscriptions and the platinum_manage SKU are left
									// unconsumed; every other purchase is consumed, with the
									// outcome delivered to mConsumeInventoryFinishedListener.
									if (("subs".equals(purchase.getItemType()))
											|| ("platinum_manage".equals(purchase.getSku()))) {
										// 勝手に消費されることがないため自前で処理
									} else {
										// Consume the purchase
										mHelper.consumeAsync(purchase, mConsumeInventoryFinishedListener);
									}
								}
							}
						} catch (IabHelper.IabAsyncInProgressException e) {
							Logger.d("Error querying inventory. Another async operation in progress.");
						}
					}
				}
			};

	// Called when consumption of an owned item is complete
	private IabHelper.OnConsumeFinishedListener mConsumeInventoryFinishedListener = //
			new IabHelper.OnConsumeFinishedListener() {
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					Logger.d("Consumption inventory finished. Purchase: " + purchase + ", result: " + result);

					if (result.isSuccess()) {
						// A success is recorded with status 10 and the listener name before the
						// finish report is started.
						mBillingDatabase.insert(getUUID(), purchase, result, 10,
								"mConsumeInventoryFinishedListener.onConsumeFinished");
						Logger.d("Consumption inventory successful. Provisioning.");

						// 非同期 向こう側からのIntentで処理
						new BillingTask(getApplicationContext(), getBillingFinishUrl()).execute();

					} else {
						mBillingDatabase.insertHistory(getUUID(), purchase, result, -1,
								"mConsumeInventoryFinishedListener.onConsumeFinished", mPayload);
						complain(result);
					}
					Logger.d("End consumption inventory flow.");
				}
			};

	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = //
			new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					Logger.d("Purchase finished: " + result + ", purchase: " + purchase);

					// Both failure branches call flagEndAsync to end the helper's async flag
					// before writing history with status -1 and showing the alert.
					if (result.isFailure()) {
						Logger.d("IabResult  isFailure");
						mHelper.flagEndAsync();
						mBillingDatabase.insertHistory(getUUID(), purchase, result,
								-1, "onIabPurchaseFinished", mPayload);
						complain(result);
						return;
					}
					if (!verifyDeveloperPayload(purchase)) {
						mHelper.flagEndAsync();
						mBillingDatabase.insertHistory(getUUID(), purchase, result,
								-1,
								"onIabPurchaseFinished.verifyDeveloperPayload", mPayload);
						complain(result);
						return;
					}

					Logger.d("Purchase successful.");

					// A subscription is recorded and reported right away because it is never
					// consumed. A platinum_manage purchase that is not a subscription is neither
					// recorded nor consumed here.
					if ("subs".equals(purchase.getItemType())) {
						// 定期購入は消費せず、そのまま記録して通知
						Logger.d("ITEM_TYPE_SUBS Purchase successful.");
						mBillingDatabase.insert(getUUID(), purchase, result, 10,
								"mPurchaseFinishedListener.onIabPurchaseFinished");
						new BillingTask(getApplicationContext(), getBillingFinishUrl()).execute();

					}
					if (("subs".equals(purchase.getItemType()))
					|| ("platinum_manage".equals(purchase.getSku()))) {
						// 勝手に消費されることがないため自前で処理
					} else {
						// Consume the purchased item.
						Logger.d("Starting purchase consumption.");
						try {
							// Consumption of any other item continues in mConsumeFinishedListener,
							// which records, reports and tracks it.
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						} catch (IabHelper.IabAsyncInProgressException e) {
							Logger.d("Error consuming gas. Another async operation in progress.");
						}
					}

				}
			};

	// Called when consumption is complete
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = //
			new IabHelper.OnConsumeFinishedListener() {
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					Logger.d("Consumption finished. Purchase: " + purchase + ", result: " + result);

					if (result.isSuccess()) {
						mBillingDatabase.insert(getUUID(), purchase, result, 10,
								"onConsumeFinished");
						Logger.d("Consumption successful. Provisioning.");

						// 非同期 向こう側からのIntentで処理
						new BillingTask(getApplicationContext(), getBillingFinishUrl()).execute();

						// ここで、tapjoy計測 (価格はSKU中の数字)
						String sku = purchase.getSku();
						// Every non-digit is stripped from the SKU before conversion, so a SKU
						// such as "coin_120" becomes "120" and is tracked as a price of 120 JPY.
						int price = Util.str2Int(sku.replaceAll("[^0-9]", ""));
						Logger.d("price = " + price);
						// Only this path, consumption right after a purchase, reports to Tapjoy;
						// items consumed from the inventory query are not tracked.
						tapjoyTrackPurchase(sku, "JPY", price, null);

					} else {
						mBillingDatabase.insertHistory(getUUID(), purchase, result, -1,
								"onConsumeFinished", mPayload);
						complain(result);
					}
					Logger.d("End consumption flow.");
				}
			};

	/** execInventory 所有アイテムの照会を開始 */
	protected void execInventory() {
		// 以下はgooglePlayの場合のみ
		if (Config.STORE_ID == 1) {
			Logger.d("Launching inventory flow.");
			try {
				// Runs the same query as after setup, and a running async operation turns this
				// call into a logged no-op.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			} catch (IabHelper.IabAsyncInProgressException e) {
				Logger.d("Error querying inventory. Another async operation in progress.");
			}
		}
	}

	/**
	 * execBilling 購入処理の開始
	 * 
	 * @param sku
	 *            製品ID
	 */
	protected void execBilling(String sku) {
		// 以下はgooglePlayの場合のみ
		if (Config.STORE_ID == 1) {
			Logger.d("Launching purchase flow for " + sku + ".");

			/*
			 * クライアントからもサーバーからも、Google Play の課金情報が同一
			 * ユーザーのものかどうか検証できるようにペイロード（支払情報）を送らなければなりません
			 */
			mPayload = UUID.randomUUID().toString().replaceAll("-", "");

			// UUID.toString gives 36 characters including four hyphens, so the payload is 32 hex
			// digits. It is logged with status 0 before launch so the attempt is in history even
			// if the flow never returns.
			mBillingDatabase.insertHistory(getUUID(), null, null, 0,
					"execBilling", mPayload);
			try {
				// 引数: 1.Activityインスタンス 2.製品id 3.リクエストコード
				// 4.購入終了時の結果受取リスナー 5.ペイロード（情報の受け渡し用の文字列）
				mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, mPayload);
			} catch (IabHelper.IabAsyncInProgressException e) {
				Logger.d("Error launching purchase flow. Another async operation in progress.");
			}
		}

	}

	/**
	 * Works like execBilling but launches the subscription flow; the history row still uses the
	 * "execBilling" tag.
	 */
	protected void execBillingSubs(String sku) {
		// 以下はgooglePlayの場合のみ
		if (Config.STORE_ID == 1) {
			Logger.d("Launching purchase flow for " + sku + ".");
			mPayload = UUID.randomUUID().toString().replaceAll("-", "");
			mBillingDatabase.insertHistory(getUUID(), null, null, 0,
					"execBilling", mPayload);

			Logger.d("Launching purchase flow for infinite gas subscription.");
			try {
				mHelper.launchSubscriptionPurchaseFlow(this,
						sku, RC_REQUEST, mPurchaseFinishedListener, mPayload);
			} catch (IabHelper.IabAsyncInProgressException e) {
				Logger.d("Error launching purchase flow. Another async operation in progress.");
			}
		}
	}

	/**
	 * Only restarts the report to the finish URL, with no query, purchase or consumption.
	 */
	protected void execBillingRetry() {
		// 以下はgooglePlayの場合のみ
		if (Config.STORE_ID == 1) {
			Logger.d("Launching execBillingRetry");
			new BillingTask(getApplicationContext(), getBillingFinishUrl()).execute();
		}
	}

	/**
	 * Sends to the report URL through BillingReportTask without touching the helper or the
	 * database.
	 */
	protected void sendBillingReport() {
		// 以下はgooglePlayの場合のみ
		if (Config.STORE_ID == 1) {
			Logger.d("Launching sendBillingReport");
			new BillingReportTask(getApplicationContext(), getBillingReportUrl()).execute();
		}
	}

	/** 購入処理 戻り */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result, whatever its request code, goes to the helper first; only results it does
		// not handle reach the superclass.
		Logger.d("onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Logger.d("onActivityResult handled by IABUtil.");
		}
	}

	/*
	 * Verifies the developer payload of a purchase.
	 * payload の検証は行わず、常に有効とみなす。
	 */
	private boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		return true;
	}

	/**
	 * Reads the stored user id from Preferences with null as the fallback, so history rows get a
	 * null id when none has been saved.
	 */
	public String getUUID() {
		Preferences pref = Preferences.getInstance();

		String uuid = pref.getString(Preferences.Key.UID_NAME, null);
		return uuid;
	}

	/**
	 * Target URL for every BillingTask, started either after a recorded success or by
	 * execBillingRetry.
	 */
	protected abstract String getBillingFinishUrl();

	/**
	 * Target URL used only by sendBillingReport.
	 */
	protected abstract String getBillingReportUrl();

	/**
	 * Passed unchanged to the IabHelper constructor in onCreate.
	 */
	protected abstract String getBase64EncodedPublicKey();

	// updates the UI to reflect everything we own.
	// 継承で実装。
	protected abstract void updateUi();

	protected void complain(IabResult result) {
		// Looks up the text by response code; a code with no entry, for example 2, falls back to
		// unknown_msgs.
		String message = mResMessages.get(result.getResponse());
		if (message == null) {
			message = getString(R.string.unknown_msgs);
		}
		Logger.e("**** Error: " + message);
		alert(message);
	}

	// Shows an alert dialog.
	protected void alert(String message) {
		// The dialog has one neutral OK button with no listener, so tapping it only dismisses the
		// dialog.
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Logger.d("Showing alert dialog: " + message);
		bld.create().show();

	}
	protected void tapjoyTrackPurchase(String productId, String currencyCode, double price, String campaignId){
		Logger.d("tapjoyTrackPurchase productId= "+productId+ " currencyCode="+currencyCode+" price="+price+" campaignId= "+campaignId);
		// A null or empty product id or currency skips the Tapjoy call; price and campaign id are
		// passed on as given.
		if(!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(currencyCode)){
			Tapjoy.trackPurchase(productId, currencyCode, price, campaignId);
		}
	}
}
