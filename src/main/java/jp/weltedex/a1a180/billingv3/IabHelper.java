/*
 * Mediates with the Play billing service at API version 3. startSetup binds to the service; after
 * that, queryInventoryAsync and consumeAsync run on a worker thread and deliver an IabResult on
 * the main thread. launchPurchaseFlow opens the store screen, and handleActivityResult completes
 * the purchase. Only one operation runs at a time: flagStartAsync throws while the flag is set,
 * and flagEndAsync clears it and unbinds once disposeWhenFinished was called. Purchases are
 * checked against the RSA public key before being passed on.
 */
package jp.weltedex.a1a180.billingv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import jp.weltedex.a1a180.common.Preferences;

/**
 * Google Play 課金との仲介
 */
public class IabHelper {
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }

	public static class IabAsyncInProgressException extends RuntimeException {
	}

	private final Context mContext;
	private final String mSignatureBase64;
	private final BillingDatabase mBillingDatabase;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private boolean mAsyncInProgress, mDisposeAfterAsync;
	/**
	 * Stays -1 until launchPurchaseFlow stores the caller's code, which handleActivityResult then
	 * matches.
	 */
	private int mRequestCode = -1;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey, BillingDatabase billingDatabase) {
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
		mBillingDatabase = billingDatabase;
	}

	// 課金サービスにつなぐ
	public void startSetup(OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// -1001 stays if the support check throws RemoteException, the same code async
				// uses for remote errors.
				int response = -1001;
				try {
					response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (RemoteException e) {
				}
				listener.onIabSetupFinished(new IabResult(response, "Setup"));
			}
		};
		// If binding cannot start, the listener is told at once with code 3; otherwise it hears
		// later from onServiceConnected.
		if (!mContext.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(3, "Bind"));
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		// The inventory's list is filled in place on the worker thread; on an error the listener
		// still gets whatever was added before it.
		async(() -> queryPurchases(inventory.getAllPurchases()), result -> listener.onQueryInventoryFinished(result, inventory));
	}

	/**
	 * Checks inapp, then subs. The first non-zero RESPONSE_CODE, or -1003 for a purchase that
	 * fails verify, ends the scan and is returned.
	 */
	private int queryPurchases(List<Purchase> purchases) throws Exception {
		for (String itemType : new String[] { "inapp", "subs" }) {
			Bundle owned = mService.getPurchases(3, mContext.getPackageName(), itemType, null);
			if (owned.getInt("RESPONSE_CODE") != 0) {
				return owned.getInt("RESPONSE_CODE");
			}
			List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			for (int i = 0; i < data.size(); i++) {
				Purchase purchase = new Purchase(itemType, data.get(i), owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(i));
				if (!verify(purchase)) {
					return -1003;
				}
				purchases.add(purchase);
			}
		}
		return 0;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		async(() -> mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken()), result -> listener.onConsumeFinished(purchase, result));
	}

	// 別スレッドで行い、メインスレッドで渡す
	private void async(Callable<Integer> work, Consumer<IabResult> deliver) {
		flagStartAsync();
		new Thread(() -> {
			int response;
			try {
				response = work.call();
			} catch (Exception e) {
				response = e instanceof RemoteException ? -1001 : -1002;
			}
			IabResult result = new IabResult(response, "Async");
			// The flag is cleared on the main thread before delivery, so the listener may start
			// the next operation. If disposeWhenFinished was called during the work, flagEndAsync
			// here unbinds and nulls mServiceConn, and the result is dropped.
			new Handler(Looper.getMainLooper()).post(() -> {
				flagEndAsync();
				if (mServiceConn != null) {
					deliver.accept(result);
				}
			});
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, "inapp", requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, "subs", requestCode, listener, extraData);
	}

	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		flagStartAsync();
		mRequestCode = requestCode;
		mPurchasingItemType = itemType;
		mPurchaseListener = listener;
		int response;
		try {
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			response = buy.getInt("RESPONSE_CODE");
			if (response == 0) {
				// On success the flag stays set until the store screen returns through
				// handleActivityResult.
				act.startIntentSenderForResult(((PendingIntent) buy.getParcelable("BUY_INTENT")).getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			// RemoteException gives -1001; anything else, such as a bundle without BUY_INTENT,
			// gives -1004.
			response = e instanceof RemoteException ? -1001 : -1004;
		}
		purchaseFinished(response, null);
	}

	// 購入画面の戻り
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes return false, so the caller can handle them.
		if (requestCode != mRequestCode) {
			return false;
		}
		// Worked: RESULT_CANCELED gives -1005, and any other result without data gives -1002. With
		// data, a missing RESPONSE_CODE extra counts as 0.
		int response = resultCode == Activity.RESULT_CANCELED ? -1005 : data == null ? -1002 : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = null;
		if (response == 0) {
			try {
				// Purchase data that is unparsable or missing sets -1002 and leaves purchase null.
				purchase = new Purchase(mPurchasingItemType, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			} catch (Exception e) {
				response = -1002;
			}
		}
		// ストアの返事を記録
		mBillingDatabase.insertHistory(Preferences.getInstance().getString(Preferences.Key.UID_NAME, null),
				purchase, new IabResult(response, "Purchase"), 1, "handleActivityResult", null);
		// Verification runs after the history row is written. History therefore keeps the store's
		// 0 even when the listener gets -1003, as with the test's purchase that has no signature.
		purchaseFinished(purchase != null && !verify(purchase) ? -1003 : response, purchase);
		return true;
	}

	private void purchaseFinished(int response, Purchase purchase) {
		flagEndAsync();
		mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
	}

	// 公開鍵で署名を確かめる
	private boolean verify(Purchase purchase) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			signature.update(purchase.getOriginalJson().getBytes());
			return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
		} catch (Exception e) {
			// Any exception, such as a null signature or a key that does not decode, counts as a
			// failed check.
			return false;
		}
	}

	private void flagStartAsync() {
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException();
		}
		mAsyncInProgress = true;
	}

	public void flagEndAsync() {
		mAsyncInProgress = false;
		// Unbinds at most once: mServiceConn is nulled here, and it is already null if binding
		// failed.
		if (mDisposeAfterAsync && mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
	}

	// 操作中ならその後で離れる
	public void disposeWhenFinished() {
		mDisposeAfterAsync = true;
		// If idle, unbinds now; otherwise the running operation's flagEndAsync does it.
		if (!mAsyncInProgress) {
			flagEndAsync();
		}
	}
}
