/*
 * Holds purchases in a mutable list that IabHelper fills in place through getAllPurchases.
 */
package jp.weltedex.a1a180.billingv3;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有している購入
 */
public class Inventory {
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	public List<Purchase> getAllPurchases() {
		return mPurchases;
	}
}
