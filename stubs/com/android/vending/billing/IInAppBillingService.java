// Google Play 課金サービス (API v3) のインターフェースの代役。
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		public Stub() {
			attachInterface(this, "IInAppBillingService");
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			// No proxy fallback as in AIDL-generated code: a binder from another process yields
			// null.
			return (IInAppBillingService) binder.queryLocalInterface("IInAppBillingService");
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
